/*
 * Declares the mod's custom entity types in one deferred register under the sealedsouls namespace.
 * Each one is exposed as a Supplier that yields the built EntityType only after NeoForge has
 * filled the registry. The builder lambdas run when the register is processed, so calling get() on
 * any field before then throws; other code should keep the Supplier and resolve it when needed.
 * register must be handed the mod event bus, or none of these types exist at runtime. Sizes are
 * hitbox width and height in blocks, tracking range is in chunks, and update interval is the
 * number of ticks between position syncs to clients.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.boss.CinematicCameraEntity;
import com.lanletix.sealedsouls.boss.FrostWispEntity;
import com.lanletix.sealedsouls.boss.GuardianOrbEntity;
import com.lanletix.sealedsouls.boss.IceEffects;
import com.lanletix.sealedsouls.boss.IcePillarEntity;
import com.lanletix.sealedsouls.boss.IceServantEntity;
import com.lanletix.sealedsouls.boss.IceShardEntity;
import com.lanletix.sealedsouls.boss.IsoldeCloneEntity;
import com.lanletix.sealedsouls.boss.IsoldeEntity;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModEntities {
    /**
     * Bound to the vanilla entity-type registry. The string is the namespace that prefixes every
     * name passed to register below, and each build call repeats it so the key passed to build
     * matches the registry name.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(BuiltInRegistries.ENTITY_TYPE, "sealedsouls");

    /**
     * Zombie-sized 0.6 by 1.95 box in the MONSTER category. No tracking range or update interval
     * is set, so the builder's defaults apply, as they do for the skeleton and husk.
     */
    public static final Supplier<EntityType<SummonedZombie>> SUMMONED_ZOMBIE =
            ENTITIES.register("summoned_zombie", () ->
                    EntityType.Builder.of(SummonedZombie::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.95f)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "summoned_zombie").toString()));

    /**
     * Height 1.99 gives the skeleton a slightly taller box than the zombie and husk variants,
     * which use 1.95.
     */
    public static final Supplier<EntityType<SummonedSkeleton>> SUMMONED_SKELETON =
            ENTITIES.register("summoned_skeleton", () ->
                    EntityType.Builder.of(SummonedSkeleton::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.99f)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "summoned_skeleton").toString()));

    public static final Supplier<EntityType<SummonedHusk>> SUMMONED_HUSK =
            ENTITIES.register("summoned_husk", () ->
                    EntityType.Builder.of(SummonedHusk::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.95f)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "summoned_husk").toString()));

    /**
     * MISC category with a 48-chunk tracking range, so clients far beyond normal view distance
     * still receive it; position syncs keep the default interval.
     */
    public static final Supplier<EntityType<IllusionEntity>> ILLUSION_ENTITY =
            ENTITIES.register("illusion_entity", () ->
                    EntityType.Builder.<IllusionEntity>of(IllusionEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f)
                            .clientTrackingRange(48)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "illusion_entity").toString()));

    /**
     * updateInterval(1) sends the position every tick, which a small, fast spear needs to move
     * smoothly on clients; most projectile-like types below repeat this setting.
     */
    public static final Supplier<EntityType<JusticeSpearEntity>> JUSTICE_SPEAR =
            ENTITIES.register("justice_spear", () ->
                    EntityType.Builder.<JusticeSpearEntity>of(JusticeSpearEntity::new, MobCategory.MISC)
                            .sized(0.3f, 0.3f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "justice_spear").toString()));

    /**
     * Uses the spear's tracking setup but a body-sized 0.6 by 1.2 box.
     */
    public static final Supplier<EntityType<BlockShieldEntity>> BLOCK_SHIELD =
            ENTITIES.register("block_shield", () ->
                    EntityType.Builder.<BlockShieldEntity>of(BlockShieldEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.2f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "block_shield").toString()));

    /**
     * Thin 0.2-block segments tracked from 64 chunks, the largest range used in this class, shared
     * only with the swarm types and the companion.
     */
    public static final Supplier<EntityType<LightningChainSegmentEntity>> LIGHTNING_CHAIN_SEGMENT =
            ENTITIES.register("lightning_chain_segment", () ->
                    EntityType.Builder.<LightningChainSegmentEntity>of(LightningChainSegmentEntity::new, MobCategory.MISC)
                            .sized(0.2f, 0.2f)
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "lightning_chain_segment").toString()));

    /**
     * Reuses LightningChainSegmentEntity as its class, so tongue segments run the same code as
     * lightning segments and differ only in the 0.15 box, the 32-chunk range and the registry
     * name. Code that must tell the two apart has to compare the EntityType, not the Java class.
     */
    public static final Supplier<EntityType<LightningChainSegmentEntity>> TONGUE_SEGMENT =
            ENTITIES.register("tongue_segment", () ->
                    EntityType.Builder.<LightningChainSegmentEntity>of(LightningChainSegmentEntity::new, MobCategory.MISC)
                            .sized(0.15f, 0.15f)
                            .clientTrackingRange(32)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "tongue_segment").toString()));

    public static final Supplier<EntityType<StormOrbEntity>> STORM_ORB =
            ENTITIES.register("storm_orb", () ->
                    EntityType.Builder.<StormOrbEntity>of(StormOrbEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "storm_orb").toString()));

    /**
     * Tracked from only 16 chunks, so players farther away never receive these small orbs.
     */
    public static final Supplier<EntityType<EssenceOrbEntity>> ESSENCE_ORB =
            ENTITIES.register("essence_orb", () ->
                    EntityType.Builder.<EssenceOrbEntity>of(EssenceOrbEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .clientTrackingRange(16)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "essence_orb").toString()));

    /**
     * The satellite and the blob below have identical box and tracking settings; only the
     * constructor differs.
     */
    public static final Supplier<EntityType<GravitySatelliteEntity>> GRAVITY_SATELLITE =
            ENTITIES.register("gravity_satellite", () ->
                    EntityType.Builder.<GravitySatelliteEntity>of(GravitySatelliteEntity::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "gravity_satellite").toString()));

    public static final Supplier<EntityType<GravityBlobEntity>> GRAVITY_BLOB =
            ENTITIES.register("gravity_blob", () ->
                    EntityType.Builder.<GravityBlobEntity>of(GravityBlobEntity::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "gravity_blob").toString()));

    public static final Supplier<EntityType<SingularityZoneEntity>> SINGULARITY_ZONE =
            ENTITIES.register("singularity_zone", () ->
                    EntityType.Builder.<SingularityZoneEntity>of(SingularityZoneEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "singularity_zone").toString()));

    /**
     * The volcano and its rocks share the 48-chunk, every-tick tracking, so erupting rocks and
     * their source stay visible together.
     */
    public static final Supplier<EntityType<VolcanoEntity>> VOLCANO =
            ENTITIES.register("volcano", () ->
                    EntityType.Builder.<VolcanoEntity>of(VolcanoEntity::new, MobCategory.MISC)
                            .sized(1.5f, 1.5f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "volcano").toString()));

    public static final Supplier<EntityType<VolcanoRockEntity>> VOLCANO_ROCK =
            ENTITIES.register("volcano_rock", () ->
                    EntityType.Builder.<VolcanoRockEntity>of(VolcanoRockEntity::new, MobCategory.MISC)
                            .sized(0.3f, 0.3f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "volcano_rock").toString()));

    /**
     * Player-sized NPC with no updateInterval, so its position syncs at the builder's default rate
     * rather than every tick.
     */
    public static final Supplier<EntityType<TraderNpcEntity>> TRADER_NPC =
            ENTITIES.register("trader_npc", () ->
                    EntityType.Builder.<TraderNpcEntity>of(TraderNpcEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.95f)
                            .clientTrackingRange(32)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "trader_npc").toString()));

    /**
     * Unlike the katana and other combat types that follow, this one has no noSave, so it is
     * written to chunk data when its chunk is saved.
     */
    public static final Supplier<EntityType<SakuraSlashEntity>> SAKURA_SLASH =
            ENTITIES.register("sakura_slash", () ->
                    EntityType.Builder.<SakuraSlashEntity>of(SakuraSlashEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "sakura_slash").toString()));

    /**
     * The 14 by 2.4 box is a wide, flat sweep. noSave keeps it out of chunk data, so a slash still
     * alive when its chunk unloads is not restored.
     */
    public static final Supplier<EntityType<KatanaSlashEntity>> KATANA_SLASH =
            ENTITIES.register("katana_slash", () ->
                    EntityType.Builder.<KatanaSlashEntity>of(KatanaSlashEntity::new, MobCategory.MISC)
                            .sized(14f, 2.4f)
                            .noSave()
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "katana_slash").toString()));

    public static final Supplier<EntityType<ThrownKatanaEntity>> THROWN_KATANA =
            ENTITIES.register("thrown_katana", () ->
                    EntityType.Builder.<ThrownKatanaEntity>of(ThrownKatanaEntity::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f)
                            .noSave()
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "thrown_katana").toString()));

    /**
     * The 0.4 by 0.4 size matches the 0.4 cube that PetalProjectileEntity builds in
     * makeBoundingBox. noSave agrees with that class's empty save methods.
     */
    public static final Supplier<EntityType<PetalProjectileEntity>> PETAL_PROJECTILE =
            ENTITIES.register("petal_projectile", () ->
                    EntityType.Builder.<PetalProjectileEntity>of(PetalProjectileEntity::new, MobCategory.MISC)
                            .sized(0.4f, 0.4f)
                            .noSave()
                            .clientTrackingRange(48)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "petal_projectile").toString()));

    public static final Supplier<EntityType<SwarmRocketEntity>> SWARM_ROCKET =
            ENTITIES.register("swarm_rocket", () ->
                    EntityType.Builder.<SwarmRocketEntity>of(SwarmRocketEntity::new, MobCategory.MISC)
                            .sized(0.25f, 0.25f)
                            .noSave()
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_rocket").toString()));

    /**
     * Also noSave, so a companion alive when its chunk is saved is not restored from chunk data.
     */
    public static final Supplier<EntityType<CompanionEntity>> COMPANION =
            ENTITIES.register("companion", () ->
                    EntityType.Builder.<CompanionEntity>of(CompanionEntity::new, MobCategory.MISC)
                            .sized(0.7f, 0.7f)
                            .noSave()
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "companion").toString()));

    public static final Supplier<EntityType<SwarmDroneEntity>> SWARM_DRONE =
            ENTITIES.register("swarm_drone", () ->
                    EntityType.Builder.<SwarmDroneEntity>of(SwarmDroneEntity::new, MobCategory.MISC)
                            .sized(0.7f, 0.6f)
                            .noSave()
                            .clientTrackingRange(64)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_drone").toString()));

    /**
     * updateInterval(2) halves position syncs compared with the other swarm types; it is the only
     * interval of 2 in this class.
     */
    public static final Supplier<EntityType<SwarmHologramEntity>> SWARM_HOLOGRAM =
            ENTITIES.register("swarm_hologram", () ->
                    EntityType.Builder.<SwarmHologramEntity>of(SwarmHologramEntity::new, MobCategory.MISC)
                            .sized(0.6f, 1.8f)
                            .noSave()
                            .clientTrackingRange(64)
                            .updateInterval(2)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm_hologram").toString()));

    /**
     * The boss uses a tall 0.9 by 3.0 box with a 10-chunk range. It is the only type from the boss
     * package registered here without noSave, so after a reload only the boss itself can come back
     * from chunk data.
     */
    public static final Supplier<EntityType<IsoldeEntity>> ISOLDE =
            ENTITIES.register("isolde", () ->
                    EntityType.Builder.<IsoldeEntity>of(IsoldeEntity::new, MobCategory.MONSTER)
                            .sized(0.9f, 3.0f)
                            .clientTrackingRange(10)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "isolde").toString()));

    /**
     * Servants track from 8 chunks, less than the boss's 10, and are never saved.
     */
    public static final Supplier<EntityType<IceServantEntity>> ICE_SERVANT =
            ENTITIES.register("ice_servant", () ->
                    EntityType.Builder.<IceServantEntity>of(IceServantEntity::new, MobCategory.MONSTER)
                            .sized(0.6f, 1.95f).noSave()
                            .clientTrackingRange(8)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_servant").toString()));

    public static final Supplier<EntityType<GuardianOrbEntity>> GUARDIAN_ORB =
            ENTITIES.register("guardian_orb", () ->
                    EntityType.Builder.<GuardianOrbEntity>of(GuardianOrbEntity::new, MobCategory.MONSTER)
                            .sized(0.7f, 0.7f).noSave()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "guardian_orb").toString()));

    /**
     * Same box and range as the boss, so a clone cannot be told apart from the real one by size.
     */
    public static final Supplier<EntityType<IsoldeCloneEntity>> ISOLDE_CLONE =
            ENTITIES.register("isolde_clone", () ->
                    EntityType.Builder.<IsoldeCloneEntity>of(IsoldeCloneEntity::new, MobCategory.MONSTER)
                            .sized(0.9f, 3.0f).noSave()
                            .clientTrackingRange(10)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "isolde_clone").toString()));

    /**
     * At 4.5 blocks, the tallest box in this class.
     */
    public static final Supplier<EntityType<IcePillarEntity>> ICE_PILLAR =
            ENTITIES.register("ice_pillar", () ->
                    EntityType.Builder.<IcePillarEntity>of(IcePillarEntity::new, MobCategory.MISC)
                            .sized(1.6f, 4.5f).noSave()
                            .clientTrackingRange(10)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_pillar").toString()));

    public static final Supplier<EntityType<IceShardEntity>> ICE_SHARD =
            ENTITIES.register("ice_shard", () ->
                    EntityType.Builder.<IceShardEntity>of(IceShardEntity::new, MobCategory.MISC)
                            .sized(0.3f, 0.3f).noSave()
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_shard").toString()));

    public static final Supplier<EntityType<FrostWispEntity>> FROST_WISP =
            ENTITIES.register("frost_wisp", () ->
                    EntityType.Builder.<FrostWispEntity>of(FrostWispEntity::new, MobCategory.MONSTER)
                            .sized(0.7f, 0.7f).noSave()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "frost_wisp").toString()));

    /**
     * Each nested IceEffects class needs its own EntityType and registry name, even though they
     * share an outer class.
     */
    public static final Supplier<EntityType<IceEffects.Spike>> ICE_SPIKE =
            ENTITIES.register("ice_spike", () ->
                    EntityType.Builder.<IceEffects.Spike>of(IceEffects.Spike::new, MobCategory.MISC)
                            .sized(0.5f, 1.2f).noSave()
                            .clientTrackingRange(10)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_spike").toString()));

    public static final Supplier<EntityType<IceEffects.Icicle>> ICICLE =
            ENTITIES.register("icicle", () ->
                    EntityType.Builder.<IceEffects.Icicle>of(IceEffects.Icicle::new, MobCategory.MISC)
                            .sized(0.4f, 1.0f).noSave()
                            .clientTrackingRange(10)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "icicle").toString()));

    public static final Supplier<EntityType<IceEffects.Ring>> ICE_RING =
            ENTITIES.register("ice_ring", () ->
                    EntityType.Builder.<IceEffects.Ring>of(IceEffects.Ring::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f).noSave()
                            .clientTrackingRange(10)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_ring").toString()));

    /**
     * Of the four IceEffects types, only the beam syncs every tick; spike, icicle and ring keep
     * the default interval.
     */
    public static final Supplier<EntityType<IceEffects.Beam>> ICE_BEAM =
            ENTITIES.register("ice_beam", () ->
                    EntityType.Builder.<IceEffects.Beam>of(IceEffects.Beam::new, MobCategory.MISC)
                            .sized(0.5f, 0.5f).noSave()
                            .clientTrackingRange(10)
                            .updateInterval(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "ice_beam").toString()));

    /**
     * eyeHeight 1.62 puts the viewpoint at standing player eye height above a tiny 0.1 box.
     * noSummon keeps it out of the /summon command, and a 1-chunk range limits the clients that
     * receive it to those close by.
     */
    public static final Supplier<EntityType<CinematicCameraEntity>> CINEMATIC_CAMERA =
            ENTITIES.register("cinematic_camera", () ->
                    EntityType.Builder.<CinematicCameraEntity>of(CinematicCameraEntity::new, MobCategory.MISC)
                            .sized(0.1f, 0.1f)
                            .eyeHeight(1.62f)
                            .noSave()
                            .noSummon()
                            .clientTrackingRange(1)
                            .build(ResourceLocation.fromNamespaceAndPath("sealedsouls", "cinematic_camera").toString()));

    /**
     * Call once with the mod event bus so that ENTITIES receives the registry event; the Suppliers
     * above resolve only after that has happened.
     */
    public static void register(IEventBus eventBus) {
        ENTITIES.register(eventBus);
    }
}
