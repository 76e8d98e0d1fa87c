package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.clan.ClanManager;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.VolcanoEntity;
import com.lanletix.sealedsouls.entity.VolcanoRockEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.CameraShakePacket;
import com.lanletix.sealedsouls.network.SyncFireballChargesPacket;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.team.TeamManager;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Vulcan character abilities.
 * Server owns the logic; VFX is sent from the server.
 */
public class VulcanAbilities {

    // Passive #1 speed modifier id
    private static final ResourceLocation ASHEN_SPEED_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "vulcan_ashen_speed");
    // Palette for the Vulcan VFX (dust color values, 0xRRGGBB)
    private static final int VFX_EMBER = 0xFF6A00;   // deep orange — body of the line
    private static final int VFX_CORE  = 0xFFC23A;   // bright yellow — core
    private static final int VFX_ASH   = 0x3A2A22;   // dark ash — fade tail
    private static final int VFX_SMOLDER = 0x8A1A08; // dark ember — flank tint

    public static Character create() {
        Ability passive1 = new Ability(
                "ashen_fury",
                "Пепельная ярость",
                "За каждого горящего врага рядом (макс §e5§7) Вулкан получает §e+10%§7 скорости и +5% урона способностей.",
                0, AbilityType.PASSIVE
        );

        Ability passive2 = new Ability(
                "fire_shield",
                "Огненный щит",
                "Вулкан всегда имеет §b4 щита§7 (восстанавливается через §e10с§7 после поломки). Враг, сломавший щит, загорается на §e3с§7: §d2 маг. урона/сек§7.",
                0, AbilityType.PASSIVE
        );

        Ability hellishBreath = new Ability(
                "hellish_breath",
                "Адское дыхание",
                "Линия пламени на 12 блоков вперёд, пока не нажмёшь ещё раз: §d6 (+50% маг. бонуса)"
                + " маг. урона/сек§7 всем на линии (§d7§7 по горящим) и поджог на §e6с§7. Пока дышишь, скорость §e−60%§7."
                + " Колесо мыши — длина против урона (короче и злее, до §e×1.5§7 урона ↔ длиннее и слабее, до §e×0.5§7)."
                + " Мана: 30 на активацию + 8% макс. маны/сек.",
                20, AbilityType.ACTIVE, 30, 12, false, DamageType.MAGIC, 6
        );

        Ability fieryStride = new Ability(
                "fiery_stride",
                "Огненная поступь",
                "Телепорт на 6 блоков вперёд. Взрыв на месте прибытия (радиус 3): "
                + "§d5 (+маг. бонус) маг. урона§7 (§d+3§7, если прошёл сквозь горящего врага) и поджог на §e6с§7. "
                + "Огненный след 4 блока на §e3с§7: §d2 маг. урона/сек§7. Мана: 50",
                14, AbilityType.ACTIVE, 50, 6, false, DamageType.MAGIC, 5
        );

        Ability fireball = new Ability(
                "fireball",
                "Огненный шар",
                "Огненный шар летит до 48 блоков (блоки не поджигает и не ломает). Взрыв в радиусе 2.5 "
                + "задевает ВСЕХ рядом: §d5 (+маг. бонус) маг. урона§7 каждому и поджог на §e5с§7. "
                + "3 заряда, каждый восстанавливается за §e6с§7. Мана: 15 за заряд",
                6, AbilityType.ACTIVE, 15, 48, false, DamageType.MAGIC, 5
        );

        Ability volcanicWrath = new Ability(
                "volcanic_wrath",
                "Вулканический гнев",
                "Мини-вулкан на §e12с§7 (30 хп, 1 ячейка призыва, только один). Каждые 2с навесом бросает "
                + "обломок лавы в ближайшего врага (до 12 блоков, место падения подсвечивается): "
                + "§d4 маг. урона§7 и поджог; на месте падения §e4с§7 горит лужа лавы — §d2 маг. урона/сек§7. "
                + "Огненная аура (радиус 6): союзникам Огнестойкость, их удары ближнего боя наносят §c+15%§7 урона "
                + "и поджигают на §e3с§7. Враги могут разрушить вулкан — тогда он просто обрушится. "
                + "Доживёт до конца — взрыв в радиусе 4 (место подсвечивается за 2с): §d8 маг. урона§7 и поджог. "
                + "Мана: 120",
                25, AbilityType.ACTIVE, 120, 12, false, DamageType.MAGIC, 4
        );

        Ability meteorRain = new Ability(
                "meteor_rain",
                "Метеоритный дождь",
                "Ультимейт: за 6с в точку прицела (радиус 10) падают 12 метеоритов, место падения каждого "
                + "подсвечивается заранее. Каждый — §d8 (+маг. бонус) маг. урона§7 в радиусе 3 (§d+4§7 по горящим) "
                + "и горящая земля на §e10с§7 (§d2 маг. урона/сек§7); блоки не разрушаются. "
                + "Последний метеорит огромный (радиус 4): §d15 маг. урона§7. Мана: 300",
                90, AbilityType.ULTIMATE, 300, 10, false, DamageType.MAGIC, 8
        );

        List<Ability> abilities = Arrays.asList(
                passive1, passive2,
                hellishBreath, fieryStride, fireball, volcanicWrath, meteorRain
        );

        return new Character(
                "vulcan",
                "Вулкан",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/vulcan.png"),
                abilities,
                "Огненный маг, повелевающий пламенем и пеплом",
                "Каждый его выдох — предвестник извержения",
                22, 2, 320, 1,
                CharacterClass.MAGE, 3.5
        );
    }


    /**
     * Use an ability
     * @return true if ability was successfully activated
     */
    public static boolean useAbility(Player player, Ability ability) {
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer sp)) return false;

        return switch (ability.getId()) {
            case "hellish_breath" -> useHellishBreath(sp, ability);
            case "fiery_stride" -> useFieryStride(sp, ability);
            case "fireball" -> useFireball(sp, ability);
            case "volcanic_wrath" -> useVolcanicWrath(sp, ability);
            case "meteor_rain" -> useMeteorRain(sp, ability);
            default -> false;
        };
    }

    // =====================================================================
    // FIRE ENGINE (burning DoT, fire zones)
    // =====================================================================

    /** Burning entity: end tick, damage per second, owner and dimension. */
    private record BurnData(long endTick, float dps, UUID owner, ResourceKey<Level> dim) {}
    private static final Map<UUID, BurnData> BURNING = new ConcurrentHashMap<>();

    private static void igniteEntity(ServerPlayer owner, LivingEntity target, int seconds, float dps) {
        if (target == null || !target.isAlive()) return;
        // Burn duration scales with the owner's stat growth.
        seconds = (int) Math.round(seconds * StatGrowth.vulcanBurnMult(owner));
        long end = target.level().getGameTime() + seconds * 20L;
        BurnData prev = BURNING.get(target.getUUID());
        if (prev == null || prev.endTick() < end || prev.dps() < dps) {
            BURNING.put(target.getUUID(), new BurnData(Math.max(end, prev != null ? prev.endTick() : 0), Math.max(dps, prev != null ? prev.dps() : 0F), owner.getUUID(), target.level().dimension()));
        }
        // Vanilla fire ticks for the visible flame.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), seconds * 20));
    }

    public static boolean isBurning(LivingEntity entity) {
        if (entity == null) return false;
        BurnData b = BURNING.get(entity.getUUID());
        if (b == null) return false;
        if (entity.level().getGameTime() >= b.endTick()) {
            BURNING.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    /** Ticks DoT burning in the given level. */
    public static void tickBurning(ServerLevel level) {
        if (BURNING.isEmpty()) return;
        long now = level.getGameTime();
        var it = BURNING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (e.getValue().dim() != level.dimension()) continue;
            if (now >= e.getValue().endTick()) { it.remove(); continue; }
            Entity ent = level.getEntity(e.getKey());
            if (!(ent instanceof LivingEntity living) || !living.isAlive()) { it.remove(); continue; }
            ServerPlayer burnOwner = level.getServer().getPlayerList().getPlayer(e.getValue().owner());
            living.hurt(AbilityDamage.magic(living, burnOwner), e.getValue().dps());
            level.sendParticles(ParticleTypes.FLAME, living.getX(), living.getY() + living.getBbHeight() / 2, living.getZ(), 4, 0.25, 0.35, 0.25, 0.01);
        }
    }

    /** Burning ground zone. */
    private static final class FireZone {
        final AABB box;
        final float dps;
        final long expireTick;
        final UUID owner;
        final ResourceKey<Level> dim;
        /** Lava pool (from {@code spawnLavaPool}); gets extra visuals in tickLavaPoolVisuals. */
        final boolean lavaPool;
        FireZone(AABB box, float dps, long expireTick, UUID owner, ResourceKey<Level> dim, boolean lavaPool) {
            this.box = box; this.dps = dps; this.expireTick = expireTick; this.owner = owner; this.dim = dim; this.lavaPool = lavaPool;
        }
    }
    private static final List<FireZone> FIRE_ZONES = new CopyOnWriteArrayList<>();

    private static void addFireZone(AABB box, float dps, int durationSeconds, ServerPlayer owner) {
        addFireZone(box, dps, durationSeconds, owner, owner.level().dimension(), false);
    }

    private static void addFireZone(AABB box, float dps, int durationSeconds, ServerPlayer owner, ResourceKey<Level> dim, boolean lavaPool) {
        FIRE_ZONES.add(new FireZone(box, dps, owner.level().getGameTime() + durationSeconds * 20L, owner.getUUID(), dim, lavaPool));
    }

    /** Ticks the fire zones: drops expired ones, damages and ignites enemies inside. */
    public static void tickFireZones(ServerLevel level) {
        if (FIRE_ZONES.isEmpty()) return;
        long now = level.getGameTime();
        FIRE_ZONES.removeIf(z -> z.dim == level.dimension() && now >= z.expireTick);

        for (FireZone zone : FIRE_ZONES) {
            if (zone.dim != level.dimension()) continue;
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(zone.owner);
            List<LivingEntity> inside = level.getEntitiesOfClass(LivingEntity.class, zone.box, LivingEntity::isAlive);
            for (LivingEntity e : inside) {
                if (owner != null && (e == owner || isAlly(owner, e))) continue;
                e.hurt(AbilityDamage.magic(e, owner), zone.dps);
                if (owner != null) igniteEntity(owner, e, 2, 0F);
            }
            // simple particles over the zone
            level.sendParticles(ParticleTypes.FLAME, zone.box.getCenter().x, zone.box.minY + 0.1,
                    zone.box.getCenter().z, 3, zone.box.getXsize() / 2, 0.1, zone.box.getZsize() / 2, 0.02);
        }
    }

    /** Lava pool visuals (embers rising from the puddle). Runs every 4th tick. */
    private static void tickLavaPoolVisuals(ServerLevel level) {
        if (FIRE_ZONES.isEmpty() || level.getGameTime() % 4 != 0) return;
        for (FireZone zone : FIRE_ZONES) {
            if (!zone.lavaPool || zone.dim != level.dimension()) continue;
            Vec3 c = zone.box.getCenter();
            double spread = zone.box.getXsize() / 3;
            level.sendParticles(ParticleTypes.FLAME, c.x, zone.box.minY + 0.05, c.z, 3, spread, 0, spread, 0.005);
            level.sendParticles(ParticleTypes.SMOKE, c.x, zone.box.minY + 0.1, c.z, 1, spread, 0.05, spread, 0.005);
            if (level.getRandom().nextFloat() < 0.35f) {
                level.sendParticles(ParticleTypes.LAVA, c.x, zone.box.minY + 0.1, c.z, 1, spread, 0, spread, 0);
            }
        }
    }

    /** Ashen Fury passive: +10% speed / +5% abilities per burning enemy nearby, max 5. */
    public static void tickAshenFury(ServerPlayer player) {
        if (!isVulcan(player)) return;
        AABB box = player.getBoundingBox().inflate(16.0);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        int burning = 0;
        for (LivingEntity e : nearby) {
            if (isBurning(e)) burning++;
            if (burning >= 5) break;
        }
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(ASHEN_SPEED_MODIFIER);
        if (burning > 0) {
            speed.addTransientModifier(new AttributeModifier(
                    ASHEN_SPEED_MODIFIER, 0.10 * burning, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /** +5% damage of ability per burning enemy (max 5). */
    private static float getAshenFuryDamageMultiplier(ServerPlayer player) {
        AABB box = player.getBoundingBox().inflate(16.0);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        int burning = 0;
        for (LivingEntity e : nearby) {
            if (isBurning(e)) burning++;
            if (burning >= 5) break;
        }
        return 1.0f + 0.05f * burning;
    }
    private static float calcDamage(ServerPlayer player, Ability ability) {
        float base = DamageCalculator.calculateDamage(player, ability);
        return base * getAshenFuryDamageMultiplier(player);
    }

    // =====================================================================
    // PASSIVE #2 — FIRE SHIELD
    // =====================================================================
    private static final Map<UUID, Long> FIRE_SHIELD_NEXT_REGEN = new ConcurrentHashMap<>();
    private static final int FIRE_SHIELD_AMOUNT = 4;
    private static final int FIRE_SHIELD_REGEN_TICKS = 200; // 10 sec

    /** Restores the shield 10 sec after it was broken. */
    public static void tickFireShield(ServerPlayer player) {
        if (!isVulcan(player)) return;
        long now = player.level().getGameTime();
        // Shield active — clear timer
        if (ShieldManager.hasShield(player)) {
            FIRE_SHIELD_NEXT_REGEN.remove(player.getUUID());
            return;
        }
        // Shield broken — start timer or wait
        long regenAt = FIRE_SHIELD_NEXT_REGEN.getOrDefault(player.getUUID(), -1L);
        if (regenAt < 0) {
            FIRE_SHIELD_NEXT_REGEN.put(player.getUUID(), now + FIRE_SHIELD_REGEN_TICKS);
            return;
        }
        if (now >= regenAt) {
            // Passive: "always has 4 shields" — restores the full 4 with a very long duration,
            // so the shield is removed by damage, not by time.
            ShieldManager.addShield(player, FIRE_SHIELD_AMOUNT, 999_999);
            FIRE_SHIELD_NEXT_REGEN.remove(player.getUUID());
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 0.6F, 1.4F);
        }
    }

    /** On shield break — restarts the regen timer and ignites the aggressor. */
    public static void onFireShieldBroken(ServerPlayer player, LivingEntity attacker) {
        FIRE_SHIELD_NEXT_REGEN.put(player.getUUID(), player.level().getGameTime() + FIRE_SHIELD_REGEN_TICKS);
        if (attacker != null) {
            igniteEntity(player, attacker, 3, 2.0f);
            if (player.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.FLAME, attacker.getX(), attacker.getY() + 0.5, attacker.getZ(), 10, 0.3, 0.4, 0.3, 0.05);
            }
        }
    }

    // =====================================================================
    // ACTIVE #1 — HELLISH BREATH (toggle flame line)
    // =====================================================================
    private static final Set<UUID> BREATH_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Integer> BREATH_TICK = new ConcurrentHashMap<>();
    /** Movement slow while breathing. */
    private static final ResourceLocation BREATH_SLOW_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "vulcan_breath_slow");

    private static final double BREATH_LENGTH = 12.0;
    private static final double BREATH_HALF_WIDTH = 2.0;

    /** Length multiplier chosen with the mouse wheel; damage scales as 2 - multiplier. */
    private static final Map<UUID, Float> BREATH_LENGTH_MULT = new ConcurrentHashMap<>();
    private static final float BREATH_MULT_MIN = 0.5F;
    private static final float BREATH_MULT_MAX = 1.5F;
    private static final float BREATH_MULT_STEP = 0.1F;

    public static boolean isHellishBreathActive(Player player) {
        return BREATH_ACTIVE.contains(player.getUUID());
    }

    private static boolean useHellishBreath(ServerPlayer player, Ability ability) {
        // Second press interrupts an active breath.
        UUID uuid = player.getUUID();
        if (BREATH_ACTIVE.contains(uuid)) {
            BREATH_ACTIVE.remove(uuid);
            BREATH_TICK.remove(uuid);
            BREATH_LENGTH_MULT.remove(uuid);
            removeBreathSlow(player);
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_interrupted"), true);
            return true;
        }
        BREATH_ACTIVE.add(uuid);
        BREATH_TICK.put(uuid, 0);
        applyBreathSlow(player);
        // Activation sound — hiss of exhale + crackle of fire
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 0.7F);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.spiral(sl, player.position().add(0, 0.1, 0), 0.9, 1.2, 1.5, VfxUtil.dust(VFX_EMBER, 1.2f));
            VfxUtil.ringBurst(sl, player.position().add(0, 0.1, 0), 0.6, VfxUtil.dustFade(VFX_CORE, VFX_ASH, 1.0f), 0.15);
        }
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_activated"), true);
        return true;
    }

    private static void applyBreathSlow(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(BREATH_SLOW_MODIFIER);
        // -60% speed (ADD_MULTIPLIED_BASE -0.6 = 0.4× from base)
        speed.addTransientModifier(new AttributeModifier(
                BREATH_SLOW_MODIFIER, -0.6, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    private static void removeBreathSlow(ServerPlayer player) {
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(BREATH_SLOW_MODIFIER);
    }

    /** Mouse wheel while breathing: trades breath length for damage (0.5..1.5 of the length). */
    public static void onHellishBreathScroll(ServerPlayer player, float delta) {
        UUID uuid = player.getUUID();
        if (!BREATH_ACTIVE.contains(uuid)) return;
        float current = BREATH_LENGTH_MULT.getOrDefault(uuid, 1.0f);
        float next = current + (delta > 0.0f ? BREATH_MULT_STEP : -BREATH_MULT_STEP);
        next = Math.max(BREATH_MULT_MIN, Math.min(BREATH_MULT_MAX, next));
        BREATH_LENGTH_MULT.put(uuid, next);
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_length",
                String.format("%.0f", BREATH_LENGTH * next),
                String.format("%.0f", (2.0f - next) * 100.0f)), true);
    }

    /** Ticks the breath: mana drain, particles and damage pulses. */
    public static void tickHellishBreath(ServerPlayer player) {
        UUID uuid = player.getUUID();
        if (!BREATH_ACTIVE.contains(uuid)) return;
        int tick = BREATH_TICK.merge(uuid, 1, Integer::sum);
        // Drain 8% of max mana per second
        if (tick % 20 == 0) {
            int cost = Math.max(1, (int)(PlayerStatsData.getMaxMana(player) * 0.08F));
            if (!PlayerStatsData.consumeMana(player, cost)) {
                BREATH_ACTIVE.remove(uuid);
                BREATH_TICK.remove(uuid);
                BREATH_LENGTH_MULT.remove(uuid);
                removeBreathSlow(player);
                player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.breath_out_of_mana"), true);
                return;
            }
        }
        // Particles every tick — fire stream from mouth in look direction
        spawnBreathParticles(player);
        // Damage every 0.5 sec
        if (tick % 10 != 0) return;

        Ability ability = findAbility(player, "hellish_breath");
        if (ability == null) return;
        float lengthMult = BREATH_LENGTH_MULT.getOrDefault(uuid, 1.0f);
        double effectiveLength = BREATH_LENGTH * lengthMult;
        float dmgMult = 2.0f - lengthMult; // 0.5..1.5
        float damage = (ability.getBaseDamage() + (DamageCalculator.getMagicDamageBonus(player) * 0.5f))
                * getAshenFuryDamageMultiplier(player);
        damage = damage / 2.0f * dmgMult; // tick interval is 0.5 sec

        Vec3 origin = player.getEyePosition();
        Vec3 dir = player.getLookAngle().normalize();
        AABB searchBox = player.getBoundingBox().inflate(effectiveLength);
        List<LivingEntity> entities = player.level().getEntitiesOfClass(LivingEntity.class, searchBox,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        for (LivingEntity entity : entities) {
            Vec3 toEntity = entity.position().subtract(origin);
            double forwardDist = toEntity.dot(dir);
            if (forwardDist <= 0 || forwardDist > effectiveLength) continue;
            Vec3 perpendicular = toEntity.subtract(dir.scale(forwardDist));
            double distToBeam = Math.sqrt(Math.max(0, perpendicular.lengthSqr()));
            if (distToBeam > BREATH_HALF_WIDTH + entity.getBbWidth() / 2) continue;
            boolean wasBurning = isBurning(entity);
            float dmg = wasBurning ? damage * 1.1666666f : damage;
            entity.hurt(AbilityDamage.magic(entity, player), dmg);
            igniteEntity(player, entity, 6, 1.0f);
            // Impact flare at the victim.
            if (player.level() instanceof ServerLevel hitLevel) {
                VfxUtil.burst(hitLevel, entity.position().add(0, entity.getBbHeight() * 0.6, 0),
                        VfxUtil.dustFade(VFX_CORE, VFX_ASH, 1.1f), 5, 0.08);
            }
        }
    }

    /** Fire stream from the mouth in the look direction: flame points spread across a widening cone, smoke toward the far end. */
    private static void spawnBreathParticles(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel sl)) return;
        Vec3 origin = player.getEyePosition();
        Vec3 dir = player.getLookAngle().normalize();
        Vec3 perpX = new Vec3(0, 1, 0);
        Vec3 right = dir.cross(perpX).normalize();
        if (right.lengthSqr() < 0.1) right = new Vec3(1, 0, 0);
        Vec3 up = right.cross(dir).normalize();

        int ringN = 3; // points per step
        int steps = 6;
        double pushStart = 1.0, pushEnd = 12.0;
        for (int i = 0; i <= steps; i++) {
            double dist = pushStart + (pushEnd - pushStart) * i / steps;
            Vec3 center = origin.add(dir.scale(dist));
            // cone widens toward the end (0.3 → 1.0 of the full width)
            double tk = (dist - pushStart) / (pushEnd - pushStart);
            double spread = BREATH_HALF_WIDTH * (0.3 + 0.7 * tk);
            for (int j = 0; j < ringN; j++) {
                double ang = 2 * Math.PI * j / ringN;
                // random point inside the cone's cross-section disc
                double gauss = Math.sqrt(Math.random()) * spread * 0.5;
                double ang2 = Math.random() * 2 * Math.PI;
                double ox = Math.cos(ang2) * gauss, oz = Math.sin(ang2) * gauss;
                Vec3 off = right.scale(ox).add(up.scale(oz));
                Vec3 p = center.add(off);
                sl.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.01);
                // smoke toward the far end
                if (i > steps * 0.4 && i % 3 == 0 && Math.random() < 0.5) {
                    sl.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.0);
                }
            }
        }
    }

    /** Afterimage silhouettes along the dash path; the earlier ones fade sooner. */
    private static void spawnStrideSilhouettes(ServerPlayer player, Vec3 from, Vec3 to) {
        float yaw = player.getYRot();
        int trail = 4;
        for (int i = 0; i < trail; i++) {
            double k = i / (double) trail; // 0 = start of the path
            int life = Math.max(4, 16 - (trail - 1 - i) * 3);
            RibbonUtil.silhouette(player, from.lerp(to, k), yaw, VFX_CORE, VFX_SMOLDER, life,
                    (byte) 0, (byte) 0);
        }
    }


    // =====================================================================
    // ACTIVE #2 — FIERY STRIDE (6-block dash with detonation)
    // =====================================================================
    private static boolean useFieryStride(ServerPlayer player, Ability ability) {
        Vec3 oldPos = player.position();
        Vec3 lookDir = player.getLookAngle().normalize();
        double dist = ability.getRange() * AccessoryMechanics.dashRange(player);
        Vec3 targetPos = oldPos.add(lookDir.x * dist, 0, lookDir.z * dist);

        // Clamp against blocks
        BlockHitResult hit = player.level().clip(new ClipContext(
                oldPos.add(0, 1, 0), targetPos.add(0, 1, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.BLOCK) {
            targetPos = hit.getLocation().subtract(0, 1, 0);
        }

        // +3 bonus damage if the dash passes through a burning enemy
        boolean hasBurningOnPath = false;
        AABB dashBox = new AABB(oldPos, targetPos).inflate(1.5);
        List<LivingEntity> pathEntities = player.level().getEntitiesOfClass(LivingEntity.class, dashBox,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        for (LivingEntity e : pathEntities) {
            if (isBurning(e)) { hasBurningOnPath = true; break; }
        }

        // Teleport
        player.teleportTo(targetPos.x, targetPos.y, targetPos.z);
        FeelUtil.dash(player, oldPos, targetPos, VFX_EMBER);

        // Landing sound
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.0F, 0.9F);

        // Explosion on arrival — radius 3
        float dmg = calcDamage(player, ability) + (hasBurningOnPath ? 3.0f : 0);
        AABB explBox = AABB.ofSize(player.position(), 6.0, 6.0, 6.0);
        List<LivingEntity> nearby = player.level().getEntitiesOfClass(LivingEntity.class, explBox,
                e -> e != player && e.isAlive() && !isAlly(player, e));
        int hitCount = 0;
        for (LivingEntity e : nearby) {
            if (e.distanceTo(player) <= 3.0) {
                e.hurt(AbilityDamage.magic(e, player), dmg);
                igniteEntity(player, e, 6, 1.0F);
                hitCount++;
            }
        }
        // Explosion particles
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LAVA, player.getX(), player.getY() + 0.5, player.getZ(), 16, 1.2, 0.6, 1.2, 0.1);
            sl.sendParticles(ParticleTypes.FLAME, player.getX(), player.getY() + 0.5, player.getZ(), 20, 1.5, 0.8, 1.5, 0.05);
            // Fiery streak
            VfxUtil.column(sl, oldPos, 1.8, VfxUtil.dustFade(VFX_CORE, VFX_ASH, 1.3f));
            VfxUtil.line(sl, oldPos.add(0, 0.15, 0), targetPos.add(0, 0.15, 0), VfxUtil.dust(VFX_EMBER, 1.1f));
            VfxUtil.shockwave(sl, player.position().add(0, 0.1, 0), 3.0, 6, VfxUtil.dust(VFX_EMBER, 1.3f));
            // Afterimages along the path
            spawnStrideSilhouettes(player, oldPos, targetPos);
        }

        // Burning zone along the path (4 blocks)
        Vec3 pathDir = targetPos.subtract(oldPos);
        double pathLen = Math.min(4.0, pathDir.length());
        if (pathLen > 0.5) {
            Vec3 zoneStart = targetPos.subtract(pathDir.normalize().scale(pathLen));
            AABB trail = new AABB(zoneStart, targetPos).inflate(1.0, 0.5, 1.0);
            addFireZone(trail, 2.0f, 3, player);
        }

        player.displayClientMessage(Component.literal("§6§l ОГНЕННАЯ ПОСТУПЬ! §7"
                + hitCount + " целей опалено" + (hasBurningOnPath ? " §c(+3 бонус!)" : "")), true);
        return true;
    }

    // =====================================================================
    // ACTIVE #3 — FIREBALL (3 charges, 6 sec each)
    // =====================================================================
    /** Tracked fireball or meteor: owner, damage, impact and range parameters. */
    private record TrackedFireball(UUID owner, float damage, boolean meteor, boolean big, double aoeRadius, Vec3 spawnPos, double maxDistance, ResourceKey<Level> dim) {}
    /** Fireball flies this far (blocks), then evaporates (discard + smoke) with no explosion. */
    private static final double FIREBALL_MAX_DISTANCE = 48.0;
    private static final double FIREBALL_SPLASH_RADIUS = 2.5;
    private static final Map<UUID, TrackedFireball> TRACKED_FIREBALLS = new ConcurrentHashMap<>();

    private static final int FIREBALL_MAX_CHARGES = 3;
    private static final long FIREBALL_CHARGE_REGEN_TICKS = 120; // 6 sec
    private static final double FIREBALL_BASE_SPEED = 1.6;
    /** Launch speed of the fireball. */
    private static final double FIREBALL_SPEED = 2.08;

    /** Fireball charge cap: base + accessory extra charges + one for the orb_ash resonance. */
    private static int fireballMaxCharges(Player player) {
        return FIREBALL_MAX_CHARGES + AccessoryMechanics.extraCharges(player)
                + (AccessoryResonance.hasSignature(player, "orb_ash") ? 1 : 0);
    }

    private static final Map<UUID, Integer> FIREBALL_CHARGES = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> FIREBALL_NEXT_CHARGE = new ConcurrentHashMap<>();

    // === VOLCANIC WRATH — a ground CREATURE that throws boulders ===
    private static final float VOLCANO_MAX_HP = 30.0f;     // the breakable entity's hp
    private static final int VOLCANO_LIFETIME_SECONDS = 12; // short-lived; destruction is counterplay
    private static final long VOLCANO_FIRST_SHOT_DELAY_TICKS = 40; // 2 s — breathing room after summon
    private static final long VOLCANO_SHOT_INTERVAL_TICKS = 40;    // 2 s between throws
    private static final float VOLCANO_ROCK_DAMAGE = 4.0f;
    private static final long VOLCANO_EXPLOSION_TELEGRAPH_TICKS = 2 * 20L; // place flashes 2 s before the blast
    private static final int VOLCANO_MAX_PER_PLAYER = 1;
    private static final int VOLCANO_SUMMON_SLOTS = 1; // the volcano takes 1 summon-slot of the owner
    public static final double VOLCANO_AURA_RADIUS = 6.0;
    private static final int VOLCANO_AURA_FIRE_RES_TICKS = 120 / 2;
    private static final long VOLCANO_AURA_LINGER_TICKS = 30L;
    private static final float VOLCANO_AURA_MELEE_BONUS = 0.15f; // allies: +15% melee, ignite 3 s
    private static final int VOLCANO_AURA_IGNITE_SECONDS = 3;
    private static final float VOLCANO_AURA_BURN_DPS = 1.0f;
    private static final float VOLCANO_EXPLOSION_DAMAGE = 8.0f;
    private static final double VOLCANO_EXPLOSION_RADIUS = 4.0;
    private static final double VOLCANO_POOL_HALF_SIZE = 1.25;
    private static final int VOLCANO_POOL_SECONDS = 4;
    private static final float VOLCANO_POOL_DPS = 2.0f;

    /** Current fire charge of the player. */
    public static int getFireballCharges(Player player) {
        return FIREBALL_CHARGES.getOrDefault(player.getUUID(), fireballMaxCharges(player));
    }
    /** Max fire charges (server: slot extra-charges + resonance). */
    public static int getFireballMaxCharges(Player player) {
        return fireballMaxCharges(player);
    }
    /** 0.0..1.0 — recharge progress toward the next fireball charge. */
    public static float getFireballChargeProgress(Player player) {
        Long nextCharge = FIREBALL_NEXT_CHARGE.get(player.getUUID());
        if (nextCharge == null) return 1.0F;
        long now = player.level().getGameTime();
        long remaining = nextCharge - now;
        if (remaining <= 0) return 1.0F;
        // The recharge speeds up with cooldown reduction — show progress at the same speed.
        long full = AbilityChargeUtil.applyCooldownReduction(player, FIREBALL_CHARGE_REGEN_TICKS);
        return 1.0F - ((float) remaining / (float) full);
    }

    private static boolean useFireball(ServerPlayer player, Ability ability) {
        UUID uuid = player.getUUID();
        int charges = FIREBALL_CHARGES.getOrDefault(uuid, fireballMaxCharges(player));
        if (charges <= 0) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.no_fireball_charges"), true);
            return false;
        }
        // Mana is paid per charge.
        if (!PlayerStatsData.consumeMana(player, AbilityManager.getFinalManaCost(player, ability))) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.ability.not_enough_mana_simple"), true);
            return false;
        }

        // Spend the charge + set recharge timer
        boolean wasFull = !FIREBALL_NEXT_CHARGE.containsKey(player.getUUID());
        FIREBALL_CHARGES.put(uuid, charges - 1);
        if (wasFull) {
            long regenBase = AbilityChargeUtil.applyCooldownReduction(player, FIREBALL_CHARGE_REGEN_TICKS);
            FIREBALL_NEXT_CHARGE.put(uuid, player.level().getGameTime() + regenBase);
        }
        sendFireballChargesSync(player);

        // Spawn a REAL SmallFireball — the player's eye position + look vector
        if (player.level() instanceof ServerLevel sl) {
            Vec3 spawnPos = player.getEyePosition();
            Vec3 dir = player.getLookAngle().normalize();
            Vec3 motion = dir.scale(FIREBALL_SPEED);
            SmallFireball fb = new SmallFireball(sl, spawnPos.x, spawnPos.y, spawnPos.z, motion);
            fb.setDeltaMovement(motion);
            // Damage is stored with the tracked fireball and applied on impact.
            float baseDmg = DamageCalculator.calculateDamage(player, ability);
            VfxUtil.ring(sl, player.position().add(0, 0.1, 0), 0.7, VfxUtil.dust(VFX_EMBER, 1.0f));
            TRACKED_FIREBALLS.put(fb.getUUID(), new TrackedFireball(uuid, baseDmg, false, false, 0.0, spawnPos, FIREBALL_MAX_DISTANCE, sl.dimension()));
            sl.addFreshEntity(fb);
            // Short flame sound
            sl.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.3F);
        }
        return true;
    }

    /**
     * Regenerates fireball charges (1 per 6 sec, reduced by cooldown reduction).
     */
    public static void tickFireballCharges(ServerPlayer player) {
        UUID uuid = player.getUUID();
        Long nextCharge = FIREBALL_NEXT_CHARGE.get(uuid);
        if (nextCharge == null) return;
        long now = player.level().getGameTime();
        if (now < nextCharge) return;
        int charges = FIREBALL_CHARGES.getOrDefault(uuid, fireballMaxCharges(player)) + 1;
        FIREBALL_CHARGES.put(uuid, Math.min(fireballMaxCharges(player), charges));
        if (charges < fireballMaxCharges(player)) {
            // More charges to regen — restart timer
            FIREBALL_NEXT_CHARGE.put(uuid, now + AbilityChargeUtil.applyCooldownReduction(player, FIREBALL_CHARGE_REGEN_TICKS));
        } else {
            FIREBALL_NEXT_CHARGE.remove(uuid); // full — stop timer
        }
        sendFireballChargesSync(player);
    }

    /**
     * Sends the current charges, the cap and the next-charge timer to the client.
     */
    public static void sendFireballChargesSync(ServerPlayer player) {
        UUID uuid = player.getUUID();
        int charges = FIREBALL_CHARGES.getOrDefault(uuid, fireballMaxCharges(player));
        Long nextCharge = FIREBALL_NEXT_CHARGE.get(uuid);
        long regenBase = AbilityChargeUtil.applyCooldownReduction(player, FIREBALL_CHARGE_REGEN_TICKS);
        PacketDistributor.sendToPlayer(player,
                new SyncFireballChargesPacket(
                        charges, fireballMaxCharges(player),
                        nextCharge != null ? nextCharge : -1L, (int) regenBase),
                new CustomPacketPayload[0]);
    }

    /** Range cap: despawn a tracked fireball once it has flown {@code maxDistance}; meteors (maxDistance 0) are skipped. */
    public static void tickFireballDistance(ServerLevel level) {
        if (TRACKED_FIREBALLS.isEmpty()) return;
        var it = TRACKED_FIREBALLS.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            TrackedFireball tf = e.getValue();
            if (tf.maxDistance() <= 0 || tf.dim() != level.dimension()) continue;
            Entity fb = level.getEntity(e.getKey());
            if (fb == null) { it.remove(); continue; }
            if (fb.position().distanceTo(tf.spawnPos()) >= tf.maxDistance()) {
                level.sendParticles(ParticleTypes.SMOKE, fb.getX(), fb.getY(), fb.getZ(), 4, 0.1, 0.1, 0.1, 0.01);
                fb.discard();
                it.remove();
            }
        }
    }

    /** Whether the fireball is tracked by our charge system (fires AOE on impact) */
    public static boolean isTrackedFireball(UUID entityUuid) {
        return TRACKED_FIREBALLS.containsKey(entityUuid);
    }

    /**
     * AOE fire explosion on impact of a tracked fireball or meteor.
     * Damages all non-allied living entities in the radius (mobs too).
     */
    public static void onFireballImpact(ServerLevel level, Entity projectile, HitResult hit) {
        TrackedFireball tracked = TRACKED_FIREBALLS.remove(projectile.getUUID());
        if (tracked == null) return; // not our fireball/meteor — vanilla projectile

        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(tracked.owner());
        Vec3 pos = hit.getLocation();

        // Explosion particles + sound
        level.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, tracked.meteor() ? (tracked.big() ? 40 : 20) : 10, 0.3, 0.3, 0.3, 0.05);
        level.sendParticles(ParticleTypes.LAVA, pos.x, pos.y, pos.z, tracked.meteor() ? 10 : 4, 0.2, 0.2, 0.2, 0.05);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, tracked.meteor() ? (tracked.big() ? 2.0F : 1.3F) : 0.8F, tracked.meteor() ? (tracked.big() ? 0.6F : 0.9F) : 1.2F);
        double vfxR = tracked.meteor() ? tracked.aoeRadius() : FIREBALL_SPLASH_RADIUS;
        VfxUtil.shockwave(level, pos.add(0, 0.1, 0), vfxR, tracked.meteor() ? 8 : 5, VfxUtil.dustFade(VFX_CORE, VFX_ASH, tracked.big() ? 2.0f : 1.4f));
        if (tracked.meteor()) {
            VfxUtil.burst(level, pos.add(0, 0.3, 0), VfxUtil.dustFade(VFX_EMBER, VFX_ASH, 1.6f), tracked.big() ? 30 : 14, 0.25);
            // Meteor impact shake scales with size.
            CameraShakePacket.sendAround(level, pos, tracked.big() ? 20 : 10, tracked.big() ? 2.0f : 0.6f, tracked.big() ? 14 : 5);
        }

        if (owner == null) return;

        float pulseMult = getAshenFuryDamageMultiplier(owner);
        if (!tracked.meteor()) {
            // Plain fireball: small splash — damage and ignite whoever it touches.
            double splash = FIREBALL_SPLASH_RADIUS;
            AABB box = AABB.ofSize(pos, splash * 2, splash * 2, splash * 2);
            List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                    t -> t.isAlive() && t != owner && !isAlly(owner, t));
            for (LivingEntity target : targets) {
                if (target.position().distanceTo(pos) > splash) continue;
                target.hurt(AbilityDamage.magic(target, owner), tracked.damage() * pulseMult);
                igniteEntity(owner, target, 5, 1.0F);
            }
            // An enemy volcano standing in the blast takes the same hit.
            damageEnemyVolcanoes(level, pos, splash, owner, tracked.damage() * pulseMult);
            return;
        }
        // Radius damage: instant AOE plus burning for every target hit.
        AABB box = AABB.ofSize(pos, tracked.aoeRadius() * 2, tracked.aoeRadius() * 2, tracked.aoeRadius() * 2);
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, box,
                t -> t.isAlive() && t != owner && !isAlly(owner, t));
        for (LivingEntity target : targets) {
            if (target.position().distanceTo(pos) > tracked.aoeRadius()) continue;
            // Instant meteor AOE (+4 dmg against already burning targets)
            float bonus = isBurning(target) ? 4.0f : 0.0f;
            float dmg = (tracked.damage() + bonus) * pulseMult;
            target.hurt(AbilityDamage.magic(target, owner), dmg);
            // DoT burning via igniteEntity
            igniteEntity(owner, target, tracked.big() ? 10 : 6, 2.0f);
        }
        // An enemy volcano caught inside the blast takes the hit.
        damageEnemyVolcanoes(level, pos, tracked.aoeRadius(), owner, tracked.damage() * pulseMult);
        // Burning zone on impact point — the ground keeps burning for 10 sec
        AABB zone = AABB.ofSize(pos, tracked.aoeRadius() * 2, 1.0, tracked.aoeRadius() * 2);
        addFireZone(zone, 2.0f, 10, owner);
    }

    // =====================================================================
    // ACTIVE #4 — VOLCANIC WRATH (summon a volcano entity, lob boulders)
    // =====================================================================

    /** Server state of one volcano creature. */
    private static final class VolcanoInstance {
        final Vec3 pos;
        final long expireTick;
        long nextShotTick;
        final UUID owner;
        final ResourceKey<Level> dim;
        final VolcanoEntity entity;
        /** Set once the eruption-blast telegraph has been painted (≈2 s before expiry). */
        boolean explosionTelegraphed;
        VolcanoInstance(Vec3 pos, long expireTick, long nextShotTick, UUID owner,
                        ResourceKey<Level> dim, VolcanoEntity entity) {
            this.pos = pos;
            this.expireTick = expireTick;
            this.nextShotTick = nextShotTick;
            this.owner = owner;
            this.dim = dim;
            this.entity = entity;
        }
    }
    private static final Map<UUID, VolcanoInstance> VOLCANOES = new ConcurrentHashMap<>();

    /** Allies inside a volcano aura: volcano owner, expiry tick and dimension. */
    private record AuraData(UUID owner, long expireTick, ResourceKey<Level> dim) {}
    private static final Map<UUID, AuraData> VOLCANO_AURA = new ConcurrentHashMap<>();

    /** Cast VFX of Volcanic Wrath. */
    private static final float WRATH_RING_RADIUS_FACTOR = 0.8f;
    private static final int WRATH_RING_COUNT = 6;
    private static final int WRATH_RING_LIFE = 8;
    private static final int WRATH_SILHOUETTE_LIFE = 16;

    private static boolean useVolcanicWrath(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        UUID uuid = player.getUUID();
        VolcanoInstance prev = VOLCANOES.get(uuid);
        int alive = (prev != null && prev.entity.isAlive()) ? 1 : 0;
        if (alive >= VOLCANO_MAX_PER_PLAYER) {
            player.displayClientMessage(Component.translatableWithFallback(
                    "message.sealedsouls.ability.vulcan.volcano_already_active",
                    "§cВулкан уже стоит — дождитесь, пока он взорвётся или его разрушат."), true);
            return false;
        }
        // A volcano occupies 1 summon-slot — check before the windup so we don't waste the cast.
        int used = SummonManager.getUsedSlots(player);
        int cap = PlayerStatsData.getMaxSummons(player);
        if (used + VOLCANO_SUMMON_SLOTS > cap) {
            player.displayClientMessage(Component.translatableWithFallback(
                    "message.sealedsouls.ability.vulcan.volcano_no_slots",
                    "§cНет свободной ячейки призыва для вулкана (%s/%s).",
                    used, cap), true);
            return false;
        }

        // Place 3 blocks ahead on the horizontal — resolved at cast time, the volcano appears after the windup.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1.0E-4) flat = Vec3.directionFromRotation(0, player.getYRot());
        Vec3 candidate = player.position().add(flat.normalize().scale(3.0));
        // Snap to the ground so the volcano doesn't float/sink when looking up.
        double groundY = findGroundY(level, candidate.x, candidate.y + 1.0, candidate.z, 7);
        Vec3 placePos = Double.isNaN(groundY) ? candidate : new Vec3(candidate.x, groundY, candidate.z);

        VolcanoEntity volcano = ModEntities.VOLCANO.get().create(level);
        if (volcano == null) return false;

        // Short windup before the volcano appears.
        FeelUtil.windup(player, 4, VFX_EMBER, () -> spawnVolcano(level, player, uuid, placePos, volcano));
        return true;
    }

    /** Cast VFX: a silhouette of the caster facing the volcano + a ground ring around the volcano. */
    private static void spawnWrathVfx(ServerLevel level, ServerPlayer player, Vec3 pos) {
        Vec3 feet = player.position();
        double dx = pos.x - feet.x, dz = pos.z - feet.z;
        float facing = dx * dx + dz * dz < 1.0E-4
                ? player.yBodyRot
                : (float) Math.toDegrees(Math.atan2(-dx, dz));

        // Silhouette of the caster facing the volcano.
        RibbonUtil.silhouette(player, feet, facing, VFX_CORE, VFX_SMOLDER,
                WRATH_SILHOUETTE_LIFE, (byte) 3, (byte) 4);

        // Ground ring around the volcano.
        RibbonUtil.ring(level, (byte) 1, pos.add(0, 0.3, 0),
                (float) (VOLCANO_AURA_RADIUS * WRATH_RING_RADIUS_FACTOR), WRATH_RING_COUNT,
                VFX_EMBER, VFX_CORE, WRATH_RING_LIFE, Math.toRadians(facing + 180.0));
    }

    /** Places the volcano entity at {@code pos}, registers it and plays the eruption VFX. */
    private static void spawnVolcano(ServerLevel level, ServerPlayer player, UUID uuid, Vec3 pos, VolcanoEntity volcano) {
        // Re-check — another volcano could have appeared during the windup.
        VolcanoInstance existing = VOLCANOES.get(uuid);
        if (existing != null && existing.entity.isAlive()) return;

        volcano.setPos(pos.x, pos.y, pos.z);
        volcano.setLifetimeTicks(VOLCANO_LIFETIME_SECONDS * 20 + 20); // entity outlives the tracked lifetime by 1 s
        volcano.setOwnerId(uuid);
        volcano.initHp(VOLCANO_MAX_HP);
        level.addFreshEntity(volcano);

        long now = level.getGameTime();
        VolcanoInstance instance = new VolcanoInstance(
                pos, now + VOLCANO_LIFETIME_SECONDS * 20L,
                now + VOLCANO_FIRST_SHOT_DELAY_TICKS, uuid, level.dimension(), volcano);
        VOLCANOES.put(uuid, instance);

        level.sendParticles(ParticleTypes.LAVA, pos.x, pos.y + 0.2, pos.z, 20, 0.5, 0.2, 0.5, 0.1);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()),
                pos.x, pos.y + 0.3, pos.z, 30, 0.8, 0.3, 0.8, 0.15);
        level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.LAVA_POP, SoundSource.PLAYERS, 1.5F, 0.7F);
        CameraShakePacket.sendAround(level, pos, 12, 1.0f, 8);
        VfxUtil.shockwave(level, pos.add(0, 0.1, 0), 6.0, 10, VfxUtil.dust(VFX_EMBER, 1.4f));
        VfxUtil.column(level, pos, 3.0, VfxUtil.dustFade(VFX_CORE, VFX_ASH, 1.6f));
        spawnWrathVfx(level, player, pos);
        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.volcanic_wrath"), true);
    }

    /** Ticks every active volcano: shots, aura and the blast on expiry. */
    public static void tickVolcanoes(ServerLevel level) {
        long tick = level.getGameTime();
        if (!VOLCANO_AURA.isEmpty()) {
            // Drop expired auras in this dimension.
            VOLCANO_AURA.values().removeIf(a -> a.dim() == level.dimension() && tick > a.expireTick());
        }
        if (VOLCANOES.isEmpty()) return;

        var it = VOLCANOES.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            VolcanoInstance v = e.getValue();
            if (v.dim != level.dimension()) continue;

            // Destroyed by enemies mid-life — already collapsed, no blast
            if (v.entity.isRemoved()) {
                it.remove();
                continue;
            }

            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(v.owner);
            if (owner == null || tick >= v.expireTick) {
                // Expiry or owner gone — the volcano erupts in a blast.
                explodeVolcano(level, v, owner);
                it.remove();
                continue;
            }

            // The volcano breathes visibly while it stands.
            level.sendParticles(ParticleTypes.LAVA, v.pos.x, v.pos.y + 0.3, v.pos.z, 3, 0.4, 0.2, 0.4, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, v.pos.x, v.pos.y + 0.5, v.pos.z, 2, 0.3, 0.6, 0.3, 0.01);

            // Aura for friendly players AND summons.
            applyVolcanoAura(level, owner, v, tick);

            // Telegraph the eruption blast over the last 2 s so players see the finale coming.
            if (!v.explosionTelegraphed && v.expireTick - tick <= VOLCANO_EXPLOSION_TELEGRAPH_TICKS) {
                v.explosionTelegraphed = true;
                VfxUtil.telegraph(level, v.pos.add(0, 0.1, 0), VOLCANO_EXPLOSION_RADIUS,
                        (int) Math.max(1, v.expireTick - tick),
                        VfxUtil.dust(VFX_EMBER, 1.2f));
            }

            // Initial + follow-up shots at a living target — both one code path.
            if (tick >= v.nextShotTick) {
                v.nextShotTick = tick + VOLCANO_SHOT_INTERVAL_TICKS;
                fireVolcanoShot(level, owner, v);
            }
        }
    }

    /** Aura: friendly players AND summons get fire resistance and are marked for the melee bonus. */
    private static void applyVolcanoAura(ServerLevel level, ServerPlayer owner, VolcanoInstance v, long tick) {
        double r = VOLCANO_AURA_RADIUS;
        AABB box = AABB.ofSize(v.pos, r * 2, r * 2, r * 2);
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, box,
                t -> t.isAlive() && t.position().distanceTo(v.pos) <= r && isVolcanoAlly(owner, t))) {
            le.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                    VOLCANO_AURA_FIRE_RES_TICKS, 0, true, false, true));
            VOLCANO_AURA.put(le.getUUID(), new AuraData(owner.getUUID(), tick + VOLCANO_AURA_LINGER_TICKS, level.dimension()));
            if (level.getRandom().nextFloat() < 0.5f) {
                level.sendParticles(ParticleTypes.SMALL_FLAME, le.getX(), le.getY() + 0.1, le.getZ(),
                        2, 0.3, 0.05, 0.3, 0.005);
            }
        }
    }

    // === Boulders (VolcanoRockEntity thrown at a living target) ===
    /** In-flight boulders for per-tick impact resolution, with their dimension. */
    private static final Map<UUID, ResourceKey<Level>> VOLCANO_ROCKS = new ConcurrentHashMap<>();

    /** Lobs one boulder from the volcano at the nearest living enemy; the landing spot is
     *  telegraphed for the whole flight. */
    private static void fireVolcanoShot(ServerLevel level, ServerPlayer owner, VolcanoInstance v) {
        // Target the nearest living ENEMY within a generous radius (allies aren't shot).
        AABB range = AABB.ofSize(v.pos, 24, 12, 24);
        LivingEntity target = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, range,
                t -> t.isAlive() && !isAlly(owner, t) && t != owner)) {
            double d = le.position().distanceToSqr(v.pos);
            if (d < best) { best = d; target = le; }
        }
        if (target == null) return; // no enemy in range — don't waste the shot

        VolcanoRockEntity rock = ModEntities.VOLCANO_ROCK.get().create(level);
        if (rock == null) return;
        Vec3 launchPoint = v.pos.add(0, 0.8, 0); // hardpoint — where the flash + rock appear
        rock.setPos(launchPoint.x, launchPoint.y, launchPoint.z);
        rock.setOwnerId(owner.getUUID());
        // Flight time scales with horizontal distance at ~0.45 blocks/tick, clamped to 10..50 ticks.
        double dx = target.getX() - launchPoint.x, dz = target.getZ() - launchPoint.z;
        double horizDist = Math.sqrt(dx * dx + dz * dz);
        int flight = (int)Math.max(10, Math.min(50, horizDist / 0.45));
        rock.launchTowards(target.getBoundingBox().getCenter(), flight);
        // Landing telegraph on the impact spot for the whole lob — the player sees and dodges.
        VfxUtil.telegraph(level, target.position().add(0, 0.1, 0), 1.25, flight,
                VfxUtil.dust(VFX_EMBER, 0.9f));
        level.addFreshEntity(rock);
        VOLCANO_ROCKS.put(rock.getUUID(), level.dimension());
        // Eruption flash on the volcano as the rock leaves the cone.
        if (v.entity.isAlive()) v.entity.triggerEruptFlash();
        // Eruption FX at the hardpoint.
        level.sendParticles(ParticleTypes.LAVA, v.pos.x, v.pos.y + 1.2, v.pos.z, 6, 0.3, 0.2, 0.3, 0.1);
        level.playSound(null, v.pos.x, v.pos.y, v.pos.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.3F, 0.6F);
        CameraShakePacket.sendAround(level, v.pos, 8, 0.5f, 5);
    }

    /** Resolves boulder impacts: a direct hit on an enemy or landing on a solid block. */
    public static void tickVolcanoRocks(ServerLevel level) {
        tickLavaPoolVisuals(level);
        if (VOLCANO_ROCKS.isEmpty()) return;
        var it = VOLCANO_ROCKS.entrySet().iterator();
        while (it.hasNext()) {
            var rockEntry = it.next();
            if (rockEntry.getValue() != level.dimension()) continue;
            Entity e = level.getEntity(rockEntry.getKey());
            if (!(e instanceof VolcanoRockEntity rock) || !rock.isAlive()) {
                it.remove(); // rock is gone — stop tracking
                continue;
            }
            UUID ownerId = rock.getOwnerId();
            ServerPlayer owner = ownerId != null ? level.getServer().getPlayerList().getPlayer(ownerId) : null;
            // Direct hit: first enemy touching the rock.
            LivingEntity hit = null;
            AABB hitBox = rock.getBoundingBox().inflate(0.6);
            for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, hitBox,
                    t -> t.isAlive() && t != owner && (owner == null || !isAlly(owner, t)))) {
                hit = le; break;
            }
            // Otherwise the boulder may have landed inside a solid block.
            boolean hitGround = level.getBlockState(BlockPos.containing(rock.getX(), rock.getY(), rock.getZ())).isSolid();
            if (hit != null || hitGround) {
                if (hit != null && owner != null) {
                    hit.hurt(AbilityDamage.magic(hit, owner), VOLCANO_ROCK_DAMAGE);
                    igniteEntity(owner, hit, 5, 1.0f);
                }
                level.sendParticles(ParticleTypes.LAVA, rock.getX(), rock.getY(), rock.getZ(),
                        8, 0.3, 0.2, 0.3, 0.05);
                level.sendParticles(ParticleTypes.SMOKE, rock.getX(), rock.getY(), rock.getZ(),
                        6, 0.2, 0.2, 0.2, 0.02);
                VfxUtil.ringBurst(level, rock.position().add(0, 0.1, 0), 1.25,
                        VfxUtil.dustFade(VFX_CORE, VFX_ASH, 1.1f), 0.12);
                level.playSound(null, rock.getX(), rock.getY(), rock.getZ(),
                        SoundEvents.GENERIC_SMALL_FALL, SoundSource.PLAYERS, 0.8F, 0.7F);
                // Lava pool at the landing spot.
                spawnLavaPool(level, owner, rock.getX(), rock.getY(), rock.getZ());
                rock.discard();
                it.remove();
                continue;
            }
        }
    }

    private static void spawnLavaPool(ServerLevel level, ServerPlayer owner, double x, double y, double z) {
        if (owner == null) return;
        double floor = findGroundY(level, x, y + 1.0, z, 8);
        if (Double.isNaN(floor)) return; // no ground below — no floating pool
        double pr = VOLCANO_POOL_HALF_SIZE;
        AABB pool = new AABB(x - pr, floor, z - pr, x + pr, floor + 1.0, z + pr);
        addFireZone(pool, VOLCANO_POOL_DPS, VOLCANO_POOL_SECONDS, owner, level.dimension(), true);
    }

    /** Scans down from {@code fromY} for the first non-solid block standing on solid ground; NaN if none. */
    private static double findGroundY(ServerLevel level, double x, double fromY, double z, int maxDrop) {
        BlockPos probe = BlockPos.containing(x, fromY, z);
        for (int i = 0; i <= maxDrop; i++) {
            BlockPos p = probe.below(i);
            if (!level.getBlockState(p).isSolid() && level.getBlockState(p.below()).isSolid()) return p.getY();
        }
        return Double.NaN;
    }

    /** Unbroken volcano — the blast damages enemies and discards the entity. */
    private static void explodeVolcano(ServerLevel level, VolcanoInstance v, ServerPlayer owner) {
        level.sendParticles(ParticleTypes.EXPLOSION, v.pos.x, v.pos.y + 0.3, v.pos.z, 3, 0.5, 0.3, 0.5, 0);
        level.sendParticles(ParticleTypes.LAVA, v.pos.x, v.pos.y + 0.5, v.pos.z, 25, 1.5, 0.5, 1.5, 0.2);
        level.playSound(null, v.pos.x, v.pos.y, v.pos.z, SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.2F, 0.8F);
        CameraShakePacket.sendAround(level, v.pos, 16, 2.0f, 12);
        VfxUtil.shockwave(level, v.pos.add(0, 0.1, 0), 4.5, 8, VfxUtil.dustFade(VFX_CORE, VFX_ASH, 2.0f));
        VfxUtil.column(level, v.pos, 4.0, VfxUtil.dustFade(VFX_EMBER, VFX_ASH, 1.8f));

        // Remove the entity.
        if (v.entity.isAlive()) v.entity.discard();

        if (owner == null) return;
        double r = VOLCANO_EXPLOSION_RADIUS;
        AABB eBox = AABB.ofSize(v.pos, r * 2, r * 2, r * 2);
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, eBox,
                t -> t.isAlive() && t != owner && !isAlly(owner, t))) {
            if (le.position().distanceTo(v.pos) > r) continue;
            le.hurt(AbilityDamage.magic(le, owner), VOLCANO_EXPLOSION_DAMAGE);
            igniteEntity(owner, le, 4, 1.0f);
        }
        // The blast also hits enemy volcanoes (same radius/damage).
        damageEnemyVolcanoes(level, v.pos, r, owner, VOLCANO_EXPLOSION_DAMAGE);
    }

    /** A destroyed volcano just discards in place (no blast — destruction is the counterplay). */
    private static void collapseVolcano(ServerLevel level, VolcanoEntity volcano, ServerPlayer owner) {
        Vec3 c = volcano.position();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()),
                c.x, c.y + 0.5, c.z, 40, 0.7, 0.5, 0.7, 0.2);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y + 0.5, c.z, 20, 0.6, 0.6, 0.6, 0.03);
        level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.3, c.z, 6, 0.5, 0.2, 0.5, 0.05);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BASALT_BREAK, SoundSource.PLAYERS, 1.5F, 0.6F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.0F, 0.8F);
        CameraShakePacket.sendAround(level, c, 10, 0.8f, 8);
        volcano.discard();
        if (owner != null) {
            owner.displayClientMessage(Component.translatableWithFallback(
                    "message.sealedsouls.ability.vulcan.volcano_destroyed",
                    "§cВаш вулкан разрушен!"), true);
        }
    }

    /** Damage to the volcano — it loses hp and collapses at zero. Returns true if handled. */
    public static boolean onVolcanoHurt(VolcanoEntity volcano, DamageSource source, float amount) {
        if (!(volcano.level() instanceof ServerLevel level) || !volcano.isAlive() || amount <= 0.0f) return false;
        ServerPlayer owner = getVolcanoOwner(level, volcano);
        Entity attacker = source.getEntity();
        // Damage that bypasses invulnerability always applies; otherwise the owner and allies can't hurt it.
        if (!source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Damage without an attacker is ignored.
            if (attacker == null) return false;
            if (owner != null && isVolcanoAlly(owner, attacker)) return false;
        }

        float hp = Math.max(0.0f, volcano.getHp() - amount);
        volcano.setHp(hp);
        // Hurt feedback — flash + crack burst.
        volcano.triggerHurtFlash();
        Vec3 c = volcano.getBoundingBox().getCenter();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.MAGMA_BLOCK.defaultBlockState()),
                c.x, c.y, c.z, 12, 0.4, 0.4, 0.4, 0.1);
        level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.3, c.z, 2, 0.3, 0.2, 0.3, 0.0);
        level.sendParticles(ParticleTypes.SMOKE, c.x, c.y + 0.3, c.z, 4, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.BASALT_HIT, SoundSource.PLAYERS, 1.2F, 0.7F);

        if (hp <= 0.0f) {
            // Destroyed — remove the tracking entry and collapse.
            UUID ownerId = volcano.getOwnerId();
            if (ownerId != null) {
                VolcanoInstance inst = VOLCANOES.get(ownerId);
                if (inst != null && inst.entity == volcano) {
                    VOLCANOES.remove(ownerId);
                }
            }
            collapseVolcano(level, volcano, owner);
        }
        return true;
    }

    /** Resolves the online owner of the volcano. */
    private static ServerPlayer getVolcanoOwner(ServerLevel level, VolcanoEntity volcano) {
        UUID ownerId = volcano.getOwnerId();
        return ownerId != null ? level.getServer().getPlayerList().getPlayer(ownerId) : null;
    }

    /** Damages volcanoes within the radius; onVolcanoHurt decides whether this attacker may hurt them. */
    private static void damageEnemyVolcanoes(ServerLevel level, Vec3 pos, double radius, ServerPlayer attacker, float damage) {
        if (attacker == null) return; // need a real source to classify vs allies
        AABB box = AABB.ofSize(pos, radius * 2 + 2, radius * 2 + 2, radius * 2 + 2);
        for (VolcanoEntity v : level.getEntitiesOfClass(VolcanoEntity.class, box, Entity::isAlive)) {
            if (v.getBoundingBox().getCenter().distanceTo(pos) > radius + 0.75) continue;
            v.hurt(level.damageSources().indirectMagic(attacker, attacker), damage);
        }
    }

    /** Whether a projectile passes through a volcano instead of hitting it: the owner's tracked
     *  fireballs/meteors and projectiles of the owner's allies pass; the rest hit it. */
    public static boolean shouldProjectilePassVolcano(Entity projectile, HitResult hit) {
        if (!(hit instanceof EntityHitResult ehr) || !(ehr.getEntity() instanceof VolcanoEntity volcano)) return false;
        if (projectile.level() instanceof ServerLevel sl) {
            UUID vOwner = volcano.getOwnerId();
            if (vOwner == null) return false;
            TrackedFireball tracked = TRACKED_FIREBALLS.get(projectile.getUUID());
            Entity shooter = null;
            if (tracked != null) {
                // The owner's own fireball/meteor always passes their volcano.
                if (tracked.owner().equals(vOwner)) return true;
                shooter = sl.getServer().getPlayerList().getPlayer(tracked.owner());
            } else {
                shooter = (projectile instanceof Projectile p) ? p.getOwner() : null;
            }
            ServerPlayer owner = getVolcanoOwner(sl, volcano);
            return shooter != null && owner != null && isVolcanoAlly(owner, shooter);
        }
        return false;
    }

    /** The owner, team or clan allies, and summons of the owner or its allies. */
    private static boolean isVolcanoAlly(ServerPlayer owner, Entity entity) {
        if (entity == null) return false;
        if (entity == owner || entity.getUUID().equals(owner.getUUID())) return true;
        if (entity instanceof LivingEntity le) {
            ServerLevel sl = owner.serverLevel();
            if (TeamManager.areAllies(owner, le) || ClanManager.areAllies(owner, le, sl)) return true;
            Player master = SummonManager.getSummonOwner(le);
            if (master == null) master = TeamManager.getOwner(le);
            if (master != null) {
                if (master.getUUID().equals(owner.getUUID())) return true;
                return TeamManager.areAllies(owner, master) || ClanManager.areAllies(owner, master, sl);
            }
        }
        return false;
    }

    /** Only melee-type damage (player / mob attacks) gets the aura bonus — spells, bows, AOE do not. */
    private static boolean isMeleeHit(DamageSource source) {
        return source.is(DamageTypes.PLAYER_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO);
    }

    // =====================================================================
    // ULTIMATE — METEOR RAIN (12 meteors on target area)
    // =====================================================================
    private static boolean useMeteorRain(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        double spanSec = 6.0;     // meteors drop over 6 sec

        // Ground target: where the player is LOOKING (ray-cast to the terrain), not under their feet.
        double maxLookDistance = 60.0;
        Vec3 eye = player.getEyePosition();
        Vec3 lookEnd = eye.add(player.getLookAngle().scale(maxLookDistance));
        BlockHitResult look = player.level().clip(new ClipContext(eye, lookEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 cx = (look.getType() == HitResult.Type.BLOCK) ? look.getLocation() : lookEnd;
        // Same base damage as the fireball (DamageCalculator) — full magic bonus on impact.
        float baseDmg = DamageCalculator.calculateDamage(player, ability);
        UUID owner = player.getUUID();
        double rDrop = ability.getRange(); // drop radius around the target point

        // Cast sound + spiral around the caster.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 0.6F);
        VfxUtil.spiral(level, player.position(), 1.2, 2.4, 2.5, VfxUtil.dustFade(VFX_CORE, VFX_EMBER, 1.4f));

        player.displayClientMessage(Component.translatable("message.sealedsouls.ability.vulcan.meteor_shower"), true);

        FeelUtil.windup(player, 4, VFX_CORE, () -> {
            // Telegraph the whole drop area, then schedule the meteors.
            VfxUtil.telegraph(level, cx.add(0, 0.2, 0), rDrop, 20, VfxUtil.dust(VFX_EMBER, 1.6f));
            CameraShakePacket.send(player, 1.2f, 10); // the caster feels the shower form
            RandomSource rand = player.getRandom();
            int total = 12 + StatGrowth.vulcanExtraMeteors(player); // extra meteors from stat growth
            for (int i = 0; i < total; i++) {
                final boolean last = (i == total - 1);
                long delay = (long)((spanSec * i / (total - 1)) * 20L);
                // random point inside the drop radius
                double ang = rand.nextDouble() * Math.PI * 2;
                double dist = rand.nextDouble() * rDrop;
                double mx = cx.x + Math.cos(ang) * dist;
                double mz = cx.z + Math.sin(ang) * dist;
                // Meteors are spawned later as SmallFireballs via the scheduled queue
                MeteorSchedule.schedule(level.getGameTime() + delay, mx, mz, owner, baseDmg, last, level.dimension());
            }
        });
        return true;
    }

    /** Stores queued meteor spawns. Consumed by tickMeteors. */
    private static final class MeteorSchedule {
        final long fireTick;
        final double x, z;
        final UUID owner;
        final float baseDamage;
        final boolean big;
        final ResourceKey<Level> dim;

        private MeteorSchedule(long fireTick, double x, double z, UUID owner, float baseDamage, boolean big, ResourceKey<Level> dim) {
            this.fireTick = fireTick;
            this.x = x;
            this.z = z;
            this.owner = owner;
            this.baseDamage = baseDamage;
            this.big = big;
            this.dim = dim;
        }

        static final List<MeteorSchedule> QUEUE = new CopyOnWriteArrayList<>();

        static void schedule(long fireTick, double x, double z, UUID owner, float baseDamage, boolean big, ResourceKey<Level> dim) {
            QUEUE.add(new MeteorSchedule(fireTick, x, z, owner, baseDamage, big, dim));
        }
    }

    /** Запускает запланированные метеориты этого измерения. */
    public static void tickMeteors(ServerLevel level) {
        if (MeteorSchedule.QUEUE.isEmpty()) return;
        long now = level.getGameTime();
        var it = MeteorSchedule.QUEUE.iterator();
        while (it.hasNext()) {
            MeteorSchedule s = it.next();
            if (s.dim != level.dimension()) continue;
            if (now < s.fireTick) continue;
            MeteorSchedule.QUEUE.remove(s);
            launchMeteor(level, s);
        }
    }

    private static void launchMeteor(ServerLevel level, MeteorSchedule s) {
        // Spawn 30 blocks above the ground, falling straight down
        BlockPos groundPos = findGroundLevel(level, (int)Math.round(s.x), (int)Math.round(s.z));
        double startY = groundPos.getY() + 30.0;
        Vec3 start = new Vec3(s.x, startY, s.z);
        // Fireball moves down — the big one falls faster
        double fallSpeed = s.big ? 2.2 : 1.8;
        Vec3 motion = new Vec3(0, -fallSpeed, 0);
        SmallFireball fb = new SmallFireball(level, start.x, start.y, start.z, motion);
        fb.setDeltaMovement(motion);

        // Lava burst at the spawn point of the big meteor
        if (s.big) {
            level.sendParticles(ParticleTypes.LAVA, start.x, start.y, start.z,
                    6, 0.4, 0.2, 0.4, 0.02);
        }

        // Telegraph the landing spot — impact zone ring fills over the whole flight.
        double hitRadius = s.big ? 4.0 : 3.0;
        int flightTicks = (int) Math.ceil((startY - groundPos.getY()) / fallSpeed);
        VfxUtil.telegraph(level, new Vec3(s.x, groundPos.getY() + 0.15, s.z), hitRadius,
                flightTicks, VfxUtil.dust(s.big ? VFX_CORE : VFX_EMBER, s.big ? 1.6f : 1.1f));

        TRACKED_FIREBALLS.put(fb.getUUID(), new TrackedFireball(s.owner,
                s.big ? 15.0f : s.baseDamage, true, s.big, hitRadius, start, 0.0, level.dimension()));
        level.addFreshEntity(fb);
    }

    private static BlockPos findGroundLevel(ServerLevel level, int x, int z) {
        return level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(x, 0, z));
    }

    /** Clears all per-player Vulcan state (breath, shield, fireballs, meteors, fire zones, rocks, volcano). */
    public static void clearPlayerState(ServerPlayer player) {
        UUID uuid = player.getUUID();
        BREATH_ACTIVE.remove(uuid);
        BREATH_TICK.remove(uuid);
        BREATH_LENGTH_MULT.remove(uuid);
        removeBreathSlow(player);
        // Drop the passive speed modifier with the player.
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(ASHEN_SPEED_MODIFIER);
        FIRE_SHIELD_NEXT_REGEN.remove(uuid);
        // Remove the Fire Shield passive shield (4 points, very long duration) so it doesn't
        // outlive the Vulcan state; shorter shields are left alone.
        if (PlayerSessionData.getShieldMax(player) == FIRE_SHIELD_AMOUNT
                && PlayerSessionData.getShieldDuration(player) > 20 * 60 * 60) {
            ShieldManager.removeShield(player);
        }
        // Reset the fireball charge pool.
        FIREBALL_CHARGES.remove(uuid);
        FIREBALL_NEXT_CHARGE.remove(uuid);
        if (!player.hasDisconnected()) sendFireballChargesSync(player);
        MeteorSchedule.QUEUE.removeIf(s -> s.owner.equals(uuid));
        FIRE_ZONES.removeIf(z -> z.owner.equals(uuid));
        VOLCANO_AURA.values().removeIf(a -> a.owner().equals(uuid));
        // Clear this player's fireballs and rocks in flight (real entities per level) and their volcano.
        for (ServerLevel sl : player.server.getAllLevels()) {
            var fit = TRACKED_FIREBALLS.entrySet().iterator();
            while (fit.hasNext()) {
                var e = fit.next();
                if (e.getValue().owner().equals(uuid) && e.getValue().dim() == sl.dimension()) {
                    Entity fb = sl.getEntity(e.getKey());
                    if (fb != null) fb.discard();
                    fit.remove();
                }
            }
            var rit = VOLCANO_ROCKS.entrySet().iterator();
            while (rit.hasNext()) {
                var e = rit.next();
                if (e.getValue() != sl.dimension()) continue;
                if (sl.getEntity(e.getKey()) instanceof VolcanoRockEntity rock
                        && uuid.equals(rock.getOwnerId())) {
                    rock.discard();
                    rit.remove();
                }
            }
        }
        VolcanoInstance v = VOLCANOES.remove(uuid);
        if (v != null && !v.entity.isRemoved()) v.entity.discard();
    }

    private static boolean isVulcan(Player player) {
        String charId = PlayerCharacterData.getCharacterForPlayer(player);
        return charId != null && charId.equalsIgnoreCase("vulcan");
    }

    /** Ally — skip friendly fire via AttackTargetFilter. */
    private static boolean isAlly(Player player, LivingEntity entity) {
        return AttackTargetFilter.shouldSkip(player, entity);
    }

    private static Ability findAbility(Player player, String abilityId) {
        Character character = CharacterRegistry.getCharacter("vulcan");
        if (character == null) return null;
        return character.getAbilities().stream()
                .filter(a -> a.getId().equals(abilityId))
                .findFirst().orElse(null);
    }

    // === Volcanic Wrath event handlers ===
    @EventBusSubscriber(modid = "sealedsouls")
    public static final class Events {
        private Events() {}

        /** Fire aura (VOLCANO_AURA): allies in the volcano's aura deal +15% melee damage and ignite the target. */
        @SubscribeEvent
        public static void onAuraMelee(LivingDamageEvent.Pre event) {
            if (VOLCANO_AURA.isEmpty()) return;
            DamageSource src = event.getSource();
            if (!(src.getEntity() instanceof LivingEntity attacker) || !isMeleeHit(src)) return;
            if (!(attacker.level() instanceof ServerLevel sl)) return;
            // Drop expired entries and entries from another dimension.
            AuraData aura = VOLCANO_AURA.get(attacker.getUUID());
            if (aura == null) return;
            if (aura.dim() != sl.dimension() || sl.getGameTime() > aura.expireTick()) { VOLCANO_AURA.remove(attacker.getUUID()); return; }
            ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(aura.owner());
            if (owner == null) return;
            LivingEntity target = event.getEntity();
            if (target == owner || isVolcanoAlly(owner, target)) return; // never buff hits on the owner or allies
            event.setNewDamage(event.getNewDamage() * (1.0f + VOLCANO_AURA_MELEE_BONUS));
            igniteEntity(owner, target, VOLCANO_AURA_IGNITE_SECONDS, VOLCANO_AURA_BURN_DPS);
            sl.sendParticles(ParticleTypes.FLAME, target.getX(), target.getY() + target.getBbHeight() * 0.6,
                    target.getZ(), 5, 0.2, 0.25, 0.2, 0.02);
        }

    }
}
