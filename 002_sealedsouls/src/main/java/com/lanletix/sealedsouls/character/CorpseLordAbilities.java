/*
 * Implements the Corpse Lord's server-side abilities: create builds its Character, and useAbility
 * sends an ability id to one handler. Raise Dead and Summon Skeleton work in two phases.
 * startSummonAim stores a SummonAim under the player's UUID; the mouse wheel (onSummonCountScroll)
 * and tickPlayer adjust and display it; confirmSummon then removes it, spends mana and cooldown
 * and raises minions through raise, which hands each one to SummonManager. The other abilities act
 * at once on an enemy found by TargetUtil or on a point clipped to terrain. The nested Events
 * class adds owner-based bonus damage to every hit dealt by a SummonedUndead.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.ModSounds;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.combat.TargetUtil;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.SummonedSkeleton;
import com.lanletix.sealedsouls.entity.SummonedUndead;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.SyncParticlesPacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Corpse Lord: Raise Dead and Summon Skeleton (aimed while the key is held, the wheel sets
 * the count, release raises them), Rotten Explosion, Sacrifice Ritual, Corpse Swap and the
 * Legion of Death ultimate.
 *
 * <p>The minions are the summon system's own: SummonedZombie / SummonedSkeleton /
 * SummonedHusk registered with {@link SummonManager}, which runs their AI, expiry and modes.
 * Their health and damage grow with {@link StatGrowth#corpseMinionHealth} and
 * {@link StatGrowth#corpseMinionDamage}.
 */
public class CorpseLordAbilities {

    /**
     * Id passed to the Character built in create.
     */
    public static final String ID = "corpselord";

    // VFX palette: rotten green (the client's corpse-soul dust) and bone.
    private static final int VFX_ROT = 0x80A83B;
    /**
     * Bone colour, used only for the line drawn between the two bodies in Corpse Swap.
     */
    private static final int VFX_BONE = 0xD8D2BC;

    // ===== RAISE DEAD / SUMMON SKELETON =====
    private static final double SUMMON_RANGE = 16.0;
    /**
     * Base lifetime in seconds; SummonManager.scaleDurationByMana adjusts it before each cast. The
     * ability text repeats 40 seconds literally.
     */
    private static final int MINION_LIFE_SECONDS = 40;
    /**
     * Summon slots each raised minion takes. It is the divisor in maxCount and the increment in
     * every slot check.
     */
    private static final int MINION_SLOTS = 1;
    /** Radius of the circle the minions of one cast rise on. */
    private static final double MINION_SPREAD = 1.5;
    /** An aim with no scroll for this long confirms itself. */
    private static final long SUMMON_AIM_TIMEOUT = 200L;

    // ===== ROTTEN EXPLOSION =====
    private static final double EXPLOSION_RANGE = 16.0;
    /**
     * Used both to inflate the search box and as the true radius: 3.5 squared gives 12.25 for the
     * distance test.
     */
    private static final double EXPLOSION_RADIUS = 3.5;
    /**
     * Base value before the caster's magic damage bonus is added.
     */
    private static final float EXPLOSION_DAMAGE = 6.0F;
    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second and matches the 5s in the description.
     */
    private static final int EXPLOSION_POISON_TICKS = 100;

    // ===== SACRIFICE RITUAL =====
    private static final double RITUAL_RANGE = 12.0;
    /** Share of the sacrificed minion's remaining health the Corpse Lord heals. */
    private static final float RITUAL_HEAL_SHARE = 0.5F;
    /**
     * 160 ticks, or 8 seconds, of Strength at amplifier 0.
     */
    private static final int RITUAL_STRENGTH_TICKS = 160;

    // ===== CORPSE SWAP =====
    private static final double SWAP_RANGE = 20.0;

    // ===== LEGION OF DEATH =====
    private static final int LEGION_HUSKS = 4;
    /**
     * Skeletons rise around the caster's feet, while the husks rise at the target.
     */
    private static final int LEGION_SKELETONS = 2;
    /**
     * Scaled by mana like regular minions, but the legion takes LEGION_SLOTS and so no slots at
     * all.
     */
    private static final int LEGION_LIFE_SECONDS = 20;
    /** Legion minions take no summon slots. */
    private static final int LEGION_SLOTS = 0;

