/*
 * Performs client-only registration: renderers for the mod's entity types, screens for the two
 * trader menu types, model layer definitions and a particle provider. Each method runs when
 * NeoForge fires the matching registration event and maps an entry from ModEntities, ModMenuTypes,
 * a model class or ModParticles to a factory. The methods share no state and do not depend on one
 * another.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.client.gui.TraderStockScreen;
import com.lanletix.sealedsouls.client.gui.TraderTradeScreen;
import com.lanletix.sealedsouls.client.model.ShieldModel;
import com.lanletix.sealedsouls.client.model.SpearModel;
import com.lanletix.sealedsouls.client.model.StormOrbModel;
import com.lanletix.sealedsouls.client.render.EssenceOrbRenderer;
import com.lanletix.sealedsouls.client.render.IllusionRenderer;
import com.lanletix.sealedsouls.client.render.LightningChainRenderer;
import com.lanletix.sealedsouls.client.render.ShieldEntityRenderer;
import com.lanletix.sealedsouls.client.render.SpearEntityRenderer;
import com.lanletix.sealedsouls.client.render.StormOrbRenderer;
import com.lanletix.sealedsouls.client.render.TraderNpcRenderer;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.menu.ModMenuTypes;

import net.minecraft.client.renderer.entity.HuskRenderer;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

/**
 * Dist.CLIENT keeps this subscriber off dedicated servers, where the renderer, screen and model
 * classes it names are not available.
 */
@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class ClientEvents {

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The three summoned mob types are drawn with vanilla renderers; the remaining types use
        // the mod's own renderer classes.
        event.registerEntityRenderer(ModEntities.SUMMONED_ZOMBIE.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.SUMMONED_SKELETON.get(), SkeletonRenderer::new);
        event.registerEntityRenderer(ModEntities.SUMMONED_HUSK.get(), HuskRenderer::new);
        event.registerEntityRenderer(ModEntities.ILLUSION_ENTITY.get(), IllusionRenderer::new);
        event.registerEntityRenderer(ModEntities.JUSTICE_SPEAR.get(), SpearEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOCK_SHIELD.get(), ShieldEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHTNING_CHAIN_SEGMENT.get(), LightningChainRenderer::new);
        event.registerEntityRenderer(ModEntities.STORM_ORB.get(), StormOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.ESSENCE_ORB.get(), EssenceOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.TRADER_NPC.get(), TraderNpcRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Binds each trader menu type to a screen constructor, which receives the menu, the
        // player's inventory and the title.
        event.register(ModMenuTypes.TRADER_TRADE.get(),
                (menu, inventory, title) -> new TraderTradeScreen(menu, inventory, title));
        event.register(ModMenuTypes.TRADER_STOCK.get(),
                (menu, inventory, title) -> new TraderStockScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Registers each model's mesh under its LAYER_LOCATION key, so code that bakes that
        // location gets the mesh built by createBodyLayer.
        event.registerLayerDefinition(ShieldModel.LAYER_LOCATION, ShieldModel::createBodyLayer);
        event.registerLayerDefinition(SpearModel.LAYER_LOCATION, SpearModel::createBodyLayer);
        event.registerLayerDefinition(StormOrbModel.LAYER_LOCATION, StormOrbModel::createBodyLayer);
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // registerSpriteSet gives the provider the sprite set loaded for the SNOWFLAKE_1 particle
        // type, from which it picks textures.
        event.registerSpriteSet(ModParticles.SNOWFLAKE_1.get(), SnowflakeParticle.Provider::new);
    }
}
