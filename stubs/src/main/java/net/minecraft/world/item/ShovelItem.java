// Stand-in for Minecraft 1.21.1: ShovelItem
package net.minecraft.world.item;

/**
 * Flattens no paths, unlike vanilla.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Properties properties) { super(tier, properties); }
}
