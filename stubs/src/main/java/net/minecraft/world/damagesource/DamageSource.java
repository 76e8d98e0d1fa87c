// Stand-in for Minecraft 1.21.1: DamageSource (type key, direct and causing entity, source position)
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    // Damage-type tags the stand-in knows: tag path -> damage type paths (minecraft namespace)
    private static final Map<String, Set<String>> TAGS = Map.ofEntries(
            Map.entry("bypasses_invulnerability", Set.of("out_of_world", "generic_kill")),
            Map.entry("bypasses_resistance", Set.of("out_of_world", "generic_kill")),
            Map.entry("bypasses_armor", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                    "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
                    "generic_kill", "sonic_boom", "outside_border")),
            Map.entry("bypasses_shield", Set.of("on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                    "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
                    "generic_kill", "sonic_boom", "outside_border", "falling_anvil", "falling_stalactite")),
            Map.entry("bypasses_effects", Set.of("starve")),
            Map.entry("bypasses_enchantments", Set.of("sonic_boom")),
            Map.entry("is_fall", Set.of("fall", "stalagmite")),
            Map.entry("is_projectile", Set.of("arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball",
                    "wither_skull", "thrown", "wind_charge", "spit")),
            Map.entry("is_fire", Set.of("in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball")),
            Map.entry("is_explosion", Set.of("fireworks", "explosion", "player_explosion", "bad_respawn_point")),
            Map.entry("is_freezing", Set.of("freeze")),
            Map.entry("is_drowning", Set.of("drown")),
            Map.entry("is_lightning", Set.of("lightning_bolt")),
            Map.entry("witch_resistant_to", Set.of("magic", "indirect_magic", "sonic_boom", "thorns")),
            Map.entry("no_knockback", Set.of("explosion", "player_explosion", "bad_respawn_point", "in_fire", "lightning_bolt",
                    "on_fire", "lava", "hot_floor", "in_wall", "cramming", "drown", "starve", "cactus", "fall", "fly_into_wall",
                    "out_of_world", "generic", "magic", "wither", "dragon_breath", "dry_out", "sweet_berry_bush", "freeze",
                    "stalagmite", "outside_border", "generic_kill", "campfire")),
            Map.entry("is_player_attack", Set.of("player_attack")),
            Map.entry("no_anger", Set.of("mob_attack_no_aggro")),
            Map.entry("always_most_significant_fall", Set.of("out_of_world")),
            Map.entry("no_impact", Set.of("drown")),
            Map.entry("damages_helmet", Set.of("falling_anvil", "falling_block", "falling_stalactite")));

    private static final Map<String, String> MSG_IDS = Map.ofEntries(
            Map.entry("in_fire", "inFire"), Map.entry("campfire", "inFire"), Map.entry("lightning_bolt", "lightningBolt"),
            Map.entry("on_fire", "onFire"), Map.entry("hot_floor", "hotFloor"), Map.entry("in_wall", "inWall"),
            Map.entry("fly_into_wall", "flyIntoWall"), Map.entry("out_of_world", "outOfWorld"), Map.entry("dragon_breath", "dragonBreath"),
            Map.entry("dry_out", "dryout"), Map.entry("sweet_berry_bush", "sweetBerryBush"), Map.entry("falling_block", "fallingBlock"),
            Map.entry("falling_anvil", "anvil"), Map.entry("falling_stalactite", "fallingStalactite"), Map.entry("mob_attack", "mob"),
            Map.entry("mob_attack_no_aggro", "mob"), Map.entry("player_attack", "player"), Map.entry("mob_projectile", "mob"),
            Map.entry("unattributed_fireball", "onFire"), Map.entry("wither_skull", "witherSkull"), Map.entry("indirect_magic", "indirectMagic"),
            Map.entry("player_explosion", "explosion.player"), Map.entry("bad_respawn_point", "badRespawnPoint"),
            Map.entry("outside_border", "outsideBorder"), Map.entry("generic_kill", "genericKill"), Map.entry("wind_charge", "mob"));

    private final ResourceKey<DamageType> key;
    private final DamageType type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.key = key;
        String path = key.location().getPath();
        // Exhaustion is always 0.1 here, while Minecraft takes it from the registered type, where
        // some, such as starve, use 0.
        this.type = new DamageType(MSG_IDS.getOrDefault(path, path), 0.1F);
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = position;
    }

    public DamageSource(ResourceKey<DamageType> key, Entity directEntity, Entity causingEntity) { this(key, directEntity, causingEntity, null); }

    public DamageSource(ResourceKey<DamageType> key, Vec3 position) { this(key, null, null, position); }

    public DamageSource(ResourceKey<DamageType> key, Entity entity) { this(key, entity, entity); }

    public DamageSource(ResourceKey<DamageType> key) { this(key, null, null, null); }

    public boolean isDirect() { return causingEntity == directEntity; }

    public boolean isIndirect() { return causingEntity != directEntity; }

    /** The entity responsible (the owner of a projectile, the attacker). */
    public Entity getEntity() { return causingEntity; }

    /** The entity that actually hit (the projectile, or the attacker itself). */
    public Entity getDirectEntity() { return directEntity; }

    /**
     * Only a living direct entity's main-hand item is returned, so a projectile gives null;
     * Minecraft asks the entity itself, letting arrows report their bow.
     */
    public ItemStack getWeaponItem() {
        return directEntity instanceof LivingEntity le ? le.getMainHandItem() : null;
    }

    public String getMsgId() { return type.msgId(); }

    public float getFoodExhaustion() { return type.exhaustion(); }

    public Component getLocalizedDeathMessage(LivingEntity living) {
        // No kill-credit ".player" variant or named-weapon ".item" variant is built, unlike
        // Minecraft.
        String s = "death.attack." + getMsgId();
        if (causingEntity == null && directEntity == null) return Component.translatable(s, living.getDisplayName());
        Component name = causingEntity == null ? directEntity.getDisplayName() : causingEntity.getDisplayName();
        return Component.translatable(s, living.getDisplayName(), name);
    }

    /**
     * Always uses the caused-by-living-non-player rule, whereas Minecraft picks the rule from the
     * type's scaling setting.
     */
    public boolean scalesWithDifficulty() { return causingEntity instanceof LivingEntity && !(causingEntity instanceof Player); }

    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.getAbilities().instabuild; }

    public Vec3 getSourcePosition() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.position() : null;
    }

    public Vec3 sourcePositionRaw() { return damageSourcePosition; }

    public boolean is(ResourceKey<DamageType> key) { return this.key.equals(key); }

    /**
     * Matches from the tag's own set, then from this class's table for minecraft ids; for example,
     * out_of_world is not listed in DamageTypeTags.BYPASSES_INVULNERABILITY but still matches
     * through the table.
     */
    public boolean is(TagKey<DamageType> tag) {
        if (tag.contains(key.location())) return true;
        ResourceLocation loc = tag.location();
        if (!"minecraft".equals(loc.getNamespace()) || !"minecraft".equals(key.location().getNamespace())) return false;
        Set<String> members = TAGS.get(loc.getPath());
        return members != null && members.contains(key.location().getPath());
    }

    public DamageType type() { return type; }

    public ResourceKey<DamageType> typeKey() { return key; }

    @Override
    public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
