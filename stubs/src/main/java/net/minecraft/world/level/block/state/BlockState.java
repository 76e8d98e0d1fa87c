// Stand-in for Minecraft 1.21.1: a block with its property values (immutable).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    public boolean is(TagKey<Block> tag) { return block.isIn(tag); }
    public boolean is(Holder<Block> holder) { return holder.value() == block; }
    public boolean isAir() { return block.properties().isAir; }
    public boolean liquid() { return block.properties().liquid; }
    public boolean isSolid() { return block.properties().hasCollision && !isAir(); }
    public boolean blocksMotion() { return block.properties().hasCollision && !isAir(); }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean hasBlockEntity() { return block instanceof EntityBlock; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.properties().destroyTime; }
    public FluidState getFluidState() {
        if (!liquid()) return FluidState.EMPTY;
        return block.properties().lava ? FluidState.LAVA : FluidState.WATER;
    }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return blocksMotion() ? Shapes.block() : Shapes.empty(); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getCollisionShape(level, pos); }
    /**
     * Every non-air state is a full cube here; Minecraft uses each block's own outline, for
     * example a smaller box for short grass.
     */
    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return isAir() ? Shapes.empty() : Shapes.block(); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext ctx) { return getShape(level, pos); }

    /** Whether a ray trace with this context stops at this state (stand-in helper). */
    public boolean isClipTarget(ClipContext ctx) {
        if (isAir()) return false;
        if (liquid()) return ctx.fluidMode() != ClipContext.Fluid.NONE;
        return ctx.blockMode() != ClipContext.Block.COLLIDER || blocksMotion();
    }

    public Collection<Property<?>> getProperties() { return values.keySet(); }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return (T) v;
    }
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + block);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        // Any value is stored here; Minecraft throws when the property does not allow the value.
        m.put(p, value);
        return new BlockState(block, m);
    }
    public <T extends Comparable<T>> BlockState trySetValue(Property<T> p, T value) { return hasProperty(p) ? setValue(p, value) : this; }

    /**
     * Compares block and values because setValue builds a new object each time; in Minecraft each
     * state is one shared instance.
     */
    @Override public boolean equals(Object o) {
        return this == o || o instanceof BlockState s && s.block == block && s.values.equals(values);
    }
    @Override public int hashCode() { return 31 * System.identityHashCode(block) + values.hashCode(); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
