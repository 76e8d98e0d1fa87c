// Stand-in for Minecraft 1.21.1: block entity render dispatcher (draws nothing)
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
