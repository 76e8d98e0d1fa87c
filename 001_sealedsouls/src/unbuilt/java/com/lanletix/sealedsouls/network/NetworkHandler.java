/*
 * Registers every custom payload with NeoForge when RegisterPayloadHandlersEvent fires, binding
 * each payload's ID and CODEC to its static handle method. Server-bound payloads go through
 * playToServer and client-bound ones through playToClient, so each is accepted only in its
 * declared direction during the play phase. The same ID must not be registered twice, and each
 * handler receives the decoded payload together with the IPayloadContext it uses to queue work and
 * find the player.
 */
package com.lanletix.sealedsouls.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "sealedsouls")
public class NetworkHandler {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides compare this network version, so changing "1" makes peers registered with a
        // different version incompatible for these payloads.
        PayloadRegistrar registrar = event.registrar("1");

        // Server-bound packets (client -> server)
        registrar.playToServer(
            UseAbilityPacket.ID,
            UseAbilityPacket.CODEC,
            (packet, context) -> UseAbilityPacket.handle(packet, context)
        );

        // LevelUpPacket replies with SyncLevelDataPacket, which is registered below as
        // client-bound; both registrations are needed for a level change to reach the client.
        registrar.playToServer(
            LevelUpPacket.ID,
            LevelUpPacket.CODEC,
            (packet, context) -> LevelUpPacket.handle(packet, context)
        );

        // Its handle accepts any non-null player from the context and resolves targets from the
        // server-side level.
        registrar.playToServer(
            SummonControlPacket.ID,
            SummonControlPacket.CODEC,
            (packet, context) -> SummonControlPacket.handle(packet, context)
        );

        // Its handle also checks for a ServerPlayer, so the server-bound direction here matches
        // the handler's expectations.
        registrar.playToServer(
            AccessoryActionPacket.ID,
            AccessoryActionPacket.CODEC,
            (packet, context) -> AccessoryActionPacket.handle(packet, context)
        );

        // The character id travels only client to server here; the server applies it through
        // CharacterSelectionManager.
        registrar.playToServer(
            SelectCharacterPacket.ID,
            SelectCharacterPacket.CODEC,
            (packet, context) -> SelectCharacterPacket.handle(packet, context)
        );

        // Trader packets (client -> server)
        registrar.playToServer(
            TraderTradePacket.ID,
            TraderTradePacket.CODEC,
            (packet, context) -> TraderTradePacket.handle(packet, context)
        );

        // The trader payloads follow the same pattern: each ID, CODEC and handle triple comes from
        // the same class, so a payload that is renamed or split must change all three together.
        registrar.playToServer(
            TraderSaveConfigPacket.ID,
            TraderSaveConfigPacket.CODEC,
            (packet, context) -> TraderSaveConfigPacket.handle(packet, context)
        );

        registrar.playToServer(
            TraderOpenStockPacket.ID,
            TraderOpenStockPacket.CODEC,
            (packet, context) -> TraderOpenStockPacket.handle(packet, context)
        );

        registrar.playToServer(
            TraderDepositPacket.ID,
            TraderDepositPacket.CODEC,
            (packet, context) -> TraderDepositPacket.handle(packet, context)
        );

        registrar.playToServer(
            TraderWithdrawPacket.ID,
            TraderWithdrawPacket.CODEC,
            (packet, context) -> TraderWithdrawPacket.handle(packet, context)
        );

        registrar.playToServer(
            TraderDeletePacket.ID,
            TraderDeletePacket.CODEC,
            (packet, context) -> TraderDeletePacket.handle(packet, context)
        );

        registrar.playToServer(
            TraderCollectEssencePacket.ID,
            TraderCollectEssencePacket.CODEC,
            (packet, context) -> TraderCollectEssencePacket.handle(packet, context)
        );

        registrar.playToServer(
            TraderDepositEssencePacket.ID,
            TraderDepositEssencePacket.CODEC,
            (packet, context) -> TraderDepositEssencePacket.handle(packet, context)
        );

        // Client-bound packets (server -> client)
        registrar.playToClient(
            SyncCharacterPacket.ID,
            SyncCharacterPacket.CODEC,
            (packet, context) -> SyncCharacterPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncShieldPacket.ID,
            SyncShieldPacket.CODEC,
            (packet, context) -> SyncShieldPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncCooldownPacket.ID,
            SyncCooldownPacket.CODEC,
            (packet, context) -> SyncCooldownPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncEffectPacket.ID,
            SyncEffectPacket.CODEC,
            (packet, context) -> SyncEffectPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncParticlesPacket.ID,
            SyncParticlesPacket.CODEC,
            (packet, context) -> SyncParticlesPacket.handle(packet, context)
        );

        // This is the payload that LevelUpPacket sends with PacketDistributor.sendToPlayer, so the
        // ID and CODEC here must be the same ones that class builds.
        registrar.playToClient(
            SyncLevelDataPacket.ID,
            SyncLevelDataPacket.CODEC,
            (packet, context) -> SyncLevelDataPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncManaPacket.ID,
            SyncManaPacket.CODEC,
            (packet, context) -> SyncManaPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncPassiveShieldPacket.ID,
            SyncPassiveShieldPacket.CODEC,
            (packet, context) -> SyncPassiveShieldPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncAccessoryPacket.ID,
            SyncAccessoryPacket.CODEC,
            (packet, context) -> SyncAccessoryPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncFireballChargesPacket.ID,
            SyncFireballChargesPacket.CODEC,
            (packet, context) -> SyncFireballChargesPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncStormStepChargesPacket.ID,
            SyncStormStepChargesPacket.CODEC,
            (packet, context) -> SyncStormStepChargesPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncSweepChargesPacket.ID,
            SyncSweepChargesPacket.CODEC,
            (packet, context) -> SyncSweepChargesPacket.handle(packet, context)
        );

        registrar.playToClient(
            TraderSyncPacket.ID,
            TraderSyncPacket.CODEC,
            (packet, context) -> TraderSyncPacket.handle(packet, context)
        );

        // Every payload named in this method must expose a static ID, CODEC and a two-argument
        // handle method, or the registration lambdas fail to type-check.
        registrar.playToClient(
            TraderStockSyncPacket.ID,
            TraderStockSyncPacket.CODEC,
            (packet, context) -> TraderStockSyncPacket.handle(packet, context)
        );
    }
}
