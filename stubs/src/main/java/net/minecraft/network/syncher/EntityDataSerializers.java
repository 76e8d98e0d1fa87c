// Stand-in for Minecraft 1.21.1: EntityDataSerializers (the value kinds the mod uses)
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class EntityDataSerializers {
    private EntityDataSerializers() { }

    /**
     * These stub serializers have no codec to write or read values, unlike Minecraft's, which
     * encode each value for network sync.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Component> COMPONENT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<Component>> OPTIONAL_COMPONENT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.simple();
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Optional<BlockPos>> OPTIONAL_BLOCK_POS = EntityDataSerializer.simple();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.simple();
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<ItemStack>() {
        @Override public ItemStack copy(ItemStack value) { return value.copy(); }
    };
}
