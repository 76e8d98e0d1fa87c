/*
 * Defines the Swarm character's ability list and runs all of its server-side behaviour. useAbility
 * sends each cast to a handler. Rocket abilities do not spawn rockets directly: they add
 * QueuedRocket entries with a firing tick, and tickQueue, called from tickPlayer, launches them.
 * Per-player state lives in static UUID-keyed maps: magazine count, reload deadline, phantom
 * charges, mine mode, shard aiming and the last phantom. clearPlayerState empties those maps, and
 * sendStateSync mirrors them to the client HUD and the worn launcher. Mine chain detonations are
 * queued separately and fired per level by tickLevel, and the nested Events class handles
 * shield-drone blocking and strips launchers from drops.
 */
package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.SwarmDroneEntity;
import com.lanletix.sealedsouls.entity.SwarmHologramEntity;
import com.lanletix.sealedsouls.entity.SwarmRocketEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.SyncSwarmStatePacket;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Swarm abilities: Salvo, Shard (a drone with a chosen module), Delay (mine mode),
 * Lock-on, Phantom Trail (a dash that leaves a hologram), Drop (drone dive) and the
 * Spectral Salvo ultimate. Rockets come from a magazine mirrored on the launcher item.
 */
public class SwarmAbilities {

    /**
     * Compared case-insensitively by isSwarm against the player's stored character id, and passed
     * as the id of the Character built in create.
     */
    public static final String ID = "swarm";
    /**
     * Packed RGB colour handed to VfxUtil.dust; it is used for launcher flashes, the drone deploy,
     * the dash trail and the mine-mode rings.
     */
    public static final int VFX_CYAN = 0x3FC8F2;
    /**
     * Packed RGB colour for the danger markers: impact telegraphs, lock-on rings and lines, and
     * the spectral shockwave.
     */
    public static final int VFX_RED = 0xE52230;

    /**
     * Share of the physical damage bonus that rockets receive.
     */
    private static final float ROCKET_BONUS_SHARE = 0.40F;
    /**
     * Rockets added to the magazine size by ammoMax while the orb_bloom signature is active.
     */
    private static final int SIG_AMMO_EXTRA = 8;
    /**
     * onRocketExploded calls lightning on this many counted detonations, then resets the counter
     * to 0.
     */
    private static final int SIG_LIGHTNING_EVERY = 8;
    /**
     * Half-size of the cube searched around a detonation; squared, it is also the starting best
     * distance, so only enemies strictly nearer than 6 blocks can be struck.
     */
    private static final double SIG_LIGHTNING_RANGE = 6.0;

    /**
     * Static holder only; never instantiated.
     */
    private SwarmAbilities() {
    }

    /**
     * Builds the Swarm Character with nine abilities in a fixed order, passives first and the
     * ultimate last. The string ids given here must match the cases in useAbility exactly.
     */
    public static Character create() {
        List<Ability> abilities = new ArrayList<>();

        // Passive entry with no case in useAbility. Its behaviour comes from the magazine code:
        // takeAmmo, tickAmmo and onRocketHit.
        abilities.add(new Ability("swarm_reliquary", "Реликварий",
                "Магазин ракетницы — 16 ракет, восстановление 1 ракеты за 3с. "
                        + "Каждая ракета, задевшая цель, снимает 5% с оставшегося отката следующей ракеты",
                0, AbilityType.PASSIVE));

        // Passive entry with no case in useAbility. tickArmorRegen applies the healing it
        // describes.
        abilities.add(new Ability("swarm_armor_regen", "Регенерация брони",
                "Каждую секунду восстанавливает §a0.35 ХП§7 за каждого живого дрона",
                0, AbilityType.PASSIVE));

        // Salvo entry. The 32.0 argument equals the aim range that useSalvo passes to aimPoint.
        abilities.add(new Ability("swarm_salvo", "Залп",
                "Две волны по 8 ракет с паузой §e0.5с§7 навесом в точку прицела. "
                        + "Каждая ракета — §c2.5 (+40% физ. бонуса) физ. урона§7 в радиусе 2.5 блока. "
                        + "Тратит весь магазин; если ракет меньше — выпускает сколько есть. "
                        + "Пока голограмма «Фантомного следа» не взорвалась, "
                        + "половина ракет вылетает из неё. Мана: 40 §8Рост: +1 ракета в магазине за "
                        + "каждые 200 маны сверх базы; ракета восстанавливается на 10% быстрее за каждые "
                        + "+4 регенерации маны (не быстрее чем за 40% времени)."
                , 12, AbilityType.ACTIVE, 40, 32.0, false, DamageType.PHYSICAL, 4.0F));

        // Casting this only opens the module-selection window in startShardAim. The drone itself
        // appears later, through confirmShard or the timeout in tickShardAim.
        abilities.add(new Ability("swarm_shard", "Осколок",
                "Зажми — колесом мыши выбери начинку, отпусти — дрон призван на 60с+. "
                        + "Быстрое нажатие — с последней начинкой. "
                        + "Ракетный: раз в 2с ракета на §c2 (+40% физ. бонуса) физ. урона§7 и перезарядка "
                        + "магазина на 10% быстрее. "
                        + "Ремонтный: лечит тебя на §a1 ХП§7/с в 8 блоках и чинит других дронов. "
                        + "Щитовой: гасит 1-2 снаряда, летящих в тебя спереди, потом §e15с§7 перезаряжается. "
                        + "Время жизни растёт от макс. маны. Мана: 60"
                , 20, AbilityType.ACTIVE, 60, 0.0, false, DamageType.PHYSICAL, 3.0F));

        // Toggle entry. The first use turns mine mode on, and the next use chain-detonates the
        // mines and turns it off.
        abilities.add(new Ability("swarm_delay", "Задержка",
                "Переключатель: ракеты «Залпа» и «Захвата цели» не взрываются, а втыкаются минами и ждут "
                        + "до §e20с§7. Повторное нажатие подрывает все мины цепочкой и выключает режим. "
                        + "Мана: 20"
                , 0, AbilityType.ACTIVE, 20, 0.0, false, DamageType.PHYSICAL, 4.0F));

        // Lock-on entry. Its 32.0 matches the search range useLockOn passes to lookedAtEnemy.
        abilities.add(new Ability("swarm_lockon", "Захват цели",
                "8 ракет уходят навесом и с вершины дуги наводятся на существо под прицелом. "
                        + "Каждая — §c2.5 (+40% физ. бонуса) физ. урона§7. "
                        + "При включённой «Задержке» ракеты прилипают к цели минами и рвутся "
                        + "по второму нажатию «Задержки». "
                        + "Если цель скроется из виду дольше 2с, ракета бьёт по последней точке. "
                        + "Тратит 8 ракет. Мана: 45"
                , 14, AbilityType.ACTIVE, 45, 32.0, false, DamageType.PHYSICAL, 4.0F));

        // Phantom entry. usePhantom keeps its own charge counter and consumes this ability's mana
        // cost itself.
        abilities.add(new Ability("swarm_phantom", "Фантомный след",
                "2 заряда, 1 заряд за 10с. Мгновенный рывок на 6.5 блока; на месте старта остаётся "
                        + "голограмма, через §e1.5с§7 она детонирует: §c8 (+физ. бонус) физ. урона§7 и "
                        + "§eзамедление на 2с§7 в радиусе 3. Удар по голограмме подрывает её сразу. "
                        + "Мана: 25 за заряд"
                , 10, AbilityType.ACTIVE, 25, 6.5, false, DamageType.PHYSICAL, 8.0F));

        // Drop entry. It needs at least one non-diving drone, or useDrop refuses.
        abilities.add(new Ability("swarm_drop", "Точка сброса",
                "Самый побитый дрон (или ближайший, если все целы) пикирует в точку прицела и "
                        + "подрывается: §c10 (+физ. бонус) физ. урона§7 в радиусе 3.5. Дрон гибнет. "
                        + "Мана: 30"
                , 8, AbilityType.ACTIVE, 30, 32.0, false, DamageType.PHYSICAL, 10.0F));

        // Ultimate entry. useSpectral never calls takeAmmo, so the magazine is untouched.
        abilities.add(new Ability("swarm_spectral", "Спектральный залп",
                "Ультимейт: ты на миг расщепляешься на 4 эхо (неуязвимы только эхо, не ты), и каждое выпускает "
                        + "свой залп из 8 ракет веером вокруг прицела — §c2.5 (+40% физ. бонуса) физ. урона§7 "
                        + "за ракету. Магазин не тратит. Мана: 200"
                , 180, AbilityType.ULTIMATE, 200, 32.0, false, DamageType.PHYSICAL, 4.0F));

        // The icon path resolves inside the sealedsouls namespace.
        return new Character(ID, "Рой", ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/swarm.png"),
                abilities, "Артиллерист, ведущий бой ракетами и роем дронов",
                "Реликварий. Душа, разобранная на восемь корпусов, и ни один из них не она", 22, 1,
                400, 2, CharacterClass.SPECIALIST, 3.0);
    }

