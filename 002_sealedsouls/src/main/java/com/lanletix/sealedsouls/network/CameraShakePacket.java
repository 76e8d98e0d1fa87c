package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.ClientConfig;
import com.lanletix.sealedsouls.client.CameraShake;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: shake the viewpoint; {@link #sendAround} attenuates it by distance from the impact point.
 *
 * The intensity is quantized to 4 tiers: basic attack, heavy attack, ultimate, or no shake at all.
 */
public record CameraShakePacket(float strength, int ticks) implements CustomPacketPayload {

    public static final Type<CameraShakePacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "camera_shake"));

    public static final StreamCodec<FriendlyByteBuf, CameraShakePacket> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeFloat(p.strength);
                buf.writeVarInt(p.ticks);
            },
            buf -> new CameraShakePacket(buf.readFloat(), buf.readVarInt()));

    // The 4 levels: none / light / heavy / ultimate.
    /** Basic attack — barely noticeable. */
    public static final float LIGHT = 0.35F;
    /** Heavy attack — clear heaviness. */
    public static final float HEAVY = 0.8F;
    /** Ultimate — the strongest tier. */
    public static final float ULT = 1.2F;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(CameraShakePacket p, IPayloadContext context) {
        // 0 disables client-side; an unloaded config doesn't block the visual.
        float mult = ClientConfig.loaded() ? (float) (double) ClientConfig.CAMERA_SHAKE.get() : 1.0F;
        if (mult <= 0) return;
        context.enqueueWork(() -> CameraShake.add(p.strength * mult, p.ticks));
    }

    /** Quantizes by tier; anything beyond the last threshold is clamped to ULT. */
    public static float tier(float strength) {
        if (strength <= 0) return 0F;
        if (strength < 0.6F) return LIGHT;
        if (strength < 1.1F) return HEAVY;
        return ULT;
    }

    /** Sends the shake to a single player. */
    public static void send(ServerPlayer player, float strength, int ticks) {
        PacketDistributor.sendToPlayer(player, new CameraShakePacket(tier(strength), ticks));
    }

    public static void sendAround(ServerLevel level, Vec3 at, double radius, float strength, int ticks) {
        for (ServerPlayer player : level.players()) {
            double dist = player.position().distanceTo(at);
            if (dist > radius) continue;
            // Closer = stronger, fading to zero at the edge of the radius.
            float falloff = (float) (1.0 - (dist / radius));
            PacketDistributor.sendToPlayer(player,
                    new CameraShakePacket(tier(strength) * falloff, ticks));
        }
    }
}
