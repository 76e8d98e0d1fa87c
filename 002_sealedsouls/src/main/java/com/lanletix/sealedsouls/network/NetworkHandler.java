/*
 * Registers the mod's custom network payloads with NeoForge once, when the mod event bus posts
 * RegisterPayloadHandlersEvent during startup, before any connection exists. For each payload it
 * passes the class's static ID, its CODEC and a handler that forwards to that class's static
 * handle method. Each packet class therefore owns both its wire format and what happens on
 * receipt, and this class only wires them in. Calls made with playToServer register payloads the
 * client sends and the server handles; calls made with playToClient register the reverse. All 64
 * registrations go through one registrar and so share one version string.
 */
package com.lanletix.sealedsouls.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Bus.MOD is required because RegisterPayloadHandlersEvent is posted on the mod event bus;
 * subscribed on the game bus, this method would never run and none of these payloads would be
 * registered. The modid selects which mod's bus the annotation scan attaches this class to.
 */
@EventBusSubscriber(modid = "sealedsouls", bus = EventBusSubscriber.Bus.MOD)
public class NetworkHandler {

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed to registrar is the network version for every payload registered
        // below. NeoForge compares it between client and server during connection negotiation. It
        // should be raised whenever any codec's byte layout changes, so that mismatched builds are
        // refused rather than misreading each other's bytes.
        PayloadRegistrar registrar = event.registrar("1");

        // Every call follows this shape. ID is the payload type whose id NeoForge uses to match
        // incoming packets to this registration, and CODEC converts the payload to and from bytes.
        // The lambda adapts the registrar's (payload, context) callback to the static handle
        // method and is equivalent to the method reference UseAbilityPacket::handle. The packet
        // classes are used without imports, so they resolve in this same package.
        registrar.playToServer(
            UseAbilityPacket.ID,
            UseAbilityPacket.CODEC,
            (packet, context) -> UseAbilityPacket.handle(packet, context)
        );

        registrar.playToServer(
            KatanaAbilityPacket.ID,
            KatanaAbilityPacket.CODEC,
            (packet, context) -> KatanaAbilityPacket.handle(packet, context)
        );

        registrar.playToServer(
            LevelUpPacket.ID,
            LevelUpPacket.CODEC,
            (packet, context) -> LevelUpPacket.handle(packet, context)
        );

        registrar.playToServer(
            SummonControlPacket.ID,
            SummonControlPacket.CODEC,
            (packet, context) -> SummonControlPacket.handle(packet, context)
        );

        registrar.playToServer(
            AccessoryActionPacket.ID,
            AccessoryActionPacket.CODEC,
            (packet, context) -> AccessoryActionPacket.handle(packet, context)
        );

        registrar.playToServer(
            SelectCharacterPacket.ID,
            SelectCharacterPacket.CODEC,
            (packet, context) -> SelectCharacterPacket.handle(packet, context)
        );

        // TraderTradePacket through TraderDeletePacket here, and the two essence packets further
        // down, are all server-bound. Their field values are filled in by the sending client and
        // reach each server-side handle method exactly as decoded by that packet's CODEC.
        registrar.playToServer(
            TraderTradePacket.ID,
            TraderTradePacket.CODEC,
            (packet, context) -> TraderTradePacket.handle(packet, context)
        );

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
            BlacksmithActionPacket.ID,
            BlacksmithActionPacket.CODEC,
            (packet, context) -> BlacksmithActionPacket.handle(packet, context)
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

        registrar.playToServer(
            GravityBuoyScrollPacket.ID,
            GravityBuoyScrollPacket.CODEC,
            (packet, context) -> GravityBuoyScrollPacket.handle(packet, context)
        );

        registrar.playToServer(
            SwarmShardReleasePacket.ID,
            SwarmShardReleasePacket.CODEC,
            (packet, context) -> SwarmShardReleasePacket.handle(packet, context)
        );

        registrar.playToServer(
            DoubleJumpPacket.ID,
            DoubleJumpPacket.CODEC,
            (packet, context) -> DoubleJumpPacket.handle(packet, context)
        );

