/*
 * Logs one message during client setup, through the client-only setup event handler.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.SealedSouls;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Клиентская инициализация.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class ClientHandler {

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the runnable to the main thread, after the parallel setup phase.
        event.enqueueWork(() -> {
            SealedSouls.LOGGER.info("🔧 Client setup complete!");
        });
    }
}
