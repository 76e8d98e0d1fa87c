// Stand-in for Minecraft 1.21.1: ServerPlayerGameMode (only the player's breaking of a block, with NeoForge's BreakEvent)
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * The player breaks the block: BlockEvent.BreakEvent (cancelable) first, then the block is removed and, when the
     * held tool is right for it, drops its resources (Block.dropResources posts BlockDropsEvent).
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        boolean harvest = tool.isCorrectToolForDrops(state);
        level.removeBlock(pos, false);
        if (harvest) Block.dropResources(state, level, pos, blockEntity, player, tool);
        return true;
    }
}
