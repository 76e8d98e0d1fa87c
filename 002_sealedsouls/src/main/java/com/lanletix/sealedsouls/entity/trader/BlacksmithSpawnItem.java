/*
 * Item that, when used on a block on the server, creates a trader NPC with the blacksmith role on
 * the face next to the clicked block. It names the NPC from a translation key, records the using
 * player as owner, shows a placement message and uses up one item unless the player builds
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

public class BlacksmithSpawnItem extends Item {

    public BlacksmithSpawnItem(Properties props) { super(props); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // The client reports success without spawning anything, and only a ServerLevel continues
        // to create the entity.
        if (level.isClientSide() || !(level instanceof ServerLevel sl)) return InteractionResult.SUCCESS;

        Player player = ctx.getPlayer();
        BlockPos clicked = ctx.getClickedPos();
        // The NPC is placed in the block adjacent to the clicked face rather than inside the
        // clicked block.
        BlockPos placeAt = clicked.relative(ctx.getClickedFace());

        TraderNpcEntity npc = ModEntities.TRADER_NPC.get().create(sl);
        if (npc == null) return InteractionResult.FAIL;

        // The half-block offsets centre the NPC on the block, and it takes the player's yaw, or 0
        // when there is no player.
        npc.moveTo(placeAt.getX() + 0.5, placeAt.getY(), placeAt.getZ() + 0.5,
                player != null ? player.getYRot() : 0f, 0f);

        npc.setRole(TraderNpcEntity.NpcRole.BLACKSMITH);
        npc.setDisplayNameText(Component.translatable("entity.sealedsouls.blacksmith_npc").getString());

        // Ownership is set only for a ServerPlayer, so a use with no player leaves the NPC without
        // an owner.
        if (player instanceof ServerPlayer sp) {
            npc.setOwnerUUID(sp.getUUID());
            npc.setOwnerName(sp.getGameProfile().getName());
        }

        sl.addFreshEntity(npc);

        if (player != null) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.blacksmith.placed"), true);
            // Creative players keep the item, while everyone else loses one from the stack.
            if (!player.getAbilities().instabuild) {
                ctx.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.CONSUME;
    }
}
