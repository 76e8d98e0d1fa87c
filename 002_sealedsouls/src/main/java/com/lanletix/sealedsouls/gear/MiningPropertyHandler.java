/*
 * Server-side handlers for two mining properties of the gear held in the main hand. On a block
 * break, the largest Dig Area property widens the break to a square of same-type blocks in the
 * plane across the player's look direction. Each of those blocks gets the break effect, drops and
 * a destroy game event. On block drops, Miner's Fortune adds extra copies of each drop when an ore
 * is mined. Both handlers read properties through GearManager.readInstance and stop when it
 * returns null.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.item.ItemProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class MiningPropertyHandler {

    /**
     * Only these properties feed the area search; the gear's other properties are skipped when the
     * largest one is picked.
     */
    private static final Set<ItemProperty> DIG_PROPERTIES = Set.of(
            ItemProperty.DIG_AREA_3, ItemProperty.DIG_AREA_5, ItemProperty.DIG_AREA_7
    );

    /**
     * onBlockBreak:
     * Uses the largest Dig Area on the held tool to break the surrounding
     * blocks of the same type in the plane facing the player.
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Stops unless the break is on the server by a server player, since the drops, removal and
        // game event below need a ServerLevel and a ServerPlayer.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // Check if the player holds a SealedSouls item with a Dig Area property
        ItemStack tool = player.getMainHandItem();
        GearInstance instance = GearManager.readInstance(tool);
        if (instance == null) return;

        ItemProperty digProperty = null;
        for (ItemProperty property : instance.getProperties()) {
            if (!DIG_PROPERTIES.contains(property)) continue;
            // The largest area wins: with DIG_AREA_3 and DIG_AREA_7 both present, size 7 is kept.
            // On equal sizes the first one found stays.
            if (digProperty == null || areaSize(property) > areaSize(digProperty)) {
                digProperty = property;
            }
        }
        if (digProperty == null) return;

        // Sneaking disables area digging
        if (player.isShiftKeyDown()) {
            return;
        }

        // Half-width of the square: size 3 gives 1, 5 gives 2, 7 gives 3, so the side is
        // 2*radius+1.
        int radius = (areaSize(digProperty) - 1) / 2;
        BlockPos origin = event.getPos();
        BlockState originalState = event.getState();

        // Snaps the look vector to the nearest of six directions; looking mostly down or up gives
        // the Y axis and so a horizontal layer.
        Direction facing = Direction.getNearest(
                player.getLookAngle().x,
                player.getLookAngle().y,
                player.getLookAngle().z);

        Direction.Axis mainAxis = facing.getAxis();

        List<BlockPos> extraBlocks = new ArrayList<>();
        for (int a = -radius; a <= radius; a++) {
            for (int b = -radius; b <= radius; b++) {
                // The origin is skipped because the event itself breaks it; a 5x5 area yields 24
                // extra positions.
                if (a == 0 && b == 0) continue;

                // a and b span the two axes perpendicular to the facing axis: facing along X
                // varies Y and Z, along Z varies X and Y, along Y varies X and Z.
                BlockPos pos = switch (mainAxis) {
                    case X -> origin.offset(0, a, b);
                    case Z -> origin.offset(b, a, 0);
                    case Y -> origin.offset(a, 0, b);
                };
                extraBlocks.add(pos);
            }
        }

        // Break the extra blocks
        for (BlockPos pos : extraBlocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // Matches on Block, not on full state, so the same block with different state
            // properties still counts.
            if (!state.is(originalState.getBlock())) continue;

            // Correct Tool for Drops
            if (!tool.isCorrectToolForDrops(state)) continue;

            // Drop Block Entity
            BlockEntity blockEntity = state.hasBlockEntity() ?
                    level.getBlockEntity(pos) : null;

            // Play Block Break Effect and Sound
            level.levelEvent(2001, pos, Block.getId(state));

            // Reproduce destroy by player
            Block.dropResources(state, level, pos, blockEntity, serverPlayer, tool);
            // Removal comes after dropResources, which is given the state and block entity read
            // before the block is gone.
            level.removeBlock(pos, false);

            // Play as if destroyed
            level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(serverPlayer, state));
        }

    }

    /**
     * Ore test used only by Miner's Fortune: the vanilla ore tags plus three named nether blocks.
     */
    private static boolean isOre(BlockState state) {
        return state.is(BlockTags.COAL_ORES)
            || state.is(BlockTags.COPPER_ORES)
            || state.is(BlockTags.DIAMOND_ORES)
            || state.is(BlockTags.EMERALD_ORES)
            || state.is(BlockTags.GOLD_ORES)
            || state.is(BlockTags.IRON_ORES)
            || state.is(BlockTags.LAPIS_ORES)
            || state.is(BlockTags.REDSTONE_ORES)
            || state.is(Blocks.NETHER_QUARTZ_ORE)
            || state.is(Blocks.NETHER_GOLD_ORE)
            || state.is(Blocks.ANCIENT_DEBRIS);
    }
    /**
     * Width of the square for a Dig Area property; any other property falls back to 3.
     */
    private static int areaSize(ItemProperty property) {
        if (property == ItemProperty.DIG_AREA_3) return 3;
        if (property == ItemProperty.DIG_AREA_5) return 5;
        if (property == ItemProperty.DIG_AREA_7) return 7;
        return 3;
    }

    /**
     * onBlockDrops:
     * Miner's Fortune – If the item has this property and an ore is broken,
     * each drop gets 0 to 5 extra items added.
     */
    @SubscribeEvent
    public static void onBlockDrops(BlockDropsEvent event) {
        // Only player breakers qualify, so breaks with no player breaker get no bonus.
        if (!(event.getBreaker() instanceof Player player)) return;

        ItemStack tool = player.getMainHandItem();
        GearInstance instance = GearManager.readInstance(tool);
        if (instance == null) return;
        if (!instance.getProperties().contains(ItemProperty.MINERS_FORTUNE)) return;

        if (!isOre(event.getState())) {
            return;
        }

        // Up to fortuneLevel extra items per drop
        int fortuneLevel = 5;
        ThreadLocalRandom random = ThreadLocalRandom.current();

        // Add an extra stack of 0..fortuneLevel items for each drop
        List<ItemEntity> extra = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            // nextInt(6) gives 0..5 evenly; a 0 adds nothing, so about one drop in six gets no
            // extra.
            int bonus = random.nextInt(fortuneLevel + 1);
            if (bonus <= 0) continue;

            // The copy keeps the item and its data and only the count changes: a drop of 1 raw
            // iron with bonus 3 adds a separate stack of 3 raw iron at the same spot.
            ItemStack extraStack = drop.getItem().copy();
            extraStack.setCount(bonus);

            ItemEntity extraEntity = new ItemEntity(
                    drop.level(),
                    drop.getX(),
                    drop.getY(),
                    drop.getZ(),
                    extraStack
            );
            extra.add(extraEntity);
        }

        // Extras are gathered apart and appended after the loop, so the drop list is not changed
        // while it is walked and new stacks are not rolled again.
        event.getDrops().addAll(extra);
    }
}
