package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.client.ClientMotion;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → client: start client-side scripted motion. {@code a}, {@code b} and {@code c}
 *  are mode-specific parameters. */
public record ClientMotionPacket(byte mode, Vec3 target, int ticks, float a, float b,
                                 float c) implements CustomPacketPayload {

    /** Stops any active client-side motion. */
    public static final byte MODE_STOP = 0;
    /** Pulls the player toward the target position. */
    public static final byte MODE_PULL = 1;
    /** Steers client motion at a given speed for [ticks]. */
    public static final byte MODE_STEER = 2;
    /** Vertical motion at a given speed with horizontal damping. */
    public static final byte MODE_VERTICAL = 3;
    /** Holds client-side Y at target.y over [ticks]. */
    public static final byte MODE_HOLD_Y = 4;
    /** Constant horizontal velocity taken from target. */
    public static final byte MODE_SLIDE = 5;
    /** Vertical nudge by the amount in {@code a}. */
    public static final byte MODE_ADD_Y = 6;
    /** Adds target to the client's velocity. */
    public static final byte MODE_ADD_VEL = 7;

    public static final Type<ClientMotionPacket> ID =
            new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "client_motion"));

    public static final StreamCodec<FriendlyByteBuf, ClientMotionPacket> CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), buf -> decode(buf));

    /** Duration of the per-target hold/pull packets. */
    private static final int TARGET_TICKS = 3;

    public static void encode(FriendlyByteBuf buf, ClientMotionPacket p) {
        buf.writeByte(p.mode);
        buf.writeDouble(p.target.x);
        buf.writeDouble(p.target.y);
        buf.writeDouble(p.target.z);
        buf.writeVarInt(p.ticks);
        buf.writeFloat(p.a);
        buf.writeFloat(p.b);
        buf.writeFloat(p.c);
    }

    public static ClientMotionPacket decode(FriendlyByteBuf buf) {
        return new ClientMotionPacket(buf.readByte(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    private static void send(ServerPlayer player, byte mode, Vec3 target, int ticks,
                             float a, float b, float c) {
        PacketDistributor.sendToPlayer(player,
                new ClientMotionPacket(mode, target, ticks, a, b, c));
    }

    /** Pull toward target with the given maximum speed. */
    public static void pull(ServerPlayer player, Vec3 target, int maxTicks, float maxSpeed) {
        send(player, MODE_PULL, target, maxTicks, maxSpeed, 0f, 0f);
    }

    /** Pull at a constant speed until within arriveDist (at least 0.05) of target. */
    public static void pullLinear(ServerPlayer player, Vec3 target, int maxTicks,
                                  float speed, float arriveDist) {
        send(player, MODE_PULL, target, maxTicks, speed, Math.max(0.05f, arriveDist), 0f);
    }

    /** Steer client motion at the given speed for [ticks]. */
    public static void steer(ServerPlayer player, int ticks, float speed) {
        send(player, MODE_STEER, Vec3.ZERO, ticks, speed, 1f, 0f);
    }

    /** Steer with explicit lerp and Y bias. */
    public static void steer(ServerPlayer player, int ticks, float speed,
                             float lerp, float yBias) {
        send(player, MODE_STEER, Vec3.ZERO, ticks, speed, lerp, yBias);
    }

    /** Vertical motion at vy, damping horizontal by horizontalDamp. */
    public static void vertical(ServerPlayer player, int ticks, float vy, float horizontalDamp) {
        send(player, MODE_VERTICAL, Vec3.ZERO, ticks, vy, horizontalDamp, 0f);
    }

    /** Lift the player to targetY. */
    public static void holdY(ServerPlayer player, double targetY, int ticks, int fastRiseTicks) {
        holdY(player, targetY, ticks, fastRiseTicks, 0f);
    }

    /** Lift the player to targetY with the given air acceleration. */
    public static void holdY(ServerPlayer player, double targetY, int ticks,
                             int fastRiseTicks, float airAccel) {
        send(player, MODE_HOLD_Y, new Vec3(0, targetY, 0), ticks, 0f, airAccel, fastRiseTicks);
    }

    /** Hold-Y variant flagged with a = 1 for the corridor climb. */
    public static void holdYCorridor(ServerPlayer player, double targetY, int ticks) {
        send(player, MODE_HOLD_Y, new Vec3(0, targetY, 0), ticks, 1f, 0f, 0);
    }

    /** Constant horizontal slide at the given velocity. */
    public static void slide(ServerPlayer player, Vec3 horizontalVelocity, int ticks) {
        send(player, MODE_SLIDE, horizontalVelocity, ticks, 0f, 0f, 0f);
    }

    /** Hold a player target at feetAnchor; no-op for non-player targets. */
    public static boolean holdTarget(Entity target, Vec3 feetAnchor, float maxSpeed) {
        if (target instanceof ServerPlayer sp) {
            send(sp, MODE_PULL, feetAnchor, TARGET_TICKS, maxSpeed, 0f, 1f);
            return true;
        }
        return false;
    }

    /** Pull a player target toward feetDest; no-op for non-player targets. */
    public static boolean pullTarget(Entity target, Vec3 feetDest, float speed, float arriveDist) {
        if (target instanceof ServerPlayer sp) {
            send(sp, MODE_PULL, feetDest, TARGET_TICKS, speed, Math.max(0.05f, arriveDist), 0f);
            return true;
        }
        return false;
    }

    /** Slide helper that no-ops for non-player targets. */
    public static boolean slideTarget(Entity target, Vec3 horizontalVelocity, int ticks) {
        if (target instanceof ServerPlayer sp) {
            send(sp, MODE_SLIDE, horizontalVelocity, ticks, 0f, 0f, 0f);
            return true;
        }
        return false;
    }

    /** Vertical nudge by dy; no-op for non-player targets. */
    public static boolean addYTarget(Entity target, float dy) {
        if (target instanceof ServerPlayer sp) {
            send(sp, MODE_ADD_Y, Vec3.ZERO, 2, dy, 0f, 0f);
            return true;
        }
        return false;
    }

    /** Adds to a player target's velocity; no-op for non-player targets. */
    public static boolean addVelocityTarget(Entity target, Vec3 add) {
        if (target instanceof ServerPlayer sp) {
            send(sp, MODE_ADD_VEL, add, 2, 0f, 0f, 0f);
            return true;
        }
        return false;
    }

    /** End any active client-side motion. */
    public static void stop(ServerPlayer player) {
        send(player, MODE_STOP, Vec3.ZERO, 0, 0f, 0f, 0f);
    }

    public static void handle(ClientMotionPacket packet, IPayloadContext context) {
        // Applied client-side by ClientMotion.
        context.enqueueWork(() -> ClientMotion.start(packet));
    }

}