        registrar.playToServer(
            GripReleasePacket.ID,
            GripReleasePacket.CODEC,
            (packet, context) -> GripReleasePacket.handle(packet, context)
        );

        registrar.playToServer(
            GravityBuoyReleasePacket.ID,
            GravityBuoyReleasePacket.CODEC,
            (packet, context) -> GravityBuoyReleasePacket.handle(packet, context)
        );

        // First client-bound registration: the server sends this payload and the client's handler
        // runs. Twenty server-bound payloads precede it, and from here through SyncRulesPacket
        // every call uses playToClient. Direction has to be read from each call, because
        // server-bound registrations reappear further down.
        registrar.playToClient(
            PetalFormStatePacket.ID,
            PetalFormStatePacket.CODEC,
            (packet, context) -> PetalFormStatePacket.handle(packet, context)
        );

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
            SyncMobLevelPacket.ID,
            SyncMobLevelPacket.CODEC,
            (packet, context) -> SyncMobLevelPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncEliteAffixPacket.ID,
            SyncEliteAffixPacket.CODEC,
            (packet, context) -> SyncEliteAffixPacket.handle(packet, context)
        );

        registrar.playToClient(
            ClientMotionPacket.ID,
            ClientMotionPacket.CODEC,
            (packet, context) -> ClientMotionPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncTogglesPacket.ID,
            SyncTogglesPacket.CODEC,
            (packet, context) -> SyncTogglesPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncWorldEventPacket.ID,
            SyncWorldEventPacket.CODEC,
            (packet, context) -> SyncWorldEventPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncManaCostPacket.ID,
            SyncManaCostPacket.CODEC,
            (packet, context) -> SyncManaCostPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncEchoPacket.ID,
            SyncEchoPacket.CODEC,
            (packet, context) -> SyncEchoPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncRulesPacket.ID,
            SyncRulesPacket.CODEC,
            (packet, context) -> SyncRulesPacket.handle(packet, context)
        );
        // SyncSymbiotePacket and SymbioteFxPacket are client-bound, while SymbioteFormPacket just
        // below is server-bound. Each direction is a separate registration even when the names
        // belong to one feature, so adding a payload for either direction means adding its own
        // call.
        registrar.playToClient(
            SyncSymbiotePacket.ID,
            SyncSymbiotePacket.CODEC,
            (packet, context) -> SyncSymbiotePacket.handle(packet, context)
        );
        registrar.playToClient(
            SymbioteFxPacket.ID,
            SymbioteFxPacket.CODEC,
            (packet, context) -> SymbioteFxPacket.handle(packet, context)
        );

        // The direction method picked here decides which side may send SymbioteFormPacket and
        // which side's handler receives it. Registering it with playToClient instead would leave
        // the server with no handler for it.
        registrar.playToServer(
            SymbioteFormPacket.ID,
            SymbioteFormPacket.CODEC,
            (packet, context) -> SymbioteFormPacket.handle(packet, context)
        );
        // SyncCompanionsPacket carries data to the client, and CompanionActionPacket right after
        // it goes the other way. The pair is registered adjacently but with opposite direction
        // methods, each with its own codec.
        registrar.playToClient(
            SyncCompanionsPacket.ID,
            SyncCompanionsPacket.CODEC,
            (packet, context) -> SyncCompanionsPacket.handle(packet, context)
        );
        // CompanionActionPacket is the twenty-second and last server-bound payload in this method;
        // every registration after it uses playToClient.
        registrar.playToServer(
            CompanionActionPacket.ID,
            CompanionActionPacket.CODEC,
            (packet, context) -> CompanionActionPacket.handle(packet, context)
        );

        // From here to the end, all registrations are client-bound, which brings the client-bound
        // total to 42 against 22 server-bound. Counted by direction: 20 server-bound at the top,
        // 16 client-bound through SyncRulesPacket, then the mixed symbiote and companion block,
        // then this client-bound run.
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
            CameraShakePacket.ID,
            CameraShakePacket.CODEC,
            (packet, context) -> CameraShakePacket.handle(packet, context)
        );

        registrar.playToClient(
            DamageNumberPacket.ID,
            DamageNumberPacket.CODEC,
            (packet, context) -> DamageNumberPacket.handle(packet, context)
        );

        registrar.playToClient(
            FovKickPacket.ID,
            FovKickPacket.CODEC,
            (packet, context) -> FovKickPacket.handle(packet, context)
        );

        registrar.playToClient(
            RibbonSlashPacket.ID,
            RibbonSlashPacket.CODEC,
            (packet, context) -> RibbonSlashPacket.handle(packet, context)
        );

        registrar.playToClient(
            SilhouettePacket.ID,
            SilhouettePacket.CODEC,
            (packet, context) -> SilhouettePacket.handle(packet, context)
        );

        registrar.playToClient(
            PhantomStrikePacket.ID,
            PhantomStrikePacket.CODEC,
            (packet, context) -> PhantomStrikePacket.handle(packet, context)
        );

        registrar.playToClient(
            IsoldeIntroPacket.ID,
            IsoldeIntroPacket.CODEC,
            (packet, context) -> IsoldeIntroPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncColdPacket.ID,
            SyncColdPacket.CODEC,
            (packet, context) -> SyncColdPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncClaretStatePacket.ID,
            SyncClaretStatePacket.CODEC,
            (packet, context) -> SyncClaretStatePacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncPlayerLevelPacket.ID,
            SyncPlayerLevelPacket.CODEC,
            (packet, context) -> SyncPlayerLevelPacket.handle(packet, context)
        );

        registrar.playToClient(
            SyncHsinStatePacket.ID,
            SyncHsinStatePacket.CODEC,
            (packet, context) -> SyncHsinStatePacket.handle(packet, context)
        );
        // SyncFormPacket and ShapeFxPacket, like the other client-bound payloads, are only decoded
        // and handled on the client. Their CODEC must still be constructible wherever this method
        // runs, since the ID and CODEC fields are read at registration.
        registrar.playToClient(
            SyncFormPacket.ID,
            SyncFormPacket.CODEC,
            (packet, context) -> SyncFormPacket.handle(packet, context)
        );
        registrar.playToClient(
            ShapeFxPacket.ID,
            ShapeFxPacket.CODEC,
            (packet, context) -> ShapeFxPacket.handle(packet, context)
        );
        registrar.playToClient(
            SyncSwarmStatePacket.ID,
            SyncSwarmStatePacket.CODEC,
            (packet, context) -> SyncSwarmStatePacket.handle(packet, context)
        );
        registrar.playToClient(
            SyncBladeFlashChargesPacket.ID,
            SyncBladeFlashChargesPacket.CODEC,
            (packet, context) -> SyncBladeFlashChargesPacket.handle(packet, context)
        );
        registrar.playToClient(
            SyncSweepChargesPacket.ID,
            SyncSweepChargesPacket.CODEC,
            (packet, context) -> SyncSweepChargesPacket.handle(packet, context)
        );

        // TraderSyncPacket and TraderStockSyncPacket are the client-bound side of the trader
        // traffic whose requests were registered with playToServer near the top. A change to
        // either side's codec needs the version string above raised, because both directions share
        // it.
        registrar.playToClient(
            TraderSyncPacket.ID,
            TraderSyncPacket.CODEC,
            (packet, context) -> TraderSyncPacket.handle(packet, context)
        );

        registrar.playToClient(
            TraderStockSyncPacket.ID,
            TraderStockSyncPacket.CODEC,
            (packet, context) -> TraderStockSyncPacket.handle(packet, context)
        );

        // Last registration. A new payload is added by appending another call in the same shape
        // before the method's closing brace, choosing playToServer or playToClient by which side
        // sends it.
        registrar.playToClient(
            SyncGravityBuoyPacket.ID,
            SyncGravityBuoyPacket.CODEC,
            (packet, context) -> SyncGravityBuoyPacket.handle(packet, context)
        );
    }
}