    // ===== STATE =====
    private static final class SummonAim {
        /**
         * Which of the two summon abilities is being aimed; it decides zombies or skeletons, as
         * well as the cost and cooldown on confirm.
         */
        final Ability ability;
        /**
         * Starts at one minion; the wheel keeps it between 1 and maxCount.
         */
        int count = 1;
        /**
         * Game tick at which tickPlayer confirms the aim automatically; each scroll pushes it
         * SUMMON_AIM_TIMEOUT ticks further.
         */
        long deadline;

        /**
         * The deadline is set by the caller right after construction.
         */
        SummonAim(Ability ability) {
            this.ability = ability;
        }
    }

    /**
     * One pending aim per player UUID. It is a concurrent map because it is touched from ability
     * use, scroll, tick and cleanup paths.
     */
    private static final Map<UUID, SummonAim> SUMMON_AIMS = new ConcurrentHashMap<>();

    /**
     * Static-only holder, never instantiated.
     */
    private CorpseLordAbilities() {
    }

    // ================================================================
    // CHARACTER FACTORY
    // ================================================================

    public static Character create() {
        // Order of insertion is the order of the abilities in the built Character.
        List<Ability> abilities = new ArrayList<>();

        // The range argument reuses SUMMON_RANGE, but the text repeats 16 blocks, 40s and the mana
        // cost literally, so changing the constants means editing this string too.
        abilities.add(new Ability("raise_dead", "Поднять мертвецов",
                "Зажми — в точке прицела (до §e16 бл.§7) проступает круг, колесом мыши выбери, сколько зомби "
                        + "поднять; отпусти — мертвецы встают из земли. Зомби живут §e40с§7 и занимают по 1 ячейке "
                        + "призыва. Мана: 30 за каждого "
                        + "§8Рост: мертвецы получают 25% твоего здоровья сверх базы и 25% сильнейшего бонуса урона.",
                10, AbilityType.ACTIVE, 30, SUMMON_RANGE, false, DamageType.PHYSICAL, 3.0F));

        // Shares the aim-and-confirm path with raise_dead; confirmSummon tells them apart only by
        // this id.
        abilities.add(new Ability("summon_skeleton", "Призыв скелетов",
                "Как «Поднять мертвецов», но встают скелеты-лучники: держат дистанцию и стреляют. "
                        + "Живут §e40с§7, по 1 ячейке призыва. Мана: 40 за каждого",
                14, AbilityType.ACTIVE, 40, SUMMON_RANGE, false, DamageType.PHYSICAL, 2.0F));

        // Passes EXPLOSION_DAMAGE, the same base that useRottenExplosion deals before the magic
        // bonus.
        abilities.add(new Ability("rotten_explosion", "Гнилой взрыв",
                "Гнилостный взрыв у врага под прицелом или в точке прицела (до §e16 бл.§7): "
                        + "§d6 (+маг. бонус) маг. урона§7 всем врагам в §e3.5 бл.§7 и §2отравление§7 на §e5с§7. "
                        + "Твоих мертвецов не задевает. Мана: 45",
                8, AbilityType.ACTIVE, 45, EXPLOSION_RANGE, false, DamageType.MAGIC, EXPLOSION_DAMAGE));

        // DamageType.HEAL with 0 damage, because the healing comes from the sacrificed minion's
        // health, not from a fixed value.
        abilities.add(new Ability("sacrifice_ritual", "Ритуал жертвоприношения",
                "Приносит в жертву ближайшего своего мертвеца в §e12 бл.§7: ты исцеляешься на §a50%§7 "
                        + "его оставшегося здоровья и получаешь §cСилу§7 на §e8с§7. "
                        + "Без мертвецов рядом не срабатывает. Мана: 30",
                20, AbilityType.ACTIVE, 30, RITUAL_RANGE, false, DamageType.HEAL, 0.0F));

        // Range matches SWAP_RANGE, the distance TargetUtil.lookedAt searches in useCorpseSwap.
        abilities.add(new Ability("corpse_swap", "Обмен телами",
                "Меняешься местами с существом под прицелом (до §e20 бл.§7) — врагом или своим мертвецом. "
                        + "Мана: 35",
                12, AbilityType.ACTIVE, 35, SWAP_RANGE, true, DamageType.MAGIC, 0.0F));

        // The description's 4 husks, 2 skeletons and 20s mirror LEGION_HUSKS, LEGION_SKELETONS and
        // LEGION_LIFE_SECONDS.
        abilities.add(new Ability("legion_of_death", "Легион смерти",
                "Ультимейт: у врага под прицелом (или в точке прицела) из земли встают §e4 кадавра§7, "
                        + "рядом с тобой — §e2 скелета§7, и сразу бросаются на цель. Легион живёт §e20с§7 "
                        + "и не занимает ячеек призыва. Мана: 150",
                90, AbilityType.ULTIMATE, 150, SUMMON_RANGE, false, DamageType.PHYSICAL, 3.0F));

        // The icon path uses the sealedsouls namespace, so the texture must exist under that mod's
        // assets.
        return new Character(ID, "Повелитель Трупов",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/corpselord.png"),
                abilities,
                "Некромант, ведущий в бой армию поднятых мертвецов",
                "Каждый павший рядом с ним — ещё один солдат",
                24, 2, 240, 4,
                CharacterClass.MAGE, 3.0);
    }

