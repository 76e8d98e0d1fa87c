// Stand-in for Minecraft 1.21.1: damage-type tags the mod names (members = vanilla damage type ids).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    /**
     * Membership here is fixed in code, whereas Minecraft fills these tags from data packs;
     * DamageSource.is also checks its own table, so a type can match a tag without being listed
     * here.
     */
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability")
            .addMembers("minecraft:fell_out_of_world", "minecraft:generic_kill");
    public static final TagKey<DamageType> IS_FALL = create("is_fall")
            .addMembers("minecraft:fall", "minecraft:stalagmite");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile")
            .addMembers("minecraft:arrow", "minecraft:trident", "minecraft:mob_projectile", "minecraft:unattributed_fireball",
                    "minecraft:fireball", "minecraft:wither_skull", "minecraft:thrown", "minecraft:spit", "minecraft:wind_charge");

    public static final TagKey<DamageType> IS_FIRE = create("is_fire")
            .addMembers("minecraft:in_fire", "minecraft:campfire", "minecraft:on_fire", "minecraft:lava", "minecraft:hot_floor",
                    "minecraft:unattributed_fireball", "minecraft:fireball");
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion")
            .addMembers("minecraft:explosion", "minecraft:player_explosion", "minecraft:bad_respawn_point", "minecraft:fireworks");
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor")
            .addMembers("minecraft:on_fire", "minecraft:in_wall", "minecraft:cramming", "minecraft:drown", "minecraft:fly_into_wall",
                    "minecraft:generic", "minecraft:wither", "minecraft:dragon_breath", "minecraft:starve", "minecraft:fall",
                    "minecraft:freeze", "minecraft:stalagmite", "minecraft:magic", "minecraft:indirect_magic", "minecraft:fell_out_of_world",
                    "minecraft:generic_kill", "minecraft:sonic_boom", "minecraft:outside_border");
    public static final TagKey<DamageType> BYPASSES_EFFECTS = create("bypasses_effects").addMembers("minecraft:starve");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance")
            .addMembers("minecraft:fell_out_of_world", "minecraft:generic_kill");
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");
    /**
     * Holds just the two falling types, unlike Minecraft, where this tag also takes in every
     * bypasses_armor type; DamageSource.is still matches those through its own table.
     */
    public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield")
            .addMembers("minecraft:falling_anvil", "minecraft:falling_stalactite");
    public static final TagKey<DamageType> NO_ANGER = create("no_anger").addMembers("minecraft:mob_attack_no_aggro");
    public static final TagKey<DamageType> NO_KNOCKBACK = create("no_knockback")
            .addMembers("minecraft:explosion", "minecraft:player_explosion", "minecraft:bad_respawn_point", "minecraft:in_fire",
                    "minecraft:lightning_bolt", "minecraft:on_fire", "minecraft:lava", "minecraft:hot_floor", "minecraft:in_wall",
                    "minecraft:cramming", "minecraft:drown", "minecraft:starve", "minecraft:cactus", "minecraft:fall",
                    "minecraft:fly_into_wall", "minecraft:fell_out_of_world", "minecraft:generic", "minecraft:magic", "minecraft:wither",
                    "minecraft:dragon_breath", "minecraft:dry_out", "minecraft:sweet_berry_bush", "minecraft:freeze",
                    "minecraft:stalagmite", "minecraft:outside_border", "minecraft:generic_kill", "minecraft:campfire");
    public static final TagKey<DamageType> IS_LIGHTNING = create("is_lightning").addMembers("minecraft:lightning_bolt");
    public static final TagKey<DamageType> IS_FREEZING = create("is_freezing").addMembers("minecraft:freeze");
    public static final TagKey<DamageType> WITCH_RESISTANT_TO = create("witch_resistant_to")
            .addMembers("minecraft:magic", "minecraft:indirect_magic", "minecraft:sonic_boom", "minecraft:thorns");

    public static TagKey<DamageType> create(String name) {
        return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