    // ================= Dispatch =====================

    /**
     * Runs a Swarm ability; only server players can cast.
     */
    public static boolean useAbility(Player caster, Ability ability) {
        // Only the server side casts. A client-side call returns false without touching any of the
        // static maps.
        if (!(caster instanceof ServerPlayer p)) {
            return false;
        }
        // The id must match exactly. Unknown ids, including both passives, fall to default and
        // report failure. Otherwise the handler's own success flag is returned.
        return switch (ability.getId()) {
            case "swarm_salvo" -> useSalvo(p);
            case "swarm_shard" -> startShardAim(p);
            case "swarm_delay" -> useDelay(p);
            case "swarm_lockon" -> useLockOn(p);
            case "swarm_phantom" -> usePhantom(p, ability);
            case "swarm_drop" -> useDrop(p);
            case "swarm_spectral" -> useSpectral(p);
            default -> false;
        };
    }

    /**
     * Текущий класс игрока — рой.
     */
    public static boolean isSwarm(Player player) {
        // Calling equalsIgnoreCase on the constant means a null stored character gives false
        // instead of throwing.
        return ID.equalsIgnoreCase(PlayerCharacterData.getCharacterForPlayer(player));
    }

    // ================= Aiming helpers =====================

    /**
     * Look target clipped to terrain.
     */
    private static Vec3 aimPoint(ServerPlayer player, double range) {
        // Traces from the eyes along the look direction against block colliders, ignoring fluids.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // On a miss the full-range end point is used, so the aim can hang in mid-air. For example,
        // with range 32 and looking at the sky, the point is 32 blocks from the eyes.
        return hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
    }

