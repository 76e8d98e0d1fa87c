// Stand-in for Minecraft 1.21.1: Control (marker of mob controls)
package net.minecraft.world.entity.ai.control;

public interface Control {
}
