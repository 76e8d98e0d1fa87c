// Stand-in for Minecraft 1.21.1: TridentItem (throwing is plain)
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }
}
