// Stand-in for Minecraft 1.21.1: EntityType (factory, category, size; vanilla types registered in BuiltInRegistries.ENTITY_TYPE)
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;

/**
 * Only the types registered below exist in this stub's registry, so byString finds nothing for any
 * other vanilla entity id, unlike the game, which registers every vanilla type.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud",
            Builder.<AreaEffectCloud>of(AreaEffectCloud::new, MobCategory.MISC).fireImmune().sized(6.0F, 0.5F).clientTrackingRange(10));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand",
            Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F).eyeHeight(1.7775F).clientTrackingRange(10));
    public static final EntityType<Arrow> ARROW = register("arrow",
            Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).eyeHeight(0.13F).clientTrackingRange(4).updateInterval(20));
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon",
            Builder.<EnderDragon>of(EnderDragon::new, MobCategory.MONSTER).fireImmune().sized(16.0F, 8.0F).clientTrackingRange(10));
    public static final EntityType<Evoker> EVOKER = register("evoker",
            Builder.<Evoker>of(Evoker::new, MobCategory.MONSTER).sized(0.6F, 1.95F).clientTrackingRange(8));
    public static final EntityType<Fox> FOX = register("fox",
            Builder.<Fox>of(Fox::new, MobCategory.CREATURE).sized(0.6F, 0.7F).eyeHeight(0.4F).clientTrackingRange(8));
    public static final EntityType<Hoglin> HOGLIN = register("hoglin",
            Builder.<Hoglin>of(Hoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F).clientTrackingRange(8));
    public static final EntityType<Husk> HUSK = register("husk",
            Builder.<Husk>of(Husk::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<Illusioner> ILLUSIONER = register("illusioner",
            Builder.<Illusioner>of(Illusioner::new, MobCategory.MONSTER).sized(0.6F, 1.95F).clientTrackingRange(8));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F).clientTrackingRange(6).updateInterval(20));
    public static final EntityType<PolarBear> POLAR_BEAR = register("polar_bear",
            Builder.<PolarBear>of(PolarBear::new, MobCategory.CREATURE).sized(1.4F, 1.4F).clientTrackingRange(10));
    public static final EntityType<Ravager> RAVAGER = register("ravager",
            Builder.<Ravager>of(Ravager::new, MobCategory.MONSTER).sized(1.95F, 2.2F).clientTrackingRange(10));
    public static final EntityType<Silverfish> SILVERFISH = register("silverfish",
            Builder.<Silverfish>of(Silverfish::new, MobCategory.MONSTER).sized(0.4F, 0.3F).eyeHeight(0.13F).clientTrackingRange(8));
    public static final EntityType<Skeleton> SKELETON = register("skeleton",
            Builder.<Skeleton>of(Skeleton::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<Slime> SLIME = register("slime",
            Builder.<Slime>of(Slime::new, MobCategory.MONSTER).sized(0.52F, 0.52F).eyeHeight(0.325F).clientTrackingRange(10));
    public static final EntityType<SmallFireball> SMALL_FIREBALL = register("small_fireball",
            Builder.<SmallFireball>of(SmallFireball::new, MobCategory.MISC).sized(0.3125F, 0.3125F).clientTrackingRange(4).updateInterval(10));
    public static final EntityType<Spider> SPIDER = register("spider",
            Builder.<Spider>of(Spider::new, MobCategory.MONSTER).sized(1.4F, 0.9F).eyeHeight(0.65F).clientTrackingRange(8));
    public static final EntityType<Stray> STRAY = register("stray",
            Builder.<Stray>of(Stray::new, MobCategory.MONSTER).sized(0.6F, 1.99F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<Vex> VEX = register("vex",
            Builder.<Vex>of(Vex::new, MobCategory.MONSTER).fireImmune().sized(0.4F, 0.8F).eyeHeight(0.51875F).clientTrackingRange(8));
    public static final EntityType<Witch> WITCH = register("witch",
            Builder.<Witch>of(Witch::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.62F).clientTrackingRange(8));
    public static final EntityType<WitherBoss> WITHER = register("wither",
            Builder.<WitherBoss>of(WitherBoss::new, MobCategory.MONSTER).fireImmune().sized(0.9F, 3.5F).clientTrackingRange(10));
    public static final EntityType<WitherSkeleton> WITHER_SKELETON = register("wither_skeleton",
            Builder.<WitherSkeleton>of(WitherSkeleton::new, MobCategory.MONSTER).fireImmune().sized(0.7F, 2.4F).eyeHeight(2.1F).clientTrackingRange(8));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
            Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F).clientTrackingRange(8));
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).noSave().noSummon().sized(0.6F, 1.8F).eyeHeight(1.62F).clientTrackingRange(32).updateInterval(2));

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build(name));
    }

    // Entity-type tag membership the stand-in knows (tag id -> entity type ids)
    private static final java.util.Map<String, Set<String>> TAGS = java.util.Map.of(
            "c:bosses", Set.of("minecraft:ender_dragon", "minecraft:wither"),
            "minecraft:skeletons", Set.of("minecraft:skeleton", "minecraft:stray", "minecraft:wither_skeleton", "minecraft:skeleton_horse", "minecraft:bogged"),
            "minecraft:zombies", Set.of("minecraft:zombie", "minecraft:husk", "minecraft:drowned", "minecraft:zombie_villager", "minecraft:zombified_piglin", "minecraft:zombie_horse"),
            "minecraft:undead", Set.of("minecraft:zombie", "minecraft:husk", "minecraft:drowned", "minecraft:skeleton", "minecraft:stray", "minecraft:wither_skeleton", "minecraft:wither", "minecraft:phantom"),
            "minecraft:arrows", Set.of("minecraft:arrow", "minecraft:spectral_arrow"),
            "minecraft:illager", Set.of("minecraft:evoker", "minecraft:illusioner", "minecraft:pillager", "minecraft:vindicator"));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String buildId;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon, boolean fireImmune,
                      EntityDimensions dimensions, int clientTrackingRange, int updateInterval, String buildId) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.buildId = buildId;
    }

    public static ResourceLocation getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    public static java.util.Optional<EntityType<?>> byString(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(rl)) return java.util.Optional.empty();
        return java.util.Optional.ofNullable(BuiltInRegistries.ENTITY_TYPE.get(rl));
    }

    /** New entity of this type in the level, or null when the type cannot be created (e.g. players). */
    public T create(Level level) {
        // No feature-flag check here; the game returns null for a type that is not enabled in the
        // level's features.
        return factory.create(this, level);
    }

    /**
     * Creates the entity at the block's bottom center with a random yaw, finalizes a mob's spawn through
     * EventHooks.finalizeMobSpawn (FinalizeSpawnEvent) and adds it to the level. Null when it cannot be created
     * or the spawn was cancelled.
     */
    public T spawn(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, MobSpawnType spawnType) {
        T entity = create(level);
        if (entity == null) return null;
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            net.neoforged.neoforge.event.EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(mob.blockPosition()), spawnType, null);
            if (mob.isSpawnCancelled()) return null;
        }
        // Adds without passengers and returns null when the level refuses the entity; the game
        // adds passengers too, plays a mob's ambient sound and returns the entity regardless.
        return level.addFreshEntity(entity) ? entity : null;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        // Outside tags the stub's TagKey already holds, membership comes from the fixed TAGS
        // table, not from loaded data-pack tag files as in the game.
        ResourceLocation key = getKey(this);
        if (tag.contains(key)) return true;
        Set<String> members = TAGS.get(tag.location().toString());
        return key != null && members != null && members.contains(key.toString());
    }

    public boolean canSerialize() { return serialize; }

    public boolean canSummon() { return summon; }

    public boolean fireImmune() { return fireImmune; }

    public MobCategory getCategory() { return category; }

    public EntityDimensions getDimensions() { return dimensions; }

    public float getWidth() { return dimensions.width(); }

    public float getHeight() { return dimensions.height(); }

    public int clientTrackingRange() { return clientTrackingRange; }

    public int updateInterval() { return updateInterval; }

    public String getDescriptionId() {
        // An unregistered type with no build id gives entity.unregistered, where the game gives
        // entity.unregistered_sadface; here the build id is used when the registry has no key.
        if (descriptionId == null) {
            ResourceLocation key = getKey(this);
            if (key == null && buildId != null) key = buildId.contains(":") ? ResourceLocation.parse(buildId) : ResourceLocation.withDefaultNamespace(buildId);
            descriptionId = key == null ? "entity.unregistered" : "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    /** Vanilla types fall back to their English name (no vanilla language file in the stand-in). */
    public Component getDescription() {
        String id = getDescriptionId();
        if (id.startsWith("entity.minecraft.")) return Component.translatableWithFallback(id, englishName(id.substring(17)));
        return Component.translatable(id);
    }

    /** Stand-in: "wither_skeleton" -> "Wither Skeleton". */
    public static String englishName(String path) {
        StringBuilder sb = new StringBuilder();
        for (String w : path.split("[_.]")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    public String toShortString() {
        ResourceLocation key = getKey(this);
        return key == null ? String.valueOf(buildId) : key.getPath();
    }

    @Override
    public String toString() { return getDescriptionId(); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private Float eyeHeight;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
            // MISC types start unsummonable here, so canSummon is false for items, arrows and
            // armor stands; the game's builder starts every type summonable until noSummon is
            // called.
            this.summon = category != MobCategory.MISC;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) { return new Builder<>((type, level) -> null, category); }

        public Builder<T> sized(float width, float height) {
            dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        /**
         * Kept apart and applied only in build, so calling sized after eyeHeight keeps the eye
         * height; the game applies it to the current dimensions at once, and a later sized call
         * replaces it.
         */
        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /**
         * This setter and the others below that only return this ignore their arguments; the real
         * builder stores passenger attachments, offsets, spawn scale, immune blocks, far-spawn and
         * velocity-update settings.
         */
        public Builder<T> passengerAttachments(float... offsets) { return this; }

        public Builder<T> ridingOffset(float offset) { return this; }

        public Builder<T> nameTagOffset(float offset) { return this; }

        public Builder<T> spawnDimensionsScale(float scale) { return this; }

        public Builder<T> noSummon() { summon = false; return this; }

        public Builder<T> noSave() { serialize = false; return this; }

        public Builder<T> fireImmune() { fireImmune = true; return this; }

        public Builder<T> immuneTo(net.minecraft.world.level.block.Block... blocks) { return this; }

        public Builder<T> canSpawnFarFromPlayer() { return this; }

        public Builder<T> clientTrackingRange(int range) { clientTrackingRange = range; return this; }

        public Builder<T> updateInterval(int interval) { updateInterval = interval; return this; }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) { return this; }

        public EntityType<T> build(String id) {
            EntityDimensions dims = eyeHeight == null ? dimensions : dimensions.withEyeHeight(eyeHeight);
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dims, clientTrackingRange, updateInterval, id);
        }
    }
}
