/*
 * Runs a flying boss mob entirely from server-side code called once per tick from aiStep, with no
 * AI goals registered. Each tick serverTick works down a fixed priority order: intro or dormancy,
 * phase transition, cocoon, stun, the winter charge, and finally free flight with at most one
 * spell running. chooseSpell starts a spell and tickSpell advances it until its animation length
 * runs out. Two synced values carry the animation id and the phase to clients; cooldowns, minion
 * UUID lists and cocoon and winter counters stay on the server. hurt rescales or absorbs damage
 * depending on phase, live orbs, cocoon and winter charge, and a static map shields players who
 * were caught in the intro.
 */
package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.IsoldeIntroPacket;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Isolde — a flying ice boss. She hovers, blinks, backs off and circles the player; gravity is off and her
 * flight is driven by setDeltaMovement.
 *
 * Three phases, entered at 60% and 30% health, each through a transition during which she ignores normal
 * damage and every spell is cancelled.
 */
public class IsoldeEntity extends Monster implements IsoldeAnimated {

    /**
     * Animation id synced to clients. While a spell runs it equals the spell id, because
     * startSpell passes the same number to setAnim; 0 means idle.
     */
    private static final EntityDataAccessor<Integer> DATA_ANIM = SynchedEntityData.defineId(IsoldeEntity.class, EntityDataSerializers.INT);
    /**
     * Current phase, 1 to 3. It is written on the server in startTransition and
     * readAdditionalSaveData and read on both sides through getPhase.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(IsoldeEntity.class, EntityDataSerializers.INT);

    // ---- balance ---------------------------------------------------------

    public static final double MAX_HEALTH = 600.0D;

    /**
     * Phase thresholds, compared each tick with health divided by max health. At 600 max health,
     * phase 2 starts at or below 360 HP and phase 3 at or below 180 HP.
     */
    private static final float PHASE2_AT = 0.60F;
    private static final float PHASE3_AT = 0.30F;
    /**
     * Length of the transition countdown. Its first half lifts her and its second half lowers her;
     * see the velocity choice in serverTick.
     */
    private static final int TRANSITION_TICKS = 60;

    // Phase-2 guardian orbs
    private static final float ORB_DAMAGE_TAKEN = 0.4F;
    /**
     * Multipliers applied in hurt before anything else uses the amount. The orb factor applies
     * only in phase 2 while at least one orb is alive, and the core factor applies from phase 3
     * on. For example, a 20-damage hit becomes 8 behind orbs and 30 in phase 3.
     */
    private static final float CORE_DAMAGE_TAKEN = 1.5F;
    /**
     * Passed to each orb's bind together with its index, and also the number of orbs spawned.
     */
    private static final int ORB_COUNT = 4;

    // Phase-3 pillars + clone
    private static final int PILLAR_COUNT = 3;
    /**
     * Radius of the pillar ring around the arena centre. The three pillars sit 120 degrees apart,
     * starting from a random angle.
     */
    private static final double PILLAR_RING = 9.0D;

    // Flight
    private static final double ARENA_RADIUS = 40.0D;
    /**
     * Caps the horizontal distance from the arena centre of the point moveAround flies toward.
     * ARENA_RADIUS instead limits which players count as targets, so a target may stand farther
     * out than she will follow.
     */
    private static final double LEASH = 22.0D;
    /**
     * Horizontal distance she tries to keep from the target, before the sideways strafe offset is
     * added.
     */
    private static final double KEEP_DISTANCE = 10.0D;
    /**
     * Height above the ground used in moveAround and the winter approach. Phase 2 and later add
     * one more block, and winter adds two.
     */
    private static final double HOVER = 1.0D;
    /**
     * Upper bound on the per-tick velocity that flyTo sets.
     */
    private static final double MAX_SPEED = 0.35D;
    /**
     * Global cooldown after any spell ends, counted from the moment endSpell runs. Phase 3 uses
     * the shorter value.
     */
    private static final int GCD = 20;
    private static final int GCD_PHASE3 = 12;

    // Repulse
    private static final double REPULSE_TRIGGER = 4.5D;
    /**
     * Repulse starts only when the target is within 4.5 blocks, but it hits every non-friendly
     * living entity within 5.
     */
    private static final double REPULSE_RADIUS = 5.0D;
    private static final float REPULSE_DAMAGE = 10.0F;
    private static final float REPULSE_COLD = 10.0F;
    /**
     * The longest blink tried after a repulse. Shorter distances are tried in half-block steps
     * down to 1.
     */
    private static final double REPULSE_BLINK = 7.0D;

    // Servants per phase
    private static final int[] SERVANTS_PER_CAST = {0, 2, 3, 2};
    /**
     * Both arrays are indexed by phase, and index 0 is never read because phases start at 1. A
     * cast summons the smaller of the per-cast count and the free room. For example, in phase 2
     * with 5 servants alive it summons min(3, 6 - 5) = 1.
     */
    private static final int[] SERVANTS_MAX = {0, 4, 6, 4};
    /**
     * Summon cooldown in ticks per phase, counted from the start of the cast.
     */
    private static final int[] SUMMON_CD = {0, 400, 300, 400};

    // Blizzard (phase 2+): cold added per tick to nearby players
    private static final float BLIZZARD_COLD = 0.25F;
    /**
     * At 0.25 cold per tick, a player within 32 blocks gains 5 cold per second. This happens every
     * tick from phase 2 on, even while she is cocooned, stunned or charging winter.
     */
    private static final double BLIZZARD_RADIUS = 32.0D;

    // Winter (phase 3): a charged blast released at the end of the hold unless enough damage interrupts it
    private static final int WINTER_CD = 500;
    /**
     * The first winter comes 200 ticks after the phase-3 transition finishes. After that, each new
     * winter comes 500 ticks after the previous one was released or interrupted.
     */
    private static final int WINTER_FIRST_DELAY = 200;
    /**
     * If she has not reached the spot above the arena centre within 60 ticks, the charge starts
     * wherever she is.
     */
    private static final int WINTER_MOVE_TIMEOUT = 60;
    private static final float WINTER_DAMAGE = 50.0F;
    /**
     * Players farther than 36 blocks are untouched. The interrupt threshold below counts damage
     * after hurt's multipliers. With 600 max health it needs 48, which is 32 raw damage given
     * phase 3's factor of 1.5.
     */
    private static final double WINTER_RADIUS = 36.0D;
    private static final float WINTER_INTERRUPT_FRACTION = 0.08F; // share of max HP taken during the charge

    // Intro timeline (ticks). The bar stays hidden and every spell is blocked until it resolves.
    public static final int INTRO_TICKS = 160;
    /**
     * A pending intro starts when the nearest valid player is within 40 blocks, and a dormant boss
     * wakes only within 16. Every non-spectator within 48 blocks gets the intro packet and the
     * protection entry.
     */
    private static final double INTRO_START_RADIUS = 40.0D;
    private static final double INTRO_VIEW_RADIUS = 48.0D;
    private static final double AWAKEN_RADIUS = 16.0D;
    /**
     * Key moments of the intro, measured in ticks since it started (t in tickIntro), within its
     * 160-tick length.
     */
    private static final int INTRO_SHATTER = 48;
    private static final int INTRO_HALO = 88;
    private static final int INTRO_SLAM = 128;

    /**
     * Players caught in the intro, mapped to the game time their protection ends.
     * Expired entries are removed when read.
     */
    private static final Map<UUID, Long> INTRO_PROTECT = new ConcurrentHashMap<>();

    // Spell cooldowns (ticks)
    private static final int CD_SPEARS = 50;
    /**
     * Each cooldown is stored as nextCast[spell] = now + value at the moment the cast starts, so
     * the spell's own duration counts toward it. CD_PATH also serves as the default for spell 3 in
     * chooseSpell.
     */
    private static final int CD_CIRCLE = 110;
    private static final int CD_PATH = 200;
    private static final int CD_REPULSE = 100;
    private static final int CD_RAIN = 180;
    private static final int CD_STORM = 260;
    private static final int CD_RING = 240;
    private static final int CD_BEAM = 300;
    private static final int CD_WISPS = 420;

    // Timings inside casts (ticks)
    private static final int WISP_COUNT = 5;
    /**
     * With these values, wisps leave at spellTick 10, 16, 22, 28 and 34.
     */
    private static final int WISP_FROM = 10;
    private static final int WISP_EVERY = 6;

