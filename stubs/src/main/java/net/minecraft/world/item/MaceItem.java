// Stand-in for Minecraft 1.21.1: MaceItem
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) { super(properties); }
}
