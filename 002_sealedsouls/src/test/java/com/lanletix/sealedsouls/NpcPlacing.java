package com.lanletix.sealedsouls;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Placing the trader / blacksmith NPC with its spawn item on the floor, as a right click on a block does. */
public final class NpcPlacing {
    private NpcPlacing() {}

    public static TraderNpcEntity place(Item spawnItem, BlockPos floor) {
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(spawnItem));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false);
        player().getMainHandItem().useOn(new UseOnContext(player(), InteractionHand.MAIN_HAND, hit));
        return level().getEntitiesOfClass(TraderNpcEntity.class, new net.minecraft.world.phys.AABB(floor.above()), e -> true).get(0);
    }
}
