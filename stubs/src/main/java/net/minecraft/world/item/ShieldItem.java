// Stand-in for Minecraft 1.21.1: ShieldItem
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike the game's shield, no use method is overridden here to start blocking.
 */
public class ShieldItem extends Item {
    public static final int EFFECTIVE_BLOCK_DELAY = 5;

    public ShieldItem(Properties properties) { super(properties); }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BLOCK; }
}
