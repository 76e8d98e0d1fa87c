// Stand-in for Minecraft 1.21.1: CrossbowItem (loading/shooting is plain)
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }

    /**
     * Fixed at 25 here; Minecraft returns the charge time plus 3.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 25; }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.CROSSBOW; }

    @Override
    public int getDefaultProjectileRange() { return 8; }
}
