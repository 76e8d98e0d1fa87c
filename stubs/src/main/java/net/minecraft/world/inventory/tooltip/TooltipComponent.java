// Stand-in for Minecraft 1.21.1: TooltipComponent (extra tooltip content, e.g. bundle contents)
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