    /**
     * The enemy under the crosshair - blocks clip the search, own summons and
     * holograms are skipped.
     */
    private static LivingEntity lookedAtEnemy(ServerPlayer player, double range) {
        // Same block trace as aimPoint, but the result only shortens the entity search.
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        Vec3 end = eye.add(look.scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) {
            // Cutting the ray at the first block stops enemies behind walls from being picked.
            end = block.getLocation();
        }
        // The search box sweeps the player's box along the look vector and pads it by 1 block, so
        // entities near the ray are considered.
        AABB box = player.getBoundingBox().expandTowards(look.scale(range)).inflate(1.0);
        // range squared is the largest squared distance accepted; among entities the ray hits, the
        // filter keeps only living enemies.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(player, eye, end, box,
                e -> e instanceof LivingEntity le && isEnemy(player, le), range * range);
        return hit != null && hit.getEntity() instanceof LivingEntity le ? le : null;
    }

    /**
     * Checks run in order: dead, self or hologram first, then the caster's own summons by
     * identity, then the shared attack filter.
     */
    private static boolean isEnemy(Player owner, LivingEntity e) {
        if (!e.isAlive() || e == owner || e instanceof SwarmHologramEntity) {
            return false;
        }
        if (SummonManager.getSummonOwner(e) == owner) {
            return false; // own summons are not targets
        }
        return !AttackTargetFilter.shouldSkip(owner, e);
    }

    /**
     * The owner's live drones that are not diving.
     */
    public static List<SwarmDroneEntity> getDrones(Player owner) {
        // Diving drones are left out. A drone sent by Drop therefore stops counting for regen, the
        // reload speedup, shield blocking and a later Drop.
        List<SwarmDroneEntity> out = new ArrayList<>();
        for (LivingEntity summon : SummonManager.getSummons(owner)) {
            if (summon instanceof SwarmDroneEntity drone && drone.isAlive() && !drone.isDiving()) {
                out.add(drone);
            }
        }
        return out;
    }

    // ================= Rocket launching =====================

    private static float physical(Player p, float base) {
        return base + com.lanletix.sealedsouls.character.equipment.DamageCalculator.getPhysicalDamageBonus(p);
    }

    /**
     * Rocket damage: base + only the rocket SHARE of the physical bonus.
     */
    private static float rocketDamage(Player p, float base) {
        return base + com.lanletix.sealedsouls.character.equipment.DamageCalculator.getPhysicalDamageBonus(p)
                * ROCKET_BONUS_SHARE;
    }

    /**
     * Damage of a rocket fired by the owner's rocket drone.
     */
    public static float droneRocketDamage(Player owner) {
        // Base 2 through the rocket share. With a bonus of 5 this gives 2 + 2 = 4.
        return rocketDamage(owner, 2.0F);
    }

    /**
     * Launcher muzzle for one rocket. Alternates the left/right pod and cycles
     * the four tubes.
     */
    private static Vec3 launcherMuzzle(Player player, Vec3 standingAt, float yawDeg, int index) {
        // forward and right are horizontal unit vectors built from the yaw alone, so pitch never
        // moves the muzzle.
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        // Even indices use the +right pod and odd indices the other, so consecutive rockets
        // alternate sides.
        double side = (index % 2 == 0) ? 1.0 : -1.0;
        // Every two indices advance the tube, and the pattern repeats every 8 indices.
        int tube = (index / 2) % 4;
        // Crouching is read from the player even when the launch point is a phantom or an echo.
        double crouch = player.isCrouching() ? -0.25 : 0.0;
        // Index 0: tube 0 gives height 1.5 − 0.105 = 1.395 and lateral +0.22. Index 3: tube 1,
        // other side, gives height 1.465 and lateral −0.30. Every muzzle sits 0.45 behind the
        // standing point.
        return standingAt.add(0.0, 1.5 + crouch + (tube - 1.5) * 0.07, 0.0)
                .subtract(forward.scale(0.45))
                .add(right.scale(side * (0.22 + (tube % 2) * 0.08)));
    }

    // ================= Signatures (orb resonances) =====================

    /**
     * With orb_storm, every 8th rocket detonation calls lightning onto the nearest enemy within 6 blocks.
     */
    private static final java.util.Map<java.util.UUID, Integer> SIG_ROCKET_COUNTER
            = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Used with ADD_MULTIPLIED_TOTAL, so 0.20 multiplies the drone's total max health by 1.2.
     */
    private static final double SIG_DRONE_HEALTH = 0.20;
    /**
     * A fixed id makes addOrUpdateTransientModifier replace the modifier rather than stack a
     * second one.
     */
    private static final net.minecraft.resources.ResourceLocation SIG_DRONE_HEALTH_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sealedsouls", "sig_drone_health");

    /**
     * Magazine size: base, orb_bloom signature bonus and stat growth.
     */
    public static int ammoMax(Player player) {
        // For example, 16 base + 8 with orb_bloom + 2 from stat growth gives a 26-rocket magazine.
        return AMMO_MAX
                + (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_bloom") ? SIG_AMMO_EXTRA : 0)
                + StatGrowth.swarmExtraAmmo(player);
    }

    /**
     * Does nothing without orb_storm. Each call adds one to the player's counter; the eighth
     * resets it to 0 and calls lightning.
     */
    public static void onRocketExploded(ServerPlayer player, net.minecraft.world.phys.Vec3 at, float damage) {
        if (!com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_storm")) {
            return;
        }
        // merge stores 1 for a player not yet seen and otherwise adds 1, returning the new count.
        int n = SIG_ROCKET_COUNTER.merge(player.getUUID(), 1, Integer::sum);
        if (n < SIG_LIGHTNING_EVERY) {
            return;
        }
        // The reset happens before the enemy search, so a detonation with no enemy nearby still
        // uses up the count.
        SIG_ROCKET_COUNTER.put(player.getUUID(), 0);
        ServerLevel level = (ServerLevel) player.level();
        LivingEntity best = null;
        double bestD = SIG_LIGHTNING_RANGE * SIG_LIGHTNING_RANGE;
        // A cube around the blast; the squared-distance check below narrows it to a sphere and
        // keeps the nearest enemy.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(SIG_LIGHTNING_RANGE))) {
            if (!e.isAlive() || AttackTargetFilter.shouldSkip(player, e)) {
                continue;
            }
            net.minecraft.world.entity.player.Player owner = SummonManager.getSummonOwner(e);
            // Compared by UUID, so the player's own summons are never struck.
            if (owner != null && owner.getUUID().equals(player.getUUID())) {
                continue;
            }
            double d = e.distanceToSqr(at);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        if (best == null) {
            return;
        }
        ThunderlordAbilities.boltFromSky(level, best.position());
        level.playSound(null, best.getX(), best.getY(), best.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS, 0.5F, 1.4F);
        best.invulnerableTime = 0; // reset i-frames so the bolt damage lands
        // The bolt reuses the triggering rocket's damage, dealt as magic damage attributed to the
        // player.
        best.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(best, player), damage);
    }

    // ================= Ammo magazine =====================
    // Base magazine 16; one rocket is restored per reload interval.

    /**
     * Base magazine size.
     */
    public static final int AMMO_MAX = 16;

    /**
     * 60 ticks is 3 seconds per rocket before growth, drone and cooldown modifiers.
     */
    private static final int AMMO_REGEN_TICKS = 60;

    /**
     * With a ready rocket drone the reload is 10% faster.
     */
    private static final double AMMO_ROCKET_DRONE_SPEEDUP = 0.90;

    /**
     * Ракета, задевшая цель, снимает 5% оставшегося отката.
     */
    private static final double AMMO_HIT_REFUND = 0.05;

    /**
     * Missing key means a full magazine, because getAmmo falls back to ammoMax.
     */
    private static final java.util.Map<java.util.UUID, Integer> AMMO
            = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Game tick at which the next rocket returns. A missing key means no reload is running, which
     * happens only when the magazine is full.
     */
    private static final java.util.Map<java.util.UUID, Long> AMMO_NEXT
            = new java.util.concurrent.ConcurrentHashMap<>();

    public static int getAmmo(Player player) {
        // The default is recomputed on each read, so a player with nothing stored always reads as
        // full at the current maximum.
        return AMMO.getOrDefault(player.getUUID(), ammoMax(player));
    }

    /**
     * Takes up to wanted rockets and returns how many were actually taken. For example, with 5
     * left and 16 wanted it takes 5 and stores 0.
     */
    private static int takeAmmo(ServerPlayer player, int wanted) {
        UUID id = player.getUUID();
        int have = getAmmo(player);
        int taken = Math.min(have, wanted);
        // With an empty magazine, or wanted ≤ 0, nothing changes and no sync is sent.
        if (taken <= 0) {
            return 0;
        }
        AMMO.put(id, have - taken);
        // The timer starts only if none is running, so firing mid-reload does not push back the
        // rocket already in progress.
        if (!AMMO_NEXT.containsKey(id)) {
            AMMO_NEXT.put(id, player.level().getGameTime() + ammoRegenTicks(player));
        }
        sendStateSync(player);
        return taken;
    }

    /**
     * Ticks needed to restore one rocket.
     */
    private static long ammoRegenTicks(Player player) {
        // Example: a growth multiplier of 0.8 gives 48 ticks, and a ready rocket drone brings that
        // to 43.2, rounded to 43 before cooldown reduction.
        double ticks = AMMO_REGEN_TICKS
                * StatGrowth.swarmReloadMult(player);
        for (SwarmDroneEntity drone : getDrones(player)) {
            if (drone.getModule() == SwarmDroneEntity.Module.ROCKET && drone.isModuleReady()) {
                ticks *= AMMO_ROCKET_DRONE_SPEEDUP;
                // The break applies the speedup at most once, however many rocket drones are
                // ready.
                break;
            }
        }
        return AbilityChargeUtil.applyCooldownReduction(player, Math.round(ticks));
    }

    private static void tickAmmo(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        Long next = AMMO_NEXT.get(id);
        // Runs only once the deadline has passed. A missing deadline means the magazine is full.
        if (next == null || now < next) {
            return;
        }
        // Adds one rocket, clamped to the current maximum. From 15 of 16 this reaches 16 and stops
        // the timer.
        int ammo = Math.min(ammoMax(player), getAmmo(player) + 1);
        AMMO.put(id, ammo);
        if (ammo < ammoMax(player)) {
            // The next interval is measured from now and recomputed, so drone and stat changes
            // take effect per rocket.
            AMMO_NEXT.put(id, now + ammoRegenTicks(player));
        } else {
            AMMO_NEXT.remove(id);
        }
        sendStateSync(player);
    }

    /**
     * Every rocket that found a target shaves 5% off the remaining recovery.
     */
    public static void onRocketHit(ServerPlayer player) {
        // Cuts 5% off the time still remaining. Example: 40 ticks left becomes 38. At 10 ticks or
        // fewer, rounding gives back the same number, so nothing changes.
        Long next = AMMO_NEXT.get(player.getUUID());
        if (next == null) {
            return; // magazine is full, nothing to shave
        }
        long now = player.level().getGameTime();
        // Non-positive means tickAmmo has not yet consumed a due deadline.
        long remaining = next - now;
        if (remaining <= 0) {
            return; // the next ammo is already overdue
        }
        AMMO_NEXT.put(player.getUUID(), now + Math.round(remaining * (1.0 - AMMO_HIT_REFUND)));
        sendStateSync(player);
    }

    /**
     * Healing per live drone each second.
     */
    private static final float REGEN_PER_DRONE = 0.35F;

    /**
     * tickPlayer calls this every 20 ticks, so 3 drones heal 3 × 0.35 = 1.05 HP per second. It is
     * skipped at full health.
     */
    private static void tickArmorRegen(ServerPlayer player) {
        if (player.getHealth() >= player.getMaxHealth()) {
            return;
        }
        int drones = getDrones(player).size();
        if (drones > 0) {
            player.heal(REGEN_PER_DRONE * drones);
        }
    }

    // ================= Rocket queue =====================

    private static final class QueuedRocket {
        /**
         * tickQueue fires an entry only while its owner is being ticked, so queued rockets wait on
         * that player.
         */
        UUID owner;
        /**
         * Absolute game tick; the entry fires on the first owner tick at or after it.
         */
        long fireAt;
        /**
         * Landing point for unguided rockets. It is also the fallback when the homing target is
         * missing or dead.
         */
        Vec3 aim;
        int homingTargetId = -1;     // -1 = no homing target
        /**
         * Passed to the rocket launch; it is read from DELAY_ACTIVE at cast time.
         */
        boolean mine;
        float damage;
        double radius;
        /**
         * Picks the pod and tube in launcherMuzzle and decides which launches shake the camera.
         */
        int index;
        /**
         * Launch position other than the player (phantom or echo); null = the player.
         */
        Vec3 standingAt;
        /**
         * Degrees, read only together with standingAt.
         */
        float yaw;
    }

    /**
     * Shared by all players and guarded by synchronizing on the list itself in queue, tickQueue
     * and clearPlayerState.
     */
    private static final List<QueuedRocket> QUEUE = new ArrayList<>();
    private static final int SALVO_PER_WAVE = 8;
    /**
     * 10 ticks is the half-second pause between the two waves.
     */
    private static final long SALVO_WAVE_GAP = 10;
    /**
     * Radius of the scatter disc for the first wave; the second wave uses the tighter 1.2.
     */
    private static final double SALVO_SPREAD_FIRST = 2.2;
    private static final double SALVO_SPREAD_SECOND = 1.2;
    private static final double SALVO_RADIUS = 2.5;
    private static final float SALVO_DAMAGE = 2.5F;
    /**
     * With a live phantom, the odd-indexed rockets use its position and yaw.
     */
    private static final int SALVO_PHANTOM_EVERY = 2; // каждая 2-я ракета — из голограммы

    private static void queue(QueuedRocket r) {
        synchronized (QUEUE) {
            QUEUE.add(r);
        }
    }

    /**
     * Due entries are collected under the lock and fired after it is released, so spawning
     * entities never holds the queue lock.
     */
    private static void tickQueue(ServerPlayer player, long now) {
        List<QueuedRocket> due = new ArrayList<>();
        synchronized (QUEUE) {
            java.util.Iterator<QueuedRocket> it = QUEUE.iterator();
            while (it.hasNext()) {
                QueuedRocket r = it.next();
                // Matched by owner UUID; other players' entries and entries not yet due stay
                // queued.
                if (r.owner.equals(player.getUUID()) && now >= r.fireAt) {
                    due.add(r);
                    it.remove();
                }
            }
        }
        for (QueuedRocket r : due) {
            fire(player, r);
        }
    }

    /**
     * The entry has already left the queue, so a failed create drops that rocket silently.
     */
    private static void fire(ServerPlayer player, QueuedRocket r) {
        SwarmRocketEntity rocket = ModEntities.SWARM_ROCKET.get().create(player.level());
        if (rocket == null) {
            return;
        }
        Vec3 from = r.standingAt == null
                ? launcherMuzzle(player, player.position(), player.getYRot(), r.index)
                : launcherMuzzle(player, r.standingAt, r.yaw, r.index);
        // Homing needs a stored id that resolves in the player's current level to a living entity.
        // Otherwise the rocket flies unguided at the stored aim, which for lock-on is the target's
        // position at cast time.
        if (r.homingTargetId >= 0 && player.level().getEntity(r.homingTargetId) instanceof LivingEntity victim
                && victim.isAlive()) {
            rocket.launchHoming(player, from, victim, r.damage, r.radius, r.mine);
        } else {
            rocket.launchAt(player, from, r.aim, r.damage, r.radius, r.mine);
        }
        player.level().addFreshEntity(rocket);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.SMOKE, from.x, from.y, from.z, 2, 0.05, 0.05, 0.05, 0.01);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, from.x, from.y, from.z, 1, 0, 0, 0, 0.05);
        }
        // Pitch varies randomly between 0.9 and 1.15.
        player.level().playSound(null, from.x, from.y, from.z,
                com.lanletix.sealedsouls.ModSounds.SWARM_LAUNCH.get(), SoundSource.PLAYERS,
                0.45F, 0.9F + player.getRandom().nextFloat() * 0.25F);
        // A small shake once per eight rockets launched from the player;
        // launches from a phantom or an echo stay quiet.
        if (r.standingAt == null && r.index % SALVO_PER_WAVE == 0) {
            // In a full salvo this fires at indices 0 and 8, one shake per wave; lock-on shakes
            // only at index 0.
            CameraShakePacket.send(player, 0.45F, 7);
        }
    }

    /**
     * Random point on a horizontal disc around center. Height stays at the aim height.
     */
    private static Vec3 scatter(ServerPlayer player, Vec3 center, double radius) {
        double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
        double dist = Math.sqrt(player.getRandom().nextDouble()) * radius; // uniform over the disc
        return center.add(Math.cos(angle) * dist, 0.0, Math.sin(angle) * dist);
    }

    // ================= Salvo =====================

    private static boolean useSalvo(ServerPlayer player) {
        // Asks for AMMO_MAX rockets and gets fewer when the magazine holds less. An empty magazine
        // shows a message and the cast fails.
        int count = takeAmmo(player, AMMO_MAX);
        if (count <= 0) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.no_ammo"), true);
            return false;
        }
        // The aim is fixed at cast time, so turning while the waves are pending does not retarget
        // them.
        Vec3 aim = aimPoint(player, 32.0);
        // Mine mode is read once, so toggling Delay mid-salvo does not change rockets already
        // queued.
        boolean mines = DELAY_ACTIVE.contains(player.getUUID());
        long now = player.level().getGameTime();
        float damage = rocketDamage(player, SALVO_DAMAGE);
        // While the phantom hologram is alive, every second rocket launches from it.
        com.lanletix.sealedsouls.entity.SwarmHologramEntity phantom = livePhantom(player);
        // Position and yaw are copied now, so rockets keep their launch point even if the hologram
        // detonates before the second wave.
        Vec3 phantomAt = phantom != null ? phantom.position() : null;
        float phantomYaw = phantom != null ? phantom.getYRot() : 0.0F;
        for (int i = 0; i < count; i++) {
            // Indices from 8 up form the second wave.
            boolean second = i >= SALVO_PER_WAVE;
            QueuedRocket r = new QueuedRocket();
            r.owner = player.getUUID();
            // Example: i = 0,1 fire now; i = 6,7 at now+3; i = 8 at now+10; i = 15 at now+13.
            r.fireAt = now + (second ? SALVO_WAVE_GAP : 0) + (i % SALVO_PER_WAVE) / 2;
            // The second wave lands tighter, on a 1.2-block disc instead of 2.2.
            r.aim = scatter(player, aim, second ? SALVO_SPREAD_SECOND : SALVO_SPREAD_FIRST);
            r.mine = mines;
            r.damage = damage;
            r.radius = SALVO_RADIUS;
            r.index = i;
            // i % 2 == 1 sends every odd-indexed rocket from the hologram.
            if (phantomAt != null && i % SALVO_PHANTOM_EVERY == 1) {
                r.standingAt = phantomAt;
                r.yaw = phantomYaw;
            }
            queue(r);
        }
        if (phantomAt != null && player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, phantomAt.x, phantomAt.y + 1.4, phantomAt.z,
                    14, 0.3, 0.4, 0.3, 0.1);
        }
        if (player.level() instanceof ServerLevel level) {
            if (!mines) {
                // Impact ring at the aim point, kept for the flight time plus the
                // wave gap. Delayed salvos leave mines instead and get no ring.
                VfxUtil.telegraph(level, aim.add(0.0, 0.1, 0.0), 3.45,
                        rocketFlightTicks(player.position(), aim) + 10,
                        VfxUtil.dust(VFX_RED, 1.0F));
            }
            // The launcher flash plays for every salvo, mines or not.
            launchFlash(level, player);
        }
        return true;
    }

    /**
     * Примерное время полёта ракеты по горизонтальной дистанции, в пределах 10..45 тиков.
     */
    private static int rocketFlightTicks(Vec3 from, Vec3 to) {
        // Uses horizontal distance only. Example: 18 blocks gives 20 ticks, 2 blocks clamps up to
        // 10, and 50 blocks clamps down to 45.
        double horizontal = Math.sqrt(Mth.square(to.x - from.x) + Mth.square(to.z - from.z));
        return Mth.clamp((int) Math.round(horizontal / 0.9), 10, 45);
    }

    /**
     * Вспышка у пусковой установки при запуске.
     */
    private static void launchFlash(ServerLevel level, ServerPlayer player) {
        // Index 0 muzzle on the player, raised 0.15.
        Vec3 back = launcherMuzzle(player, player.position(), player.getYRot(), 0).add(0.0, 0.15, 0.0);
        VfxUtil.ringBurst(level, back, 0.35, VfxUtil.dust(VFX_CYAN, 0.9F), 0.08);
    }

    /**
     * Only mines in the player's current level within a 96-block box, with the owner compared by
     * object identity.
     */
    private static List<SwarmRocketEntity> ownMines(ServerPlayer player) {
        List<SwarmRocketEntity> mines = new ArrayList<>();
        for (SwarmRocketEntity rocket : player.level()
                .getEntitiesOfClass(SwarmRocketEntity.class, player.getBoundingBox().inflate(96.0))) {
            if (rocket.isMine() && rocket.getOwnerPlayer() == player) {
                mines.add(rocket);
            }
        }
        return mines;
    }

    /**
     * Entity id of the player's most recent phantom hologram. A newer dash overwrites it, so Salvo
     * only ever uses the latest one.
     */
    private static final java.util.Map<UUID, Integer> LAST_PHANTOM = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Последний фантомный след этого игрока, если он ещё живой.
     */
    private static com.lanletix.sealedsouls.entity.SwarmHologramEntity livePhantom(ServerPlayer player) {
        // Entity ids are looked up in the player's current level.
        Integer id = LAST_PHANTOM.get(player.getUUID());
        if (id == null) {
            return null;
        }
        if (player.level().getEntity(id) instanceof com.lanletix.sealedsouls.entity.SwarmHologramEntity h
                && h.isAlive() && h.getKind() == com.lanletix.sealedsouls.entity.SwarmHologramEntity.Kind.PHANTOM) {
            return h;
        }
        // Stale entries are removed lazily here when the entity is gone, dead or not a PHANTOM.
        LAST_PHANTOM.remove(player.getUUID());
        return null;
    }

    // ================= Delay (mine mode) =====================

    private static final Set<UUID> DELAY_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final long DELAY_CHAIN_STEP = 2; // ticks between successive mine detonations

    public static boolean isDelayActive(Player player) {
        return DELAY_ACTIVE.contains(player.getUUID());
    }

    private static boolean useDelay(ServerPlayer player) {
        UUID id = player.getUUID();
        // remove reports whether mine mode was on. When it was, this press detonates and switches
        // the mode off; either branch returns true.
        if (DELAY_ACTIVE.remove(id)) {
            int mines = detonateMines(player);
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.mines_detonated", mines), true);
            return true;
        }
        DELAY_ACTIVE.add(id);
        if (player.level() instanceof ServerLevel level) {
            VfxUtil.ring(level, player.position().add(0.0, 0.1, 0.0), 1.0, VfxUtil.dust(VFX_CYAN, 0.9F));
        }
        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.swarm.delay_on"), true);
        player.level().playSound(null, player.blockPosition(), com.lanletix.sealedsouls.ModSounds.SWARM_MINE_ARM.get(),
                SoundSource.PLAYERS, 0.8F, 0.8F);
        return true;
    }

    /**
     * Guarded by synchronizing on the list. The entity id is an int widened to long.
     */
    private static final List<long[]> PENDING_DETONATIONS = new ArrayList<>(); // {rocketEntityId, fireAtTick}

    /**
     * Schedules each of the player's mines, nearest first, 2 ticks apart. For example, 5 mines go
     * off at now, +2, +4, +6 and +8.
     */
    private static int detonateMines(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return 0;
        }
        List<SwarmRocketEntity> mines = ownMines(player);
        VfxUtil.shockwave(level, player.position().add(0.0, 0.1, 0.0), 2.0, 5, VfxUtil.dust(VFX_CYAN, 0.9F));
        // Sorting by squared distance to the player makes the chain travel outward from the
        // caster.
        mines.sort(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(player)));
        long now = level.getGameTime();
        synchronized (PENDING_DETONATIONS) {
            for (int i = 0; i < mines.size(); i++) {
                PENDING_DETONATIONS.add(new long[]{mines.get(i).getId(), now + i * DELAY_CHAIN_STEP});
            }
        }
        // The returned count includes mines that may vanish before their turn; it only feeds the
        // message.
        return mines.size();
    }

    /**
     * Fires due entries whose rocket exists in this level. Due entries not found in any level are
     * dropped, and entries not yet due are kept.
     */
    private static void tickDetonations(ServerLevel level) {
        long now = level.getGameTime();
        List<Integer> due = new ArrayList<>();
        synchronized (PENDING_DETONATIONS) {
            java.util.Iterator<long[]> it = PENDING_DETONATIONS.iterator();
            while (it.hasNext()) {
                long[] d = it.next();
                if (now >= d[1]) {
                    int rocketId = (int) d[0];
                    // Only a SwarmRocketEntity with this id counts as present here.
                    if (level.getEntity(rocketId) instanceof SwarmRocketEntity) {
                        due.add(rocketId);
                        it.remove();
                    } else {
                        // Keep entries whose rocket lives in another level for that level's tick.
                        boolean elsewhere = false;
                        for (ServerLevel other : level.getServer().getAllLevels()) {
                            if (other != level && other.getEntity(rocketId) != null) {
                                elsewhere = true;
                                break;
                            }
                        }
                        if (!elsewhere) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // Explosions run after the lock is released; a rocket removed meanwhile is skipped by the
        // instanceof check.
        for (int id : due) {
            if (level.getEntity(id) instanceof SwarmRocketEntity rocket) {
                rocket.explode(rocket.position());
            }
        }
    }

    // ================= Lock-on =====================

    private static final int LOCK_ROCKETS = 8;
    private static final float LOCK_DAMAGE = 2.5F;
    /**
     * Blast radius for lock-on rockets, smaller than the salvo's 2.5.
     */
    private static final double LOCK_RADIUS = 2.0;

    /**
     * The target is checked before ammo, so a cast with no target spends no rockets.
     */
    private static boolean useLockOn(ServerPlayer player) {
        LivingEntity target = lookedAtEnemy(player, 32.0);
        if (target == null) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.no_target"), true);
            return false;
        }
        // Fewer than 8 rockets left means fewer launch. For example, 3 in the magazine sends 3.
        int count = takeAmmo(player, LOCK_ROCKETS);
        if (count <= 0) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.no_ammo"), true);
            return false;
        }
        long now = player.level().getGameTime();
        float damage = rocketDamage(player, LOCK_DAMAGE);
        for (int i = 0; i < count; i++) {
            QueuedRocket r = new QueuedRocket();
            r.owner = player.getUUID();
            // Two rockets per tick.
            r.fireAt = now + i / 2;
            // Saved as the fallback point if the target dies or leaves before launch.
            r.aim = target.position();
            r.homingTargetId = target.getId();
            r.mine = DELAY_ACTIVE.contains(player.getUUID());
            r.damage = damage;
            r.radius = LOCK_RADIUS;
            r.index = i;
            queue(r);
        }
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, target.getX(), target.getY() + target.getBbHeight() + 0.4,
                    target.getZ(), 12, 0.25, 0.1, 0.25, 0.02);
            // Rings over the head and on the ground mark the target.
            Vec3 over = target.position().add(0.0, target.getBbHeight() + 0.3, 0.0);
            VfxUtil.ring(level, over, 0.6,
                    VfxUtil.dust(VFX_RED, 1.0F));
            VfxUtil.ring(level, target.position().add(0.0, 0.1, 0.0), 1.0,
                    VfxUtil.dust(VFX_RED, 0.8F));
            // Line from the launcher to the target, skipped when closer than 3 blocks.
            Vec3 muzzle = launcherMuzzle(player, player.position(), player.getYRot(), 0);
            Vec3 aimAt = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0);
            // 9.0 is 3 blocks squared; the drawn line starts 2 blocks out from the muzzle.
            if (muzzle.distanceToSqr(aimAt) > 9.0) {
                Vec3 start = muzzle.add(aimAt.subtract(muzzle).normalize().scale(2.0));
                VfxUtil.line(level, start, aimAt, VfxUtil.dust(VFX_RED, 0.5F));
            }
            launchFlash(level, player);
        }
        player.level().playSound(null, player.blockPosition(),
                com.lanletix.sealedsouls.ModSounds.SWARM_LOCKON.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
        return true;
    }

    // ================= Shard (drone summon) =====================

    private static final int SHARD_LIFE_SECONDS = 60;
    /**
     * 100 ticks is a 5-second selection window, and each scroll restarts it.
     */
    private static final long SHARD_AIM_TIMEOUT = 100L;

    /**
     * Last confirmed module per player; the first shard defaults to ROCKET.
     */
    private static final java.util.Map<UUID, SwarmDroneEntity.Module> SHARD_LAST = new ConcurrentHashMap<>();

    /**
     * One open selection: the module currently shown and the tick at which it auto-confirms.
     */
    private static final class ShardAim {
        SwarmDroneEntity.Module module;
        long deadline;
    }

    private static final java.util.Map<UUID, ShardAim> SHARD_AIM = new ConcurrentHashMap<>();

    public static boolean isShardAiming(Player player) {
        return SHARD_AIM.containsKey(player.getUUID());
    }

    /**
     * A second press while aiming returns false and does not restart the window. Free summon slots
     * are checked here and again in spawnDrone.
     */
    private static boolean startShardAim(ServerPlayer player) {
        UUID id = player.getUUID();
        if (SHARD_AIM.containsKey(id)) {
            return false;
        }
        int used = SummonManager.getUsedSlots(player);
        int max = PlayerStatsData.getMaxSummons(player);
        if (used + 1 > max) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.no_slots", used, max), true);
            return false;
        }
        ShardAim aim = new ShardAim();
        aim.module = SHARD_LAST.getOrDefault(id, SwarmDroneEntity.Module.ROCKET);
        aim.deadline = player.level().getGameTime() + SHARD_AIM_TIMEOUT;
        SHARD_AIM.put(id, aim);
        showModule(player, aim.module);
        return true;
    }

    public static void onShardScroll(ServerPlayer player, float delta) {
        ShardAim aim = SHARD_AIM.get(player.getUUID());
        if (aim == null || delta == 0.0F) {
            return;
        }
        // Scrolling up steps back one module and scrolling down steps forward; a zero delta was
        // ignored above.
        aim.module = aim.module.next(delta > 0.0F ? -1 : 1);
        aim.deadline = player.level().getGameTime() + SHARD_AIM_TIMEOUT;
        showModule(player, aim.module);
        player.level().playSound(null, player.blockPosition(), SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.25F, 1.8F);
    }

    public static void confirmShard(ServerPlayer player) {
        // Removing the entry first guarantees a single confirm summons at most once.
        ShardAim aim = SHARD_AIM.remove(player.getUUID());
        if (aim == null) {
            return;
        }
        // The module is remembered even if spawnDrone then aborts.
        SHARD_LAST.put(player.getUUID(), aim.module);
        spawnDrone(player, aim.module);
    }

    private static void showModule(ServerPlayer player, SwarmDroneEntity.Module module) {
        // The key comes from the enum name, so ROCKET reads
        // message.sealedsouls.swarm.module.rocket.
        String key = "message.sealedsouls.swarm.module." + module.name().toLowerCase();
        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.swarm.module", Component.translatable(key)), true);
    }

    private static void spawnDrone(ServerPlayer player, SwarmDroneEntity.Module module) {
        // Slots may have filled up during the scroll window — recheck.
        int used = SummonManager.getUsedSlots(player);
        int max = PlayerStatsData.getMaxSummons(player);
        if (used + 1 > max) {
            return;
        }
        SwarmDroneEntity drone = ModEntities.SWARM_DRONE.get().create(player.level());
        if (drone == null) {
            return;
        }
        // Spawns 0.3 above the index 0 muzzle on the player's back.
        Vec3 spawn = launcherMuzzle(player, player.position(), player.getYRot(), 0).add(0.0, 0.3, 0.0);
        drone.setPos(spawn.x, spawn.y, spawn.z);
        // The drone receives its life in ticks (seconds × 20), and SummonManager receives seconds.
        int lifeSeconds = SummonManager.scaleDurationByMana(player, SHARD_LIFE_SECONDS);
        drone.setup(player, module, lifeSeconds * 20);
        drone.setCustomName(Component.translatable("entity.sealedsouls.swarm_drone"));
        // orb_bone signature: the drone gets +20% max health.
        if (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_bone")) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance hp =
                    drone.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                hp.addOrUpdateTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                        SIG_DRONE_HEALTH_ID, SIG_DRONE_HEALTH,
                        net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                // Restores health after raising the maximum, so the drone starts at its boosted
                // full health.
                drone.setHealth(drone.getMaxHealth());
            }
        }
        player.level().addFreshEntity(drone);
        SummonManager.addSummon(player, drone, lifeSeconds, 1);
        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, spawn.x, spawn.y, spawn.z, 18, 0.3, 0.3, 0.3, 0.15);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, spawn.x, spawn.y, spawn.z, 6, 0.2, 0.2, 0.2, 0.02);
            VfxUtil.ringBurst(level, spawn, 0.4, VfxUtil.dust(VFX_CYAN, 0.9F), 0.1);
            // Deploy ring at the caster: the "who summoned it" tell.
            VfxUtil.ring(level, player.position().add(0.0, 0.1, 0.0), 0.9, VfxUtil.dust(VFX_CYAN, 0.8F));
        }
        player.level().playSound(null, spawn.x, spawn.y, spawn.z,
                com.lanletix.sealedsouls.ModSounds.SWARM_DRONE_SUMMON.get(), SoundSource.PLAYERS, 0.8F, 1.0F);
        player.displayClientMessage(Component.translatable(
                "message.sealedsouls.swarm.drone_summoned", used + 1, max), true);
    }

    /**
     * Holding past the deadline summons with the module currently shown.
     */
    private static void tickShardAim(ServerPlayer player, long now) {
        ShardAim aim = SHARD_AIM.get(player.getUUID());
        if (aim != null && now >= aim.deadline) {
            confirmShard(player);
        }
    }

    // ================= Phantom Trail =====================

    /**
     * Базовое число зарядов; по 1 заряду каждые 10с.
     */
    public static final int PHANTOM_MAX_CHARGES = 2;
    /**
     * 200 ticks is 10 seconds per charge before cooldown reduction.
     */
    private static final long PHANTOM_CHARGE_TICKS = 200;
    private static final double PHANTOM_DISTANCE = 6.5;
    private static final float PHANTOM_DAMAGE = 8.0F;
    private static final double PHANTOM_RADIUS = 3.0;
    private static final int PHANTOM_SLOW_TICKS = 40;

    /**
     * For example, 2 base + 1 accessory charge + 1 for orb_shadow gives 4.
     */
    private static int phantomMaxCharges(Player player) {
        return PHANTOM_MAX_CHARGES
                + com.lanletix.sealedsouls.accessory.AccessoryMechanics.extraCharges(player)
                + (com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_shadow") ? 1 : 0);
    }

    /**
     * Same convention as the magazine: a missing count means full, and a missing deadline means
     * not recharging.
     */
    private static final java.util.Map<UUID, Integer> PHANTOM_CHARGES = new ConcurrentHashMap<>();
    private static final java.util.Map<UUID, Long> PHANTOM_NEXT = new ConcurrentHashMap<>();

    public static int getPhantomCharges(Player player) {
        return PHANTOM_CHARGES.getOrDefault(player.getUUID(), phantomMaxCharges(player));
    }

    private static boolean usePhantom(ServerPlayer player, Ability ability) {
        UUID id = player.getUUID();
        // Charges are checked first, so a failed cast with no charge leaves mana untouched.
        int charges = getPhantomCharges(player);
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.no_charges"), true);
            return false;
        }
        // Consume the mana only after the charge check above.
        int phantomCost = com.lanletix.sealedsouls.character.AbilityManager.getFinalManaCost(player, ability);
        if (!com.lanletix.sealedsouls.level.PlayerStatsData.consumeMana(player, phantomCost)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.not_enough_mana",
                    phantomCost, com.lanletix.sealedsouls.level.PlayerStatsData.getCurrentMana(player)), true);
            return false;
        }
        // No deadline means every charge was full, so the recharge timer starts only then.
        boolean wasFull = !PHANTOM_NEXT.containsKey(player.getUUID());
        PHANTOM_CHARGES.put(id, charges - 1);
        if (wasFull) {
            PHANTOM_NEXT.put(id, player.level().getGameTime()
                    + AbilityChargeUtil.applyCooldownReduction(player, PHANTOM_CHARGE_TICKS));
        }
        ServerLevel level = (ServerLevel) player.level();
        Vec3 origin = player.position();

        // Hologram left at the start point; it detonates on its own.
        com.lanletix.sealedsouls.entity.SwarmHologramEntity phantom
                = com.lanletix.sealedsouls.entity.ModEntities.SWARM_HOLOGRAM.get().create(level);
        if (phantom != null) {
            phantom.setPos(origin.x, origin.y, origin.z);
            // The hologram gets the full physical bonus on PHANTOM_DAMAGE.
            phantom.setup(player, com.lanletix.sealedsouls.entity.SwarmHologramEntity.Kind.PHANTOM,
                    physical(player, PHANTOM_DAMAGE), PHANTOM_RADIUS, 40);
            level.addFreshEntity(phantom);
            // Recorded so the next Salvo can launch half its rockets from this hologram.
            LAST_PHANTOM.put(id, phantom.getId());
            VfxUtil.telegraph(level, origin.add(0.0, 0.1, 0.0), PHANTOM_RADIUS, 30, VfxUtil.dust(VFX_RED, 1.0F));
        }

        // The dash: the farthest collision-free point along the look direction.
        Vec3 dir = player.getLookAngle().normalize();
        AABB box = player.getBoundingBox();
        double travel = 0.0;
        // Starts at the full distance, scaled by dashRange, and steps back 0.25 at a time until
        // the shifted box fits. Only the end position is tested. If nothing fits, travel stays 0
        // and the player stays put.
        for (double d = PHANTOM_DISTANCE * com.lanletix.sealedsouls.accessory.AccessoryMechanics
                .dashRange(player); d >= 0.0; d -= 0.25) {
            if (level.noCollision(player, box.move(dir.scale(d)))) {
                travel = d;
                break;
            }
        }
        Vec3 dest = origin.add(dir.scale(travel));
        // Three particle steps per block, at least one. For example, 6.5 blocks gives 19 steps and
        // 20 points.
        int steps = Math.max(1, (int) (travel * 3.0));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = origin.lerp(dest, (double) i / steps).add(0.0, 1.0, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0.08, 0.25, 0.08, 0.0);
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 1, 0.05, 0.2, 0.05, 0.0);
            }
        }
        if (travel > 1.0) {
            VfxUtil.line(level, origin.add(0.0, 0.15, 0.0), dest.add(0.0, 0.15, 0.0), VfxUtil.dust(VFX_CYAN, 0.8F));
        }
        // Teleports, clears fall distance and velocity; hurtMarked makes the server send the
        // zeroed motion to the client.
        player.teleportTo(dest.x, dest.y, dest.z);
        player.resetFallDistance();
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;
        com.lanletix.sealedsouls.vfx.FeelUtil.dash(player, origin, dest, VFX_CYAN);
        level.playSound(null, origin.x, origin.y, origin.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.9F, 1.3F);
        sendStateSync(player);
        return true;
    }

    /**
     * Same pattern as tickAmmo: adds one charge when the deadline passes, then reschedules until
     * full.
     */
    private static void tickPhantomCharges(ServerPlayer player, long now) {
        UUID id = player.getUUID();
        Long next = PHANTOM_NEXT.get(id);
        if (next == null || now < next) {
            return;
        }
        int charges = Math.min(phantomMaxCharges(player), getPhantomCharges(player) + 1);
        PHANTOM_CHARGES.put(id, charges);
        if (charges < phantomMaxCharges(player)) {
            PHANTOM_NEXT.put(id, now + AbilityChargeUtil.applyCooldownReduction(player, PHANTOM_CHARGE_TICKS));
        } else {
            PHANTOM_NEXT.remove(id);
        }
        sendStateSync(player);
    }

    // ================= Drop (drone dive) =====================

    private static final float DROP_DAMAGE = 10.0F;
    private static final double DROP_RADIUS = 3.5;

    /**
     * Fails with a message when no non-diving drone exists, so get() below always finds a drone.
     */
    private static boolean useDrop(ServerPlayer player) {
        List<SwarmDroneEntity> drones = getDrones(player);
        if (drones.isEmpty()) {
            player.displayClientMessage(Component.translatable(
                    "message.sealedsouls.swarm.no_drones"), true);
            return false;
        }
        Vec3 point = aimPoint(player, 32.0);
        // Pick the most damaged drone; if all are healthy, the one nearest the aim point.
        boolean anyHurt = drones.stream().anyMatch(d -> d.getHealth() < d.getMaxHealth());
        SwarmDroneEntity chosen;
        if (anyHurt) {
            // Lowest health ratio wins. Example: 6/10 = 0.6 beats 3/4 = 0.75.
            chosen = drones.stream().min(java.util.Comparator
                    .comparingDouble(d -> d.getHealth() / d.getMaxHealth())).get();
        } else {
            chosen = drones.stream().min(java.util.Comparator
                    .comparingDouble(d -> d.distanceToSqr(point))).get();
        }
        // After this the drone reports diving, so getDrones leaves it out.
        chosen.commandDive(point, physical(player, DROP_DAMAGE), DROP_RADIUS);
        if (player.level() instanceof ServerLevel level) {
            // The impact ring lasts for the estimated dive time.
            int diveTicks = Mth.clamp((int) Math.ceil(chosen.position().distanceTo(point)
                    / 1.25), 4, 60);
            VfxUtil.telegraph(level, point.add(0.0, 0.1, 0.0), DROP_RADIUS, diveTicks, VfxUtil.dust(VFX_RED, 1.0F));
            VfxUtil.burst(level, chosen.position(), VfxUtil.dust(VFX_CYAN, 0.9F), 8, 0.15);
        }
        player.level().playSound(null, chosen.getX(), chosen.getY(), chosen.getZ(),
                SoundEvents.FIREWORK_ROCKET_LARGE_BLAST_FAR, SoundSource.PLAYERS, 0.8F, 1.4F);
        return true;
    }

    // ================= Spectral Salvo (ultimate) =====================

    /**
     * Четыре эхо ({@link com.lanletix.sealedsouls.entity.SwarmHologramEntity.Kind#ECHO}),
     * каждое выпускает по 8 ракет вокруг прицела; магазин не тратится.
     */
    private static final int SPECTRAL_ECHOES = 4;
    private static final int SPECTRAL_ROCKETS_EACH = 8;
    private static final float SPECTRAL_DAMAGE = 2.5F;
    private static final double SPECTRAL_SPREAD = 1.8;

    /**
     * Задержка перед расщеплением, в тиках.
     */
    private static final int SPECTRAL_WINDUP_TICKS = 4;

    /**
     * The aim is fixed now; the split runs through the windup callback after 4 ticks. The cast
     * reports success at once.
     */
    private static boolean useSpectral(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 aim = aimPoint(player, 32.0);
        // The cast sound plays at once; the split follows after the windup.
        level.playSound(null, player.blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                SoundSource.PLAYERS, 1.2F, 1.1F);
        com.lanletix.sealedsouls.vfx.FeelUtil.windup(player, SPECTRAL_WINDUP_TICKS, VFX_CYAN,
                () -> spectralSplit(player, aim));
        return true;
    }

    private static void spectralSplit(ServerPlayer player, Vec3 aim) {
        // Rechecked because the callback runs later, when the player's level may have changed.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        float yawDeg = player.getYRot();
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0.0, -Mth.sin(yaw));
        // Two echoes to the sides, two behind.
        Vec3[] offsets = {
                right.scale(1.4),
                right.scale(-1.4),
                right.scale(0.8).subtract(forward.scale(1.2)),
                right.scale(-0.8).subtract(forward.scale(1.2))
        };
        long now = level.getGameTime();
        float damage = rocketDamage(player, SPECTRAL_DAMAGE);
        for (int e = 0; e < SPECTRAL_ECHOES; e++) {
            // Echo positions use the player's position at split time, while the aim is from cast
            // time.
            Vec3 at = player.position().add(offsets[e]);
            com.lanletix.sealedsouls.entity.SwarmHologramEntity echo
                    = ModEntities.SWARM_HOLOGRAM.get().create(level);
            if (echo != null) {
                echo.setPos(at.x, at.y, at.z);
                // Echoes are created with zero damage and radius.
                echo.setup(player, com.lanletix.sealedsouls.entity.SwarmHologramEntity.Kind.ECHO, 0.0F, 0.0, 0);
                level.addFreshEntity(echo);
            }
            // Each echo aims at its own offset from the marker, so the volleys
            // spread out instead of stacking on its centre.
            Vec3 echoAim = aim.add(offsets[e].scale(1.6));
            for (int i = 0; i < SPECTRAL_ROCKETS_EACH; i++) {
                QueuedRocket r = new QueuedRocket();
                r.owner = player.getUUID();
                // Example: i = 0..7 fire at now+2 to now+5, and all four echoes fire their volleys
                // on the same ticks.
                r.fireAt = now + 2 + i / 2;
                r.aim = scatter(player, echoAim, 1.8);
                r.damage = damage;
                r.radius = 2.5;
                r.index = i;
                // A non-null standingAt puts the muzzle at the echo and suppresses the per-rocket
                // camera shake.
                r.standingAt = at;
                r.yaw = yawDeg;
                queue(r);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y + 1.0, at.z, 14, 0.3, 0.6, 0.3, 0.1);
            VfxUtil.column(level, at, 2.0, VfxUtil.dust(VFX_CYAN, 1.0F));
            // Impact ring at the echo's aim, kept for the rockets' flight time.
            VfxUtil.telegraph(level, echoAim.add(0.0, 0.1, 0.0), 3.05,
                    rocketFlightTicks(at, echoAim) + 2 + SPECTRAL_ECHOES, VfxUtil.dust(VFX_RED, 1.0F));
        }
        VfxUtil.spiral(level, player.position(), 1.3, 2.2, 2.0, VfxUtil.dust(VFX_CYAN, 1.0F));
        // Shockwave ring around the caster.
        VfxUtil.shockwave(level, player.position().add(0.0, 0.1, 0.0), 2.5, 6,
                VfxUtil.dust(VFX_RED, 0.9F));
        CameraShakePacket.send(player, 0.9F, 10);
        level.playSound(null, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.8F, 1.6F);
    }

    // ================= Launcher enforcement =====================

    /**
     * A Swarm player always wears the launcher in the chest slot; anything else
     * there is moved to the inventory. Other players lose it, and stray copies
     * are purged.
     */
    private static void enforceLauncher(ServerPlayer player) {
        net.minecraft.world.item.ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (isSwarm(player)) {
            if (!com.lanletix.sealedsouls.weapon.SwarmLauncherItem.isLauncher(chest)) {
                // Move the current chest item out first; drop it if the inventory is full.
                if (!chest.isEmpty()) {
                    // The slot is cleared before the copy is added elsewhere, so the item exists
                    // in one place only.
                    net.minecraft.world.item.ItemStack moved = chest.copy();
                    player.setItemSlot(EquipmentSlot.CHEST,
                            net.minecraft.world.item.ItemStack.EMPTY);
                    if (!player.getInventory().add(moved)) {
                        player.drop(moved, false);
                    }
                }
                net.minecraft.world.item.ItemStack launcher
                        = com.lanletix.sealedsouls.weapon.SwarmLauncherItem.createBound((ServerLevel) player.level());
                // A fresh launcher starts showing the current ammo.
                com.lanletix.sealedsouls.weapon.SwarmLauncherItem.setAmmo(launcher, getAmmo(player));
                player.setItemSlot(EquipmentSlot.CHEST, launcher);
            }
        } else if (com.lanletix.sealedsouls.weapon.SwarmLauncherItem.isLauncher(chest)) {
            // A non-Swarm player's chest launcher is deleted, not returned.
            player.setItemSlot(EquipmentSlot.CHEST, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // Runs for every player, Swarm included. The armor list is not scanned, so a worn chest
        // launcher survives.
        purgeStrayLaunchers(player);
    }

    private static void purgeStrayLaunchers(ServerPlayer player) {
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.items.size(); i++) {
            if (com.lanletix.sealedsouls.weapon.SwarmLauncherItem.isLauncher(inv.items.get(i))) {
                inv.items.set(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
        for (int i = 0; i < inv.offhand.size(); i++) {
            if (com.lanletix.sealedsouls.weapon.SwarmLauncherItem.isLauncher(inv.offhand.get(i))) {
                inv.offhand.set(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
        }
        // The stack held on the cursor is outside the inventory lists.
        if (com.lanletix.sealedsouls.weapon.SwarmLauncherItem.isLauncher(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(net.minecraft.world.item.ItemStack.EMPTY);
        }
    }

    // ================= Lifecycle =====================

    /**
     * Drops all Swarm state of this player, including their armed mines and holograms.
     */
    public static void clearPlayerState(ServerPlayer player) {
        // Clears every UUID-keyed map, then removes the player's mines and holograms from every
        // level.
        UUID id = player.getUUID();
        DELAY_ACTIVE.remove(id);
        synchronized (QUEUE) {
            QUEUE.removeIf(r -> r.owner.equals(id));
        }
        SHARD_AIM.remove(id);
        SHARD_LAST.remove(id);
        LAST_PHANTOM.remove(id);
        AMMO.remove(id);
        AMMO_NEXT.remove(id);
        PHANTOM_CHARGES.remove(id);
        PHANTOM_NEXT.remove(id);
        // Removed mines also leave the pending-detonation queue.
        java.util.Set<Integer> removedMineIds = new java.util.HashSet<>();
        for (ServerLevel level : player.server.getAllLevels()) {
            List<net.minecraft.world.entity.Entity> toRemove = new ArrayList<>();
            for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
                // Mines are matched to the player object by identity, holograms by owner UUID.
                if (e instanceof SwarmRocketEntity rocket && rocket.isMine()
                        && rocket.getOwnerPlayer() == player) {
                    toRemove.add(rocket);
                    removedMineIds.add(rocket.getId());
                } else if (e instanceof com.lanletix.sealedsouls.entity.SwarmHologramEntity holo
                        && id.equals(holo.getOwnerUUID())) {
                    toRemove.add(holo);
                }
            }
            for (net.minecraft.world.entity.Entity e : toRemove) {
                e.discard();
            }
        }
        // Drops pending detonations for the removed mines.
        if (!removedMineIds.isEmpty()) {
            synchronized (PENDING_DETONATIONS) {
                PENDING_DETONATIONS.removeIf(d -> removedMineIds.contains((int) d[0]));
            }
        }
        // Syncs only a connected player; with the maps cleared, the HUD shows a full magazine and
        // full charges.
        if (!player.hasDisconnected()) {
            sendStateSync(player);
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        // The queue is ticked before the Swarm check, so already queued rockets still fire after a
        // character switch.
        long now = player.level().getGameTime();
        // The rocket queue and the launcher check run for every player, so a
        // non-Swarm player also loses a leftover launcher.
        tickQueue(player, now);
        if (now % 10 == 0) {
            enforceLauncher(player); // bag strays and the worn launcher check at 2Hz
        }
        // Everything after this runs only for Swarm players.
        if (!isSwarm(player)) {
            return;
        }
        tickAmmo(player, now);
        tickPhantomCharges(player, now);
        tickShardAim(player, now);
        // Every 20 ticks, once per second.
        if (now % 20 == 0) {
            tickArmorRegen(player);
        }
    }

    public static void tickLevel(ServerLevel level) {
        // Pending mine detonations are ticked per level, not per player.
        tickDetonations(level);
    }

    /**
     * Sends the full HUD state and mirrors the ammo on the worn launcher.
     */
    public static void sendStateSync(ServerPlayer player) {
        // Writes the ammo onto whatever stack is in the chest slot, then sends the packet; -1
        // marks a timer that is not running.
        UUID id = player.getUUID();
        com.lanletix.sealedsouls.weapon.SwarmLauncherItem.setAmmo(
                player.getItemBySlot(EquipmentSlot.CHEST), getAmmo(player));
        Long ammoNext = AMMO_NEXT.get(id);
        Long phantomNext = PHANTOM_NEXT.get(id);
        PacketDistributor.sendToPlayer(player, new SyncSwarmStatePacket(
                getAmmo(player), ammoMax(player),
                ammoNext == null ? -1 : ammoNext,
                (int) ammoRegenTicks(player),
                getPhantomCharges(player), phantomMaxCharges(player),
                phantomNext == null ? -1 : phantomNext,
                (int) AbilityChargeUtil.applyCooldownReduction(player, PHANTOM_CHARGE_TICKS)));
    }

    /**
     * Shield drone interception and the launcher's drop rules.
     */
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {

        private Events() {
        }

        /**
         * A charged shield drone cancels one projectile hit coming from the front.
         */
        @SubscribeEvent
        public static void onIncomingDamage(LivingIncomingDamageEvent event) {
            // Only Swarm players on the server are protected.
            if (!(event.getEntity() instanceof ServerPlayer player) || !isSwarm(player)) {
                return;
            }
            if (!event.getSource().is(net.minecraft.tags.DamageTypeTags.IS_PROJECTILE)) {
                return; // the shield only stops projectiles
            }
            SwarmDroneEntity shield = null;
            // The first shield drone with a charge blocks; each blocked hit uses one charge.
            for (SwarmDroneEntity drone : getDrones(player)) {
                if (drone.getModule() == SwarmDroneEntity.Module.SHIELD && drone.hasShieldCharge()) {
                    shield = drone;
                    break;
                }
            }
            if (shield == null) {
                return;
            }
            net.minecraft.world.phys.Vec3 from = event.getSource().getSourcePosition();
            // A source with no position is never blocked.
            if (from == null) {
                return;
            }
            Vec3 toSource = from.subtract(player.position());
            // dot ≤ 0 means the source is at the side or behind relative to the full look vector,
            // pitch included. A source practically at the player's feet counts as in front.
            if (toSource.lengthSqr() > 1.0E-6 && toSource.normalize().dot(player.getLookAngle()) <= 0.0) {
                return; // hit from behind - the shield covers the front only
            }
            event.setCanceled(true);
            shield.consumeShieldCharge();
            if (player.level() instanceof ServerLevel level) {
                Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(1.0));
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 16, 0.3, 0.3, 0.3, 0.2);
            }
            player.level().playSound(null, player.blockPosition(),
                    com.lanletix.sealedsouls.ModSounds.SWARM_SHIELD_BLOCK.get(), SoundSource.PLAYERS, 0.9F, 1.0F);
        }

        /**
         * Players never drop the launcher.
         */
        @SubscribeEvent
        public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
            // Applies to any player's death, Swarm or not.
            if (!(event.getEntity() instanceof Player)) {
                return;
            }
            event.getDrops().removeIf(item -> com.lanletix.sealedsouls.weapon.SwarmLauncherItem.isLauncher(item.getItem()));
        }
    }
}
