package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.network.PhantomStrikePacket;
import com.lanletix.sealedsouls.network.SilhouettePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-side afterimages, in two kinds:
 *
 * <ul>
 *  <li><b>Images</b> ({@link Image}) — a frozen player figure, either the caster's live stance or one
 *      of several fixed rigs, that plays a short motion and fades out.</li>
 *  <li><b>Phantoms</b> ({@link Phantom}) — a figure that travels along a list of waypoints, cutting a
 *      slash ribbon at each strike point and leaving trail images behind on full quality.</li>
 * </ul>
 *
 * <p>Everything is entity-free: a white texture tinted at draw time and model poses captured when
 * the echo is created.</p>
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class Afterimages {
    private Afterimages() {}

    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/vfx/white.png");

    private static final int MAX_IMAGES_FULL = 64;
    private static final int MAX_IMAGES_REDUCED = 6;
    private static final int MAX_PHANTOMS_FULL = 6;
    private static final int MAX_PHANTOMS_REDUCED = 2;

    /** Echoes farther than this from the local player are skipped. */
    private static final double MAX_DISTANCE = 48.0;

    /** Camera distance to the figure's centre below which drawing is skipped: we're likely inside this body. */
    private static final double EYE_CLEARANCE = 1.2;

    /** How long the phantom lingers after it reaches its last point. */
    private static final int PHANTOM_HOLD_TICKS = 5;

    /** Trail embers along a dash: short-lived translucent afterimages trailing the live phantom. */
    private static final int TRAIL_LIFE = 6;
    private static final float TRAIL_ALPHA = 0.55f;

    // ---- frozen figure rigs ----

    private static final class Figure {
        final PartPose[] parts = new PartPose[6]; // head, body, arms, legs — ModelPart.storePose
        float yaw;
        float lean;   // posture tilt, degrees forward
        float drop;   // how far the whole body is lowered from standing height
        boolean slim;
    }

    private static ModelPart[] partsOf(PlayerModel<?> m) {
        return new ModelPart[] { m.head, m.body, m.rightArm, m.leftArm, m.rightLeg, m.leftLeg };
    }

    private static Figure capture(PlayerModel<?> model, boolean slimModel, float yaw, float lean) {
        Figure f = new Figure();
        ModelPart[] parts = partsOf(model);
        for (int i = 0; i < parts.length; i++) f.parts[i] = parts[i].storePose();
        f.yaw = yaw;
        f.lean = lean;
        f.slim = slimModel;
        return f;
    }

    private static void reset(PlayerModel<?> model) {
        for (ModelPart p : partsOf(model)) p.resetPose();
    }

    // ---- phantom poses ----

    /** Dash stance: arms forward, legs in stride, body leaning into the run. */
    private static Figure dashPose(boolean slimModel, float yaw) {
        PlayerModel<AbstractClientPlayer> m = model(slimModel);
        reset(m);
        m.head.xRot = -0.35f;
        m.rightArm.xRot = 0.9f; m.rightArm.zRot = 0.15f;
        m.leftArm.xRot = 0.9f;  m.leftArm.zRot = -0.15f;
        m.rightLeg.xRot = -0.9f;
        m.leftLeg.xRot = 0.7f;
        return capture(m, slimModel, yaw, 26.0f);
    }

    /** A strike at {@code s ∈ [0,1]}: wind-up, then the right arm sweeps across. The off hand stays
     *  low as a guard. */
    private static Figure slashPose(boolean slimModel, float yaw, float s, boolean backhand) {
        PlayerModel<AbstractClientPlayer> m = model(slimModel);
        reset(m);
        float dir = backhand ? -1f : 1f;
        float windup = s < 0.2f ? (0.2f - s) * 3.0f : 0.0f;
        m.head.xRot = 0.15f;
        m.rightArm.xRot = -1.45f - windup;
        m.rightArm.yRot = Mth.lerp(s, 1.2f, -1.3f) * dir;
        m.leftArm.xRot = 0.6f; m.leftArm.zRot = -0.4f;
        m.rightLeg.xRot = -0.6f; m.rightLeg.zRot = 0.1f;
        m.leftLeg.xRot = 0.5f; m.leftLeg.zRot = -0.1f;
        return capture(m, slimModel, yaw + Mth.lerp(s, 25f, -25f) * dir, 12.0f);
    }

    /** Fixed rigs selected by pose id 1–7; any other id keeps the default stance. */
    private static Figure posed(byte pose, boolean slimModel, float yaw) {
        PlayerModel<AbstractClientPlayer> m = model(slimModel);
        reset(m);
        float lean = 0.0f;
        float drop = 0.0f;
        switch (pose) {
            case 1 -> {
                m.head.xRot = -0.3f;
                m.rightArm.xRot = -0.4f; m.rightArm.zRot = 1.3f;
                m.leftArm.xRot = -0.4f;  m.leftArm.zRot = -1.3f;
                m.rightLeg.xRot = -0.8f; m.rightLeg.zRot = 0.6f;
                m.leftLeg.xRot = -0.8f;  m.leftLeg.zRot = -0.6f;
                lean = 20.0f;
            }
            case 2 -> {
                m.rightArm.xRot = -1.8f; m.rightArm.yRot = -0.3f;
                m.leftArm.xRot = -1.0f;
                m.rightLeg.xRot = 0.5f; m.leftLeg.xRot = -0.5f;
                lean = 15.0f;
            }
            case 3 -> {
                m.head.xRot = -0.6f;
                m.rightArm.xRot = -0.7f;
                m.leftArm.xRot = 0.8f; m.leftArm.zRot = -0.5f;
                m.rightLeg.xRot = -1.2f;
                m.leftLeg.xRot = 0.9f;
                lean = 40.0f;
                drop = -0.3f;
            }
            case 4 -> {
                m.head.xRot = -0.2f;
                m.rightArm.xRot = -2.0f; m.rightArm.zRot = 0.3f;
                m.leftArm.xRot = -2.0f;  m.leftArm.zRot = -0.3f;
                m.rightLeg.xRot = -0.3f;
                m.leftLeg.xRot = 0.3f;
            }
            case 5 -> {
                m.rightArm.xRot = -1.2f; m.rightArm.yRot = 0.5f;
                m.leftArm.xRot = -1.0f;  m.leftArm.yRot = -0.6f;
                m.rightLeg.xRot = -0.4f; m.rightLeg.zRot = 0.15f;
                m.leftLeg.xRot = 0.4f;   m.leftLeg.zRot = -0.15f;
                lean = 8.0f;
            }
            case 6 -> {
                m.head.xRot = -0.5f;
                m.rightArm.xRot = -0.5f; m.rightArm.zRot = 0.3f;
                m.leftArm.xRot = 0.5f;   m.leftArm.zRot = -1.0f;
                m.rightLeg.xRot = -1.4f;
                m.leftLeg.xRot = 1.1f;
                lean = 35.0f;
                drop = -0.35f;
            }
            case 7 -> {
                m.rightArm.xRot = -1.6f; m.rightArm.yRot = -0.6f;
                m.leftArm.xRot = -1.6f;  m.leftArm.yRot = 0.6f;
                m.rightLeg.xRot = -0.3f; m.rightLeg.zRot = 0.1f;
                m.leftLeg.xRot = 0.4f;   m.leftLeg.zRot = -0.1f;
                lean = -5.0f;
            }
            default -> {}
        }
        Figure f = capture(m, slimModel, yaw, lean);
        f.drop = drop;
        return f;
    }

    // ---- active echoes ----

    /** Self-contained: rigs, planted coordinates and colours — nothing reads the entity later. */
    private static final class Image {
        Figure fig;
        double x, y, z;
        int rgb, rgbTo = -1;
        int life, age;
        byte motion;
        int seed;
        float alpha = 1f;
        boolean glow = true; // emissive pass — off for phantom trail embers
    }

    private static final class Phantom {
        boolean slim;
        int rgb, edgeRgb;
        int tps;
        List<PhantomStrikePacket.Waypoint> points;
        int age;
        int reached;  // last point index reached
        int strikes;  // strikes delivered — alternates forehand and backhand cuts
        boolean glitch;
        int seed;     // per-phantom phase so two glitching phantoms don't flicker in unison
    }

    private static final List<Image> IMAGES = new ArrayList<>();
    private static final List<Phantom> PHANTOMS = new ArrayList<>();

    private static PlayerModel<AbstractClientPlayer> wide;
    private static PlayerModel<AbstractClientPlayer> slim;
    private static final float PLAYER_MODEL_SCALE = 1.0f;

    private static PlayerModel<AbstractClientPlayer> model(boolean slimModel) {
        if (wide == null) {
            Minecraft mc = Minecraft.getInstance();
            wide = new PlayerModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
            slim = new PlayerModel<>(mc.getEntityModels().bakeLayer(ModelLayers.PLAYER_SLIM), true);
        }
        return slimModel ? slim : wide;
    }

    private static boolean tooFar(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null || mc.player.distanceToSqr(x, y, z) > MAX_DISTANCE * MAX_DISTANCE;
    }

    private static void pushImage(Image im) {
        int max = Config.RIBBON_VFX_QUALITY.get() == Config.VfxQuality.REDUCED ? MAX_IMAGES_REDUCED : MAX_IMAGES_FULL;
        while (IMAGES.size() >= max) IMAGES.remove(0);
        IMAGES.add(im);
    }

    /** Queues an afterimage from a silhouette packet. */
    public static void add(SilhouettePacket p) {
        if (Config.RIBBON_VFX_QUALITY.get() == Config.VfxQuality.OFF) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || tooFar(p.x(), p.y(), p.z())) return;

        Entity e = mc.level.getEntity(p.entityId());
        Image im = new Image();

        if (p.pose() == 0) {
            // Echo of the caster's real stance — needs them present to read it.
            if (!(e instanceof AbstractClientPlayer player)) return;
            boolean slimModel = player.getSkin().model() == PlayerSkin.Model.SLIM;
            PlayerModel<AbstractClientPlayer> m = model(slimModel);
            m.young = false;
            m.riding = false;
            m.crouching = player.isCrouching();
            m.attackTime = player.getAttackAnim(1f);
            m.setupAnim(player, player.walkAnimation.position(), Math.min(1f, player.walkAnimation.speed()),
                    player.tickCount, player.yHeadRot - player.yBodyRot, player.getXRot());
            im.fig = capture(m, slimModel, player.yBodyRot, 0f);
        } else {
            // Fixed rig: the entity, if present, only decides the skin model.
            boolean slimModel = e instanceof AbstractClientPlayer player && player.getSkin().model() == PlayerSkin.Model.SLIM;
            im.fig = posed(p.pose(), slimModel, p.bodyYaw());
        }

        im.x = p.x(); im.y = p.y(); im.z = p.z();
        im.rgb = p.rgb();
        im.life = Math.max(1, p.life());
        im.rgbTo = p.rgbTo();
        im.motion = p.motion();
        im.seed = mc.level.random.nextInt();
        pushImage(im);
    }

    /** Queues a phantom from a phantom strike packet. */
    public static void addPhantom(PhantomStrikePacket p) {
        Config.VfxQuality quality = Config.RIBBON_VFX_QUALITY.get();
        if (quality == Config.VfxQuality.OFF || p.points().size() < 2) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 start = p.points().get(0).at();
        if (mc.level == null || tooFar(start.x, start.y, start.z)) return;

        Entity e = mc.level.getEntity(p.ownerId());
        Phantom ph = new Phantom();
        ph.slim = e instanceof AbstractClientPlayer player && player.getSkin().model() == PlayerSkin.Model.SLIM;
        ph.rgb = p.rgb();
        ph.edgeRgb = p.edgeRgb();
        ph.tps = Math.max(1, p.ticksPerSegment());
        ph.points = p.points();
        ph.glitch = p.glitch();
        ph.seed = mc.level.random.nextInt();

        int max = quality == Config.VfxQuality.REDUCED ? MAX_PHANTOMS_REDUCED : MAX_PHANTOMS_FULL;
        while (PHANTOMS.size() >= max) PHANTOMS.remove(0);
        PHANTOMS.add(ph);
    }

    // ---- tick ----

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            IMAGES.clear();
            PHANTOMS.clear();
            return;
        }
        if (mc.isPaused()) return;

        Iterator<Image> it = IMAGES.iterator();
        while (it.hasNext()) {
            Image im = it.next();
            if (++im.age >= im.life) it.remove();
        }

        boolean trails = Config.RIBBON_VFX_QUALITY.get() == Config.VfxQuality.FULL;

        Iterator<Phantom> pit = PHANTOMS.iterator();
        while (pit.hasNext()) {
            Phantom ph = pit.next();
            ph.age++;
            int last = ph.points.size() - 1;

            // Strikes land as the phantom reaches each waypoint — this is where the cut gets drawn.
            while (ph.reached < last && ph.age >= (ph.reached + 1) * ph.tps) {
                ph.reached++;
                PhantomStrikePacket.Waypoint w = ph.points.get(ph.reached);
                if (w.strike()) {
                    spawnCut(ph, w);
                    ph.strikes++;
                }
            }

            // On a glitching dash about a quarter of the ticks leave no trail ember. Which ticks
            // depends on the seed, so two phantoms never flicker in unison.
            boolean moving = ph.age < last * ph.tps;
            boolean dropFrame = ph.glitch && (((ph.age * 31) + ph.seed) & 0x3) == 0;

            // Trail embers: short afterimages left behind the moving phantom.
            if (trails && moving && !dropFrame) {
                Image im = new Image();
                im.fig = figureAt(ph, ph.age);
                Vec3 pos = positionAt(ph, ph.age);
                im.x = pos.x; im.y = pos.y; im.z = pos.z;
                im.rgb = ph.rgb;
                im.life = TRAIL_LIFE;
                im.alpha = TRAIL_ALPHA;
                im.glow = false;
                pushImage(im);
            }

            if (ph.age >= last * ph.tps + PHANTOM_HOLD_TICKS) pit.remove();
        }
    }

    /** Draws the cut at a strike waypoint: a slash ribbon from the chest towards the waypoint's look point. */
    private static void spawnCut(Phantom ph, PhantomStrikePacket.Waypoint w) {
        Vec3 chest = w.at().add(0.0, 1.1, 0.0);
        Vec3 fwd = w.look().subtract(chest);
        double dist = fwd.length();
        if (dist < 1e-3) return;
        fwd = fwd.scale(1.0 / dist);
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 side = fwd.cross(up);
        if (side.lengthSqr() < 1e-4) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();

        // Alternate slash directions down the route, tilting the cut plane off vertical
        // so consecutive cuts read as different line-work rather than the same chop twice.
        boolean backhand = (ph.strikes % 2) == 1;
        double tilt = (backhand ? -25.0 : 25.0) * Mth.DEG_TO_RAD;
        Vec3 normal = up.scale(Math.cos(tilt)).add(side.scale(Math.sin(tilt)));
        float radius = (float) Mth.clamp(dist + 0.30, 1.3, 2.6);

        SlashRibbons.addLocal(chest, fwd, normal, radius, ph.rgb, ph.edgeRgb, 0, 5, 0, backhand);
    }

    // ---- interpolation ----

    private static float easeOut(float f) {
        float k = 1f - f;
        return 1f - k * k * k;
    }

    private static Vec3 positionAt(Phantom ph, float t) {
        int last = ph.points.size() - 1;
        int seg = (int) (t / ph.tps);
        if (seg >= last) return ph.points.get(last).at();
        float f = (t - seg * ph.tps) / ph.tps;
        return ph.points.get(seg).at().lerp(ph.points.get(seg + 1).at(), easeOut(f));
    }

    /** Yaw facing {@code to} from {@code from}, or {@code fallback} when they are horizontally together. */
    private static float yawTo(Vec3 from, Vec3 to, float fallback) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        if (dx * dx + dz * dz < 1e-4) return fallback;
        return (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
    }

    /** The phantom's figure at tick {@code t}: dash stance between points, slash at strikes. */
    private static Figure figureAt(Phantom ph, float t) {
        int last = ph.points.size() - 1;
        int seg = Math.min((int) (t / ph.tps), last);
        Vec3 pos = positionAt(ph, t);
        if (seg >= last) {
            PhantomStrikePacket.Waypoint w = ph.points.get(last);
            float yaw = yawTo(pos, w.look(), 0f);
            return w.strike() ? slashPose(ph.slim, yaw, 1f, (ph.strikes % 2) == 0) : dashPose(ph.slim, yaw);
        }
        float f = (t - seg * ph.tps) / ph.tps;
        PhantomStrikePacket.Waypoint from = ph.points.get(seg);
        PhantomStrikePacket.Waypoint to = ph.points.get(seg + 1);
        // Just after a strike: follow-through. Just before one: wind-up.
        if (from.strike() && f < 0.35f && seg > 0) {
            float yaw = yawTo(pos, from.look(), 0f);
            return slashPose(ph.slim, yaw, 0.6f + (f / 0.35f) * 0.4f, ((ph.strikes - 1) % 2) == 1);
        }
        if (to.strike() && f > 0.55f) {
            float yaw = yawTo(pos, to.look(), 0f);
            return slashPose(ph.slim, yaw, (f - 0.55f) / 0.45f * 0.6f, (ph.strikes % 2) == 1);
        }
        // Travelling: face the direction of travel.
        return dashPose(ph.slim, yawTo(from.at(), to.at(), yawTo(pos, to.look(), 0f)));
    }

    // ---- render ----

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (IMAGES.isEmpty() && PHANTOMS.isEmpty()) return;

        Config.VfxQuality quality = Config.RIBBON_VFX_QUALITY.get();
        if (quality == Config.VfxQuality.OFF) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        boolean glowAllowed = quality == Config.VfxQuality.FULL;

        for (Image im : IMAGES) {
            float t = Mth.clamp((im.age + partial) / im.life, 0f, 1f);
            float fade = (1f - t) * (1f - t * 0.5f) * im.alpha;
            float grow = 1.0f;
            double x = im.x, y = im.y, z = im.z;

            switch (im.motion) {
                case 1 -> grow *= 1f + (t * 0.05f); // swells slightly
                case 2 -> { // rises from below into place over the first 40%, then fades
                    float up = Mth.clamp(t / 0.4f, 0f, 1f);
                    y -= (1f - up) * (1f - up) * 1.9;
                    fade = im.alpha * (t < 0.4f ? 1f : 1f - (t - 0.4f) / 0.6f);
                }
                case 3 -> { y += t * 2.5; grow *= 1f + t * 0.06f; fade = im.alpha * (1f - t); } // drifts up and fades
                case 4 -> { // settles down from oversized over the first 40%, then fades
                    float k = Mth.clamp(t / 0.4f, 0f, 1f);
                    grow *= Mth.lerp(k * k, 1.12f, 1f);
                    y += (1f - k) * 0.6;
                    fade = im.alpha * (t < 0.4f ? 0.5f + k * 0.5f : 1f - (t - 0.4f) / 0.6f);
                }
                case 5 -> {
                    int g = (im.age + im.seed) * 1103515245 >>> 16;
                    if ((g % 3) == 0) { // glitch: jump sideways and dim on some ticks
                        double side = ((g >> 4) % 2 == 0 ? 1 : -1) * 0.25;
                        x += side; z -= side * 0.5;
                        fade *= 0.5f;
                    }
                }
                default -> {}
            }

            int rgb = im.rgbTo >= 0 ? lerpRgb(im.rgb, im.rgbTo, t) : im.rgb;
            draw(buffer, cam, im.fig, x, y, z, grow, rgb, fade, glowAllowed && im.glow);
        }

        for (Phantom ph : PHANTOMS) {
            float t = ph.age + partial;
            int last = ph.points.size() - 1;
            float end = last * ph.tps;
            // Whole while travelling, then dissolve over the hold ticks.
            float fade = t <= end ? 1f : 1f - Mth.clamp((t - end) / PHANTOM_HOLD_TICKS, 0f, 1f);
            Vec3 pos = positionAt(ph, t);
            if (ph.glitch) {
                // On some ticks the figure jumps sideways and dims for an instant.
                int g = ph.age * 1103515245 + ph.seed >>> 16;
                if ((g % 4) == 0) {
                    double side = ((g >> 3) % 2 == 0 ? 1 : -1) * 0.3;
                    pos = pos.add(side, 0.0, -side * 0.5);
                    fade *= 0.55f;
                }
            }
            // Boosted fade so the phantom draws brighter than its trail.
            draw(buffer, cam, figureAt(ph, t), pos.x, pos.y, pos.z, 1.0f, ph.rgb, fade * 1.25f, glowAllowed);
        }

        buffer.endBatch();
    }

    private static void draw(MultiBufferSource.BufferSource buffer, Vec3 cam, Figure fig,
                             double x, double y, double z, float grow, int rgb, float fade, boolean glow) {
        if (fade <= 0.02f) return;
        if (cam.distanceToSqr(x, y + 1.0, z) < EYE_CLEARANCE * EYE_CLEARANCE) return;

        PlayerModel<AbstractClientPlayer> m = model(fig.slim);
        m.young = false;
        m.riding = false;

        // Load the frozen pose, then make the overlay layers follow their base parts.
        ModelPart[] parts = partsOf(m);
        for (int i = 0; i < parts.length; i++) parts[i].loadPose(fig.parts[i]);
        m.hat.copyFrom(m.head);
        m.jacket.copyFrom(m.body);
        m.leftSleeve.copyFrom(m.leftArm);
        m.rightSleeve.copyFrom(m.rightArm);
        m.leftPants.copyFrom(m.leftLeg);
        m.rightPants.copyFrom(m.rightLeg);
        m.hat.visible = true;
        m.jacket.visible = true;
        m.leftSleeve.visible = true;
        m.rightSleeve.visible = true;
        m.leftPants.visible = true;
        m.rightPants.visible = true;

        PoseStack pose = new PoseStack();
        pose.translate(x - cam.x, y - cam.y, z - cam.z);
        if (grow != 1.0f) pose.scale(grow, grow, grow);
        if (fig.drop != 0f) pose.translate(0f, fig.drop, 0f); // lower the posture towards the ground
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - fig.yaw));
        if (fig.lean != 0f) pose.mulPose(Axis.XN.rotationDegrees(fig.lean));
        pose.scale(-1.0f, -1.0f, 1.0f);
        pose.scale(PLAYER_MODEL_SCALE, PLAYER_MODEL_SCALE, PLAYER_MODEL_SCALE);
        pose.translate(0f, -1.501f, 0f);

        int a = (int) (150f * Math.min(1f, fade));
        // Translucent body tinted by the echo colour.
        m.renderToBuffer(pose, buffer.getBuffer(RenderType.entityTranslucent(WHITE)), 0xF000F0,
                OverlayTexture.NO_OVERLAY, (a << 24) | (rgb & 0xFFFFFF));
        if (glow) {
            // Emissive pass, scaled by fade so a fading figure doesn't keep a full glare.
            int g = scaleRgb(rgb, Math.min(1f, fade) * 0.45f);
            m.renderToBuffer(pose, buffer.getBuffer(RenderType.eyes(WHITE)), 0xF000F0,
                    OverlayTexture.NO_OVERLAY, 0xFF000000 | g);
        }
    }

    private static int lerpRgb(int a, int b, float t) {
        int r = (int) Mth.lerp(t, (a >> 16) & 0xFF, (b >> 16) & 0xFF);
        int g = (int) Mth.lerp(t, (a >> 8) & 0xFF, (b >> 8) & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r << 16) | (g << 8) | bl;
    }

    private static int scaleRgb(int rgb, float f) {
        int r = (int) (((rgb >> 16) & 0xFF) * f);
        int g = (int) (((rgb >> 8) & 0xFF) * f);
        int b = (int) ((rgb & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }
}
