// Stand-in for Minecraft 1.21.1: DamageType (message id and exhaustion)
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId, float exhaustion, Object effects) { this(msgId, exhaustion); }
}
