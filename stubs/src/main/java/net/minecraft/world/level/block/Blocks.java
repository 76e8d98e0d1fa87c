// Stand-in for Minecraft 1.21.1: vanilla block constants (registered in BuiltInRegistries.BLOCK).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5f, 6.0f)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(3.0f, 6.0f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(2.0f, 6.0f)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5f)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6f)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5f)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6f)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0f, 3600000.0f)));
    /**
     * Blocks here declare no state properties, so each has one state; in Minecraft OAK_LOG has an
     * axis, WATER and LAVA a level and CHEST a facing.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().strength(2.0f)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(2.0f, 3.0f)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2f)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().noCollission().replaceable().instabreak()));
    public static final Block WATER = register("water", new Block(Properties.of().liquid().strength(100.0f)));
    public static final Block LAVA = register("lava", lava());
    public static final Block FIRE = register("fire", new Block(Properties.of().noCollission().replaceable().instabreak()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().noCollission().replaceable().instabreak()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(0.5f)));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(0.5f)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(0.5f)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(2.8f)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(0.2f)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().strength(50.0f, 1200.0f)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().strength(0.4f)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5f)));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(true, 1, Properties.of().strength(2.0f)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(false, 2, Properties.of().strength(2.0f)));
    public static final Block COAL_ORE = register("coal_ore", ore(3.0f)).tag(BlockTags.COAL_ORES);
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", ore(4.5f)).tag(BlockTags.COAL_ORES);
    public static final Block IRON_ORE = register("iron_ore", ore(3.0f)).tag(BlockTags.IRON_ORES);
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", ore(4.5f)).tag(BlockTags.IRON_ORES);
    public static final Block COPPER_ORE = register("copper_ore", ore(3.0f)).tag(BlockTags.COPPER_ORES);
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", ore(4.5f)).tag(BlockTags.COPPER_ORES);
    public static final Block GOLD_ORE = register("gold_ore", ore(3.0f)).tag(BlockTags.GOLD_ORES);
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", ore(4.5f)).tag(BlockTags.GOLD_ORES);
    public static final Block REDSTONE_ORE = register("redstone_ore", ore(3.0f)).tag(BlockTags.REDSTONE_ORES);
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", ore(4.5f)).tag(BlockTags.REDSTONE_ORES);
    public static final Block EMERALD_ORE = register("emerald_ore", ore(3.0f)).tag(BlockTags.EMERALD_ORES);
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", ore(4.5f)).tag(BlockTags.EMERALD_ORES);
    public static final Block LAPIS_ORE = register("lapis_ore", ore(3.0f)).tag(BlockTags.LAPIS_ORES);
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", ore(4.5f)).tag(BlockTags.LAPIS_ORES);
    public static final Block DIAMOND_ORE = register("diamond_ore", ore(3.0f)).tag(BlockTags.DIAMOND_ORES);
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", ore(4.5f)).tag(BlockTags.DIAMOND_ORES);
    /**
     * Not tagged here; in Minecraft nether gold ore is in the gold ores tag.
     */
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore", ore(3.0f));
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", ore(3.0f));
    /**
     * Explosion resistance is 3.0 here; Minecraft gives ancient debris 1200.
     */
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", ore(30.0f));

    private Blocks() {}

    private static Block ore(float strength) { return new Block(Properties.of().strength(strength, 3.0f)); }
    private static Block lava() {
        Properties p = Properties.of().liquid().strength(100.0f);
        p.lava = true;
        return new Block(p);
    }
    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
