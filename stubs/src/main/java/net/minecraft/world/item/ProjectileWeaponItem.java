// Stand-in for Minecraft 1.21.1: ProjectileWeaponItem (bows and crossbows)
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }

    public abstract int getDefaultProjectileRange();
}
