/*
 * Carries one of four katana ability commands as a single string from client to server and runs
 * the matching ability on the server thread. The codec writes and reads only that string. The
 * handler queues the work, checks that the sender is a server-side player, then switches on the
 * action to start or stop petal form, start a parry, or use the ultimate.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.weapon.ExecutionUltimate;
import com.lanletix.sealedsouls.weapon.ParryAbility;
import com.lanletix.sealedsouls.weapon.PetalFormAbility;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server packet for katana abilities.
 * Actions: petal_press, petal_release, parry, ultimate
 */
public record KatanaAbilityPacket(String action) implements CustomPacketPayload {

    public static final String ACTION_PETAL_PRESS = "petal_press";
    public static final String ACTION_PETAL_RELEASE = "petal_release";
    public static final String ACTION_PARRY = "parry";
    public static final String ACTION_ULTIMATE = "ultimate";

    public static final Type<KatanaAbilityPacket> ID = new Type<>(
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "katana_ability"));

    public static final StreamCodec<FriendlyByteBuf, KatanaAbilityPacket> CODEC = StreamCodec.of(
            KatanaAbilityPacket::encode, KatanaAbilityPacket::decode);

    public static KatanaAbilityPacket decode(FriendlyByteBuf buf) {
        return new KatanaAbilityPacket(buf.readUtf());
    }

    public static void encode(FriendlyByteBuf buf, KatanaAbilityPacket msg) {
        buf.writeUtf(msg.action());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public static void handle(KatanaAbilityPacket msg, IPayloadContext ctx) {
        // Queued onto the main game thread instead of running on the network thread, because every
        // ability changes player state.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // A string that matches none of the four constants does nothing, since the switch
                // has no default branch.
                switch (msg.action()) {
                    case ACTION_PETAL_PRESS -> PetalFormAbility.start(sp);
                    // Release passes true as the second argument of stop, while pressing calls
                    // start with the player alone.
                    case ACTION_PETAL_RELEASE -> PetalFormAbility.stop(sp, true);
                    case ACTION_PARRY -> ParryAbility.start(sp);
                    case ACTION_ULTIMATE -> ExecutionUltimate.use(sp);
                }
            }
        });
    }
}
