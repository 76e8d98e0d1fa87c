// Stand-in for Minecraft 1.21.1: HoeItem
package net.minecraft.world.item;

/**
 * Tills nothing, unlike vanilla.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) { super(tier, properties); }
}
