// Stand-in for Minecraft 1.21.1: a block type.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Declares a property with its default value (subclass constructors). */
    protected <T extends Comparable<T>> void addProperty(Property<T> p, T def) {
        defaults.put(p, def);
        defaultState = null;
    }
    public BlockState defaultBlockState() {
        if (defaultState == null) {
            defaultState = new BlockState(this, defaults);
            STATE_IDS.add(defaultState);
        }
        return defaultState;
    }
    protected final void registerDefaultState(BlockState s) { defaultState = s; }

    /** Tag membership (stand-in: filled by Blocks). */
    public Block tag(TagKey<Block> tag) { tags.add(tag); return this; }
    public boolean isIn(TagKey<Block> tag) { return tags.contains(tag); }

    /**
     * Only default states made by defaultBlockState get ids here, so a state built by setValue
     * maps to 0; Minecraft gives every state of every registered block its own id.
     */
    public static int getId(BlockState state) {
        int i = STATE_IDS.indexOf(state);
        return Math.max(i, 0);
    }
    public static BlockState stateById(int id) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState(); }

    /** Plain: no loot tables, so nothing drops. */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {}
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be) {}
    /** Plain drop (the block's own item, when there is one), passed through NeoForge's BlockDropsEvent. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity be, Entity breaker, ItemStack tool) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        List<ItemEntity> drops = new ArrayList<>();
        Item item = state.getBlock().asItem();
        if (item != null && item != Items.AIR) {
            drops.add(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, new ItemStack(item)));
        }
        if (NeoForge.EVENT_BUS.post(new BlockDropsEvent(serverLevel, pos, state, be, drops, breaker, tool)).isCanceled()) return;
        for (ItemEntity drop : drops) level.addFreshEntity(drop);
    }
    /**
     * Does nothing here; Minecraft spawns the stack as an item entity near pos.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {}

    public ResourceLocation getRegistryName() { return BuiltInRegistries.BLOCK.getKey(this); }
    public String getDescriptionId() {
        ResourceLocation id = getRegistryName();
        return id == null ? "block.unknown" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    public float defaultDestroyTime() { return properties.destroyTime; }
    public float getExplosionResistance() { return properties.explosionResistance; }

    @Override
    public Item asItem() {
        ResourceLocation id = getRegistryName();
        // Uses the item registered under the block's id, or null for an unregistered block;
        // Minecraft gives AIR when a block has no item.
        return id == null ? null : BuiltInRegistries.ITEM.get(id);
    }
    @Override public String toString() { ResourceLocation id = getRegistryName(); return "Block{" + (id == null ? "?" : id) + "}"; }
}