    /**
     * Volleys fire at spellTick 8, 11, …, 53, which makes 16 volleys with indices 0 to 15.
     */
    private static final int STORM_FROM = 8;
    private static final int STORM_TO = 53;
    private static final int STORM_EVERY = 3;

    /**
     * For the first 20 ticks of the beam spell only charge particles appear. From then on the beam
     * turns, deals damage and holds her in place.
     */
    private static final int BEAM_CHARGE = 20;

    // Cocoon and the stun after breaking it
    private static final float COCOON_TRIGGER = 0.12F; // share of max HP taken recently
    /**
     * recentDamage is multiplied by this every tick, so it halves in about 46 ticks (0.985^46 ≈
     * 0.5). At 600 max health the cocoon triggers once the decayed sum reaches 72.
     */
    private static final double RECENT_DECAY = 0.985D;
    private static final int COCOON_CD = 600;          // minimum spacing between cocoons
    private static final int COCOON_TICKS = 100;       // 5s
    /**
     * At 600 max health she heals 7.2 HP per step. The countdown reaches a multiple of 10 ten
     * times (90 down to 0), so an unbroken cocoon restores up to 72 HP.
     */
    private static final float COCOON_HEAL = 0.012F;   // share of max HP healed every 10 ticks
    /**
     * At 600 max health the cocoon absorbs 60 damage, counted after the phase multipliers, before
     * breakCocoon runs.
     */
    private static final float COCOON_HP = 0.10F;      // share of max HP before it breaks
    private static final double COCOON_RING = 12.0D;   // distance of the cocoon spots from the arena centre
    /**
     * Ticks she spends sinking slowly after her cocoon is broken. When the count reaches zero,
     * endSpell runs.
     */
    private static final int STUN_AFTER_BREAK = 40;

    // Winter stages
    private static final int W_NONE = 0;
    private static final int W_MOVING = 1;
    private static final int W_CHARGING = 2;
    private static final int W_RELEASE = 3;
    private static final int W_STUNNED = 4;

    /**
     * The bar starts hidden and becomes visible when the intro ends or after loading a save whose
     * intro is done. Its progress is refreshed every server tick, screen darkening is on only
     * during the winter charge, and world fog starts from phase 2.
     */
    private final ServerBossEvent bossEvent = (ServerBossEvent) new ServerBossEvent(getDisplayName(), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10).setDarkenScreen(false);

    // ---- state -----------------------------------------------------------

    private Vec3 arenaCenter;

    /**
     * 0 when no spell is running. Otherwise the id is also the animation id and the index into
     * nextCast.
     */
    private int spell;
    /**
     * Incremented before each tickSpell call, so the first call sees 1. The spell ends once this
     * reaches IsoldeAnimated.lengthOf(spell).
     */
    private int spellTick;
    /**
     * Fixed when the cast starts. If this entity dies mid-cast, tickSpell does nothing for the
     * rest of the cast.
     */
    private LivingEntity spellTarget;
    /**
     * Game time from which each id may be used again. Besides normal spells it holds 4 for
     * repulse, 5 for summon and 7 for winter, and ids up to 15 fit.
     */
    private final long[] nextCast = new long[16];
    /**
     * Game time before which chooseSpell is not called at all.
     */
    private long nextAnyCast;

    /**
     * Ticks left in the phase transition. While above zero it blocks all other behaviour, and hurt
     * refuses damage that does not bypass invulnerability.
     */
    private int transition;
    private int winterStage;     // W_NONE … W_STUNNED
    /**
     * Counts ticks within the current winter stage and is reset at each stage change.
     */
    private int winterTicks;
    private float winterDamage;   // damage taken during the charge
    /**
     * Starts false on every new instance, including one loaded from disk, so restoreMinions runs
     * on the first server tick. The UUID lists below are not written by addAdditionalSaveData.
     */
    private boolean minionsRestored;
    /**
     * Minion UUID lists. aliveCount removes ids whose entity is not found or is dead.
     */
    private final List<UUID> orbs = new ArrayList<>();
    private final List<UUID> servants = new ArrayList<>();
    private final List<UUID> pillars = new ArrayList<>();
    /**
     * The phase-3 clone, looked up by echo each time she casts an echoed spell.
     */
    private UUID clone;

    /** Client tick count at which the current animation started — see {@link #getAnimTicks}. */
    private int animStartClient;

    /**
     * introPending waits for a player within 40 blocks, and dormant narrows that to 16. introTicks
     * counts the intro down, and any of the three makes isInIntro true.
     */
    private boolean introPending;
    private boolean dormant;
    private int introTicks;

    /**
     * Beam direction. It is aimed at the target's box centre when the cast starts and then turned
     * each tick by IsoldeSpells.turnBeam.
     */
    private Vec3 beamDir;
    /**
     * Visual beam entity, created lazily in tickSpell and discarded by endSpell.
     */
    private IceEffects.Beam beamEntity;

    // cocoon and stun state
    private float recentDamage;
    /**
     * Cocoon countdown. Together with cocoonHp (the damage the cocoon can still absorb),
     * nextCocoon (the earliest game time for the next cocoon) and stunTicks, it forms the cocoon
     * state machine.
     */
    private int cocoonTicks;
    private float cocoonHp;
    private long nextCocoon;
    private int stunTicks;

    /**
     * A freshly spawned boss has gravity off, is never despawned, starts with the bar hidden and
     * has an intro pending. readAdditionalSaveData may later override the intro flag and the bar
     * visibility.
     */
    public IsoldeEntity(EntityType<? extends IsoldeEntity> type, Level level) {
        super(type, level);
        this.bossEvent.setVisible(false);
        this.spell = 0;
        this.winterStage = W_NONE;
        this.introPending = true;
        this.setNoGravity(true);
        this.setPersistenceRequired();
        this.xpReward = 400;
    }

    /**
     * MAX_HEALTH here is the figure all the share-of-max-HP constants above refer to.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, MAX_HEALTH)
                .add(Attributes.ARMOR, 8.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 48.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ANIM, 0);
        // phases start at 1
        builder.define(DATA_PHASE, 1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Also runs when the value arrives on a client, so getAnimTicks restarts from zero for
        // each new animation.
        if (DATA_ANIM.equals(key)) animStartClient = tickCount;
    }

    @Override
    public int getAnim() {
        return this.entityData.get(DATA_ANIM);
    }

    /** Ticks since the current animation started on this client. */
    @Override
    public float getAnimTicks(float partialTick) {
        // For example, if the animation changed at client tick 100, then at tick 105 with partial
        // tick 0.5 this returns 5.5.
        return tickCount - animStartClient + partialTick;
    }

    @Override
    public int getPhase() {
        return this.entityData.get(DATA_PHASE);
    }

    private void setAnim(int anim) {
        this.entityData.set(DATA_ANIM, anim);
    }

    public Vec3 getArenaCenter() {
        // Before the first server tick sets the arena centre, and on the client, the current
        // position stands in for it.
        return arenaCenter != null ? arenaCenter : this.position();
    }

