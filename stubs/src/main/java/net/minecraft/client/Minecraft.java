// Stand-in for Minecraft 1.21.1: the client. One per process; mirrors one server player.
// Stand-in API for the start: startClient, stopClient, tick, renderHud, renderScreen, click, scroll,
// pressKey/releaseKey, typeKey/typeText, createRenderers, renderLevel, receiveSystemMessage.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import org.joml.Matrix4f;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    public static final boolean ON_OSX = false;
    private static Minecraft instance;

    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final MouseHandler mouseHandler;
    public final ParticleEngine particleEngine;
    private final Window window = new Window();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final DeltaTracker timer = DeltaTracker.ZERO;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private ClientPacketListener connection;
    private MinecraftServer server;
    private Entity cameraEntity;

    private Minecraft() {
        this.options = new Options();
        this.font = new Font();
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        this.mouseHandler = new MouseHandler();
        this.particleEngine = new ParticleEngine();
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
        this.mouseHandler.setPos(-1, -1);
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // ------------------------------------------------------------------ vanilla API

    public Window getWindow() { return window; }

    public DeltaTracker getTimer() { return timer; }

    public float getFrameTime() { return 0.0F; }

    public float getPartialTick() { return 0.0F; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    public EntityModelSet getEntityModels() { return entityModels; }

    public ModelManager getModelManager() { return modelManager; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public SoundManager getSoundManager() { return soundManager; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public void setCameraEntity(Entity entity) { this.cameraEntity = entity; }

    public MinecraftServer getSingleplayerServer() { return server; }

    public boolean hasSingleplayerServer() { return server != null; }

    public boolean isLocalServer() { return server != null; }

    public boolean isSingleplayer() { return server != null; }

    public ClientPacketListener getConnection() { return player == null ? null : connection; }

    public boolean isPaused() { return false; }

    public boolean isWindowActive() { return true; }

    public boolean isGameLoadFinished() { return true; }

    public void execute(Runnable r) { r.run(); }

    public void tell(Runnable r) { r.run(); }

    public CompletableFuture<Void> submit(Runnable r) {
        r.run();
        return CompletableFuture.completedFuture(null);
    }

    public boolean isSameThread() { return true; }

    public int getFps() { return 20; }

    /** Opens (or with null closes) a screen: Closing + removed() on the old one, init() on the new one. */
    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (newScreen != null && old != newScreen) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, newScreen));
            if (opening.isCanceled()) return;
            newScreen = opening.getNewScreen();
        }
        if (old != null && newScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            System.out.println("[screen] " + newScreen.getClass().getSimpleName() + " " + newScreen.getTitle().getString());
        } else if (old != null) {
            System.out.println("[screen] none");
        }
    }

    public EntityRendererProvider.Context createEntityRendererContext() {
        return new EntityRendererProvider.Context(entityRenderDispatcher, itemRenderer, blockRenderer, modelManager,
                entityModels, font);
    }

    // ------------------------------------------------------------------ stand-in client API

    /** Stand-in: the client side of the integrated server for this player (LocalPlayer + ClientLevel). */
    public void startClient(ServerPlayer serverPlayer) {
        this.server = serverPlayer.getServer();
        this.connection = new ClientPacketListener(this);
        this.level = new ClientLevel(this, serverPlayer.serverLevel());
        this.particleEngine.setLevel(level);
        this.gameMode = new MultiPlayerGameMode(this);
        this.player = new LocalPlayer(this, level, connection, serverPlayer);
        this.cameraEntity = player;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player));
    }

    /** Stand-in: logs the client out (LoggingOut), closes the screen and drops the player and level. */
    public void stopClient() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(gameMode, player));
        setScreen(null);
        KeyMapping.releaseAll();
        particleEngine.setLevel(null);
        this.player = null;
        this.level = null;
        this.cameraEntity = null;
        this.gameMode = null;
        this.connection = null;
    }

    /** The server player this client mirrors (found by UUID, so a respawned player is followed). */
    public ServerPlayer getServerPlayer() {
        if (player == null || server == null) return null;
        ServerPlayer sp = server.getPlayerList().getPlayer(player.getUUID());
        return sp != null ? sp : player.getServerTwin();
    }

    /** Stand-in: one client tick — sync from the server, ClientTickEvent.Pre, screen tick, key mappings, particles, Post. */
    public void tick() {
        PacketDistributor.holdServerbound();
        try {
            tickClient();
        } finally {
            PacketDistributor.releaseServerbound();
        }
    }

    private void tickClient() {
        if (player != null) {
            ServerPlayer sp = getServerPlayer();
            if (sp != null && (level == null || level.getServerLevel() != sp.serverLevel())) {
                // the server player changed level: view the new one
                level = new ClientLevel(this, sp.serverLevel());
                particleEngine.setLevel(level);
                player.setLevel(level);
            }
            if (level != null) level.syncFromServer();
            player.syncFromServer();
        }
        Vec3 motionBefore = player != null ? player.getDeltaMovement() : null;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        gui.tick();
        if (screen != null) screen.tick();
        if (player != null) {
            player.input.tick(player.isMovingSlowly(), 0.3F);
            if (screen == null) handleKeybinds();
            particleEngine.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The client moves its own player: motion set on the client side this tick drives the server twin.
        ServerPlayer twin = player != null ? getServerPlayer() : null;
        if (twin != null && !player.getDeltaMovement().equals(motionBefore)) {
            twin.setDeltaMovement(player.getDeltaMovement());
        }
    }

    private void handleKeybinds() {
        while (options.keyTogglePerspective.consumeClick()) {
            CameraType[] types = CameraType.values();
            options.setCameraType(types[(options.getCameraType().ordinal() + 1) % types.length]);
        }
        Inventory inv = player.getInventory();
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) inv.selected = i;
        }
        while (options.keyInventory.consumeClick()) {
            if (screen == null) setScreen(new InventoryScreen(player));
        }
        // Use and attack, as the game: a held item in use is let go with the use key.
        ServerPlayer sp = getServerPlayer();
        if (sp == null) return;
        if (sp.isUsingItem()) {
            if (!options.keyUse.isDown()) gameMode.releaseUsingItem(player);
            while (options.keyAttack.consumeClick()) { }
            while (options.keyUse.consumeClick()) { }
        } else {
            while (options.keyAttack.consumeClick()) startAttack(sp);
            while (options.keyUse.consumeClick()) startUseItem(sp);
        }
    }

    /**
     * What the crosshair is on, as the game's pick: the block within block reach, or the entity within entity reach
     * when it is nearer than that block; a miss (or null) beyond reach.
     */
    private HitResult pick(ServerPlayer sp) {
        double blockRange = sp.blockInteractionRange();
        double entityRange = sp.entityInteractionRange();
        double range = Math.max(blockRange, entityRange);
        Vec3 eye = sp.getEyePosition();
        HitResult block = sp.pick(range, 1.0F, false);
        double blockDistSqr = block.getLocation().distanceToSqr(eye);
        if (block.getType() != HitResult.Type.MISS) range = Math.sqrt(blockDistSqr);
        Vec3 look = sp.getLookAngle();
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(sp, eye, eye.add(look.scale(range)),
                sp.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), range * range);
        if (entity != null && entity.getLocation().distanceToSqr(eye) < blockDistSqr) {
            return entity.getLocation().closerThan(eye, entityRange) ? entity : null;
        }
        return block.getType() != HitResult.Type.MISS && block.getLocation().closerThan(eye, blockRange) ? block : null;
    }

    /** Attacks the entity under the crosshair, else breaks the block looked at, and swings the main hand either way. */
    private void startAttack(ServerPlayer sp) {
        HitResult hit = pick(sp);
        if (hit instanceof EntityHitResult entityHit) gameMode.attack(player, entityHit.getEntity());
        else if (hit instanceof BlockHitResult blockHit) gameMode.startDestroyBlock(blockHit.getBlockPos(), blockHit.getDirection());
        sp.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * For each hand: interacts with the entity under the crosshair, else uses the held item on the block looked at,
     * else uses the item; the first that takes the action ends the click (swinging when the result says so).
     */
    private void startUseItem(ServerPlayer sp) {
        HitResult hit = pick(sp);
        for (InteractionHand hand : InteractionHand.values()) {
            InteractionResult result = InteractionResult.PASS;
            if (hit instanceof EntityHitResult entityHit) result = gameMode.interact(player, entityHit.getEntity(), hand);
            else if (hit instanceof BlockHitResult blockHit) result = gameMode.useItemOn(player, hand, blockHit);
            if (!result.consumesAction()) result = gameMode.useItem(player, hand);
            if (result.consumesAction()) {
                if (result.shouldSwing()) sp.swing(hand);
                return;
            }
        }
    }

    /** Stand-in: renders the HUD once (RenderGuiEvent and RenderGuiLayerEvent per vanilla layer) and prints "[gui] text". */
    public List<String> renderHud() {
        GuiGraphics g = new GuiGraphics(this, renderBuffers.bufferSource());
        if (player != null) {
            if (!NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(g, timer)).isCanceled()) {
                for (ResourceLocation layer : VanillaGuiLayers.ALL) {
                    if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(g, timer, layer)).isCanceled()) {
                        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(g, timer, layer));
                    }
                }
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(g, timer));
            }
        }
        return print(g);
    }

    /** Stand-in: renders the open screen once (with ScreenEvent.Render.Pre/Post) and prints "[gui] text". */
    public List<String> renderScreen() {
        if (screen == null) {
            System.out.println("[screen] none");
            return List.of();
        }
        GuiGraphics g = new GuiGraphics(this, renderBuffers.bufferSource());
        int mx = guiMouseX();
        int my = guiMouseY();
        Screen s = screen;
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(s, g, mx, my, 0.0F)).isCanceled()) {
            s.renderWithTooltip(g, mx, my, 0.0F);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, mx, my, 0.0F));
        }
        return print(g);
    }

    private List<String> print(GuiGraphics g) {
        List<String> lines = new ArrayList<>(g.getRecordedStrings());
        for (String s : lines) System.out.println("[gui] " + s);
        return lines;
    }

    private int guiMouseX() { return (int) (mouseHandler.xpos() / window.getGuiScale()); }

    private int guiMouseY() { return (int) (mouseHandler.ypos() / window.getGuiScale()); }

    /** Stand-in: clicks the open screen at GUI coordinates (left button: press then release). */
    public boolean click(double x, double y) { return click(x, y, 0); }

    public boolean click(double x, double y, int button) {
        mouseHandler.setPos(x * window.getGuiScale(), y * window.getGuiScale());
        Screen s = screen;
        if (s == null) return false;
        s.mouseMoved(x, y);
        boolean handled = s.mouseClicked(x, y, button);
        if (screen == s) s.mouseReleased(x, y, button);
        return handled;
    }

    /** Stand-in: one mouse-wheel step. With a screen open it scrolls the screen; otherwise posts
     *  InputEvent.MouseScrollingEvent and, unless canceled, moves the hotbar selection. */
    public void scroll(double delta) {
        double x = guiMouseX();
        double y = guiMouseY();
        if (screen != null) {
            screen.mouseScrolled(x, y, 0.0, delta);
            return;
        }
        if (player == null) return;
        InputEvent.MouseScrollingEvent ev = NeoForge.EVENT_BUS.post(
                new InputEvent.MouseScrollingEvent(0.0, delta, false, false, false, x, y));
        if (ev.isCanceled()) return;
        Inventory inv = player.getInventory();
        int step = (int) Math.signum(delta);
        inv.selected = Math.floorMod(inv.selected - step, 9);
    }

    /** Stand-in: holds the key mapping with that name (e.g. "key.sealedsouls.ability_1"). With a screen open the
     *  key goes to the screen's keyPressed instead, as in vanilla. Returns false for an unknown name. */
    public boolean pressKey(String name) {
        KeyMapping key = KeyMapping.byName(name);
        if (key == null) return false;
        if (screen != null && key.getKey().getType() != InputConstants.Type.MOUSE) {
            key.setDown(true);
            screen.keyPressed(key.getKey().getValue(), 0, 0);
        } else {
            key.press();
        }
        return true;
    }

    /** Stand-in: lets go of the key mapping with that name. */
    public boolean releaseKey(String name) {
        KeyMapping key = KeyMapping.byName(name);
        if (key == null) return false;
        key.release();
        if (screen != null && key.getKey().getType() != InputConstants.Type.MOUSE) {
            screen.keyReleased(key.getKey().getValue(), 0, 0);
        }
        return true;
    }

    /** Stand-in: a raw key press to the open screen (e.g. 256 = Escape, 259 = Backspace). */
    public boolean typeKey(int keyCode) {
        if (screen == null) return false;
        boolean r = screen.keyPressed(keyCode, 0, 0);
        if (screen != null) screen.keyReleased(keyCode, 0, 0);
        return r;
    }

    /** Stand-in: types text into the open screen (charTyped per character). */
    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            if (screen == null) return;
            screen.charTyped(c, 0);
        }
    }

    /**
     * Stand-in (optional): one frame of the world — camera/FOV/fog events, every entity within 64 blocks through its
     * renderer (RenderLivingEvent / RenderPlayerEvent / RenderNameTagEvent), the first-person hand event and every
     * RenderLevelStageEvent stage. Nothing is drawn; this runs the mod's render hooks and prints the text they
     * draw in the world (Font.drawInBatch: damage numbers, name tags) as "[world] text".
     */
    public List<String> renderLevel() {
        if (player == null || level == null) return List.of();
        List<String> lines = new ArrayList<>();
        font.batchText = lines;
        try {
            renderLevelHooks();
        } finally {
            font.batchText = null;
        }
        for (String s : lines) System.out.println("[world] " + s);
        return lines;
    }

    private void renderLevelHooks() {
        Camera camera = gameRenderer.getMainCamera();
        entityRenderDispatcher.camera = camera;
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(gameRenderer, camera, 0.0, camera.getYRot(), camera.getXRot(), 0.0F));
        NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(player, 1.0F));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(gameRenderer, camera, 0.0, options.fov().get(), true));
        NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, 0.0F, gameRenderer, 0.5F, 0.7F, 1.0F));
        NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(ViewportEvent.FogMode.FOG_TERRAIN, gameRenderer, camera, 0.0F, 0.0F, 192.0F));
        PoseStack poseStack = new PoseStack();
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new org.joml.Quaternionf()));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(options.fov().get()), 16F / 9F, 0.05F, 256F);
        net.minecraft.client.renderer.culling.Frustum frustum = new net.minecraft.client.renderer.culling.Frustum();
        MultiBufferSource.BufferSource buffers = renderBuffers.bufferSource();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ALL) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                Vec3 cam = camera.getPosition();
                for (Entity e : level.entitiesForRendering()) {
                    if (e.distanceToSqr(cam) > 64 * 64) continue;
                    if (e == getCameraEntity() && options.getCameraType().isFirstPerson()) continue;
                    entityRenderDispatcher.render(e, e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z,
                            e.getYRot(), 0.0F, poseStack, buffers, LightTexture.FULL_BRIGHT);
                }
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, poseStack, modelView, projection,
                    gui.getGuiTicks(), timer, camera, frustum));
        }
        if (options.getCameraType().isFirstPerson()) {
            for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, buffers, LightTexture.FULL_BRIGHT, 0.0F,
                        player.getItemInHand(hand)));
            }
        }
    }

    /**
     * Stand-in hook for the server side: a system message reaching this client's player. Posts
     * ClientChatReceivedEvent.System; returns the message to show (possibly changed), or null when a listener
     * canceled it.
     */
    public net.minecraft.network.chat.Component receiveSystemMessage(net.minecraft.network.chat.Component message,
                                                                     boolean overlay) {
        if (player == null) return message;
        net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System ev = NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.client.event.ClientChatReceivedEvent.System(message, overlay));
        return ev.isCanceled() ? null : ev.getMessage();
    }

    /** Stand-in: instantiates every registered entity renderer once (bake errors surface here). */
    public void createRenderers() { entityRenderDispatcher.createRenderers(); }
}