    // ================================================================
    // DISPATCH
    // ================================================================

    public static boolean useAbility(Player player, Ability ability) {
        // All abilities change the server world, so a client-side call reports failure and does
        // nothing.
        if (!(player instanceof ServerPlayer sp)) {
            return false;
        }
        return switch (ability.getId()) {
            // Both summons only begin aiming here; the minions appear later, in confirmSummon.
            case "raise_dead", "summon_skeleton" -> startSummonAim(sp, ability);
            case "rotten_explosion" -> useRottenExplosion(sp);
            case "sacrifice_ritual" -> useSacrificeRitual(sp);
            case "corpse_swap" -> useCorpseSwap(sp);
            case "legion_of_death" -> useLegionOfDeath(sp);
            // An unknown id fails without side effects.
            default -> false;
        };
    }

    /**
     * Enemy means alive, not the caster, not one of the caster's summons, and not excluded by
     * AttackTargetFilter, checked in that order.
     */
    private static boolean isEnemy(Player owner, LivingEntity e) {
        if (!e.isAlive() || e == owner) {
            return false;
        }
        if (SummonManager.getSummonOwner(e) == owner) {
            // Compared by reference with the owner player object that SummonManager returns.
            return false; // own minions are not targets
        }
        // All other exclusions, such as allies, are decided by AttackTargetFilter.
        return !AttackTargetFilter.shouldSkip(owner, e);
    }

    private static boolean isOwnMinion(Player owner, LivingEntity e) {
        // Unlike isEnemy, this requires the SummonedUndead type, so summons of other kinds are
        // never sacrificed or swapped as own minions.
        return e.isAlive() && e instanceof SummonedUndead && SummonManager.getSummonOwner(e) == owner;
    }