    // ---- boss bar --------------------------------------------------------

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Bar membership follows entity tracking, while bar visibility is handled separately by
        // the intro.
        this.bossEvent.addPlayer(player);
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        this.bossEvent.removePlayer(player);
    }

    @Override
    public void setCustomName(Component name) {
        super.setCustomName(name);
        // Keeps the bar title matching a name set later.
        this.bossEvent.setName(this.getDisplayName());
    }

    // ---- locomotion ------------------------------------------------------

    @Override
    protected float tickHeadTurn(float yRot, float animStep) {
        // Copies the head yaw onto the body instead of letting the body lag behind, and returns
        // animStep unchanged.
        this.yBodyRot = this.yHeadRot;
        return animStep;
    }

    @Override
    public void tick() {
        super.tick();
        // body always faces where the head faces
        this.yBodyRot = this.yHeadRot;
        // Also copies the previous-tick yaw so interpolation between ticks does not twist the body
        // away from the head.
        this.yBodyRotO = this.yHeadRotO;
    }

    @Override
    protected void registerGoals() {
        // Movement and attacks are driven by serverTick.
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!this.level().isClientSide) {
            // Runs after super.aiStep, so the velocity it sets is applied by the next tick's
            // movement.
            serverTick((ServerLevel) this.level());
        }
    }

    private void serverTick(ServerLevel level) {
        if (!Float.isFinite(this.getHealth())) {
            // Non-finite health would break the boss bar; treat it as death
            this.setHealth(0F);
            // The dead flag keeps die from being called twice.
            if (!this.dead) this.die(this.damageSources().genericKill());
        }
        if (this.isDeadOrDying()) return;
        // Fixes the arena at the first server-side position unless a save already supplied it.
        if (this.arenaCenter == null) this.arenaCenter = this.position();

        this.bossEvent.setProgress(this.getHealth() / this.getMaxHealth());

        long now = level.getGameTime();
        // Read once per tick. A transition started later in this tick returns at once, so the
        // stale value is never used after a change.
        int phase = this.getPhase();

        // Respawn the phase minions once after loading.
        if (!this.minionsRestored) {
            // Set before restoring so the respawn happens once per loaded instance.
            this.minionsRestored = true;
            this.restoreMinions(level, phase);
        }

        // The intro takes precedence over targeting and everything else until introTicks reaches
        // zero.
        if (this.introTicks > 0) {
            this.tickIntro(level, now);
            return;
        }
        // Dormant or waiting for the intro: hold still and wake when a player comes close enough.
        if (this.dormant || this.introPending) {
            this.setDeltaMovement(Vec3.ZERO);
            if (this.getAnim() != 17) this.setAnim(17);
            ServerPlayer near = this.findTarget(level);
            // A dormant boss needs the player within 16 blocks, and a merely pending intro within
            // 40.
            double r = this.dormant ? AWAKEN_RADIUS : INTRO_START_RADIUS;
            if (near != null && near.distanceTo(this) <= r) this.startIntro(level, now);
            return;
        }

        // Picks the nearest valid player every 10 ticks, or at once when the current target is not
        // a player or no longer valid. The result may be null.
        if (this.tickCount % 10 == 0 || !(this.getTarget() instanceof ServerPlayer t) || !this.validTarget(t)) {
            this.setTarget(this.findTarget(level));
        }
        if (this.getTarget() != null) this.lookAt(this.getTarget());

        // ---- forced states that cancel everything -----------------------------------------------

        if (this.transition > 0) {
            this.transition--;
            // rise, then settle
            double up = this.transition > TRANSITION_TICKS / 2 ? 0.12D : -0.10D;
            this.setDeltaMovement(0, up, 0);
            if (this.transition % 4 == 0) {
                VfxUtil.ring(level, this.position().add(0, 0.2, 0), 2.5D + (TRANSITION_TICKS - this.transition) * 0.08D, VfxUtil.dust(0xE8F8FF, 1.2F));
            }
            // The phase passed here is already the new one, because startTransition wrote
            // DATA_PHASE on an earlier tick.
            if (this.transition == 0) this.finishTransition(level, phase, now);
            return;
        }

        float hp = this.getHealth() / this.getMaxHealth();
        // Each transition steps up by exactly one phase. If health is already at 20% while in
        // phase 1, she first enters phase 2, and once that transition ends the phase-2 check sends
        // her straight into phase 3.
        if (phase == 1 && hp <= PHASE2_AT) { this.startTransition(level, 2); return; }
        if (phase == 2 && hp <= PHASE3_AT) { this.startTransition(level, 3); return; }

        LivingEntity target = this.getTarget();

        // ---- blizzard (phase 2+) ------------------------------------------------------------------

        if (phase >= 2) this.blizzard(level);
        if (phase >= 3 && this.tickCount % 5 == 0) {
            Vec3 core = this.position().add(0, this.getBbHeight() * 0.62D, 0);
            level.sendParticles(VfxUtil.dust(0xE8F8FF, 1.0F), core.x, core.y, core.z, 2, 0.12D, 0.12D, 0.12D, 0);
        }

        // recent damage decays over time
        this.recentDamage *= (float) RECENT_DECAY;

        // ---- cocoon, stun and winter take priority ------------------------------------------------

        if (this.cocoonTicks > 0) { this.tickCocoon(level, now); return; }
        if (this.stunTicks > 0) {
            // Ending the stun goes through endSpell, which resets the animation and starts the
            // global cooldown.
            if (--this.stunTicks == 0) this.endSpell();
            this.setDeltaMovement(0, -0.02D, 0); // settle slowly
            return;
        }
        if (this.winterStage != W_NONE) { this.tickWinter(level, now); return; }
        // Needs both enough decayed damage and the cocoon spacing. For example, at 600 max health
        // the decayed sum must be 72 or more.
        if (this.recentDamage >= this.getMaxHealth() * COCOON_TRIGGER && now >= this.nextCocoon) {
            this.startCocoon(level, now); return;
        }

        // ---- free flight ------------------------------------------------------------------------

        if (target == null) {
            // no target: drift back to the arena centre and regenerate
            this.flyTo(level, this.getArenaCenter().add(0, HOVER, 0));
            // Without a target she returns to the centre and regains 2 HP every 20 ticks, which is
            // 2 HP per second.
            if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()) this.heal(2.0F);
            if (this.spell != 0) this.endSpell();
            return;
        }

        // The beam (13) holds still once charged and slows while charging; the storm volley (10) sinks
        // to just above the ground.
        if (this.spell == 13 && this.beamDir != null && this.spellTick >= BEAM_CHARGE) {
            this.setDeltaMovement(Vec3.ZERO);
        } else if (this.spell == 10) {
            this.lookAt(target);
            this.flyTo(level, new Vec3(this.getX(), this.groundY(level, this.position()) + 0.2D, this.getZ()));
        } else if (this.spell == 13) {
            this.lookAt(target);
            this.setDeltaMovement(this.getDeltaMovement().scale(0.5D));
        } else {
            this.lookAt(target);
            this.moveAround(level, target);
        }

        // ---- spells -----------------------------------------------------------------------------

        if (this.spell != 0) {
            // The spell runs from spellTick 1 until spellTick reaches its animation length, and
            // then endSpell starts the global cooldown.
            this.spellTick++;
            this.tickSpell(level, now);
            if (this.spellTick >= IsoldeAnimated.lengthOf(this.spell)) this.endSpell();
            return;
        }
        // Only a fresh cast waits for the global cooldown.
        if (now < this.nextAnyCast) return;

        this.chooseSpell(level, target, now, phase);
    }

    // ---- targeting & movement --------------------------------------------

    private boolean validTarget(ServerPlayer p) {
        // Only living players not in creative or spectator mode count, and only within 40 blocks
        // of the arena centre, compared as squared distances (1600).
        return p.isAlive() && !p.isCreative() && !p.isSpectator()
                && p.distanceToSqr(this.getArenaCenter()) <= ARENA_RADIUS * ARENA_RADIUS;
    }

    /**
     * Distance is measured from her, not from the arena centre, so the nearest eligible player
     * wins. The method returns null when no player qualifies.
     */
    private ServerPlayer findTarget(ServerLevel level) {
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        for (ServerPlayer p : level.players()) {
            if (!this.validTarget(p)) continue;
            double d = p.distanceToSqr(this);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    private void lookAt(LivingEntity target) {
        this.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // atan2 gives the angle from the +X axis, and subtracting 90 converts it to the game's
        // yaw, where 0 faces +Z. A target straight along +Z gives atan2 = 90°, so the yaw is 0.
        float yaw = (float)(Math.atan2(target.getZ() - this.getZ(), target.getX() - this.getX()) * (180D / Math.PI)) - 90.0F;
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /** Keep the distance from the target, circle around it and stay within the leash. */
    private void moveAround(ServerLevel level, LivingEntity target) {
        Vec3 d = new Vec3(this.getX() - target.getX(), 0, this.getZ() - target.getZ());
        // When she is almost exactly above the target the direction is undefined, so +X is used
        // instead.
        if (d.lengthSqr() < 1.0E-3D) d = new Vec3(1, 0, 0);
        d = d.normalize();
        // strafe sideways around the target
        Vec3 side = new Vec3(-d.z, 0, d.x).scale(Math.sin(this.tickCount * 0.02D) * 3.0D);
        Vec3 want = target.position().add(d.scale(KEEP_DISTANCE)).add(side);

        Vec3 c = this.getArenaCenter();
        Vec3 fromC = new Vec3(want.x - c.x, 0, want.z - c.z);
        // Clamps the wanted point onto the leash circle. A point 30 blocks from the centre is
        // pulled back to 22 blocks along the same direction.
        if (fromC.length() > LEASH) want = c.add(fromC.normalize().scale(LEASH));

        // groundY is sampled at the wanted spot, and the hover height is added on top.
        double y = this.groundY(level, want) + HOVER + (this.getPhase() >= 2 ? 1.0D : 0.0D);
        this.flyTo(level, new Vec3(want.x, y, want.z));
    }

    private void flyTo(ServerLevel level, Vec3 want) {
        // Moves 8% of the remaining offset per tick, capped at 0.35. From 10 blocks away that is
        // 0.8, which is capped to 0.35; from 2 blocks away it is 0.16, so she eases in near the
        // goal.
        Vec3 d = want.subtract(this.position()).scale(0.08D);
        if (d.length() > MAX_SPEED) d = d.normalize().scale(MAX_SPEED);
        this.setDeltaMovement(d);
    }

    private double groundY(ServerLevel level, Vec3 at) {
        // Casts 16 blocks down from one block above her current height at the given X/Z. If
        // nothing is hit, the result is one block below her, so the hover height keeps her level.
        Vec3 from = new Vec3(at.x, this.getY() + 1.0D, at.z);
        BlockHitResult hit = level.clip(new ClipContext(from, from.subtract(0, 16, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? this.getY() - 1.0D : hit.getLocation().y;
    }

    // ---- casting ----------------------------------------------------------

    private void chooseSpell(ServerLevel level, LivingEntity target, long now, int phase) {
        // winter first in phase 3, then repulse when crowded, then servants
        if (phase >= 3 && now >= this.nextCast[7]) {
            this.winterStage = W_MOVING;
            this.winterTicks = 0;
            return;
        }
        // Repulse and summon take priority over the weighted pool whenever they are off cooldown
        // and their condition holds.
        if (this.distanceTo(target) <= REPULSE_TRIGGER && now >= this.nextCast[4]) {
            this.startSpell(4, target, now + CD_REPULSE);
            return;
        }

        if (now >= this.nextCast[5]) {
            // aliveCount also removes dead servants from the list before the cap is compared.
            int alive = this.aliveCount(level, this.servants);
            if (alive < SERVANTS_MAX[phase]) {
                this.startSpell(5, target, now + SUMMON_CD[phase]);
                return;
            }
        }

        // weighted pick among the spells off cooldown
        List<Integer> pool = new ArrayList<>();
        // Weights come from repeated entries. In phase 1, with everything ready, the pool has 10
        // entries, so spears are picked 30% of the time. Phase 2 adds five more entries, making
        // 15.
        if (now >= this.nextCast[1]) { pool.add(1); pool.add(1); pool.add(1); }
        if (now >= this.nextCast[2]) { pool.add(2); pool.add(2); }
        if (now >= this.nextCast[3]) pool.add(3);
        if (now >= this.nextCast[11]) { pool.add(11); pool.add(11); }
        if (now >= this.nextCast[15]) { pool.add(15); pool.add(15); }
        if (phase >= 2) {
            if (now >= this.nextCast[10]) { pool.add(10); pool.add(10); }
            if (now >= this.nextCast[12]) { pool.add(12); pool.add(12); }
            if (now >= this.nextCast[13]) pool.add(13);
        }
        // With nothing ready, no spell starts and the pool is rebuilt next tick.
        if (pool.isEmpty()) return;

        int pick = pool.get(this.random.nextInt(pool.size()));
        int cd = switch (pick) {
            case 1 -> CD_SPEARS;
            case 2 -> CD_CIRCLE;
            case 10 -> CD_STORM;
            case 11 -> CD_RAIN;
            case 12 -> CD_RING;
            case 13 -> CD_BEAM;
            case 15 -> CD_WISPS;
            default -> CD_PATH;
        };
        this.startSpell(pick, target, now + cd);
    }

    private void startSpell(int anim, LivingEntity target, long cdUntil) {
        this.spell = anim;
        this.spellTick = 0;
        this.spellTarget = target;
        // The cooldown runs from the start of the cast, not from its end.
        this.nextCast[anim] = cdUntil;
        this.setAnim(anim);
        if (anim == 2) this.playHostile(SoundEvents.EVOKER_PREPARE_ATTACK, 1.2F, 1.3F);
        if (anim == 5) this.playHostile(SoundEvents.EVOKER_PREPARE_SUMMON, 1.2F, 1.2F);
        if (anim == 13) {
            // The direction points from the staff tip to the target's box centre as it is at the
            // start of the cast.
            this.beamDir = target.getBoundingBox().getCenter().subtract(this.staffTip()).normalize();
            this.playHostile(SoundEvents.BEACON_ACTIVATE, 1.5F, 1.6F);
        }
        if (anim == 10) this.playHostile(SoundEvents.ILLUSIONER_PREPARE_MIRROR, 1.4F, 1.2F);
        if (anim == 11) this.playHostile(SoundEvents.EVOKER_PREPARE_WOLOLO, 1.2F, 1.6F);
        if (anim == 15) this.playHostile(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.6F, 1.4F);
    }

    private void endSpell() {
        // Every exit from a spell, cocoon, stun, winter or transition goes through here, so the
        // beam visual never outlives its spell.
        if (this.beamEntity != null) { this.beamEntity.discard(); this.beamEntity = null; }
        this.spell = 0;
        this.spellTarget = null;
        this.setAnim(0);
        // The global cooldown uses the phase current at the moment the spell ends.
        this.nextAnyCast = this.level().getGameTime() + (this.getPhase() >= 3 ? GCD_PHASE3 : GCD);
    }

    private void tickSpell(ServerLevel level, long now) {
        LivingEntity t = this.spellTarget;
        // A dead or missing target silences the rest of the cast, but the spell still runs out its
        // full length.
        if (t == null || !t.isAlive()) return;

        switch (this.spell) {
            case 1 -> { // ice spears
                if (this.spellTick == 10) {
                    // Phase 2 and later throw 5 spears instead of 3. The clone echoes the same
                    // spell at the same target.
                    IsoldeSpells.spears(this, t, this.getPhase() >= 2 ? 5 : 3, 1.0F);
                    this.echo(1, t);
                }
            }
            case 2 -> { // ice circle
                if (this.spellTick == 1) {
                    IsoldeSpells.circle(this, t.position(), 1.0F);
                    this.echo(2, t);
                }
            }
            case 3 -> { // ice path
                if (this.spellTick == 6) {
                    IsoldeSpells.path(this, t, 1.0F);
                    this.echo(3, t);
                }
            }
            case 4 -> { // repulse
                if (this.spellTick == 5) this.repulse(level, t);
            }
            case 5 -> { // summon servants
                if (this.spellTick == 18) this.summonServants(level);
            }
            case 10 -> { // storm volley
                if (this.spellTick >= STORM_FROM && this.spellTick <= STORM_TO
                        && (this.spellTick - STORM_FROM) % STORM_EVERY == 0) {
                    // The volley index passed here is (spellTick − 8) / 3, so spellTick 11 gives
                    // index 1. Each volley has 6 shots in phase 3 and 4 before that.
                    IsoldeSpells.stormVolley(this, t, (this.spellTick - STORM_FROM) / STORM_EVERY,
                            this.getPhase() >= 3 ? 6 : 4, 1.0F);
                }
            }
            case 12 -> { // ring
                if (this.spellTick == 10) IsoldeSpells.ring(this, t, 1.0F);
            }
            case 11 -> { // rain
                if (this.spellTick == 12) {
                    IsoldeSpells.rain(this, t, this.getPhase() >= 3 ? 12 : 8, 1.0F);
                    this.echo(11, t);
                }
            }
            case 15 -> { // frost wisps
                // For example, at spellTick 22: (22 − 10) % 6 = 0 and the index is 2, the middle
                // of the five. The index limit stops launches after spellTick 34.
                if (this.spellTick >= WISP_FROM && (this.spellTick - WISP_FROM) % WISP_EVERY == 0
                        && (this.spellTick - WISP_FROM) / WISP_EVERY < WISP_COUNT) {
                    this.launchWisp(level, t, (this.spellTick - WISP_FROM) / WISP_EVERY);
                }
            }
            case 13 -> { // ice beam
                Vec3 tip = this.staffTip();
                if (this.spellTick < BEAM_CHARGE) {
                    level.sendParticles(VfxUtil.dust(0xE8F8FF, 1.2F), tip.x, tip.y, tip.z, 3, 0.15D, 0.15D, 0.15D, 0.02D);
                } else if (this.beamDir != null) {
                    // the beam turns toward the target; pillars cut it short
                    this.beamDir = IsoldeSpells.turnBeam(this.beamDir, tip, t);
                    // beamTick returns the beam's length, using insidePillar to find where a
                    // pillar cuts it off, and that length sizes the visual.
                    double len = IsoldeSpells.beamTick(this, tip, this.beamDir, this.spellTick, 1.0F, this::insidePillar);
                    if (this.beamEntity == null || !this.beamEntity.isAlive()) {
                        // The visual is created when missing and given a lifetime of the remaining
                        // spell ticks plus 2.
                        this.beamEntity = IceEffects.beam(level, tip, this.beamDir, IsoldeAnimated.lengthOf(13) - BEAM_CHARGE + 2);
                    }
                    if (this.beamEntity != null) this.beamEntity.update(tip, this.beamDir, len);
                }
            }
            default -> { }
        }
    }

    /** The phase-3 clone repeats some of her spells at the same target. */
    private void echo(int anim, LivingEntity target) {
        // Only a clone that was spawned, is still found and is alive repeats the cast.
        if (this.clone == null || !(this.level() instanceof ServerLevel level)) return;
        if (level.getEntity(this.clone) instanceof IsoldeCloneEntity c && c.isAlive()) c.echo(anim, target);
    }

    /**
     * Damages, pushes back and chills everyone close to her, then blinks away from the target.
     */
    private void repulse(ServerLevel level, LivingEntity target) {
        double r = REPULSE_RADIUS;
        Vec3 c = this.position();
        // The inflated box only narrows the search; the exact distance check then keeps entities
        // within 5 blocks. Entities that IsoldeMinion.isFriendly accepts are spared.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(r),
                e -> e.isAlive() && !IsoldeMinion.isFriendly(e) && e.distanceTo(this) <= r)) {
            // reset invulnerability so the blast always lands
            e.invulnerableTime = 0;
            e.hurt(level.damageSources().indirectMagic(this, this), IsoldeSpells.dmg(this, REPULSE_DAMAGE, 1.0F));
            Vec3 push = new Vec3(e.getX() - c.x, 0, e.getZ() - c.z);
            if (push.lengthSqr() < 1.0E-3D) push = new Vec3(1, 0, 0);
            push = push.normalize().scale(1.4D);
            // Sets a fixed velocity of 1.4 outward and 0.4 up. hurtMarked makes the server send
            // the new velocity to the client.
            e.setDeltaMovement(push.x, 0.4D, push.z);
            e.hurtMarked = true;
            if (e instanceof ServerPlayer sp) ColdGauge.add(sp, REPULSE_COLD);
        }
        RibbonUtil.ring(level, (byte) 1, c.add(0, 1.2D, 0), 3.0F, 6, 0x9BE7FF, 0xE8F8FF, 7, 0.0D);
        VfxUtil.shockwave(level, c.add(0, 0.2D, 0), r, 6, VfxUtil.dust(0xE8F8FF, 1.3F));
        this.playHostile(SoundEvents.ILLUSIONER_CAST_SPELL, 1.4F, 0.8F);

        // blink back from the target to the farthest free spot
        Vec3 away = new Vec3(c.x - target.getX(), 0, c.z - target.getZ());
        if (away.lengthSqr() < 1.0E-3D) away = new Vec3(0, 0, 1);
        away = away.normalize();
        // Tries 7.0, 6.5, …, 1.0 blocks straight away from the target (13 spots) and blinks to the
        // first one where her box fits. If none fits, she stays put.
        for (double d = REPULSE_BLINK; d >= 1.0D; d -= 0.5D) {
            Vec3 to = c.add(away.scale(d));
            if (level.noCollision(this, this.getBoundingBox().move(to.subtract(c)))) {
                VfxUtil.burst(level, c.add(0, 1.5D, 0), VfxUtil.dust(0x9BE7FF, 1.2F), 20, 0.2D);
                this.teleportTo(to.x, to.y, to.z);
                break;
            }
        }
    }

    private void summonServants(ServerLevel level) {
        int phase = this.getPhase();
        // room can be zero or negative, and then no servant spawns.
        int room = SERVANTS_MAX[phase] - this.aliveCount(level, this.servants);
        int n = Math.min(SERVANTS_PER_CAST[phase], room);
        for (int i = 0; i < n; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Each servant lands on the ground at a random point 3 blocks from her, facing the
            // angle it was placed at.
            Vec3 p = this.position().add(Math.cos(a) * 3.0D, 0, Math.sin(a) * 3.0D);
            IceServantEntity s = ModEntities.ICE_SERVANT.get().create(level);
            if (s == null) continue;
            s.bind(this);
            double y = this.groundY(level, p);
            s.moveTo(p.x, y, p.z, (float) Math.toDegrees(a), 0);
            // servants take the boss's level
            MobLevelManager.applyLevel(s, MobLevelManager.getLevel(this));
            level.addFreshEntity(s);
            this.servants.add(s.getUUID());
            VfxUtil.column(level, new Vec3(p.x, y, p.z), 2.0D, VfxUtil.dust(0xE8F8FF, 1.2F));
        }
        // Prunes dead or missing servants after adding the new ones, so the list stays bounded.
        this.servants.removeIf(id -> !(level.getEntity(id) instanceof IceServantEntity s) || !s.isAlive());
        this.playHostile(SoundEvents.EVOKER_CAST_SPELL, 1.2F, 0.7F);
    }

    /**
     * Launches wisp number {@code i} of the volley; the index fans the wisps out from left to right.
     */
    private void launchWisp(ServerLevel level, LivingEntity target, int i) {
        FrostWispEntity wisp = ModEntities.FROST_WISP.get().create(level);
        if (wisp == null) return;
        // release behind her, spread sideways and lower toward the edges
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        Vec3 side = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // k runs from −2 to 2 for the five wisps. Wisp 0 (k = −2) starts 1.8 blocks to one side
        // and 0.4 lower than the middle one, and drifts sideways at −0.12 per tick.
        double k = i - (WISP_COUNT - 1) / 2.0D;
        // The back vector is the opposite of the facing direction used in staffTip, so wisps
        // appear 1.2 blocks behind her.
        Vec3 from = this.position().add(back.scale(1.2D)).add(side.scale(k * 0.9D)).add(0, this.getBbHeight() * 0.75D - Math.abs(k) * 0.2D, 0);
        Vec3 vel = back.scale(0.12D).add(side.scale(k * 0.06D)).add(0, 0.14D, 0);
        wisp.launch(this, target, from, vel);
        level.addFreshEntity(wisp);
        VfxUtil.burst(level, from, VfxUtil.dust(0xE8F8FF, 1.0F), 8, 0.08D);
        level.playSound(null, from.x, from.y, from.z, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, 1.2F, 1.8F);
    }

    private Vec3 staffTip() {
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        // One block ahead in her facing direction, at 60% of her height.
        return this.position().add(-Math.sin(yaw) * 1.0D, this.getBbHeight() * 0.6D, Math.cos(yaw) * 1.0D);
    }

    private boolean insidePillar(Vec3 point) {
        if (!(this.level() instanceof ServerLevel level)) return false;
        for (UUID id : this.pillars) {
            // Checks each pillar UUID whose entity is found, by box containment of the point.
            if (level.getEntity(id) instanceof IcePillarEntity pillar && pillar.getBoundingBox().contains(point)) return true;
        }
        return false;
    }

    /**
     * A dormant boss waits until a player comes within the awaken radius, then plays the intro.
     */
    public void setDormant(boolean value) {
        this.dormant = value;
        // Setting true also marks the intro pending; setting false leaves introPending as it was.
        if (value) this.introPending = true;
    }

    // ---- intro ------------------------------------------------------------------------------------

    /** While true she casts nothing and ignores damage that does not bypass invulnerability. */
    public boolean isInIntro() {
        return this.introTicks > 0 || this.dormant || this.introPending;
    }

    /**
     * Whether the player is still protected after being caught in the intro.
     */
    public static boolean isProtected(ServerPlayer player) {
        // Shared by all instances. An expired entry is removed only when it is looked up here.
        Long until = INTRO_PROTECT.get(player.getUUID());
        if (until == null) return false;
        if (player.level().getGameTime() > until) { INTRO_PROTECT.remove(player.getUUID()); return false; }
        return true;
    }

    private void startIntro(ServerLevel level, long now) {
        this.introPending = false;
        this.dormant = false;
        // Clears both waiting flags so the next tick enters tickIntro.
        this.introTicks = INTRO_TICKS;
        this.setAnim(16);

        ServerPlayer first = this.findTarget(level);
        if (first != null) this.lookAt(first);

        // protect nearby players for the intro and play it on their clients
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.distanceTo(this) > INTRO_VIEW_RADIUS) continue;
            // Protection lasts 10 ticks past the end of the intro.
            INTRO_PROTECT.put(p.getUUID(), now + INTRO_TICKS + 10);
            PacketDistributor.sendToPlayer(p, new IsoldeIntroPacket(this.getId(), INTRO_TICKS));
        }
        this.playHostile(SoundEvents.AMETHYST_BLOCK_RESONATE, 2.0F, 0.5F);
        this.playHostile(SoundEvents.ELDER_GUARDIAN_AMBIENT, 1.5F, 0.6F);
    }

    private void tickIntro(ServerLevel level, long now) {
        this.introTicks--;
        // t is 1 on the first intro tick and 160 on the last.
        int t = INTRO_TICKS - this.introTicks;

        ServerPlayer look = this.findTarget(level);
        if (look != null) this.lookAt(look);

        // rise slightly between the shatter and the halo
        this.setDeltaMovement(0, (t > INTRO_SHATTER && t < INTRO_HALO) ? 0.03D : 0.0D, 0);

        Vec3 c = this.position().add(0, this.getBbHeight() * 0.5D, 0);

        if (t < INTRO_SHATTER && t % 6 == 0) {
            level.sendParticles(VfxUtil.dust(0xE8F8FF, 0.9F), c.x, c.y, c.z, 4, 0.6D, 1.0D, 0.6D, 0);
            // Particles every 6 ticks until the shatter. The glass sound starts at t = 24 with
            // pitch 0.84 and rises to 1.02 at t = 42.
            if (t > 20) this.playHostile(SoundEvents.GLASS_HIT, 0.8F, 0.6F + t * 0.01F);
        }
        if (t == INTRO_SHATTER) {
            VfxUtil.burst(level, c, VfxUtil.dust(0x9BE7FF, 1.6F), 60, 0.45D);
            VfxUtil.shockwave(level, this.position().add(0, 0.2D, 0), 6.0D, 8, VfxUtil.dust(0xE8F8FF, 1.3F));
            this.playHostile(SoundEvents.GLASS_BREAK, 2.0F, 0.5F);
            this.playHostile(SoundEvents.AMETHYST_CLUSTER_BREAK, 2.0F, 0.6F);
        }
        if (t == INTRO_HALO) {
            VfxUtil.ring(level, this.position().add(0, this.getBbHeight() * 0.85D, 0), 1.6D, VfxUtil.dust(0xE8F8FF, 1.4F));
            VfxUtil.spiral(level, this.position(), 1.4D, this.getBbHeight() + 1.0D, 2.0D, VfxUtil.dust(0x9BE7FF, 1.1F));
            this.playHostile(SoundEvents.BEACON_ACTIVATE, 1.5F, 1.4F);
        }
        if (t == INTRO_SLAM) {
            VfxUtil.shockwave(level, this.position().add(0, 0.2D, 0), 12.0D, 12, VfxUtil.dust(0xE8F8FF, 1.5F));
            RibbonUtil.ring(level, (byte) 1, this.position().add(0, 1.0D, 0), 5.0F, 8, 0x9BE7FF, 0xE8F8FF, 9, 0.0D);
            CameraShakePacket.sendAround(level, this.position(), 32.0D, 0.8F, 10);
            this.playHostile(SoundEvents.WARDEN_SONIC_BOOM, 1.2F, 1.4F);
            this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.awaken"), false);
        }

        // Ending the intro shows the bar and holds off the first spell for one global cooldown.
        if (this.introTicks == 0) {
            this.setAnim(0);
            this.bossEvent.setVisible(true);
            this.nextAnyCast = now + GCD;
        }
    }

    // ---- cocoon, winter ---------------------------------------------------------------------------

    private void startCocoon(ServerLevel level, long now) {
        // A running spell is cancelled first so its beam visual and target are cleared.
        if (this.spell != 0) this.endSpell();
        this.recentDamage = 0.0F;
        this.nextCocoon = now + COCOON_CD;
        this.cocoonTicks = COCOON_TICKS;
        // The cocoon's pool is fixed when it starts, for example 60 at 600 max health.
        this.cocoonHp = this.getMaxHealth() * COCOON_HP;

        // teleport to the cocoon spot farthest from the players
        Vec3 from = this.position();
        Vec3 to = this.cocoonSpot(level);
        VfxUtil.burst(level, from.add(0, 1.5D, 0), VfxUtil.dust(0xE8F8FF, 1.3F), 24, 0.25D);
        this.teleportTo(to.x, to.y, to.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setAnim(14);

        VfxUtil.column(level, to, this.getBbHeight() + 1.0D, VfxUtil.dust(0x9BE7FF, 1.4F));
        VfxUtil.shockwave(level, to.add(0, 0.2D, 0), 4.0D, 6, VfxUtil.dust(0xE8F8FF, 1.2F));
        this.playHostile(SoundEvents.GLASS_PLACE, 1.8F, 0.6F);
        this.playHostile(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 0.5F);
        this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.cocoon"), true);
    }

    /**
     * Scores 12 spots on a 12-block ring, 30 degrees apart, each 1 block above the ground, by
     * squared distance to the nearest valid player, and keeps the highest. With no valid player,
     * the first collision-free spot wins. If every spot collides, she stays where she is.
     */
    private Vec3 cocoonSpot(ServerLevel level) {
        Vec3 c = this.getArenaCenter();
        Vec3 best = this.position();
        double bestScore = -1.0D;
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0D;
            Vec3 p = new Vec3(c.x + Math.cos(a) * COCOON_RING, c.y, c.z + Math.sin(a) * COCOON_RING);
            p = new Vec3(p.x, this.groundY(level, p) + 1.0D, p.z);
            if (!level.noCollision(this, this.getBoundingBox().move(p.subtract(this.position())))) continue;
            double near = Double.MAX_VALUE;
            for (ServerPlayer pl : level.players()) if (this.validTarget(pl)) near = Math.min(near, pl.distanceToSqr(p));
            if (near > bestScore) { bestScore = near; best = p; }
        }
        return best;
    }

    private void tickCocoon(ServerLevel level, long now) {
        // Decrementing first means the last tick sees 0 and ends the cocoon.
        this.cocoonTicks--;
        this.setDeltaMovement(Vec3.ZERO);

        // she heals while cocooned
        if (this.cocoonTicks % 10 == 0 && this.getHealth() < this.getMaxHealth()) {
            this.heal(this.getMaxHealth() * COCOON_HEAL);
            VfxUtil.spiral(level, this.position(), 1.0D, this.getBbHeight(), 1.0D, VfxUtil.dust(0xB8F5FF, 1.0F));
        }
        if (this.cocoonTicks % 4 == 0) {
            level.sendParticles(VfxUtil.dust(0xE8F8FF, 0.9F), this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 3, 0.6D, 1.0D, 0.6D, 0);
        }
        // A cocoon that times out unbroken ends with no stun.
        if (this.cocoonTicks <= 0) {
            VfxUtil.burst(level, this.position().add(0, 1.5D, 0), VfxUtil.dust(0xE8F8FF, 1.4F), 30, 0.3D);
            this.playHostile(SoundEvents.GLASS_BREAK, 1.6F, 1.0F);
            this.endSpell();
        }
    }

    private void breakCocoon(ServerLevel level) {
        // Zeroing the countdown hands control to the stun branch on the next tick.
        this.cocoonTicks = 0;
        this.stunTicks = STUN_AFTER_BREAK;
        this.setAnim(9);

        VfxUtil.burst(level, this.position().add(0, 1.5D, 0), VfxUtil.dust(0x9BE7FF, 1.6F), 50, 0.45D);
        CameraShakePacket.sendAround(level, this.position(), 20.0D, 0.8F, 8);
        this.playHostile(SoundEvents.GLASS_BREAK, 2.0F, 0.5F);
        this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.cocoon_broken"), true);
    }

    /**
     * Winter: fly above the arena centre, charge, then release the blast — unless enough damage during the
     * charge interrupts it and stuns her.
     */
    private void tickWinter(ServerLevel level, long now) {
        // The counter rises before the switch, so each stage's first tick sees 1.
        this.winterTicks++;
        Vec3 c = this.getArenaCenter();
        switch (this.winterStage) {
            case W_MOVING -> {
                Vec3 want = new Vec3(c.x, this.groundY(level, c) + HOVER + 2.0D, c.z);
                this.flyTo(level, want);
                // Ends the approach within 1.5 blocks of the spot 3 blocks above the ground at the
                // centre, or when the timeout passes.
                if (this.position().distanceTo(want) < 1.5D || this.winterTicks > WINTER_MOVE_TIMEOUT) {
                    this.winterStage = W_CHARGING;
                    this.winterTicks = 0;
                    this.winterDamage = 0.0F;
                    this.setAnim(7);
                    this.bossEvent.setDarkenScreen(true);
                    this.playHostile(SoundEvents.WARDEN_SONIC_CHARGE, 2.0F, 0.6F);
                    this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.winter_warning"), true);
                }
            }
            case W_CHARGING -> {
                // she holds still while charging
                this.setDeltaMovement(Vec3.ZERO);
                if (this.winterTicks % 5 == 0) {
                    // The ring shrinks from 12 blocks toward the centre as the charge fills, with
                    // a floor of 1. Halfway through the charge it has a radius of 6.
                    double r = COCOON_RING * (1.0D - (double) this.winterTicks / IsoldeAnimated.lengthOf(7));
                    VfxUtil.ring(level, this.position().add(0, 0.3D, 0), Math.max(1.0D, r), VfxUtil.dust(0x9BE7FF, 1.3F));
                    VfxUtil.spiral(level, this.position(), 1.5D, this.getBbHeight() + 1.0D, 1.0D, VfxUtil.dust(0xE8F8FF, 1.0F));
                }
                // The interrupt is checked before release, so reaching the threshold on the final
                // tick still stops the blast.
                if (this.winterDamage >= this.getMaxHealth() * WINTER_INTERRUPT_FRACTION) {
                    this.winterStage = W_STUNNED;
                    this.winterTicks = 0;
                    this.setAnim(9);
                    this.bossEvent.setDarkenScreen(false);
                    this.nextCast[7] = now + WINTER_CD;
                    VfxUtil.burst(level, this.position().add(0, 2.0D, 0), VfxUtil.dust(0xE8F8FF, 1.4F), 30, 0.3D);
                    this.playHostile(SoundEvents.GLASS_BREAK, 1.6F, 0.5F);
                    this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.winter_broken"), true);
                } else if (this.winterTicks >= IsoldeAnimated.lengthOf(7)) {
                    this.winterStage = W_RELEASE;
                    this.winterTicks = 0;
                    this.setAnim(8);
                    this.bossEvent.setDarkenScreen(false);
                    this.releaseWinter(level);
                    this.nextCast[7] = now + WINTER_CD;
                }
            }
            case W_RELEASE -> {
                // Release and stun each play out their animation length before the normal flow
                // returns.
                if (this.winterTicks >= IsoldeAnimated.lengthOf(8)) this.finishWinter();
            }
            case W_STUNNED -> {
                this.setDeltaMovement(0, -0.02D, 0);
                if (this.winterTicks >= IsoldeAnimated.lengthOf(9)) this.finishWinter();
            }
            // Any unknown stage value falls back to normal flight.
            default -> this.finishWinter();
        }
    }

    private void finishWinter() {
        this.winterStage = W_NONE;
        this.winterTicks = 0;
        this.endSpell();
    }

    private void releaseWinter(ServerLevel level) {
        Vec3 eye = this.getEyePosition();
        for (ServerPlayer p : level.players()) {
            // a live pillar between her eyes and the player's blocks the blast
            if (!this.validTarget(p) || p.distanceTo(this) > WINTER_RADIUS
                    || this.coveredByPillar(level, eye, p.getEyePosition())) continue;
            p.invulnerableTime = 0; // reset invulnerability so the blast always lands
            p.hurt(level.damageSources().indirectMagic(this, this), IsoldeSpells.dmg(this, WINTER_DAMAGE, 1.0F));
            // The hit also fills the player's cold gauge through ColdGauge.fill.
            ColdGauge.fill(p);
        }
        VfxUtil.shockwave(level, this.position().add(0, 0.3D, 0), WINTER_RADIUS * 0.6D, 12, VfxUtil.dust(0xE8F8FF, 1.6F));
        RibbonUtil.ring(level, (byte) 1, this.position().add(0, 1.0D, 0), 8.0F, 8, 0x9BE7FF, 0xE8F8FF, 9, 0.0D);
        CameraShakePacket.sendAround(level, this.position(), WINTER_RADIUS, 1.2F, 14);
        this.playHostile(SoundEvents.WARDEN_SONIC_BOOM, 2.0F, 0.7F);
        this.playHostile(SoundEvents.GLASS_BREAK, 2.0F, 0.4F);
    }

    /** Whether any live pillar's box cuts the segment between the two points. */
    private boolean coveredByPillar(ServerLevel level, Vec3 from, Vec3 to) {
        for (UUID id : this.pillars) {
            if (!(level.getEntity(id) instanceof IcePillarEntity pillar) || !pillar.isAlive()) continue;
            // Tests the segment against the box. Pillars whose entity is not found or is dead are
            // ignored.
            if (pillar.getBoundingBox().clip(from, to).isPresent()) return true;
        }
        return false;
    }

    // ---- phases -----------------------------------------------------------

    private void startTransition(ServerLevel level, int newPhase) {
        // The new phase is synced at once, so clients see it during the transition.
        this.entityData.set(DATA_PHASE, newPhase);
        this.transition = TRANSITION_TICKS;
        if (this.spell != 0) this.endSpell();
        // Cancelling the spell first matters because endSpell would reset the animation.
        this.setAnim(6);

        this.playHostile(SoundEvents.ELDER_GUARDIAN_CURSE, 1.5F, 1.2F);
        CameraShakePacket.sendAround(level, this.position(), 32.0D, 0.8F, 10);

        this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.phase" + newPhase), false);

        // entering phase 3 removes the phase-2 orbs
        if (newPhase == 3) {
            // Entering phase 3 kills the orbs and clears their list, so the phase-2 damage
            // reduction no longer applies.
            for (UUID id : this.orbs) {
                if (level.getEntity(id) instanceof GuardianOrbEntity o) o.kill();
            }
            this.orbs.clear();
        }
    }

    private void finishTransition(ServerLevel level, int phase, long now) {
        this.setAnim(0);
        this.nextAnyCast = now + GCD;
        // Phase 2 also makes a summon possible 40 ticks later, and phase 3 schedules the first
        // winter.
        if (phase == 2) {
            this.bossEvent.setCreateWorldFog(true);
            this.spawnOrbs(level);
            this.nextCast[5] = now + 40;
        } else if (phase == 3) {
            this.spawnPillars(level);
            this.spawnClone(level);
            this.nextCast[7] = now + WINTER_FIRST_DELAY;
        }
    }

    // ---- minions ----------------------------------------------------------

    private void restoreMinions(ServerLevel level, int phase) {
        // On load the UUID lists are empty, so this spawns a fresh set of minions for the saved
        // phase. Servants are not respawned.
        if (phase == 2) {
            this.bossEvent.setCreateWorldFog(true);
            this.spawnOrbs(level);
        } else if (phase >= 3) {
            this.bossEvent.setCreateWorldFog(true);
            this.spawnPillars(level);
            this.spawnClone(level);
        }
    }

    private void spawnOrbs(ServerLevel level) {
        // Clears the old ids first, so only the new orbs are tracked.
        this.orbs.clear();
        for (int i = 0; i < ORB_COUNT; i++) {
            GuardianOrbEntity o = ModEntities.GUARDIAN_ORB.get().create(level);
            if (o == null) continue;
            o.bind(this, i, ORB_COUNT);
            level.addFreshEntity(o);
            this.orbs.add(o.getUUID());
        }
        this.playHostile(SoundEvents.AMETHYST_BLOCK_RESONATE, 1.5F, 0.8F);
    }

    private void spawnPillars(ServerLevel level) {
        this.pillars.clear();
        Vec3 c = this.getArenaCenter();
        // A random starting angle rotates the whole pillar ring.
        double start = this.random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < PILLAR_COUNT; i++) {
            double a = start + i * Math.PI * 2 / PILLAR_COUNT;
            Vec3 p = new Vec3(c.x + Math.cos(a) * PILLAR_RING, c.y, c.z + Math.sin(a) * PILLAR_RING);
            IcePillarEntity pillar = ModEntities.ICE_PILLAR.get().create(level);
            if (pillar == null) continue;
            pillar.bind(this);
            pillar.moveTo(p.x, this.groundY(level, p), p.z, 0, 0);
            level.addFreshEntity(pillar);
            this.pillars.add(pillar.getUUID());
        }
    }

    private void spawnClone(ServerLevel level) {
        IsoldeCloneEntity c = ModEntities.ISOLDE_CLONE.get().create(level);
        if (c == null) return;
        c.bind(this);
        // the clone mirrors her position across the arena centre
        Vec3 ctr = this.getArenaCenter();
        // Point reflection through the arena centre. If she is at centre + (5, 0, −3), the clone
        // spawns at centre + (−5, 0, 3) at her height.
        c.moveTo(2 * ctr.x - this.getX(), this.getY(), 2 * ctr.z - this.getZ(), this.getYRot(), 0);
        level.addFreshEntity(c);
        this.clone = c.getUUID();
        VfxUtil.column(level, c.position(), 3.0D, VfxUtil.dust(0xE8F8FF, 1.3F));
    }

    /**
     * Applies to the same player set as targeting, and only within 32 blocks of her.
     */
    private void blizzard(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            if (!this.validTarget(p) || p.distanceTo(this) > BLIZZARD_RADIUS) continue;
            ColdGauge.add(p, BLIZZARD_COLD);
            // Snowflakes are sent only to the affected player, on every second tick.
            if (this.tickCount % 2 == 0) {
                level.sendParticles(p, ModParticles.SNOWFLAKE_1.get(), false,
                        p.getX(), p.getY() + 2.5D, p.getZ(), 4, 4.0D, 1.5D, 4.0D, 0.05D);
            }
        }
    }

    // ---- damage & death ---------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // cap damage that bypasses invulnerability
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) amount = Math.min(amount, this.getMaxHealth() * 100.0F);

        // During transitions and the intro only damage that bypasses invulnerability gets through.
        if ((this.transition > 0 || this.isInIntro()) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;

        // her own minions cannot hurt her
        if (source.getEntity() != null && IsoldeMinion.isFriendly(source.getEntity())) return false;

        // Everything below runs server-side only, after the intro, transition and friendly-minion
        // checks have let the hit through.
        if (!this.level().isClientSide && this.level() instanceof ServerLevel level) {
            int phase = this.getPhase();
            // aliveCount removes dead orbs, so the reduction ends the moment the last orb dies.
            if (phase == 2 && this.aliveCount(level, this.orbs) > 0) amount *= ORB_DAMAGE_TAKEN;
            if (phase >= 3) amount *= CORE_DAMAGE_TAKEN;
            // The winter counter and the cocoon both see the amount after these multipliers.
            if (this.winterStage == W_CHARGING) this.winterDamage += amount;

            // the cocoon absorbs damage until it breaks
            if (this.cocoonTicks > 0 && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                // The cocoon pool shrinks by the scaled amount and her health is untouched. In
                // phase 3, two 20-damage hits (30 each) break a 60-point cocoon.
                this.cocoonHp -= amount;
                VfxUtil.burst(level, this.getBoundingBox().getCenter(), VfxUtil.dust(0x9BE7FF, 1.0F), 6, 0.2D);
                this.playHostile(SoundEvents.GLASS_HIT, 1.2F, 0.8F + this.random.nextFloat() * 0.4F);
                if (this.cocoonHp <= 0.0F) this.breakCocoon(level);
                return false;
            }

            // damage that bypasses invulnerability does not count toward the cocoon trigger
            if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) this.recentDamage += amount;
        }
        // The vanilla hurt then applies armour and other reductions to the scaled amount.
        return super.hurt(source, amount);
    }

    @Override
    public void die(DamageSource source) {
        // After the vanilla death handling, the defeat message plays and the pillars she made
        // crumble.
        super.die(source);
        if (this.level() instanceof ServerLevel level) {
            this.broadcast(level, Component.translatable("boss.sealedsouls.isolde.defeat"), false);

            // crumble the pillars she made
            for (UUID id : this.pillars) {
                if (level.getEntity(id) instanceof IcePillarEntity p) p.crumble();
            }
            VfxUtil.burst(level, this.position().add(0, 2.0D, 0), VfxUtil.dust(0xE8F8FF, 1.6F), 60, 0.4D);
            VfxUtil.shockwave(level, this.position().add(0, 0.2D, 0), 10.0D, 12, VfxUtil.dust(0x9BE7FF, 1.4F));
            this.playHostile(SoundEvents.GLASS_BREAK, 2.0F, 0.5F);
        }
        // Clears the bar for every viewer, even if removal follows later.
        this.bossEvent.removeAllPlayers();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // Also clears the bar when she is removed without dying, for example when unloaded or
        // discarded.
        this.bossEvent.removeAllPlayers();
    }

    private int aliveCount(ServerLevel level, List<UUID> ids) {
        // Drops ids whose entity is not found or not alive, and returns how many remain.
        ids.removeIf(id -> !(level.getEntity(id) instanceof LivingEntity e) || !e.isAlive());
        return ids.size();
    }

    private void broadcast(ServerLevel level, Component text, boolean actionBar) {
        for (ServerPlayer p : level.players()) {
            // 2400 is a squared distance, so the reach is about 49 blocks.
            if (p.distanceToSqr(this) <= 2400.0D) p.displayClientMessage(text, actionBar);
        }
    }

    private void playHostile(SoundEvent sound, float volume, float pitch) {
        // A null player means every nearby client hears the sound.
        this.level().playSound(null, this.getX(), this.getY(), this.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
    }

    // ---- physics: there is none -------------------------------------------

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // She flies with gravity off, so she never takes fall damage.
        return false;
    }

    @Override
    public boolean isPushable() {
        // She cannot be pushed by other entities.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // She never despawns because of player distance.
        return false;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.AMETHYST_BLOCK_HIT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return SoundEvents.GLASS_BREAK;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return SoundEvents.AMETHYST_BLOCK_CHIME;
    }

    // ---- persistence ------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("IsoldePhase", this.getPhase());
        // A save taken mid-intro counts as done. introTicks is not saved, so the intro does not
        // replay after loading.
        tag.putBoolean("IsoldeIntroDone", !this.introPending || this.introTicks > 0);
        tag.putBoolean("IsoldeDormant", this.dormant);
        if (this.arenaCenter != null) {
            tag.putDouble("ArenaX", this.arenaCenter.x);
            tag.putDouble("ArenaY", this.arenaCenter.y);
            tag.putDouble("ArenaZ", this.arenaCenter.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Clamped to at least 1 so a bad value never yields phase 0, which has no entry in the
        // per-phase arrays.
        if (tag.contains("IsoldePhase")) this.entityData.set(DATA_PHASE, Math.max(1, tag.getInt("IsoldePhase")));
        if (tag.contains("ArenaX")) {
            this.arenaCenter = new Vec3(tag.getDouble("ArenaX"), tag.getDouble("ArenaY"), tag.getDouble("ArenaZ"));
        }
        if (this.hasCustomName()) this.bossEvent.setName(this.getDisplayName());

        // Saves without the intro flag: a full-health phase-1 boss has not had her intro yet.
        this.dormant = tag.getBoolean("IsoldeDormant");
        // For saves without the flag, only a full-health phase-1 boss is treated as not yet
        // introduced.
        this.introPending = tag.contains("IsoldeIntroDone")
                ? !tag.getBoolean("IsoldeIntroDone")
                : this.getHealth() >= this.getMaxHealth() && this.getPhase() == 1;
        this.introPending |= this.dormant;
        // The bar stays hidden until the intro runs.
        this.bossEvent.setVisible(!this.introPending);
    }
}
