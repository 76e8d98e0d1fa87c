// Stand-in for Minecraft 1.21.1: the vanilla sound events the mod names (registered on class init).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Declares and registers only these sounds, while the game's class covers every vanilla sound
 * event.
 */
public final class SoundEvents {
    private SoundEvents() {}

    /**
     * Many ids here join the last parts with an underscore where the game uses a dot, so their
     * registry names differ from vanilla's. For example, "block.glass_break" stands for the game's
     * "block.glass.break" and "item.armor_equip_iron" for "item.armor.equip_iron". A few, such as
     * "entity.arrow.hit", "entity.generic.explode" and "ui.button.click", do match.
     */
    public static final SoundEvent ALLAY_AMBIENT_WITH_ITEM = register("entity.allay_ambient_with_item");
    public static final Holder.Reference<SoundEvent> AMBIENT_CAVE = registerForHolder("ambient.cave");
    public static final SoundEvent AMETHYST_BLOCK_BREAK = register("block.amethyst_block_break");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("block.amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("block.amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_BREAK = register("block.amethyst_cluster_break");
    public static final SoundEvent AMETHYST_CLUSTER_HIT = register("block.amethyst_cluster_hit");
    public static final SoundEvent AMETHYST_CLUSTER_PLACE = register("block.amethyst_cluster_place");
    public static final SoundEvent ANVIL_LAND = register("block.anvil_land");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = registerForHolder("item.armor_equip_iron");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_NETHERITE = registerForHolder("item.armor_equip_netherite");
    public static final SoundEvent ARROW_HIT = register("entity.arrow.hit");
    public static final SoundEvent ARROW_SHOOT = register("entity.arrow.shoot");
    public static final SoundEvent AZALEA_LEAVES_HIT = register("block.azalea_leaves_hit");
    public static final SoundEvent BASALT_BREAK = register("block.basalt_break");
    public static final SoundEvent BASALT_HIT = register("block.basalt_hit");
    public static final SoundEvent BEACON_ACTIVATE = register("block.beacon_activate");
    public static final SoundEvent BEACON_POWER_SELECT = register("block.beacon_power_select");
    public static final SoundEvent BLAZE_SHOOT = register("entity.blaze_shoot");
    public static final SoundEvent CHAIN_PLACE = register("block.chain_place");
    public static final SoundEvent CHERRY_LEAVES_BREAK = register("block.cherry_leaves_break");
    public static final SoundEvent CHORUS_FRUIT_TELEPORT = register("entity.chorus_fruit_teleport");
    public static final SoundEvent ELDER_GUARDIAN_AMBIENT = register("entity.elder_guardian_ambient");
    public static final SoundEvent ELDER_GUARDIAN_CURSE = register("entity.elder_guardian_curse");
    public static final SoundEvent ENDERMAN_TELEPORT = register("entity.enderman_teleport");
    public static final SoundEvent ENDER_DRAGON_FLAP = register("entity.ender_dragon_flap");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("entity.ender_dragon_growl");
    public static final SoundEvent ENDER_DRAGON_SHOOT = register("entity.ender_dragon_shoot");
    public static final SoundEvent EVOKER_CAST_SPELL = register("entity.evoker_cast_spell");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = register("entity.evoker_prepare_attack");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = register("entity.evoker_prepare_summon");
    public static final SoundEvent EVOKER_PREPARE_WOLOLO = register("entity.evoker_prepare_wololo");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb_pickup");
    public static final SoundEvent FIRECHARGE_USE = register("item.firecharge_use");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST_FAR = register("entity.firework_rocket_large_blast_far");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("entity.firework_rocket_launch");
    public static final SoundEvent FIRE_AMBIENT = register("block.fire_ambient");
    public static final SoundEvent FIRE_EXTINGUISH = register("block.fire_extinguish");
    public static final SoundEvent FOX_BITE = register("entity.fox_bite");
    public static final SoundEvent FROG_TONGUE = register("entity.frog_tongue");
    public static final SoundEvent GENERIC_EAT = register("entity.generic_eat");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = registerForHolder("entity.generic.explode");
    public static final SoundEvent GENERIC_SMALL_FALL = register("entity.generic_small_fall");
    public static final SoundEvent GLASS_BREAK = register("block.glass_break");
    public static final SoundEvent GLASS_HIT = register("block.glass_hit");
    public static final SoundEvent GLASS_PLACE = register("block.glass_place");
    public static final SoundEvent HOGLIN_ANGRY = register("entity.hoglin_angry");
    public static final SoundEvent ILLUSIONER_CAST_SPELL = register("entity.illusioner_cast_spell");
    public static final SoundEvent ILLUSIONER_MIRROR_MOVE = register("entity.illusioner_mirror_move");
    public static final SoundEvent ILLUSIONER_PREPARE_MIRROR = register("entity.illusioner_prepare_mirror");
    public static final SoundEvent ITEM_BREAK = register("item.item_break");
    public static final SoundEvent ITEM_PICKUP = register("item.item_pickup");
    public static final SoundEvent LAVA_POP = register("block.lava_pop");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("entity.lightning_bolt_impact");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("entity.lightning_bolt_thunder");
    public static final SoundEvent PHANTOM_AMBIENT = register("entity.phantom_ambient");
    public static final SoundEvent PHANTOM_DEATH = register("entity.phantom_death");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("entity.player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("entity.player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("entity.player_attack_sweep");
    public static final SoundEvent PLAYER_ATTACK_WEAK = register("entity.player_attack_weak");
    public static final SoundEvent PLAYER_HURT_FREEZE = register("entity.player_hurt_freeze");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player_levelup");
    public static final SoundEvent POINTED_DRIPSTONE_LAND = register("block.pointed_dripstone_land");
    public static final SoundEvent POLAR_BEAR_WARNING = register("entity.polar_bear_warning");
    public static final SoundEvent POWDER_SNOW_PLACE = register("block.powder_snow_place");
    public static final Holder.Reference<SoundEvent> RAID_HORN = registerForHolder("event.raid.horn");
    public static final SoundEvent RAVAGER_ROAR = register("entity.ravager_roar");
    public static final SoundEvent SHIELD_BLOCK = register("entity.shield_block");
    public static final SoundEvent SHIELD_BREAK = register("entity.shield_break");
    public static final SoundEvent SKELETON_AMBIENT = register("entity.skeleton_ambient");
    public static final SoundEvent SLIME_ATTACK = register("entity.slime_attack");
    public static final SoundEvent SLIME_BLOCK_BREAK = register("block.slime_block_break");
    public static final SoundEvent SLIME_SQUISH = register("entity.slime_squish");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = registerForHolder("particle.soul_escape");
    public static final SoundEvent SPIDER_AMBIENT = register("entity.spider_ambient");
    public static final SoundEvent TOTEM_USE = register("entity.totem_use");
    public static final SoundEvent TRIDENT_HIT = register("item.trident_hit");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_1 = registerForHolder("item.trident_riptide_1");
    public static final Holder.Reference<SoundEvent> TRIDENT_RIPTIDE_2 = registerForHolder("item.trident_riptide_2");
    public static final Holder.Reference<SoundEvent> TRIDENT_THROW = registerForHolder("item.trident_throw");
    public static final Holder.Reference<SoundEvent> TRIDENT_THUNDER = registerForHolder("item.trident_thunder");
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = registerForHolder("ui.button.click");
    public static final SoundEvent WARDEN_ROAR = register("entity.warden_roar");
    public static final SoundEvent WARDEN_SONIC_BOOM = register("entity.warden_sonic_boom");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("entity.warden_sonic_charge");
    public static final SoundEvent WITHER_AMBIENT = register("entity.wither_ambient");
    public static final SoundEvent WITHER_BREAK_BLOCK = register("entity.wither_break_block");
    public static final SoundEvent WITHER_SHOOT = register("entity.wither_shoot");
    public static final SoundEvent WITHER_SPAWN = register("entity.wither_spawn");
    public static final SoundEvent ZOMBIE_VILLAGER_CURE = register("entity.zombie_villager_cure");

    private static SoundEvent register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