    /** Look target clipped to terrain. */
    private static Vec3 aimPoint(ServerPlayer player, double range) {
        // The ray starts at the eyes so it matches what the player sees.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        // Only block colliders stop the ray; fluids are ignored, so water does not cut the aim
        // short.
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // On a miss, the point at full range in mid-air is used.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /** Where summoned minions rise: the aimed block, stepped back off its face; the caster's feet
     *  when the aim hits nothing. */
    private static Vec3 summonPoint(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // Same ray as aimPoint, fixed at SUMMON_RANGE.
        BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(look.scale(SUMMON_RANGE)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) {
            // Unlike aimPoint, a miss falls back to the caster's position, so minions never rise
            // in mid-air.
            return player.position();
        }
        // Stepping back half a block along the look direction keeps the point out of the hit face.
        // Hitting a wall while looking straight ahead moves the point 0.5 blocks toward the
        // player.
        return hit.getLocation().subtract(look.scale(0.5));
    }

    /** The {@code index}-th of {@code count} points on a circle around {@code center}. */
    private static Vec3 around(Vec3 center, int index, int count, double radius) {
        // A single minion rises exactly at the centre. A count of zero also returns the centre,
        // avoiding division by zero.
        if (count <= 1) {
            return center;
        }
        // Even angular steps: with count 4 and radius 1.5, index 1 gives angle pi/2 and offset (0,
        // 0, 1.5).
        double a = Math.PI * 2.0 * index / count;
        return center.add(Math.cos(a) * radius, 0.0, Math.sin(a) * radius);
    }

    private static void sound(ServerPlayer player, Vec3 at, SoundEvent s, float vol, float pitch) {
        // A null player argument sends the sound to every nearby player, the caster included.
        player.level().playSound(null, at.x, at.y, at.z, s, SoundSource.PLAYERS, vol, pitch);
    }

    /** Client-side corpse-soul particles around the caster (see SyncParticlesPacket). */
    private static void particles(ServerPlayer player, String type, int count) {
        // Sends to everyone tracking the caster and to the caster, who renders the named effect
        // type with the given count.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new SyncParticlesPacket(player.getId(), type, count));
    }

    // ================================================================
    // MINIONS
    // ================================================================

    /**
     * Raises one minion at {@code at} (at {@code center} if that spot is blocked), sized by
     * StatGrowth, and registers it with the SummonManager.
     */
    private static Mob raise(ServerPlayer player, EntityType<? extends Mob> type, Vec3 center, Vec3 at,
                             int lifeSeconds, int slots) {
        ServerLevel level = (ServerLevel) player.level();
        // create can return null, for example when the type is disabled; callers must handle a
        // null minion.
        Mob minion = type.create(level);
        if (minion == null) {
            return null;
        }
        minion.moveTo(at.x, at.y, at.z, player.getYRot(), 0.0F);
        // If the circle spot collides with blocks or entities, the minion falls back to the
        // centre; the centre itself is not rechecked.
        if (!level.noCollision(minion, minion.getBoundingBox())) {
            minion.moveTo(center.x, center.y, center.z, player.getYRot(), 0.0F);
        }
        if (minion instanceof SummonedSkeleton) {
            // Summoned skeletons get a bow so they can shoot; the drop chance of 0 keeps the bow
            // from dropping on death.
            minion.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            minion.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        }
        AttributeInstance hp = minion.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Adds the StatGrowth bonus to the type's base max health, so growth scales on top of
            // each mob's own base.
            hp.setBaseValue(hp.getBaseValue() + StatGrowth.corpseMinionHealth(player));
        }
        // Needed after raising max health, or the minion would spawn at its old health total.
        minion.setHealth(minion.getMaxHealth());
        // Shows the owner's name and the mob's type name through a translation key.
        minion.setCustomName(Component.translatable("message.sealedsouls.summon.owned_name",
                player.getName(), minion.getName()));
        minion.setCustomNameVisible(true);
        // Added to the world before SummonManager registers it, so the manager tracks an entity
        // that already exists.
        level.addFreshEntity(minion);
        // The slots argument is MINION_SLOTS for regular minions and LEGION_SLOTS (0) for the
        // legion.
        SummonManager.addSummon(player, minion, lifeSeconds, slots);

        Vec3 p = minion.position();
        level.sendParticles(ParticleTypes.SOUL, p.x, p.y + 0.5, p.z, 10, 0.3, 0.4, 0.3, 0.02);
        level.sendParticles(VfxUtil.dust(VFX_ROT, 1.1F), p.x, p.y + 0.1, p.z, 12, 0.4, 0.1, 0.4, 0.0);
        return minion;
    }

    /** Most minions one summon cast can still raise: the free slots, and mana for each. */
    private static int maxCount(ServerPlayer player, Ability ability) {
        // Can be negative if more slots are used than the current maximum allows.
        int free = PlayerStatsData.getMaxSummons(player) - SummonManager.getUsedSlots(player);
        int cost = AbilityManager.getFinalManaCost(player, ability);
        // With a cost of 0, mana sets no limit and free slots decide alone. Example: cost 30 and
        // 70 mana give 2.
        int affordable = cost > 0 ? PlayerStatsData.getCurrentMana(player) / cost : free;
        // Example: max 5, used 2, so free is 3; with 2 affordable the result is 2. Callers treat 0
        // or less as not even one minion.
        return Math.min(free / MINION_SLOTS, affordable);
    }

