// Stand-in for Minecraft 1.21.1: block tags the mod names (members = vanilla ore ids).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    /**
     * These member lists are set in code at class load, whereas in Minecraft the contents of block
     * tags come from data packs and can be extended.
     */
    public static final TagKey<Block> COAL_ORES = create("coal_ores").addMembers("minecraft:coal_ore", "minecraft:deepslate_coal_ore");
    public static final TagKey<Block> IRON_ORES = create("iron_ores").addMembers("minecraft:iron_ore", "minecraft:deepslate_iron_ore");
    public static final TagKey<Block> COPPER_ORES = create("copper_ores").addMembers("minecraft:copper_ore", "minecraft:deepslate_copper_ore");
    public static final TagKey<Block> GOLD_ORES = create("gold_ores").addMembers("minecraft:gold_ore", "minecraft:deepslate_gold_ore", "minecraft:nether_gold_ore");
    public static final TagKey<Block> REDSTONE_ORES = create("redstone_ores").addMembers("minecraft:redstone_ore", "minecraft:deepslate_redstone_ore");
    public static final TagKey<Block> LAPIS_ORES = create("lapis_ores").addMembers("minecraft:lapis_ore", "minecraft:deepslate_lapis_ore");
    public static final TagKey<Block> DIAMOND_ORES = create("diamond_ores").addMembers("minecraft:diamond_ore", "minecraft:deepslate_diamond_ore");
    public static final TagKey<Block> EMERALD_ORES = create("emerald_ores").addMembers("minecraft:emerald_ore", "minecraft:deepslate_emerald_ore");

    public static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
