package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.client.render.SymbioteMesh;
import com.lanletix.sealedsouls.network.SymbioteFormPacket;
import com.lanletix.sealedsouls.network.SymbioteFxPacket;
import com.lanletix.sealedsouls.network.SyncSymbiotePacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client symbiote presentation: tendrils, movement, cocoon/ult FX. */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public final class SymbioteClient {

    private SymbioteClient() {}

    /** An active effect received from the server. */
    private static final class Fx {
        final int kind;
        final int index, targetId, ticks;
        final Vec3 a, b;
        final long start;
        List<Vec3> ground;

        Fx(SymbioteFxPacket p, long start) {
            this.kind = p.kind();
            this.index = p.index();
            this.targetId = p.targetId();
            this.ticks = Math.max(1, p.ticks());
            this.a = p.a();
            this.b = p.b();
            this.start = start;
        }
    }

    private static final class Chain {
        Vec3[] cur, prev, vel;
        float width;
        boolean flip;
        long touched;
    }

    /** Per-tendril target for one tick: the sampled points and how stiffly to chase them. */
    private record Target(Vec3[] pts, float stiffRoot, float stiffTip, float width, boolean flip,
                          boolean rope) {}

    private static final class PState {
        int form = 0;
        boolean ult, cocoon, retracted;
        int tendrils = 6;
        // Client ticks at which each state last began.
        long retractStart = -1000, cocoonStart, ultStart, grabStart;
        int dashCharges = -1, dashRecharge;
        long dashNext;
        int grabbedId = -1;
        final List<Fx> fx = new ArrayList<>();
        /** Chains keyed by tendril index. */
        final Map<Integer, Chain> chains = new HashMap<>();
        /** Anchored foot points for the locomotion form, indexed by leg slot. */
        final Vec3[] leg = new Vec3[MAX_LEGS];
        /** Where each foot left from, to interpolate on a step. */
        final Vec3[] legFrom = new Vec3[MAX_LEGS];
        final int[] legEntity = new int[MAX_LEGS];
        /** Foot in the anchor's local frame, so it rides along when the anchor moves. */
        final Vec3[] legLocal = new Vec3[MAX_LEGS];
        { Arrays.fill(legEntity, -1); }
        final long[] legStep = new long[MAX_LEGS];
        int anchored, grip;
        /** Hover height above the ground. */
        double ride = RIDE_HEIGHT;
    }

    private static final Map<Integer, PState> STATES = new ConcurrentHashMap<>();

    /** Most legs tracked at once. */
    private static final int MAX_LEGS = 16;

    private static long ticks;

    private static PState st(int id) {
        return STATES.computeIfAbsent(id, k -> new PState());
    }

    // ===================== Packet intake =====================

    public static void onSync(SyncSymbiotePacket p) {
        if (p.form() < 0) {
            STATES.remove(p.playerId());
            return;
        }
        PState s = st(p.playerId());
        if (p.cocoon() && !s.cocoon) s.cocoonStart = ticks;
        if (p.ult() && !s.ult) s.ultStart = ticks;
        if (p.grabbedId() != s.grabbedId && p.grabbedId() >= 0) s.grabStart = ticks;
        s.form = p.form();
        s.ult = p.ult();
        s.cocoon = p.cocoon();
        if (p.retracted() != s.retracted) s.retractStart = ticks;
        s.retracted = p.retracted();
        s.tendrils = Math.max(1, p.tendrils());
        s.grabbedId = p.grabbedId();
        s.dashCharges = p.dashCharges();
        s.dashNext = p.dashNext();
        s.dashRecharge = p.dashRecharge();
    }

    /** Dash charges left for that player, or -1 when no state is known. */
    public static int ultDashCharges(int playerId) {
        PState s = STATES.get(playerId);
        return s == null ? -1 : s.dashCharges;
    }

    /** 0 = just spent, 1 = recharged. */
    public static float ultDashProgress(int playerId, long gameTime) {
        PState s = STATES.get(playerId);
        if (s == null || s.dashNext <= 0 || s.dashRecharge <= 0) return 1f;
        long left = s.dashNext - gameTime;
        return left <= 0 ? 1f : 1f - Math.min(1f, (float) left / s.dashRecharge);
    }

    public static void onFx(SymbioteFxPacket p) {
        PState s = st(p.playerId());
        s.fx.add(new Fx(p, ticks));
        if (s.fx.size() > 40) s.fx.remove(0);
    }

    // ===================== Client tick =====================

    private static boolean localIsSymbiote() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null
                && "symbiote".equalsIgnoreCase(ClientCharacterData.getCharacter(mc.player.getUUID()));
    }

    // ---- Double-jump to leave locomotion form -------------------------------
    /** Double-tap window, in ticks, between two jump presses. */
    private static final int DOUBLE_JUMP_TICKS = 7;
    private static long lastJumpPress = -100;
    private static boolean jumpWasDown;

    private static void tickDoubleJump(Minecraft mc) {
        // `screen == null` stops a chat line or inventory taking the press.
        boolean down = mc.screen == null && mc.options.keyJump.isDown();
        if (down && !jumpWasDown) {
            if (ticks - lastJumpPress <= DOUBLE_JUMP_TICKS) {
                PacketDistributor.sendToServer(new SymbioteFormPacket(0));
                lastJumpPress = -100; // a third press starts a fresh pair
            } else {
                lastJumpPress = ticks;
            }
        }
        jumpWasDown = down;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            STATES.clear();
            return;
        }

        boolean sym = localIsSymbiote();
        PState me = mc.player != null ? STATES.get(mc.player.getId()) : null;

        if (sym) tickDoubleJump(mc);

        for (Map.Entry<Integer, PState> en : STATES.entrySet()) {
            PState s = en.getValue();
            s.fx.removeIf(f -> ticks - f.start > f.ticks + 30);
            if (!(mc.level.getEntity(en.getKey()) instanceof Player p)) continue;
            if (p.isDeadOrDying() || p.isRemoved()) {
                s.chains.clear();
                continue;
            }
            // Place the feet first, then pose the tendrils toward them.
            tickLegs(p, s);
            updateChains(p, s, false);
        }
        if (sym && me != null && mc.player != null) controlMovement(mc.player, me);
    }

    // ===================== Locomotion hover =====================

    /** Height held above the ground while latched. */
    private static final double RIDE_HEIGHT = 2.0;
    /** Range and per-tick step of the adjustable ride height. */
    private static final double RIDE_MIN = 0.6;
    private static final double RIDE_MAX = 3.2;
    private static final double RIDE_RATE = 0.08;
    /** Speed while gripping a wall or ceiling, and while walking on the ground. */
    private static final double CRAWL_SPEED = 0.32;
    private static final double WALK_SPEED = 0.3;
    private static final double CRAWL_RESPONSE = 0.6;

    /** Farthest a foot may be from the hip before it must step. */
    private static final double LEG_REACH = 4.8;

    /**
     * Drives the local player in locomotion form: free steering while gripping
     * walls, a hover at the ride height while on the ground.
     */
    private static void controlMovement(LocalPlayer p, PState s) {
        if (s.form != 1) return;
        if (p.isSpectator() || p.isPassenger() || p.isInWater() || p.isInLava()) return;
        if (p.getAbilities().flying) { p.getAbilities().flying = false; p.onUpdateAbilities(); }
        if (s.anchored < 2) return;

        net.minecraft.client.player.Input in = p.input;
        Vec3 look = p.getViewVector(1f);
        Vec3 flat = new Vec3(look.x, 0, look.z);
        flat = flat.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.normalize();
        Vec3 right = new Vec3(-flat.z, 0, flat.x);

        Vec3 cur = p.getDeltaMovement();
        // Undo the drag and gravity vanilla applied this tick.
        cur = new Vec3(cur.x, cur.y / 0.98 + p.getGravity(), cur.z);

        Vec3 v;
        if (s.grip >= 1) {
            // Gripping: steer freely along the view direction.
            Vec3 want = look.scale(in.forwardImpulse).add(right.scale(-in.leftImpulse));
            if (in.jumping) want = want.add(0, 1, 0);
            if (in.shiftKeyDown) want = want.add(0, -1, 0);
            if (want.lengthSqr() > 1) want = want.normalize();
            v = cur.lerp(want.scale(CRAWL_SPEED), CRAWL_RESPONSE);
        } else {
            // On the ground: move flat and hover at the ride height.
            Vec3 want = flat.scale(in.forwardImpulse).add(right.scale(-in.leftImpulse));
            if (want.lengthSqr() > 1) want = want.normalize();
            Vec3 hor = new Vec3(cur.x, 0, cur.z).lerp(want.scale(WALK_SPEED), CRAWL_RESPONSE);

            // Jump/sneak adjust the ride height.
            if (in.jumping) s.ride = Math.min(RIDE_MAX, s.ride + RIDE_RATE);
            if (in.shiftKeyDown) s.ride = Math.max(RIDE_MIN, s.ride - RIDE_RATE);
            double ground = groundBelow(p);
            double target = ground + s.ride;
            double vy = Mth.clamp((target - p.getY()) * 0.3, -0.35, 0.35);
            v = new Vec3(hor.x, vy, hor.z);
        }

        // Move along with any entities the feet are anchored to.
        Vec3 carry = Vec3.ZERO;
        int carriers = 0;
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        for (int i = 0; i < MAX_LEGS; i++) {
            if (s.leg[i] == null || s.legEntity[i] < 0 || !seen.add(s.legEntity[i])) continue;
            net.minecraft.world.entity.Entity e = p.level().getEntity(s.legEntity[i]);
            if (e != null) { carry = carry.add(e.getX() - e.xo, e.getY() - e.yo, e.getZ() - e.zo); carriers++; }
        }
        if (carriers > 0) v = v.add(carry.scale(1.0 / carriers));

        p.setDeltaMovement(v);
        p.resetFallDistance();
    }

    private static double groundBelow(Player p) {
        // Start slightly above the feet.
        Vec3 from = p.position().add(0, 0.2, 0);
        net.minecraft.world.phys.HitResult h = p.level().clip(new net.minecraft.world.level.ClipContext(
                from, from.add(0, -6.3, 0),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        double ground = h.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? p.getY() - RIDE_MAX : h.getLocation().y;
        // Entities below count as ground too, so the body can ride on top of them.
        net.minecraft.world.phys.AABB col = p.getBoundingBox().expandTowards(0, -6.3, 0);
        for (net.minecraft.world.entity.Entity e : p.level().getEntities(p, col,
                e -> !e.isSpectator() && e.isAlive() && (e.canBeCollidedWith() || e instanceof net.minecraft.world.entity.LivingEntity))) {
            double top = e.getBoundingBox().maxY;
            if (top <= p.getY() + 0.3 && top > ground) ground = top;
        }
        return ground;
    }

    /** Horizontal angle of leg i around the body, alternating sides per pair. */
    private static double legAngle(int i, int n) {
        int pairs = (n + 1) / 2;
        int k = i / 2;
        double a = Math.toRadians(pairs <= 1 ? 90 : 60 + k * (95.0 / (pairs - 1)));
        return i % 2 == 0 ? a : -a;
    }

    /** A surface a foot could stand on. */
    private record Face(Vec3 at, Direction normal, int entity) {}

    /** Converts into an entity's yaw-rotated frame, so a foot anchored to it rides along. */
    private static Vec3 toLocal(Entity e, Vec3 world) {
        return world.subtract(e.position()).yRot(e.getYRot() * Mth.DEG_TO_RAD);
    }

    private static Vec3 toWorld(Entity e, Vec3 local) {
        return e.position().add(local.yRot(-e.getYRot() * Mth.DEG_TO_RAD));
    }

    /** Picks a surface for each leg and steps the feet in two alternating groups. */
    private static void tickLegs(Player p, PState s) {
        if (s.form != 1) {
            s.anchored = 0;
            s.grip = 0;
            return;
        }
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 hip = p.position().add(0, 1.0, 0);
        Vec3 motion = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
        Vec3 look = p.getViewVector(1f);
        Vec3 heading = motion.lengthSqr() > 1.0e-4 ? motion.normalize()
                : new Vec3(look.x, 0, look.z).lengthSqr() < 1.0e-6 ? fwd : new Vec3(look.x, 0, look.z).normalize();
        int n = Math.min(MAX_LEGS, s.tendrils);

        // Feet anchored to entities follow them; drop the ones whose anchor is gone.
        for (int i = 0; i < n; i++) {
            if (s.legEntity[i] < 0 || s.leg[i] == null) continue;
            Entity e = p.level().getEntity(s.legEntity[i]);
            if (e != null && !e.isRemoved()) {
                s.leg[i] = toWorld(e, s.legLocal[i]);
            } else {
                s.leg[i] = null;
                s.legEntity[i] = -1;
            }
        }

        List<Face> faces = scanFaces(p, hip);
        int anchored = 0, grip = 0;
        for (int i = n; i < MAX_LEGS; i++) s.leg[i] = null;
        List<Vec3> taken = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double ang = legAngle(i, n);
            Vec3 dir = fwd.scale(Math.cos(ang)).add(right.scale(Math.sin(ang)));
            Vec3 ideal = hip.add(dir.scale(2.0)).add(heading.scale(1.0)).add(0, -1.0 + look.y * 2.4, 0);
            Face best = null;
            double bestScore = Double.MAX_VALUE;
            for (Face fc : faces) {
                double score = fc.at.distanceTo(ideal);
                // Keep feet apart, and prefer the foothold already held.
                for (Vec3 t : taken) if (t.distanceToSqr(fc.at) < 0.5) score += 1.2;
                if (s.leg[i] != null && s.leg[i].distanceToSqr(fc.at) < 0.3) score -= 0.4;
                if (score < bestScore) { bestScore = score; best = fc; }
            }
            if (best == null) {
                s.leg[i] = null;
                s.legEntity[i] = -1;
                continue;
            }
            Vec3 want = best.at;
            taken.add(want);
            anchored++;
            if (best.normal != Direction.UP || want.y > p.getY() + 0.6) grip++;

            Vec3 cur = s.leg[i];
            int group = (i / 2 + i % 2) % 2;
            boolean otherGroupStepping = false, ownGroupStepping = false;
            for (int j = 0; j < n; j++) {
                if (j == i || s.leg[j] == null || ticks - s.legStep[j] >= 4) continue;
                if ((j / 2 + j % 2) % 2 == group) ownGroupStepping = true;
                else otherGroupStepping = true;
            }
            boolean must = cur == null || cur.distanceTo(hip) > LEG_REACH;
            if (must || cur.distanceTo(want) > 1.3 && !otherGroupStepping
                    || ownGroupStepping && cur.distanceTo(want) > 0.5 && !otherGroupStepping) {
                s.legFrom[i] = cur == null ? want : footPos(s, i, 1f);
                s.leg[i] = want;
                s.legStep[i] = ticks;
                s.legEntity[i] = best.entity;
                if (best.entity >= 0 && (Object) p.level().getEntity(best.entity) instanceof Entity e) {
                    s.legLocal[i] = toLocal(e, want);
                }
            }
        }
        s.anchored = anchored;
        s.grip = grip;
    }

    /** Open block faces and entity box faces within reach of the hip. */
    private static List<Face> scanFaces(Player p, Vec3 hip) {
        List<Face> out = new ArrayList<>();
        Level level = p.level();
        int r = (int) Math.ceil(LEG_REACH);
        BlockPos c = BlockPos.containing(hip);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos nb = new BlockPos.MutableBlockPos();
        double reachSq = 23.04;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (level.getBlockState(m).getCollisionShape(level, m).isEmpty()) continue;
                    for (Direction d : Direction.values()) {
                        nb.setWithOffset(m, d);
                        if (!level.getBlockState(nb).getCollisionShape(level, nb).isEmpty()) continue;
                        Vec3 at = Vec3.atCenterOf(m)
                                .add(d.getStepX() * 0.52, d.getStepY() * 0.52, d.getStepZ() * 0.52);
                        if (at.distanceToSqr(hip) <= reachSq) out.add(new Face(at, d, -1));
                    }
                }
            }
        }
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(LEG_REACH),
                o -> !o.isSpectator() && o.isAlive() && (o.canBeCollidedWith() || o instanceof LivingEntity)
                        && o != p.getVehicle() && !p.hasPassenger(o))) {
            AABB box = e.getBoundingBox();
            for (Direction d : Direction.values()) {
                double[] lo = {box.minX, box.minY, box.minZ};
                double[] hi = {box.maxX, box.maxY, box.maxZ};
                int ax = d.getAxis().ordinal();
                int u = (ax + 1) % 3;
                int v = (ax + 2) % 3;
                // Roughly one sample point per block of face.
                int nu = Math.max(1, (int) Math.ceil(hi[u] - lo[u]));
                int nv = Math.max(1, (int) Math.ceil(hi[v] - lo[v]));
                for (int iu = 0; iu < nu; iu++) {
                    for (int iv = 0; iv < nv; iv++) {
                        double[] pt = new double[3];
                        pt[ax] = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? hi[ax] + 0.02 : lo[ax] - 0.02;
                        pt[u] = lo[u] + (hi[u] - lo[u]) * (iu + 0.5) / nu;
                        pt[v] = lo[v] + (hi[v] - lo[v]) * (iv + 0.5) / nv;
                        Vec3 at = new Vec3(pt[0], pt[1], pt[2]);
                        if (at.distanceToSqr(hip) <= reachSq) out.add(new Face(at, d, e.getId()));
                    }
                }
            }
        }
        return out;
    }

    /** Foot position with a lifted arc while stepping; null when the leg has no foothold. */
    private static Vec3 footPos(PState s, int i, float pt) {
        if (s.leg[i] == null) return null;
        float k = Mth.clamp((ticks - s.legStep[i] + pt) / 4f, 0f, 1f);
        Vec3 from = s.legFrom[i] != null ? s.legFrom[i] : s.leg[i];
        return from.lerp(s.leg[i], k).add(0, Math.sin(k * Math.PI) * 0.5, 0);
    }

    private static final int RETRACT_TICKS = 12;
    private static final float COCOON_LIFE = 60f;

    private static void updateChains(Player p, PState s, boolean userView) {
        ClientLevel level = (ClientLevel) p.level();
        Basis b = basisNow(p);
        float t = ticks;

        // Tendrils busy with a reach effect skip their idle pose.
        Map<Integer, Target> want = new HashMap<>();
        int n = s.tendrils;
        Set<Integer> busy = new HashSet<>();
        Set<Integer> idleKeys = new HashSet<>();
        for (Fx f : s.fx) if (f.kind == 0 && ticks - f.start <= f.ticks) busy.add(f.index % n);

        // In locomotion form the anchored legs take the place of idle tendrils.
        boolean mobility = s.form == 1;

        if (s.retracted) {
            // Fold the existing tendrils into the body over RETRACT_TICKS.
            if (ticks - s.retractStart < RETRACT_TICKS) {
                Vec3 core = b.pos.add(b.up.scale(1.1 * b.scale)).subtract(b.fwd.scale(0.1));
                for (int i = 0; i < n; i++) {
                    if (busy.contains(i) || !s.chains.containsKey(i)) continue;
                    Vec3[] pts = new Vec3[11];
                    Vec3 r = root(b, p, i, n, userView);
                    for (int j = 0; j < 11; j++) pts[j] = r.lerp(core, j / 10.0);
                    want.put(i, new Target(pts, 0.45f, 0.3f, 0.56f, idleFlip(i, n, userView), false));
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                if (busy.contains(i) || (mobility && s.leg[i] != null)) continue;
                // Each tendril carries a different pose and its own rhythm.
                // First person only shows the two outermost tendrils.
                if (userView && i != 0 && i != n - 1) continue;
                float sc = s.ult ? 1.25f : 1f;
                Vec3[] pts = sample(idleCurve(b, p, i, n, t, sc, userView));

                // A second wave across it, so the straight parts are not rigid.
                Vec3 axis = userView ? b.right : idleDir(b, i, n).cross(b.fwd);
                if (axis.lengthSqr() < 1.0e-4) axis = b.right;
                wave(pts, axis.normalize(), t, 0.17f, i * 3);
                want.put(i, new Target(pts, 0.55f, 0.13f, (userView ? 0.42f : 0.56f) * sc,
                        idleFlip(i, n, userView), false));
                idleKeys.add(i);
            }

            // Locomotion: each anchored foot becomes a tendril reaching down to it.
            if (mobility) {
                for (int i = 0; i < Math.min(n, MAX_LEGS); i++) {
                    Vec3 foot = footPos(s, i, 1f);
                    if (foot == null) continue;
                    int sg = i % 2 == 0 ? 1 : -1;
                    Vec3 r = root(b, p, i, n, false);
                    Vec3 side = b.right.scale(sg);
                    double reach = foot.distanceTo(r);
                    // Out and up first, then down to the foot: an elbow, not a whip.
                    Vec3 exit = r.add(side.scale(0.9)).add(0, 0.6, 0).subtract(b.fwd.scale(0.2));
                    Vec3 knee = r.lerp(foot, 0.5).add(side.scale(0.8)).add(0, 0.5 + reach * 0.3, 0);
                    Vec3[] pts = sample(SymbioteMesh.bezier(r, exit, knee, foot, 16));
                    want.put(i, new Target(pts, 0.75f, 0.6f, 0.46f, sg < 0, false));
                }
            }
        }

        // Ult: two extra tendrils trailing behind the body.
        if (s.ult && !userView) {
            Vec3 move = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
            for (int k = 0; k < 2; k++) {
                int sg = k == 0 ? 1 : -1;
                Vec3 r = b.pos.add(b.up.scale(1.4 * b.scale))
                        .add(b.right.scale(sg * 0.3)).subtract(b.fwd.scale(0.1));
                Vec3 trail = move.scale(-6).subtract(b.fwd.scale(0.6));
                double sw = Math.sin(t * 0.09 + k * 2) * 0.25;
                Vec3 end = b.pos.add(b.up.scale(0.25)).add(b.right.scale(sg * (0.55 + sw))).add(trail.scale(1.6));
                Vec3[] pts = sample(SymbioteMesh.bezier(r,
                        r.add(b.right.scale(sg * 0.25)).add(trail.scale(0.3)),
                        r.lerp(end, 0.6).add(b.right.scale(sg * 0.3)).add(trail.scale(0.5)), end, 16));
                wave(pts, b.right, t, 0.15f, k * 7);
                want.put(80 + k, new Target(pts, 0.5f, 0.12f, 0.5f, sg < 0, false));
            }
        }

        // Effect poses override the idle ones while they run.
        for (Fx f : s.fx) {
            float age = ticks - f.start;
            if (age < 0 || age > f.ticks) continue;
            float u = age / f.ticks;
            switch (f.kind) {
                case 0: { // reach toward a target
                    int i = f.index % n;
                    Vec3 target = targetPoint(level, f);
                    float k = reachK(u);
                    Vec3 r = root(b, p, i, n, userView);
                    Vec3 mid = r.lerp(target, 0.5).add(0, 0.8 + r.distanceTo(target) * 0.12, 0);
                    List<Vec3> reach = SymbioteMesh.bezier(r, r.add(0, 0.9, 0), mid, target, 16);

                    // Blend from the rest pose toward the reach.
                    Vec3[] pts = new Vec3[11];
                    Vec3[] a0 = restPose(s, b, p, i, n, t, userView);
                    Vec3[] a1 = sample(reach);
                    for (int j = 0; j < 11; j++) pts[j] = a0[j].lerp(a1[j], k);
                    want.put(i, new Target(pts, 0.75f, 0.5f, 0.6f, idleFlip(i, n, userView), false));
                    break;
                }
                case 1: { // lash
                    int i = lashIndex(f, n, userView);
                    Vec3 r = root(b, p, i, n, userView);
                    float e = u < 0.3f ? ease(u / 0.3f) : u < 0.55f ? 1f : 1f - ease((u - 0.55f) / 0.45f);
                    Vec3 end = r.lerp(f.b, e);
                    Vec3[] a0 = restPose(s, b, p, i, n, t, userView), a1 = sample(
                            SymbioteMesh.bezier(r, r.add(0, 1.0, 0),
                                    r.lerp(end, 0.6).add(0, 0.8 * (1f - e), 0), end, 16));
                    Vec3[] pts = new Vec3[11];
                    for (int j = 0; j < 11; j++) pts[j] = a0[j].lerp(a1[j], e);
                    want.put(i, new Target(pts, 0.6f, 0.3f, 0.6f, idleFlip(i, n, userView), false));
                    idleKeys.remove(i);
                    break;
                }
                case 2: { // sweep around the body
                    double yaw0 = Math.atan2(f.b.z, f.b.x);
                    float e = ease(u);
                    float out = u < 0.15f ? ease(u / 0.15f) : u > 0.8f ? 1f - ease((u - 0.8f) / 0.2f) : 1f;
                    int count = Math.min(4, n);
                    for (int j = 0; j < count; j++) {
                        int i = j * n / count;
                        Vec3 r = root(b, p, i, n, userView);
                        double a = yaw0 - Math.PI + e * Math.PI * 2 + j * 0.3;
                        Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                        Vec3 tip = b.pos.add(0, 0.8 + j * 0.15, 0).add(dir.scale(4.8));
                        Vec3[] a0 = restPose(s, b, p, i, n, t, userView), a1 = sample(
                                SymbioteMesh.bezier(r, r.add(dir.scale(1.2)).add(0, 0.4, 0),
                                        r.lerp(tip, 0.6).add(0, 0.3, 0), tip, 16));
                        Vec3[] pts = new Vec3[11];
                        for (int q = 0; q < 11; q++) pts[q] = a0[q].lerp(a1[q], out);
                        want.put(i, new Target(pts, 0.7f, 0.22f, 0.58f, idleFlip(i, n, userView), false));
                        idleKeys.remove(i);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Grabbed — the tendril stays out the whole time.
        if (s.grabbedId >= 0 && (Object) level.getEntity(s.grabbedId) instanceof Entity tg) {
            int i = 0;
            Vec3 r = root(b, p, i, n, userView);
            Vec3 tc = tg.position().add(0, tg.getBbHeight() * 0.55, 0);
            float k = ease(Mth.clamp((ticks - s.grabStart) / 4f, 0, 1));
            Vec3 tip = r.lerp(tc, k);
            Vec3[] pts = sample(SymbioteMesh.bezier(r, r.add(0, 0.9, 0),
                    r.lerp(tip, 0.5).add(0, 1.0, 0), tip, 16));
            want.put(i, new Target(pts, 0.7f, 0.55f, 0.58f, idleFlip(i, n, userView), false));
            idleKeys.remove(i);
        }

        // Chase their targets.
        for (Map.Entry<Integer, Target> en : want.entrySet()) {
            Target tg = en.getValue();
            Chain c = s.chains.get(en.getKey());
            if (c == null) {
                c = new Chain();
                c.cur = new Vec3[11];
                Arrays.fill(c.cur, tg.pts[0]);
                c.prev = c.cur.clone();
                c.vel = new Vec3[11];
                Arrays.fill(c.vel, Vec3.ZERO);
                s.chains.put(en.getKey(), c);
            }
            // Jump cuts: do not drag a tendril across the world.
            if (c.cur[0].distanceToSqr(tg.pts[0]) > 9) {
                c.cur = tg.pts.clone();
                Arrays.fill(c.vel, Vec3.ZERO);
            }
            c.prev = c.cur.clone();
            c.width = tg.width;
            c.flip = tg.flip;
            c.touched = ticks;
            c.cur[0] = tg.pts[0];
            for (int j = 1; j < 11; j++) {
                float f = j / 10f;
                float k = Mth.lerp(f, tg.stiffRoot, tg.stiffTip);
                // Damped spring toward the target point.
                c.vel[j] = c.vel[j].scale(0.55).add(tg.pts[j].subtract(c.cur[j]).scale(k));
                c.cur[j] = c.cur[j].add(c.vel[j]);
                // Idle tendrils never sink below just above the feet.
                if (idleKeys.contains(en.getKey()) && !userView && c.cur[j].y < b.pos.y + 0.45) {
                    c.cur[j] = new Vec3(c.cur[j].x, b.pos.y + 0.45, c.cur[j].z);
                    if (c.vel[j].y < 0) c.vel[j] = new Vec3(c.vel[j].x, 0, c.vel[j].z);
                }
            }
        }
        s.chains.values().removeIf(c -> c.touched != ticks);
    }

    /** Where a reach aims: the target entity's body, or above the effect's point. */
    private static Vec3 targetPoint(ClientLevel level, Fx f) {
        if (f.targetId >= 0 && (Object) level.getEntity(f.targetId) instanceof Entity e)
            return e.position().add(0, e.getBbHeight() * 0.55, 0);
        return f.a.add(0, 1.0, 0);
    }

    /** Rest pose of tendril i, for blending out of effects. */
    private static Vec3[] restPose(PState s, Basis b, Player p, int i, int n, float t, boolean userView) {
        if (!s.retracted) return sample(idleCurve(b, p, i, n, t, 1f, userView));
        Vec3[] pts = new Vec3[11];
        Arrays.fill(pts, root(b, p, i, n, userView));
        return pts;
    }

    private static final class Basis {
        final Vec3 pos, fwd, right, up;
        final float scale;
        Basis(Vec3 pos, Vec3 fwd, Vec3 right, Vec3 up, float scale) {
            this.pos = pos; this.fwd = fwd; this.right = right; this.up = up; this.scale = scale;
        }
    }

    /** The player's body frame this tick; smaller while crouching. */
    private static Basis basisNow(Player p) {
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return new Basis(p.position(), fwd, new Vec3(-fwd.z, 0, fwd.x), new Vec3(0, 1, 0),
                p.isCrouching() ? 0.85f : 1f);
    }

    // ===================== Idle shapes =====================

    /** Direction tendril i leaves the body at rest. */
    private static Vec3 idleDir(Basis b, int i, int n) {
        double a = clock(i, n);
        return b.right.scale(Math.cos(a)).add(b.up.scale(Math.sin(a))).subtract(b.fwd.scale(0.55)).normalize();
    }

    /**
     * Where tendril i attaches: beside the head in first person, otherwise
     * spread across the upper back.
     */
    private static Vec3 root(Basis b, Player p, int i, int n, boolean userView) {
        if (userView) {
            // One root on each side, slightly behind and below the eyes.
            float s = side(i, n);
            Vec3 look = p.getViewVector(1f);
            Vec3 fwd = new Vec3(look.x, 0, look.z).normalize();
            Vec3 r = new Vec3(-fwd.z, 0, fwd.x);
            return p.getEyePosition()
                    .subtract(fwd.scale(0.2))
                    .add(r.scale(Math.signum(s == 0 ? 1 : s) * 0.38))
                    .add(0, -0.6, 0);
        }
        double a = clock(i, n);
        return b.pos.add(b.up.scale((1.05 + Math.sin(a) * 0.3) * b.scale))
                .subtract(b.fwd.scale(0.17)).add(b.right.scale(Math.cos(a) * 0.2 * b.scale));
    }

    private static List<Vec3> idleCurve(Basis b, Player p, int i, int n, float t,
                                        float scale, boolean userView) {
        scale *= 0.88f + 0.24f * (float) hash(i * 31L + n, 7);
        Vec3 r = root(b, p, i, n, userView);
        if (userView) {
            // First person: an arc rising from each side and curving forward,
            // mirrored per side.
            float s = side(i, n);
            Vec3 look = p.getViewVector(1f);
            Vec3 fwd = new Vec3(look.x, 0, look.z).normalize();
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            float sg = Math.signum(s == 0 ? 1 : s);
            double sw = Math.sin(t * 0.07 + i * 1.3) * 0.12;
            Vec3 p1 = r.add(right.scale(sg * 0.35 * scale)).add(b.up.scale(0.45 * scale));
            Vec3 p2 = r.add(right.scale(sg * (1.0 + sw) * scale)).add(b.up.scale(1.1 * scale))
                    .add(fwd.scale(0.3 * scale));
            Vec3 p3 = r.add(fwd.scale(1.4 * scale)).add(b.up.scale((0.9 + sw) * scale))
                    .add(right.scale(sg * 1.5 * scale));
            return SymbioteMesh.bezier(r, p1, p2, p3, 16);
        }

        // The angle drifts slowly so the tendrils do not move in lockstep.
        double a = clock(i, n) + Math.sin(t * 0.045 + i * 2.3) * 0.16
                + Math.sin(t * 0.11 + i * 0.7) * 0.06;
        Vec3 dir = b.right.scale(Math.cos(a)).add(b.up.scale(Math.sin(a))).subtract(b.fwd.scale(0.55)).normalize();

        // Slow breathing and the occasional flick, so one tendril speaks at a time.
        double breath = 1 + Math.sin(t * 0.06 + i * 1.9) * 0.08;
        scale *= (float) breath;
        Vec3 twitch = twitch(b, i, t);
        // The tips trail behind the movement.
        Vec3 move = new Vec3(p.getX() - p.xo, 0, p.getZ() - p.zo);
        Vec3 drag = move.lengthSqr() > 1.0e-4 ? move.scale(-Math.min(3, move.length() * 9)) : Vec3.ZERO;

        // The tip curls forward.
        Vec3 curl = b.fwd.scale(0.9).add(b.up.scale(Math.sin(a) < 0 ? 0.15 : 0.35)).normalize();
        double swA = Math.sin(t * 0.07 + i * 1.3) * 0.25 + Math.sin(t * 0.17 + i) * 0.08;
        double swB = Math.sin(t * 0.05 + i * 2.1) * 0.2;
        Vec3 sway = b.up.scale(swA).add(b.fwd.scale(swB));

        Vec3 p1 = r.subtract(b.fwd.scale(0.4 * scale)).add(dir.scale(0.65 * scale));
        Vec3 p2 = r.add(dir.scale(2.0 * scale)).add(sway.scale(scale)).add(drag.scale(0.5)).add(twitch.scale(0.5));
        Vec3 p3 = r.add(dir.scale(2.6 * scale)).add(curl.scale(1.0 * scale)).add(sway.scale(1.6 * scale)).add(drag).add(twitch);
        return SymbioteMesh.bezier(r, p1, p2, p3, 16);
    }

    /** A quick one-sided flick now and then. */
    private static Vec3 twitch(Basis b, int i, float t) {
        long slot = (long) Math.floor((t + i * 13) / 60.0f);
        float local = (t + i * 13) - slot * 60.0f;
        float start = (float) hash(slot * 7L + i, 11) * 30f;
        float u = (local - start) / 10f;
        if (u < 0 || u > 1) return Vec3.ZERO;
        float k = u < 0.2f ? u / 0.2f : 1f - ease((u - 0.2f) / 0.8f);
        double ang = hash(slot * 5L + i, 13) * Math.PI * 2;
        Vec3 d = b.right.scale(Math.cos(ang)).add(b.up.scale(Math.abs(Math.sin(ang)) * 0.8)).add(b.fwd.scale(0.4));
        return d.scale(0.7 * k);
    }

    private static int lashIndex(Fx f, int n, boolean userView) {
        // Picked from the effect's start tick; first person uses only the two outer tendrils.
        int k = (int) Math.floorMod(f.start, 7L);
        return userView ? (k % 2 == 0 ? 0 : n - 1) : k % n;
    }

    private static boolean idleFlip(int i, int n, boolean userView) {
        return userView ? side(i, n) < 0 : Math.cos(clock(i, n)) < 0;
    }

    /** Adds a travelling wave along the axis, growing toward the tip. */
    private static void wave(Vec3[] pts, Vec3 axis, float t, float amp, int seed) {
        for (int j = 1; j < pts.length; j++) {
            float f = (float) j / (pts.length - 1);
            double w = Math.sin(t * 0.22 - j * 0.6 + seed)
                    + 0.45 * Math.sin(t * 0.37 - j * 1.1 + seed * 1.7);
            pts[j] = pts[j].add(axis.scale(w * amp * f));
        }
    }

    /** Out over the first 30%, hold until 50%, then fold back. */
    private static float reachK(float u) {
        if (u < 0.3f) return ease(u / 0.3f);
        if (u < 0.5f) return 1f;
        return 1f - ease((u - 0.5f) / 0.5f);
    }

    private static float ease(float x) {
        x = Mth.clamp(x, 0, 1);
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    // ===================== Rendering =====================

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        if (STATES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 cam = e.getCamera().getPosition();
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buf = mc.renderBuffers().bufferSource();
        PoseStack ps = new PoseStack();

        for (Map.Entry<Integer, PState> en : STATES.entrySet()) {
            if (!(level.getEntity(en.getKey()) instanceof Player p)) continue;
            if (p.isInvisible() || p.isSpectator() || p.isDeadOrDying()) continue;

            int light = LevelRenderer.getLightColor(level, BlockPos.containing(p.getEyePosition()));
            boolean userView = p == mc.player && mc.options.getCameraType().isFirstPerson();
            // In first person, geometry right at the camera is culled.
            SymbioteMesh m = new SymbioteMesh(buf, ps.last(), light, Vec3.ZERO)
                    .nearCull(userView ? 0.45 : 0);
            try {
                renderPlayer(m, p, en.getValue(), cam, pt, userView, level);
            } catch (RuntimeException ex) {
                // Skip a failed player rather than breaking the whole pass.
                SealedSouls.LOGGER.debug("symbiote render failed", ex);
            }
        }
        buf.endBatch();
    }

    private static void renderPlayer(SymbioteMesh m, Player p, PState s, Vec3 cam,
                                     float pt, boolean userView, ClientLevel level) {
        float t = ticks + pt;

        // Tendrils: every live chain.
        for (Map.Entry<Integer, Chain> en : s.chains.entrySet()) {
            Chain c = en.getValue();
            List<Vec3> pts = new ArrayList<>(11);
            for (int j = 0; j < 11; j++)
                pts.add(c.prev[j].lerp(c.cur[j], pt).subtract(cam));
            // A chain that has collapsed to a point draws nothing.
            double len = 0;
            for (int j = 1; j < 11; j++) len += pts.get(j).distanceTo(pts.get(j - 1));
            if (len < 0.08) continue;
            m.blade(SymbioteMesh.smooth(pts, 3), c.width, c.flip);
        }

        Vec3 feet = p.getPosition(pt).subtract(cam);
        float yaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-fwd.z, 0, fwd.x);

        // Shroud and cocoon are only drawn when not seen from inside.
        if (!userView) {
            if (s.ult) shroud(m, p, feet, fwd, right, t, pt);
            if (s.cocoon) cocoon(m, feet, fwd, right, t - s.cocoonStart, t);
        }

        // Coils around a grabbed entity.
        if (s.grabbedId >= 0 && (Object) level.getEntity(s.grabbedId) instanceof Entity tg)
            coils(m, tg, cam, pt, t - s.grabStart);

        // Effects.
        for (Fx f : s.fx) {
            float age = t - f.start;
            if (age < 0 || age > f.ticks + 26) continue;
            switch (f.kind) {
                case 3 -> spikes(m, f, age, cam, level);
                case 5 -> splash(m, f.a.subtract(cam), age, 8, 1.6f);
                case 6 -> burst(m, feet.add(0, 1.0, 0), age);
                case 7 -> {
                    if (age <= f.ticks) dash(m, feet, f.a.subtract(cam), age / f.ticks, t);
                }
                case 10 -> ultRing(m, feet, age);
                default -> {
                    // Other kinds draw nothing here.
                }
            }
        }
    }

    /** The ult shroud: spiral bands around the body, two crests over the head and glowing eyes. */
    private static void shroud(SymbioteMesh m, Player p, Vec3 feet, Vec3 fwd,
                               Vec3 right, float t, float pt) {
        Vec3 up = new Vec3(0, 1, 0);
        float sc = p.isCrouching() ? 0.85f : 1f;

        // Four spiral bands wound around the body, alternating direction.
        for (int k = 0; k < 4; k++) {
            List<Vec3> pts = new ArrayList<>();
            int dir = k % 2 == 0 ? 1 : -1;
            double ph = k * Math.PI / 2 + t * 0.05 * dir;
            for (int j = 0; j <= 16; j++) {
                double f = j / 16.0;
                double a = ph + f * Math.PI * 2.4 * dir;
                double y = (0.35 + f * 1.15) * sc;
                double rr = 0.36 + 0.03 * Math.sin(t * 0.2 + j + k);
                double rf = 0.22 + 0.03 * Math.sin(t * 0.17 + j);
                pts.add(feet.add(right.scale(Math.cos(a) * rr))
                        .add(fwd.scale(Math.sin(a) * rf))
                        .add(up.scale(y)));
            }
            m.blade(pts, 0.3f, dir < 0);
        }

        // Head frame, so the crests follow where the head turns.
        float hy = Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot) * Mth.DEG_TO_RAD;
        Vec3 hf = new Vec3(-Mth.sin(hy), 0, Mth.cos(hy));
        Vec3 hr = new Vec3(-hf.z, 0, hf.x);
        Vec3 head = feet.add(up.scale(1.62 * sc));

        // Two crests over the top of the head.
        for (int sg = -1; sg <= 1; sg += 2) {
            Vec3 b0 = head.add(hr.scale(sg * 0.2)).add(up.scale(0.2)).subtract(hf.scale(0.05));
            m.blade(SymbioteMesh.bezier(b0,
                    b0.add(up.scale(0.35)).subtract(hf.scale(0.2)).add(hr.scale(sg * 0.1)),
                    b0.add(up.scale(0.6)).subtract(hf.scale(0.15)).add(hr.scale(sg * 0.2)),
                    b0.add(up.scale(0.7)).add(hf.scale(0.12)).add(hr.scale(sg * 0.22)), 8),
                    0.18f, sg < 0);
        }

        // The eyes, just in front of the face, with a periodic blink.
        Vec3 look = p.getViewVector(pt);
        Vec3 lr = new Vec3(-look.z, 0, look.x).normalize();
        Vec3 face = p.getEyePosition(pt).subtract(p.getPosition(pt)).add(feet).add(look.scale(0.27));
        float blink = (t % 90f) < 3f ? 0.4f : 1f;
        for (int sg = -1; sg <= 1; sg += 2)
            m.eye(face.add(lr.scale(sg * 0.11)), 0.05f * blink, 0xC85CFF);
    }

    /**
     * The cocoon: arcs that grow out from the back, close around the body
     * and swell once more near the end of its life.
     */
    private static void cocoon(SymbioteMesh m, Vec3 feet, Vec3 fwd, Vec3 right,
                               float age, float t) {
        Vec3 up = new Vec3(0, 1, 0);
        // Grows fast, closes more slowly, and swells in the last stretch.
        float grow = ease(age / 14f);
        float close = ease((age - 8f) / 18f);
        float swell = age > COCOON_LIFE - 8f ? ease((age - (COCOON_LIFE - 8f)) / 8f) : 0f;
        float breath = 1f + Mth.sin(t * 0.25f) * 0.03f;

        int count = 4 + Math.round(8 * close);
        for (int i = 0; i < count; i++) {
            int sg = i % 2 == 0 ? 1 : -1;
            int layer = i / 2;
            double span = Math.PI * (1.25 + 0.08 * layer + 0.25 * close) * grow;
            if (span < 0.05) continue;

            // Wide open arcs first; closing pulls them in tight.
            double radOpen = 1.0 + 0.08 * layer;
            double radShut = 0.55 + 0.035 * layer;
            double radMax = Mth.lerp(close, radOpen, radShut) * breath * (1 + swell * 0.25);

            // Each layer rises, dips and ends at its own height, and the
            // arcs rotate as they close.
            double yRoot = 1.5 - (layer % 3) * 0.12;
            double yLow = 0.1 + (layer % 4) * 0.12;
            double yTip = Mth.lerp(close, 0.8, 1.6 + (layer % 3) * 0.25);
            double turn = layer * 0.45 + t * 0.03 * sg;

            Vec3 root = feet.add(up.scale(yRoot)).subtract(fwd.scale(0.2)).add(right.scale(sg * 0.12));
            List<Vec3> arc = new ArrayList<>();
            for (int k = 0; k <= 20; k++) {
                double f = k / 20.0;
                double a = Math.PI - sg * (f * span + turn * close);
                // Start near the centre, reach the full radius after the first stretch.
                double rad = 0.2 + (radMax - 0.2) * Math.min(1, f * 2.5);
                double rise = 0.5 * (1.0 - close * 0.6);
                double y = f < 0.25
                        ? yRoot + Math.sin(f / 0.25 * Math.PI / 2) * rise
                        : f < 0.75
                        ? Mth.lerp(ease((float) ((f - 0.25) / 0.5)), yRoot + rise, yLow)
                        : Mth.lerp((float) Math.pow((f - 0.75) / 0.25, 1.6), yLow, yTip);
                Vec3 at = feet.add(fwd.scale(Math.cos(a) * rad)).add(right.scale(Math.sin(a) * rad)).add(up.scale(y));
                arc.add(k == 0 ? root : at);
            }

            double sep = 0.5 + 0.3 * close + 0.1 * hash(i, 31);
            m.blade(arc, (float) sep, sg < 0);
        }
    }

    private static void coils(SymbioteMesh m, Entity tg, Vec3 cam, float pt, float age) {
        if (age < 4) return;
        Vec3 tc = tg.getPosition(pt).add(0, tg.getBbHeight() * 0.5, 0).subtract(cam);
        float w = tg.getBbWidth() * 0.75f + 0.12f;
        for (int r = 0; r < 2; r++) {
            List<Vec3> coil = new ArrayList<>();
            for (int i = 0; i <= 16; i++) {
                double s = i / 16.0;
                double a = s * Math.PI * 3 + r * Math.PI + age * 0.2;
                coil.add(tc.add(Math.cos(a) * w, (s - 0.5) * tg.getBbHeight() * 0.8, Math.sin(a) * w));
            }
            m.blade(coil, 0.22f, r == 1);
        }
    }

    /**
     * Spikes erupting from the ground along a line, one cluster after another.
     * The ground under each cluster is traced once and cached on the effect.
     */
    private static void spikes(SymbioteMesh m, Fx f, float age, Vec3 cam, ClientLevel level) {
        Vec3 dir = new Vec3(f.b.x, 0, f.b.z);
        double len = dir.length();
        if (len < 0.1) return;
        dir = dir.normalize();
        int steps = f.ticks / 2;
        if (f.ground == null) { // trace once; geometry does not depend on age
            f.ground = new ArrayList<>();
            for (int i = 0; i <= steps; i++) {
                Vec3 at = f.a.add(dir.scale(i * (len / steps)));
                net.minecraft.world.phys.HitResult h = level.clip(new net.minecraft.world.level.ClipContext(
                        at.add(0, 2, 0), at.add(0, -4, 0),
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE,
                        net.minecraft.world.phys.shapes.CollisionContext.empty()));
                f.ground.add(h.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? null : h.getLocation());
            }
        }
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        for (int i = 0; i < f.ground.size(); i++) {
            Vec3 g = f.ground.get(i);
            if (g == null) continue;
            float local = age - i * 2;
            float grow = local < 0 ? 0 : local < 3 ? ease(local / 3f)
                    : local < 19 ? 1 : 1 - ease((local - 19) / 6f);
            if (grow <= 0) continue;
            Vec3 base = g.subtract(cam);
            // Each cluster leans and splays by its own amount.
            long seed = i * 7919L + f.start;
            double j1 = (hash(seed, 1) - 0.5), j2 = (hash(seed, 2) - 0.5);
            Vec3 main = new Vec3(0, 1, 0).add(dir.scale(0.45 + j1 * 0.3)).add(side.scale(j2 * 0.5));
            m.spike(base, main, (float) (1.6 + hash(seed, 3) * 0.8), 0.9f, grow);
            m.spike(base.add(side.scale(0.3)), main.add(side.scale(0.8)), (float) (0.9 + hash(seed, 4) * 0.4), 0.55f, grow);
            m.spike(base.subtract(side.scale(0.3)), main.subtract(side.scale(0.8)), (float) (0.8 + hash(seed, 5) * 0.4), 0.5f, grow);
        }
    }

    private static void splash(SymbioteMesh m, Vec3 at, float age, int count, float len) {
        float grow = age < 2 ? age / 2f : 1 - ease((age - 2) / 8f);
        if (grow <= 0) return;
        for (int i = 0; i < count; i++) {
            double a = i * Math.PI * 2 / count;
            m.spike(at, new Vec3(Math.cos(a), 0.9, Math.sin(a)), len, 0.55f, grow);
        }
    }

    private static void burst(SymbioteMesh m, Vec3 c, float age) {
        float grow = age < 3 ? ease(age / 3f) : 1 - ease((age - 3) / 8f);
        if (grow <= 0) return;
        // A shell of spikes pointing out in every direction.
        int n = 18;
        for (int i = 0; i < n; i++) {
            double y = 1 - (i + 0.5) / n * 2 * 0.85;
            double r = Math.sqrt(1 - y * y);
            double a = i * 2.39996;
            m.spike(c, new Vec3(Math.cos(a) * r, y, Math.sin(a) * r), 2.6f, 0.6f, grow);
        }
    }

    /**
     * The dash wake: wavy trails from the body back toward the departure
     * point, fading out as the dash ends.
     */
    private static void dash(SymbioteMesh m, Vec3 feet, Vec3 from, float u, float t) {
        Vec3 c = feet.add(0, 1.0, 0);
        Vec3 back = from.subtract(c);
        if (back.lengthSqr() < 0.04) return;
        float fade = 1f - u;
        Vec3 perp = back.cross(new Vec3(0, 1, 0));
        perp = perp.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : perp.normalize();
        for (int k = 0; k < 5; k++) {
            List<Vec3> pts = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                double s = i / 12.0;
                // Sideways wobble grows along the trail; vertical flutter fades out.
                double wob = Math.sin(s * 8 + t * 0.6 + k * 1.1) * 0.35 * s;
                pts.add(c.add(back.scale((1.0 - s) * (0.4 + 0.6 * fade)))
                        .add(perp.scale(wob + (k - 2) * 0.12))
                        .add(0, Math.cos(s * 6 + k) * 0.25 * (1.0 - s), 0));
            }
            m.blade(pts, 0.5f * fade + 0.1f, k % 2 == 0);
        }
    }

    private static void ultRing(SymbioteMesh m, Vec3 feet, float age) {
        int n = 20;
        float r = 1.0f + age * 0.35f;
        float grow = age < 4 ? ease(age / 4f) : age < 14 ? 1 : 1 - ease((age - 14) / 8f);
        if (grow <= 0) return;
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            m.spike(feet.add(Math.cos(a) * r, 0, Math.sin(a) * r),
                    new Vec3(Math.cos(a) * 0.5, 1, Math.sin(a) * 0.5), 1.9f, 0.8f, grow);
        }
    }

    // ===================== Helpers =====================

    /** Deterministic pseudo-random value in [0, 1) from a seed and a channel. */
    private static double hash(long seed, int i) {
        long h = seed ^ (i * 0x9E3779B97F4A7C15L);
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Resting angle of tendril i around the back, mirrored per pair. */
    private static double clock(int i, int n) {
        // Odd n: the last tendril points straight up.
        if (n % 2 == 1 && i == n - 1) return Math.PI / 2;
        int pairs = n / 2;
        int k = i / 2;
        double a = Math.toRadians(pairs <= 1 ? 30 : 75 - k * (95.0 / (pairs - 1)));
        a += (hash(i * 17L + n, 3) - 0.5) * 0.25; // small jitter so no two overlap
        return i % 2 == 0 ? a : Math.PI - a;
    }

    private static float side(int i, int n) {
        return n <= 1 ? 0 : (i / (float) (n - 1) - 0.5f) * 2f;
    }

    private static Vec3[] sample(List<Vec3> pts) {
        Vec3[] out = new Vec3[11];
        for (int j = 0; j < 11; j++) {
            double f = j / 10.0 * (pts.size() - 1);
            int i = (int) Math.floor(f);
            int i2 = Math.min(pts.size() - 1, i + 1);
            out[j] = pts.get(i).lerp(pts.get(i2), f - i);
        }
        return out;
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        STATES.clear();
    }
}
