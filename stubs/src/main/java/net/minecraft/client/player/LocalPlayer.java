// Stand-in for Minecraft 1.21.1: the client's own player; mirrors its server twin every client tick
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public Input input;
    private ServerPlayer serverTwin;

    /**
     * The real constructor takes a stats counter, a recipe book and two input flags; this one
     * takes a server player and copies its state.
     */
    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, ServerPlayer twin) {
        super(level, twin.getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
        this.serverTwin = twin;
        syncFromServer();
    }

    /** The server player this local player mirrors (stand-in). */
    public ServerPlayer getServerTwin() { return serverTwin; }

    /** Stand-in sync (once per client tick): copies the server player's state into this player. */
    public void syncFromServer() {
        ServerPlayer sp = minecraft != null ? minecraft.getServerPlayer() : null;
        if (sp == null) sp = serverTwin;
        if (sp == null) return;
        if (sp != serverTwin || getInventory() != sp.getInventory()) {
            serverTwin = sp;
            standInShareInventory(sp.getInventory());
            sp.inventoryMenu.standInPeer = this.inventoryMenu;
            this.inventoryMenu.standInPeer = sp.inventoryMenu;
        }
        setId(sp.getId());

        // position, rotation, motion
        setPos(sp.getX(), sp.getY(), sp.getZ());
        xo = sp.xo;
        yo = sp.yo;
        zo = sp.zo;
        xOld = sp.xOld;
        yOld = sp.yOld;
        zOld = sp.zOld;
        setYRot(sp.getYRot());
        setXRot(sp.getXRot());
        yRotO = sp.yRotO;
        xRotO = sp.xRotO;
        yBodyRot = sp.yBodyRot;
        yBodyRotO = sp.yBodyRotO;
        yHeadRot = sp.yHeadRot;
        yHeadRotO = sp.yHeadRotO;
        setDeltaMovement(sp.getDeltaMovement());
        setOnGround(sp.onGround());
        fallDistance = sp.fallDistance;
        tickCount = sp.tickCount;

        // attributes (base values and modifiers), then health
        getAttributes().assignAllValues(sp.getAttributes());
        setHealth(sp.getHealth());
        setAbsorptionAmount(sp.getAbsorptionAmount());
        hurtTime = sp.hurtTime;
        deathTime = sp.deathTime;
        swinging = sp.swinging;
        swingTime = sp.swingTime;
        attackAnim = sp.attackAnim;
        oAttackAnim = sp.oAttackAnim;

        // effects
        getActiveEffectsMap().clear();
        for (MobEffectInstance e : sp.getActiveEffects()) getActiveEffectsMap().put(e.getEffect(), e);

        // tags and flags
        getTags().clear();
        getTags().addAll(sp.getTags());
        setShiftKeyDown(sp.isShiftKeyDown());
        setSprinting(sp.isSprinting());
        setSwimming(sp.isSwimming());
        setInvisible(sp.isInvisible());
        setGlowingTag(sp.hasGlowingTag());
        setNoGravity(sp.isNoGravity());
        setInvulnerable(sp.isInvulnerable());
        setPose(sp.getPose());
        setRemainingFireTicks(sp.getRemainingFireTicks());
        setTicksFrozen(sp.getTicksFrozen());
        experienceLevel = sp.experienceLevel;
        totalExperience = sp.totalExperience;
        experienceProgress = sp.experienceProgress;
        getAbilities().flying = sp.getAbilities().flying;
        getAbilities().mayfly = sp.getAbilities().mayfly;
        getAbilities().instabuild = sp.getAbilities().instabuild;
        getAbilities().invulnerable = sp.getAbilities().invulnerable;
        getAbilities().mayBuild = sp.getAbilities().mayBuild;

        // open menu: the client twin of the server's menu, or back to the inventory when the server closed it
        AbstractContainerMenu serverMenu = sp.containerMenu;
        if (serverMenu == null || serverMenu == sp.inventoryMenu) {
            containerMenu = inventoryMenu;
            if (minecraft != null && minecraft.screen instanceof AbstractContainerScreen<?> acs
                    && acs.getMenu() != inventoryMenu) {
                minecraft.setScreen(null);
            }
        } else if (serverMenu.standInPeer != null && serverMenu.standInPeer != serverMenu) {
            containerMenu = serverMenu.standInPeer;
        }
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    /**
     * Only the shift key counts here; the real player slows when crouching or visually crawling.
     */
    public boolean isMovingSlowly() { return isShiftKeyDown(); }

    /**
     * Always 0 here; the real player returns the charge of a mount's jump.
     */
    public float getJumpRidingScale() { return 0.0F; }

    /** Closes the open menu on the server side too, then the screen. */
    @Override
    public void closeContainer() {
        // The real player sends a close packet to the server instead of calling the server player.
        ServerPlayer sp = minecraft.getServerPlayer();
        if (sp != null && sp.containerMenu != sp.inventoryMenu) sp.closeContainer();
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        if (minecraft.screen != null) minecraft.setScreen(null);
    }
}
