// Stand-in for Minecraft 1.21.1: sound manager (silent)
package net.minecraft.client.sounds;

public class SoundManager {
    public void play(Object sound) {}

    public void stop() {}
}