    // ================================================================
    // RAISE DEAD / SUMMON SKELETON (aimed while held)
    // ================================================================

    /**
     * Press: starts aiming. AbilityManager skips the cooldown and mana gates for these two, so
     * they are checked here; mana and cooldown are spent on release ({@link #confirmSummon}).
     */
    private static boolean startSummonAim(ServerPlayer player, Ability ability) {
        UUID id = player.getUUID();
        // A second press while an aim is already open, or a press during cooldown, is refused
        // without a message.
        if (SUMMON_AIMS.containsKey(id) || PlayerSessionData.isOnCooldown(player, ability.getId())) {
            return false;
        }
        int used = SummonManager.getUsedSlots(player);
        int max = PlayerStatsData.getMaxSummons(player);
        // Checks room for one minion only; the final count is limited later by maxCount.
        if (used + MINION_SLOTS > max) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.corpselord.no_slots", used, max), true);
            return false;
        }
        int cost = AbilityManager.getFinalManaCost(player, ability);
        int mana = PlayerStatsData.getCurrentMana(player);
        // Mana is checked for one minion but not spent; spending happens in confirmSummon.
        if (mana < cost) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.ability.not_enough_mana", cost, mana), true);
            return false;
        }
        SummonAim aim = new SummonAim(ability);
        // Game time is in ticks, so the 200-tick timeout is 10 seconds at 20 ticks per second.
        aim.deadline = player.level().getGameTime() + SUMMON_AIM_TIMEOUT;
        SUMMON_AIMS.put(id, aim);
        // Gives the player immediate feedback on count, maximum and total cost.
        showCount(player, aim);
        sound(player, player.position(), ModSounds.SUMMON_START.get(), 0.8F, 1.0F);
        return true;
    }

    /** Mouse wheel while aiming: one more or one fewer minion. */
    public static void onSummonCountScroll(ServerPlayer player, float delta) {
        SummonAim aim = SUMMON_AIMS.get(player.getUUID());
        // Scrolls with no open aim, or a zero delta, are ignored.
        if (aim == null || delta == 0.0F) {
            return;
        }
        // Only the sign of delta counts, so each scroll event moves by exactly one. The upper
        // bound is recomputed every time, since mana and slots may change.
        aim.count = Mth.clamp(aim.count + (delta > 0.0F ? 1 : -1), 1, Math.max(1, maxCount(player, aim.ability)));
        // Every scroll restarts the idle timeout.
        aim.deadline = player.level().getGameTime() + SUMMON_AIM_TIMEOUT;
        showCount(player, aim);
        // A null player argument plays the click for every nearby player, the scroller included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(),
                SoundSource.PLAYERS, 0.25F, 1.8F);
    }

    /** Key released: raises the chosen number of minions and spends mana and cooldown. */
    public static void confirmSummon(ServerPlayer player) {
        // Removing first makes confirm run at most once per aim, even if a release and the timeout
        // in tickPlayer both arrive.
        SummonAim aim = SUMMON_AIMS.remove(player.getUUID());
        // A dead caster's aim is dropped without spending anything.
        if (aim == null || !player.isAlive()) {
            return;
        }
        Ability ability = aim.ability;
        // Slots or mana may have changed while aiming — recheck.
        int count = Math.min(aim.count, maxCount(player, ability));
        // Read before any minion is raised; the summary message adds the new slots to this value.
        int used = SummonManager.getUsedSlots(player);
        int max = PlayerStatsData.getMaxSummons(player);
        int cost = AbilityManager.getFinalManaCost(player, ability);
        if (count <= 0) {
            // Explains which limit blocked the cast: slots when even one minion does not fit,
            // otherwise mana.
            if (used + MINION_SLOTS > max) {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.corpselord.no_slots", used, max), true);
            } else {
                player.displayClientMessage(Component.translatable(
                        "message.sealedsouls.ability.not_enough_mana", cost,
                        PlayerStatsData.getCurrentMana(player)), true);
            }
            return;
        }
        // Total mana is the per-minion cost times the count. Example: 2 minions at 30 cost 60.
        PlayerStatsData.consumeMana(player, cost * count);
        // The cooldown starts only for a successful confirm, never at press time.
        AbilityManager.startCooldown(player, ability);

        boolean skeletons = "summon_skeleton".equals(ability.getId());
        EntityType<? extends Mob> type = skeletons
                ? ModEntities.SUMMONED_SKELETON.get() : ModEntities.SUMMONED_ZOMBIE.get();
        // Computed once, so every minion of one cast gets the same lifetime.
        int lifeSeconds = SummonManager.scaleDurationByMana(player, MINION_LIFE_SECONDS);
        // Read at release, so the circle follows where the player looks at that moment, not where
        // the aim began.
        Vec3 center = summonPoint(player);
        for (int i = 0; i < count; i++) {
            // raise may return null; the loop does not check, so fewer minions than count can
            // appear while the full mana stays spent.
            raise(player, type, center, around(center, i, count, MINION_SPREAD), lifeSeconds, MINION_SLOTS);
        }
        VfxUtil.ringBurst((ServerLevel) player.level(), center.add(0.0, 0.1, 0.0), MINION_SPREAD + 0.5,
                VfxUtil.dust(VFX_ROT, 1.0F), 0.05);
        // Effect size grows with the count: 3 minions give 12 + 12 = 24.
        particles(player, "raise_dead", 12 + 4 * count);
        sound(player, center, skeletons ? ModSounds.SUMMON_SKELETON.get() : ModSounds.SUMMON_FINISH.get(),
                1.0F, 1.0F);
        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.corpselord.summoned", count, used + count * MINION_SLOTS, max), true);
    }

    private static void showCount(ServerPlayer player, SummonAim aim) {
        int cost = AbilityManager.getFinalManaCost(player, aim.ability);
        player.displayClientMessage(Component.translatable("message.sealedsouls.corpselord.summon_count",
                aim.count, Math.max(1, maxCount(player, aim.ability)), cost * aim.count), true);
    }

    // ================================================================
    // ROTTEN EXPLOSION
    // ================================================================

    private static boolean useRottenExplosion(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Only enemies count as targets, so the player's own minions under the crosshair do not
        // anchor the blast.
        LivingEntity target = TargetUtil.lookedAt(player, EXPLOSION_RANGE, e -> isEnemy(player, e));
        // With no enemy in sight, the blast lands where the aim hits terrain, or at full range in
        // mid-air.
        Vec3 center = target != null ? target.position() : aimPoint(player, EXPLOSION_RANGE);
        float damage = EXPLOSION_DAMAGE + DamageCalculator.getMagicDamageBonus(player);
        // The AABB is a cube around the centre; the predicate cuts it to a sphere of
        // EXPLOSION_RADIUS.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(EXPLOSION_RADIUS),
                e -> isEnemy(player, e) && e.distanceToSqr(center) <= EXPLOSION_RADIUS * EXPLOSION_RADIUS)) {
            // Without this, targets still inside their hurt-immunity window would ignore the hit.
            e.invulnerableTime = 0; // reset i-frames so the blast lands
            e.hurt(AbilityDamage.magic(e, player), damage);
            // Amplifier 0 gives Poison I, reapplied to every enemy hit.
            e.addEffect(new MobEffectInstance(MobEffects.POISON, EXPLOSION_POISON_TICKS, 0));
        }
        level.sendParticles(ParticleTypes.SNEEZE, center.x, center.y + 1.0, center.z, 40, 1.5, 0.8, 1.5, 0.05);
        level.sendParticles(ParticleTypes.EXPLOSION, center.x, center.y + 0.8, center.z, 3, 0.8, 0.4, 0.8, 0.0);
        VfxUtil.ringBurst(level, center.add(0.0, 0.2, 0.0), EXPLOSION_RADIUS, VfxUtil.dust(VFX_ROT, 1.3F), 0.15);
        sound(player, center, ModSounds.EXPLOSION.get(), 1.0F, 1.0F);
        // Returns true even when nothing was hit, so the cast still succeeds.
        return true;
    }

    // ================================================================
    // SACRIFICE RITUAL
    // ================================================================

    private static boolean useSacrificeRitual(ServerPlayer player) {
        LivingEntity victim = null;
        // Starts at the range squared (144), so only minions within 12 blocks can be chosen.
        double best = RITUAL_RANGE * RITUAL_RANGE;
        for (LivingEntity summon : SummonManager.getSummons(player)) {
            // Other entity kinds and minions in another dimension are skipped; distance is only
            // meaningful within one level.
            if (!isOwnMinion(player, summon) || summon.level() != player.level()) {
                continue;
            }
            double d = summon.distanceToSqr(player);
            // Using <= means that among equally distant minions the later one in the list wins.
            if (d <= best) {
                best = d;
                victim = summon;
            }
        }
        // Without a nearby minion the ritual fails and, as far as this handler goes, costs
        // nothing.
        if (victim == null) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.corpselord.no_minions"), true);
            return false;
        }
        ServerLevel level = (ServerLevel) player.level();
        Vec3 body = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.SOUL, body.x, body.y, body.z, 16, 0.3, 0.5, 0.3, 0.03);
        VfxUtil.line(level, body, player.position().add(0.0, 1.0, 0.0), VfxUtil.dust(VFX_ROT, 0.9F));

        // Heals half of the minion's current health, not its maximum: a minion at 20 health heals
        // the caster by 10.
        player.heal(victim.getHealth() * RITUAL_HEAL_SHARE);
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, RITUAL_STRENGTH_TICKS, 0));
        // SummonManager notices the removal on its next tick and drops the minion.
        victim.discard();

        particles(player, "ritual", 20);
        sound(player, player.position(), ModSounds.RITUAL.get(), 1.0F, 1.0F);
        return true;
    }

    // ================================================================
    // CORPSE SWAP
    // ================================================================

    private static boolean useCorpseSwap(ServerPlayer player) {
        LivingEntity target = TargetUtil.lookedAt(player, SWAP_RANGE,
                e -> isOwnMinion(player, e) || isEnemy(player, e));
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.no_target"), true);
            return false;
        }
        ServerLevel level = (ServerLevel) player.level();
        // Both positions are captured before any teleport, because after the first move the
        // player's position no longer holds the original spot.
        Vec3 mine = player.position();
        Vec3 theirs = target.position();
        level.sendParticles(ParticleTypes.SOUL, mine.x, mine.y + 1.0, mine.z, 16, 0.3, 0.6, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SOUL, theirs.x, theirs.y + 1.0, theirs.z, 16, 0.3, 0.6, 0.3, 0.02);
        VfxUtil.line(level, mine.add(0.0, 1.0, 0.0), theirs.add(0.0, 1.0, 0.0), VfxUtil.dust(VFX_BONE, 0.8F));

        // The player moves first, then the target goes to the stored original spot.
        player.teleportTo(theirs.x, theirs.y, theirs.z);
        // Clearing fall distance on both keeps a swap out of mid-air or off a ledge from carrying
        // fall damage with it.
        player.resetFallDistance();
        target.teleportTo(mine.x, mine.y, mine.z);
        target.resetFallDistance();

        // Both ends get the sound, so it is heard at the origin and at the destination.
        sound(player, mine, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 0.7F);
        sound(player, theirs, SoundEvents.ENDERMAN_TELEPORT, 0.8F, 0.7F);
        return true;
    }

    // ================================================================
    // LEGION OF DEATH (ultimate)
    // ================================================================

    private static boolean useLegionOfDeath(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        // Only enemies are targeted, so aiming at one's own minion does not centre the legion on
        // it.
        LivingEntity target = TargetUtil.lookedAt(player, SUMMON_RANGE, e -> isEnemy(player, e));
        // Without a target the husks rise at summonPoint, the aimed block or the caster's feet.
        Vec3 center = target != null ? target.position() : summonPoint(player);
        Vec3 feet = player.position();
        // Both groups share one mana-scaled lifetime.
        int lifeSeconds = SummonManager.scaleDurationByMana(player, LEGION_LIFE_SECONDS);

        List<Mob> legion = new ArrayList<>();
        // Husks ring the centre at radius 2.5, so with 4 of them they rise at right angles around
        // it.
        for (int i = 0; i < LEGION_HUSKS; i++) {
            legion.add(raise(player, ModEntities.SUMMONED_HUSK.get(), center,
                    around(center, i, LEGION_HUSKS, 2.5), lifeSeconds, LEGION_SLOTS));
        }
        // Two skeletons at radius 2 around the feet stand on opposite sides of the caster.
        for (int i = 0; i < LEGION_SKELETONS; i++) {
            legion.add(raise(player, ModEntities.SUMMONED_SKELETON.get(), feet,
                    around(feet, i, LEGION_SKELETONS, 2.0), lifeSeconds, LEGION_SLOTS));
        }
        // The wave goes straight for the aimed enemy (after SummonManager reset their AI).
        if (target != null) {
            for (Mob m : legion) {
                // raise returns null when the entity cannot be created; such entries are skipped.
                if (m != null) {
                    m.setTarget(target);
                }
            }
        }
        VfxUtil.telegraph(level, center.add(0.0, 0.1, 0.0), 3.0, 20, VfxUtil.dust(VFX_ROT, 1.2F));
        particles(player, "legion", 40);
        sound(player, feet, ModSounds.LEGION.get(), 1.2F, 1.0F);
        // A heavy camera shake for 10 units of time is sent to the caster.
        CameraShakePacket.send(player, CameraShakePacket.HEAVY, 10);
        // No slot or mana check happens in this handler, and the cast always succeeds.
        return true;
    }

    // ================================================================
    // SUMMON EVENTS / TICK / LIFECYCLE
    // ================================================================

    /**
     * SummonManager drops a summon that died or expired; a Corpse Lord minion's soul leaves
     * the body where it fell.
     */
    public static void onSummonDeath(Player player, LivingEntity summon) {
        // Only undead summons get the effect, and only on the server.
        if (!(summon instanceof SummonedUndead) || !(summon.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 p = summon.position();
        // Soul particles rise from the body and smoke stays lower, both at the minion's last
        // position.
        level.sendParticles(ParticleTypes.SOUL, p.x, p.y + 1.0, p.z, 8, 0.3, 0.5, 0.3, 0.02);
        level.sendParticles(ParticleTypes.SMOKE, p.x, p.y + 0.5, p.z, 6, 0.3, 0.3, 0.3, 0.01);
    }

    /** While aiming a summon: marks where the minions will rise; confirms an aim left idle too long. */
    public static void tickPlayer(ServerPlayer player) {
        // Runs every tick for every Corpse Lord; without an open aim it costs a single lookup.
        SummonAim aim = SUMMON_AIMS.get(player.getUUID());
        if (aim == null) {
            return;
        }
        long now = player.level().getGameTime();
        // Reaching the deadline confirms the aim as if the key had been released.
        if (now >= aim.deadline) {
            confirmSummon(player);
            return;
        }
        // The marker is drawn every fourth game tick, not every tick, to keep particle traffic
        // down.
        if (now % 4 == 0) {
            Vec3 center = summonPoint(player).add(0.0, 0.1, 0.0);
            // A wider ring for several minions matches MINION_SPREAD; a single minion shows a
            // small 0.6 ring.
            VfxUtil.ring((ServerLevel) player.level(), center, aim.count > 1 ? MINION_SPREAD : 0.6,
                    VfxUtil.dust(VFX_ROT, 1.0F));
        }
    }

    public static void clearPlayerState(ServerPlayer player) {
        // Drops any open aim without spending mana or starting the cooldown.
        SUMMON_AIMS.remove(player.getUUID());
    }

    /** Minion damage growth. */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {

        /**
         * Holds only the static event handler.
         */
        private Events() {
        }

        /** Every minion hit, melee or arrow, adds the owner's {@link StatGrowth#corpseMinionDamage}. */
        @SubscribeEvent
        public static void onIncomingDamage(LivingIncomingDamageEvent event) {
            // For projectiles, DamageSource.getEntity is the shooter, so a summoned skeleton's
            // arrows also get the bonus.
            if (!(event.getSource().getEntity() instanceof LivingEntity minion)
                    || !(minion instanceof SummonedUndead)) {
                return;
            }
            // If the owner can no longer be found, the hit keeps its base damage.
            Player owner = SummonManager.getSummonOwner(minion);
            if (owner != null) {
                // A flat amount added to whatever the minion dealt, computed from the owner's
                // current stats on each hit.
                event.setAmount(event.getAmount() + (float) StatGrowth.corpseMinionDamage(owner));
            }
        }
    }
}
