// Stand-in for Minecraft 1.21.1: ClickAction (left / right button)
package net.minecraft.world.inventory;

public enum ClickAction { PRIMARY, SECONDARY }
