/*
 * Lets a player place a trader NPC by using this item on a block. The NPC is created only on the
 * server, in the block space next to the clicked face. The using server player is recorded as its
 * owner, and that player gets an action-bar hint. One item is consumed unless the player builds
 * instantly.
 */
package com.lanletix.sealedsouls.entity.trader;

import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class TraderNpcSpawnItem extends Item {

    public TraderNpcSpawnItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client returns SUCCESS without spawning anything, so the entity is created and added
        // only on the server level.
        if (level.isClientSide() || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        Player player = context.getPlayer();
        // Offset one block toward the clicked face, so clicking the top of a block at y=64 places
        // the trader at y=65 rather than inside the block.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());

        TraderNpcEntity trader = ModEntities.TRADER_NPC.get().create(serverLevel);
        // If the entity type yields no entity, the use fails and the item is not consumed.
        if (trader == null) return InteractionResult.FAIL;

        // Adding 0.5 to X and Z centres the trader in the block. Its yaw copies the player's, or
        // is 0 when the context has no player, and pitch is always 0.
        trader.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                player != null ? player.getYRot() : 0, 0);

        // Ownership is set only when the user is a ServerPlayer; otherwise the trader is added
        // with no owner set here.
        if (player instanceof ServerPlayer sp) {
            trader.setOwnerUUID(sp.getUUID());
            trader.setOwnerName(sp.getGameProfile().getName());
        }

        serverLevel.addFreshEntity(trader);

        if (player != null) {
            player.displayClientMessage(
                    Component.literal("§aТорговец размещён. ПКМ с инструментом в руке — настройка, без него — торговля."),
                    true);
            // Players with instabuild (creative) keep the item; everyone else loses one from the
            // held stack.
            if (!player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }

        return InteractionResult.CONSUME;
    }
}
