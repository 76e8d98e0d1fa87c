package com.lanletix.sealedsouls.weapon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Onikiri Sakura: the katana. Swings slash through {@link SakuraKatanaCombat}; holding use raises the guard
 * ({@link SakuraKatanaCombat#isBlocking}) until it is let go.
 */
public class SakuraKatanaItem extends SwordItem {

    /** Guard can be held indefinitely, like a shield. */
    private static final int GUARD_DURATION = 72000;

    public SakuraKatanaItem(Properties properties) {
        super(Tiers.IRON, properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return GUARD_DURATION;
    }
}
