// Stand-in for Minecraft 1.21.1: Fireball (hurting projectile with an item look)
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Fireball extends AbstractHurtingProjectile implements ItemSupplier {
    private ItemStack item = ItemStack.EMPTY;

    public Fireball(EntityType<? extends Fireball> type, Level level) { super(type, level); }

    public Fireball(EntityType<? extends Fireball> type, double x, double y, double z, Vec3 movement, Level level) {
        super(type, x, y, z, movement, level);
    }

    public Fireball(EntityType<? extends Fireball> type, LivingEntity owner, Vec3 movement, Level level) {
        super(type, owner, movement, level);
    }

    /**
     * The game keeps a one-item copy and falls back to a fire charge when the stack is empty. This
     * stub keeps the full count, and an empty stack stays empty.
     */
    public void setItem(ItemStack stack) { item = stack == null ? ItemStack.EMPTY : stack.copy(); }

    @Override
    public ItemStack getItem() { return item; }
}
