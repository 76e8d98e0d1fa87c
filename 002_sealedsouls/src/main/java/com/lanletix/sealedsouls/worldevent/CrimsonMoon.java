/*
 * Runs the Crimson Moon world event, using static hooks called from WorldEvents and game-event
 * subscribers. onStart and onJoin put transient health and damage multipliers on eligible
 * monsters, and onEnd takes them off again. Player kills can bring the mob back as a flagged shade
 * that drops no loot and is removed when the moon ends. tick spawns the herald mini-boss once per
 * moon. The static heraldId and heraldBar hold its state across trackHerald, tickHerald,
 * onHeraldDeath and onEnd.
 */
package com.lanletix.sealedsouls.worldevent;

import com.lanletix.sealedsouls.accessory.AccessoryFactory;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.boss.IsoldeMinion;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

import org.joml.Vector3f;

/**
 * Crimson Moon hazard. While active: most hostile mobs gain +20% HP and damage,
 * some slain mobs rise again as half-health shades, and players lifesteal 10%
 * of the damage they deal.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class CrimsonMoon {

    private CrimsonMoon() {}

    /**
     * Applied as ADD_MULTIPLIED_TOTAL, so the final value is multiplied by 1.20; a zombie with 20
     * max health goes to 24.
     */
    private static final double MOB_POWER = 0.20;

    /** Chance that a natural monster spawn brings an extra copy. */
    private static final double EXTRA_SPAWN_CHANCE = 0.25;
    /** Chance a mob slain by a player rises as a shade. */
    private static final double SHADE_CHANCE = 0.15;
    /**
     * Also ADD_MULTIPLIED_TOTAL, so it multiplies max health by 0.5. Stacked with the moon's +20%
     * from onJoin, a shade of a 20-health zombie ends at 20 × 0.5 × 1.2 = 12.
     */
    private static final double SHADE_HEALTH = -0.50;
    /**
     * Fraction of dealt damage returned to a player as health; a 10-damage hit heals 1.0.
     */
    private static final float LIFESTEAL = 0.10f;

    /**
     * Fixed modifier ids let add replace an existing modifier instead of stacking a second one,
     * and let weaken remove it by id.
     */
    private static final ResourceLocation ID_HP = ResourceLocation.fromNamespaceAndPath("sealedsouls", "crimson_moon_health");
    private static final ResourceLocation ID_DMG = ResourceLocation.fromNamespaceAndPath("sealedsouls", "crimson_moon_damage");
    private static final ResourceLocation ID_SHADE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "crimson_shade_health");

    /**
     * Persistent-data flags, saved with the entity, so a shade or herald read back from disk can
     * still be recognised in onJoin.
     */
    static final String KEY_SHADE = "sealedsouls_crimson_shade";
    static final String KEY_EXTRA = "sealedsouls_crimson_extra";
    /**
     * Set to true on shades and on the herald before they enter the world.
     */
    private static final String KEY_ELITE_ROLLED = "sealedsouls_elite_rolled";

    /**
     * The one dust particle used for every burst in this class.
     */
    private static final DustParticleOptions BLOOD =
            new DustParticleOptions(new Vector3f(0.75f, 0.05f, 0.10f), 1.4f);

    /* ---- Blood Herald: mid-event mini-boss ---- */

    /** Time of day (0–24000 day clock) at which the herald spawns. */
    private static final long HERALD_TIME = 21_000L;
    /**
     * Written as base values in spawnHerald, which replaces whatever finalizeSpawn gave the wither
     * skeleton rather than scaling it.
     */
    private static final double HERALD_HEALTH = 300.0;
    private static final double HERALD_DAMAGE = 14.0;
    private static final float HERALD_SCALE = 2.2f;
    /**
     * Compared against the herald's tickCount modulo this value, so two zombie shades rise every
     * 160 ticks (8 seconds at 20 ticks per second) while it has a target.
     */
    private static final int HERALD_SUMMON_EVERY = 160;
    /** Moon bonus stored if the herald survives the moon. */
    private static final double HERALD_ESCAPE_BONUS = 0.10;
    static final String KEY_HERALD = "sealedsouls_crimson_herald";

    /** UUID of the currently marked herald (transient). */
    private static UUID heraldId;

    /**
     * Called when the moon begins. onJoin covers only entities that join later, so monsters
     * already in the level are empowered here.
     */
    static void onStart(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.crimson_moon.start"));
            p.playNotifySound(SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 0.5f, 0.5f);
        }
        // Empower everything already loaded
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Monster m && eligible(m)) empower(m);
        }
    }

    /**
     * Called when the moon ends. Shades and heralds are discarded; every other monster, eligible
     * or not, has both moon modifiers stripped.
     */
    static void onEnd(ServerLevel level, WorldEvents.Data data) {
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.crimson_moon.end"));
        }
        // A herald still alive when the moon ends escapes and leaves a bonus behind.
        List<Entity> all = new ArrayList<>();
        // Entities are copied into a list first, so that vanish's discard calls do not change the
        // live entity view while it is being walked.
        level.getAllEntities().forEach(all::add);
        for (Entity e : all) {
            if (e instanceof Monster m) {
                if (m.getPersistentData().getBoolean(KEY_SHADE)) {
                    vanish(level, m); // shades burn away with the moon
                } else if (m.getPersistentData().getBoolean(KEY_HERALD)) {
                    vanish(level, m);
                    // If several heralds are loaded, each one sets the same bonus and sends its
                    // own message. setDirty marks the saved data so the bonus is written out.
                    data.moonBonus = HERALD_ESCAPE_BONUS;
                    data.setDirty();
                    for (ServerPlayer p : level.players()) {
                        p.sendSystemMessage(Component.translatable("event.sealedsouls.crimson_moon.herald_escaped"));
                    }
                } else {
                    weaken(m);
                }
            }
        }
        // Clearing the bar and the id means the next moon's herald starts with a fresh bar and no
        // stale UUID.
        if (heraldBar != null) heraldBar.removeAllPlayers();
        heraldBar = null;
        heraldId = null;
    }

    /**
     * Discarding removes the mob without killing it, so no death, drop or experience events fire
     * for it.
     */
    private static void vanish(ServerLevel level, Mob m) {
        level.sendParticles(BLOOD, m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(),
                20, 0.3, 0.6, 0.3, 0.02);
        m.discard();
    }

    /* ---- Blood Herald tick + boss bar ---- */

    private static ServerBossEvent heraldBar;

    /**
     * Called once per tick while the moon is active. If no survival player is present, spawnHerald
     * returns false, heraldSpawned stays false and the spawn is retried on the next tick.
     */
    static void tick(ServerLevel level, WorldEvents.Data d) {
        long t = WorldEvents.timeOfDay(level);
        if (!d.heraldSpawned && t >= HERALD_TIME) {
            d.heraldSpawned = spawnHerald(level);
            d.setDirty();
        }
        tickHerald(level);
    }

    /** Excludes summons, Isolde minions and bosses. */
    private static boolean eligible(Mob m) {
        return !SummonManager.isSummon(m)
                && !(m instanceof IsoldeMinion)
                && !MobLevelManager.isBoss(m);
    }

    /**
     * Keeps the health fraction: a mob at 10/20 has ratio 0.5, its max becomes 24, and its health
     * is set to 12. Math.max(1f, …) stops a zero max health from dividing by zero.
     */
    private static void empower(Mob m) {
        float ratio = m.getHealth() / Math.max(1f, m.getMaxHealth());
        add(m, Attributes.MAX_HEALTH, ID_HP, MOB_POWER);
        add(m, Attributes.ATTACK_DAMAGE, ID_DMG, MOB_POWER);
        m.setHealth(m.getMaxHealth() * ratio);
    }

    /**
     * The health fraction is not restored here. A mob at 24/24 is clamped down to 20/20, while one
     * at 12/24 stays at 12 out of 20.
     */
    private static void weaken(Mob m) {
        AttributeInstance hp = m.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.removeModifier(ID_HP);
        AttributeInstance dmg = m.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) dmg.removeModifier(ID_DMG);
        if (m.getHealth() > m.getMaxHealth()) m.setHealth(m.getMaxHealth());
    }

    /**
     * Removing the id first leaves one modifier per id, even when a monster is empowered twice
     * (onStart and then onJoin). Transient modifiers are not saved, so a monster reloaded from
     * disk arrives without them and onJoin adds them again.
     */
    private static void add(Mob m, Holder<Attribute> attr,
                            ResourceLocation id, double amount) {
        AttributeInstance inst = m.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * Lowest priority, so this runs after handlers of higher priority have seen the join.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Monster m)) return;
        boolean moon = WorldEvents.isCrimsonMoon(level);

        // Shades and heralds only exist under the moon.
        if (!moon && (m.getPersistentData().getBoolean(KEY_SHADE) || m.getPersistentData().getBoolean(KEY_HERALD))) {
            // A canceled join stops the entity being added, which removes shades and heralds saved
            // to disk when they load outside the moon.
            event.setCanceled(true);
            return;
        }
        if (!moon) return;

        if (eligible(m) && !m.getPersistentData().getBoolean(KEY_HERALD)) empower(m); // heralds are already scaled at birth
        // Runs on every herald join, including a reload from disk, which restores the static
        // heraldId and bar that are not saved.
        if (m.getPersistentData().getBoolean(KEY_HERALD)) trackHerald(level, m);
    }

    /** Occasionally an extra monster joins a natural spawn. */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || event.getSpawnType() != MobSpawnType.NATURAL) return;
        Mob mob = event.getEntity();
        if (!(mob instanceof Monster)) return;
        if (mob.getPersistentData().getBoolean(KEY_EXTRA)) return; // avoid recursion
        // A 25% roll, made only after the cheaper checks have passed.
        if (!WorldEvents.isCrimsonMoon(level) || level.random.nextDouble() >= EXTRA_SPAWN_CHANCE) return;

        Entity extra = mob.getType().create(level);
        if (!(extra instanceof Mob copy)) return;
        copy.getPersistentData().putBoolean(KEY_EXTRA, true);
        // nextInt(5) - 2 gives an offset from -2 to +2 blocks on x and on z; the height is kept
        // from the original spawn.
        copy.moveTo(event.getX() + level.random.nextInt(5) - 2, event.getY(),
                event.getZ() + level.random.nextInt(5) - 2, level.random.nextFloat() * 360f, 0);
        // If the copy would collide, it is dropped and never added.
        if (!level.noCollision(copy)) return;
        copy.finalizeSpawn(level, level.getCurrentDifficultyAt(copy.blockPosition()),
                MobSpawnType.NATURAL, null);
        // The copy then goes through onJoin and is empowered like any other monster.
        level.addFreshEntity(copy);
    }

    /** Slain mobs occasionally return as shades. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Monster dead) || !(dead.level() instanceof ServerLevel level)) return;
        if (!WorldEvents.isCrimsonMoon(level)) return;

        // Checked before the player and eligibility tests, so a herald dying to any cause still
        // drops its relic.
        if (dead.getPersistentData().getBoolean(KEY_HERALD)) {
            onHeraldDeath(level, dead, event.getSource().getEntity());
            return;
        }
        if (dead.getPersistentData().getBoolean(KEY_SHADE) || !eligible(dead)) return;
        if (!(event.getSource().getEntity() instanceof Player)) return;
        if (level.random.nextDouble() >= SHADE_CHANCE) return;

        // Type, position and baby state are captured now because the dead entity is not referenced
        // when the delayed callback runs.
        EntityType<?> type = dead.getType();
        Vec3 at = dead.position();
        boolean baby = dead.isBaby();
        level.sendParticles(BLOOD, at.x, at.y + 0.3, at.z, 16, 0.3, 0.1, 0.3, 0.02);

        // Wait for the death VFX to play out, then the mob rises from where it fell.
        VfxUtil.schedule(level, 21, (l, age) -> {
            // Re-check at the moment it springs up: the moon may have passed by then.
            if (age == 20 && WorldEvents.isCrimsonMoon(l)) spawnShade(l, type, at, baby);
        });
    }

    /**
     * Returns null when the type does not create a Mob. The flags are set before addFreshEntity so
     * that onJoin already sees KEY_SHADE.
     */
    private static Mob spawnShade(ServerLevel level, EntityType<?> type,
                                  Vec3 at, boolean baby) {
        Entity e = type.create(level);
        if (!(e instanceof Mob shade)) return null;
        shade.getPersistentData().putBoolean(KEY_SHADE, true);
        shade.getPersistentData().putBoolean(KEY_ELITE_ROLLED, true); // skip elite rolling
        shade.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0);
        shade.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)),
                MobSpawnType.MOB_SUMMONED, null);
        // Applied after finalizeSpawn so the shade matches the fallen mob, whatever finalizeSpawn
        // chose.
        shade.setBaby(baby);
        AttributeInstance hp = shade.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) hp.addTransientModifier(new AttributeModifier(ID_SHADE, SHADE_HEALTH,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        level.addFreshEntity(shade);
        // Called after addFreshEntity, so full health already includes the moon multiplier that
        // onJoin applied while the shade was joining.
        shade.setHealth(shade.getMaxHealth());
        // Pick its fight immediately: the nearest survival player within 24 blocks.
        Player near = level.getNearestPlayer(shade, 24.0);
        // Creative and spectator players are never targeted; with no player in range the shade
        // keeps default behaviour.
        if (near != null && !near.isCreative() && !near.isSpectator()) shade.setTarget(near);

        level.sendParticles(BLOOD, at.x, at.y + 1.0, at.z, 24, 0.3, 0.7, 0.3, 0.03);
        level.playSound(null, BlockPos.containing(at),
                SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 0.5f, 0.5f);
        return shade;
    }

    /** Shades drop no loot. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Shades spawned by the herald carry the same flag, so they drop nothing as well.
        if (event.getEntity().getPersistentData().getBoolean(KEY_SHADE)) event.getDrops().clear();
    }

    @SubscribeEvent
    public static void onExperience(
            LivingExperienceDropEvent event) {
        if (event.getEntity().getPersistentData().getBoolean(KEY_SHADE)) event.setDroppedExperience(0);
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // Zero or negative final damage never heals anyone.
        if (event.getNewDamage() <= 0) return;
        LivingEntity victim = event.getEntity();
        if (!WorldEvents.isCrimsonMoon(victim.level())) return;

        Entity src = event.getSource().getEntity();
        if (src instanceof ServerPlayer player) {
            player.heal(event.getNewDamage() * LIFESTEAL);
        } else if (src instanceof Mob mob && mob.getPersistentData().getBoolean(KEY_HERALD)) {
            // A herald hit for 14 heals 4.2. Other mobs get no lifesteal.
            mob.heal(event.getNewDamage() * 0.30f); // bloodthirst
        }
    }

    /* ---- Blood Herald mini-boss ---- */

    /** Spawns the herald near a random survival player; returns whether it spawned. */
    private static boolean spawnHerald(ServerLevel level) {
        // Creative and spectator players are excluded from the pick.
        List<ServerPlayer> players = level.players().stream()
                .filter(p -> !p.isSpectator() && !p.isCreative()).toList();
        if (players.isEmpty()) return false;

        ServerPlayer p = players.get(level.random.nextInt(players.size()));
        double a = level.random.nextDouble() * Math.PI * 2;
        // The point lies on a 24-block circle around the chosen player. For a = 0 it is 24 blocks
        // along +x; the int cast truncates toward zero.
        int x = (int) (p.getX() + Math.cos(a) * 24);
        int z = (int) (p.getZ() + Math.sin(a) * 24);
        // Takes the height of the top motion-blocking, non-leaf block, so the herald lands on the
        // surface.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

        WitherSkeleton herald = EntityType.WITHER_SKELETON.create(level);
        if (herald == null) return false;

        herald.getPersistentData().putBoolean(KEY_HERALD, true);
        herald.getPersistentData().putBoolean(KEY_ELITE_ROLLED, true);
        // The +0.5 centres it within the block column.
        herald.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360f, 0);
        herald.finalizeSpawn(level, level.getCurrentDifficultyAt(herald.blockPosition()), MobSpawnType.EVENT, null);

        // Set after finalizeSpawn so these values override what that call produced. onJoin skips
        // empower for heralds, so the values stay exactly as written.
        setBase(herald, Attributes.MAX_HEALTH, HERALD_HEALTH);
        setBase(herald, Attributes.ATTACK_DAMAGE, HERALD_DAMAGE);
        setBase(herald, Attributes.SCALE, HERALD_SCALE);
        setBase(herald, Attributes.KNOCKBACK_RESISTANCE, 1.0);
        herald.setHealth(herald.getMaxHealth());

        herald.setCustomName(Component.translatable("entity.sealedsouls.crimson_herald"));
        // Persistence keeps the herald from despawning, so it can survive until onEnd turns it
        // into an escape bonus.
        herald.setPersistenceRequired();
        level.addFreshEntity(herald);
        herald.setHealth(herald.getMaxHealth());
        herald.setTarget(p);

        level.sendParticles(BLOOD, x + 0.5, y + 1, z + 0.5, 60, 0.8, 1.5, 0.8, 0.05);
        level.playSound(null, herald.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1f, 0.6f);

        for (ServerPlayer pl : level.players()) {
            // Every player in the level is told whom the herald is hunting and the block x and z
            // where it appeared.
            pl.sendSystemMessage(Component.translatable("event.sealedsouls.crimson_moon.herald",
                    p.getDisplayName(), x, z));
        }
        return true;
    }

    /**
     * Quietly does nothing when the mob lacks the attribute.
     */
    private static void setBase(Mob m, Holder<Attribute> attr, double v) {
        AttributeInstance inst = m.getAttribute(attr);
        if (inst != null) inst.setBaseValue(v);
    }

    /** Remember the herald and create its boss bar. */
    private static void trackHerald(ServerLevel level, Mob herald) {
        // Only the most recent herald is tracked. The bar is created once and reused until onEnd
        // clears it.
        heraldId = herald.getUUID();
        if (heraldBar == null) {
            heraldBar = new ServerBossEvent(Component.translatable("entity.sealedsouls.crimson_herald"),
                    BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    /**
     * When the herald is unloaded or dead, players are taken off the bar but heraldId is kept. If
     * the entity loads again and is alive, the bar comes back.
     */
    private static void tickHerald(ServerLevel level) {
        if (heraldId == null) return;
        if (!(level.getEntity(heraldId) instanceof Mob herald) || !herald.isAlive()) {
            if (heraldBar != null) heraldBar.removeAllPlayers();
            return;
        }

        if (heraldBar != null) {
            // A herald at 150 of 300 health shows a half-full bar. Players within 64 blocks are
            // added and everyone farther away is removed.
            heraldBar.setProgress(herald.getHealth() / herald.getMaxHealth());
            for (ServerPlayer p : level.players()) {
                if (p.distanceTo(herald) < 64) heraldBar.addPlayer(p); else heraldBar.removePlayer(p);
            }
        }

        // Ambient particles every 10 game ticks, not every tick.
        if (level.getGameTime() % 10 == 0) {
            level.sendParticles(BLOOD, herald.getX(), herald.getY() + herald.getBbHeight() * 0.6,
                    herald.getZ(), 6, 0.6, 1.0, 0.6, 0.02);
        }

        // Periodically two zombie shades rise beside the herald while it has a target.
        if (herald.tickCount % HERALD_SUMMON_EVERY == 0 && herald.getTarget() != null) {
            // The zombies come from spawnShade, so they are flagged shades: empowered on join, no
            // loot, and removed at moon end. Each appears 3 blocks from the herald in a random
            // direction.
            for (int i = 0; i < 2; i++) {
                double a = level.random.nextDouble() * Math.PI * 2;
                spawnShade(level, EntityType.ZOMBIE,
                        herald.position().add(Math.cos(a) * 3, 0, Math.sin(a) * 3), false);
            }
            level.playSound(null, herald.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON,
                    SoundSource.HOSTILE, 1f, 0.6f);
        }
    }

    /** Drops an accessory relic and announces who slew the herald. */
    private static void onHeraldDeath(ServerLevel level, Mob herald, Entity killer) {
        // Clearing the id stops tickHerald from tracking the dead entity.
        if (heraldBar != null) heraldBar.removeAllPlayers();
        heraldId = null;

        // Credit goes to the killing player, or to the owner when the killer is a summon;
        // otherwise nobody is credited and luck is 0.
        Player player = killer instanceof Player pl ? pl
                : killer instanceof LivingEntity le && SummonManager.isSummon(le) ? SummonManager.getSummonOwner(le) : null;
        double luck = player != null ? player.getAttributeValue(Attributes.LUCK) : 0;
        // Rarity is rolled as if the mob were five levels higher than the herald, weighted by the
        // credited player's luck.
        Rarity rarity = GearFactory.rollRarity(MobLevelManager.getLevel(herald) + 5, luck);
        var relic = AccessoryFactory.create(AccessorySlotGroup.random(level.random::nextInt), rarity, luck,
                "orb_crimson_moon");
        level.addFreshEntity(new ItemEntity(level, herald.getX(), herald.getY() + 1, herald.getZ(),
                AccessoryItem.createStack(relic)));

        level.sendParticles(BLOOD, herald.getX(), herald.getY() + 1.5, herald.getZ(),
                80, 1.0, 1.5, 1.0, 0.1);
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(player != null
                    ? Component.translatable("event.sealedsouls.crimson_moon.herald_slain", player.getDisplayName())
                    : Component.translatable("event.sealedsouls.crimson_moon.herald_slain_nobody"));
        }
    }

    /**
     * Public check for the shade flag, usable by other classes.
     */
    public static boolean isShade(Entity e) {
        return e.getPersistentData().getBoolean(KEY_SHADE);
    }
}
