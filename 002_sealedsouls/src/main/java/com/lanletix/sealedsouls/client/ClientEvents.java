/*
 * Registers the mod's client-side rendering and input pieces with NeoForge while the mod loads.
 * These are key mappings, entity renderers, menu screens, model layer definitions, a player render
 * layer, particle providers, item client extensions and extra baked models. Each handler is a
 * static method called by the mod event bus, and the handlers share no state with one another.
 * Some registrations feed others: the swarm launcher layer registered in
 * onRegisterLayerDefinitions is the one its armor extension bakes by location. The two katana
 * models added in onRegisterAdditionalModels are the ones its item renderer refers to.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.client.gui.BlacksmithMenuScreen;
import com.lanletix.sealedsouls.client.gui.TraderStockScreen;
import com.lanletix.sealedsouls.client.gui.TraderTradeScreen;
import com.lanletix.sealedsouls.client.model.CompanionModelDefs;
import com.lanletix.sealedsouls.client.model.IsoldeMinionModels;
import com.lanletix.sealedsouls.client.model.IsoldeModel;
import com.lanletix.sealedsouls.client.model.SakuraPetalModel;
import com.lanletix.sealedsouls.client.model.SakuraSlashModel;
import com.lanletix.sealedsouls.client.model.ShieldModel;
import com.lanletix.sealedsouls.client.model.SpearModel;
import com.lanletix.sealedsouls.client.model.StormOrbModel;
import com.lanletix.sealedsouls.client.model.SwarmDroneModel;
import com.lanletix.sealedsouls.client.model.SwarmLauncherModel;
import com.lanletix.sealedsouls.client.model.SwarmRocketModel;
import com.lanletix.sealedsouls.client.render.CompanionRenderer;
import com.lanletix.sealedsouls.client.render.EssenceOrbRenderer;
import com.lanletix.sealedsouls.client.render.GravityBlobRenderer;
import com.lanletix.sealedsouls.client.render.GravitySatelliteRenderer;
import com.lanletix.sealedsouls.client.render.IllusionRenderer;
import com.lanletix.sealedsouls.client.render.IsoldeRenderers;
import com.lanletix.sealedsouls.client.render.KatanaSlashRenderer;
import com.lanletix.sealedsouls.client.render.LightningChainRenderer;
import com.lanletix.sealedsouls.client.render.OnikiriKatanaItemRenderer;
import com.lanletix.sealedsouls.client.render.PetalProjectileRenderer;
import com.lanletix.sealedsouls.client.render.SakuraSlashRenderer;
import com.lanletix.sealedsouls.client.render.ShieldEntityRenderer;
import com.lanletix.sealedsouls.client.render.SingularityZoneRenderer;
import com.lanletix.sealedsouls.client.render.SpearEntityRenderer;
import com.lanletix.sealedsouls.client.render.StormOrbRenderer;
import com.lanletix.sealedsouls.client.render.SwarmDroneRenderer;
import com.lanletix.sealedsouls.client.render.SwarmHologramRenderer;
import com.lanletix.sealedsouls.client.render.SwarmLauncherGlowLayer;
import com.lanletix.sealedsouls.client.render.SwarmRocketRenderer;
import com.lanletix.sealedsouls.client.render.TongueRenderer;
import com.lanletix.sealedsouls.client.render.TraderNpcRenderer;
import com.lanletix.sealedsouls.client.render.VolcanoRenderer;
import com.lanletix.sealedsouls.client.render.VolcanoRockRenderer;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.menu.BlacksmithMenu;
import com.lanletix.sealedsouls.menu.ModMenuTypes;
import com.lanletix.sealedsouls.menu.TraderStockMenu;
import com.lanletix.sealedsouls.menu.TraderTradeMenu;
import com.lanletix.sealedsouls.weapon.ModWeaponItems;
import com.lanletix.sealedsouls.weapon.SwarmLauncherItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.particle.SnowflakeParticle;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.HuskRenderer;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * The bus is MOD and the dist is CLIENT, so these handlers receive lifecycle registration events
 * and are registered only in the client distribution, not on a dedicated server.
 */
@EventBusSubscriber(modid = "sealedsouls", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientEvents {

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // The event goes straight to KeyBindings, which creates and registers the mappings itself;
        // add new keys there rather than here.
        KeyBindings.registerKeys(event);
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each entity type is paired with a factory that takes the renderer context. The summoned
        // zombie, skeleton and husk reuse vanilla renderers, so they draw with the vanilla mob
        // models and textures.
        event.registerEntityRenderer(ModEntities.SUMMONED_ZOMBIE.get(), ZombieRenderer::new);
        event.registerEntityRenderer(ModEntities.SWARM_ROCKET.get(), SwarmRocketRenderer::new);
        event.registerEntityRenderer(ModEntities.COMPANION.get(), CompanionRenderer::new);
        event.registerEntityRenderer(ModEntities.SWARM_DRONE.get(), SwarmDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.SWARM_HOLOGRAM.get(), SwarmHologramRenderer::new);
        // Isolde, her clone and all her minion entities use separate nested renderer classes from
        // IsoldeRenderers, one per entity type.
        event.registerEntityRenderer(ModEntities.ISOLDE.get(), IsoldeRenderers.Isolde::new);
        event.registerEntityRenderer(ModEntities.ISOLDE_CLONE.get(), IsoldeRenderers.Clone::new);
        event.registerEntityRenderer(ModEntities.ICE_SERVANT.get(), IsoldeRenderers.Servant::new);
        event.registerEntityRenderer(ModEntities.GUARDIAN_ORB.get(), IsoldeRenderers.Orb::new);
        event.registerEntityRenderer(ModEntities.ICE_PILLAR.get(), IsoldeRenderers.Pillar::new);
        event.registerEntityRenderer(ModEntities.ICE_SHARD.get(), IsoldeRenderers.Shard::new);
        event.registerEntityRenderer(ModEntities.FROST_WISP.get(), IsoldeRenderers.Wisp::new);
        event.registerEntityRenderer(ModEntities.ICE_SPIKE.get(), IsoldeRenderers.Spike::new);
        event.registerEntityRenderer(ModEntities.ICICLE.get(), IsoldeRenderers.Icicle::new);
        event.registerEntityRenderer(ModEntities.ICE_RING.get(), IsoldeRenderers.Ring::new);
        event.registerEntityRenderer(ModEntities.ICE_BEAM.get(), IsoldeRenderers.Beam::new);
        // NoopRenderer draws nothing, which gives the camera entity a registered renderer while it
        // stays invisible in the world.
        event.registerEntityRenderer(ModEntities.CINEMATIC_CAMERA.get(),
                net.minecraft.client.renderer.entity.NoopRenderer::new); // no visible camera
        event.registerEntityRenderer(ModEntities.SUMMONED_SKELETON.get(), SkeletonRenderer::new);
        event.registerEntityRenderer(ModEntities.SUMMONED_HUSK.get(), HuskRenderer::new);
        event.registerEntityRenderer(ModEntities.ILLUSION_ENTITY.get(), IllusionRenderer::new);
        event.registerEntityRenderer(ModEntities.JUSTICE_SPEAR.get(), SpearEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.BLOCK_SHIELD.get(), ShieldEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.LIGHTNING_CHAIN_SEGMENT.get(), LightningChainRenderer::new);
        event.registerEntityRenderer(ModEntities.TONGUE_SEGMENT.get(), TongueRenderer::new);
        event.registerEntityRenderer(ModEntities.STORM_ORB.get(), StormOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.ESSENCE_ORB.get(), EssenceOrbRenderer::new);
        event.registerEntityRenderer(ModEntities.TRADER_NPC.get(), TraderNpcRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_SATELLITE.get(), GravitySatelliteRenderer::new);
        event.registerEntityRenderer(ModEntities.GRAVITY_BLOB.get(), GravityBlobRenderer::new);
        event.registerEntityRenderer(ModEntities.SINGULARITY_ZONE.get(), SingularityZoneRenderer::new);
        event.registerEntityRenderer(ModEntities.VOLCANO.get(), VolcanoRenderer::new);
        event.registerEntityRenderer(ModEntities.VOLCANO_ROCK.get(), VolcanoRockRenderer::new);
        event.registerEntityRenderer(ModEntities.SAKURA_SLASH.get(), SakuraSlashRenderer::new);
        event.registerEntityRenderer(ModEntities.KATANA_SLASH.get(), KatanaSlashRenderer::new);
        event.registerEntityRenderer(ModEntities.PETAL_PROJECTILE.get(), PetalProjectileRenderer::new);
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Each menu type is linked to the screen the client builds when the server opens that
        // menu. The explicit type arguments bind the factory's menu class to the menu type's
        // class, and each lambda passes the menu, player inventory and title straight to the
        // screen constructor.
        event.<TraderTradeMenu, TraderTradeScreen>register(ModMenuTypes.TRADER_TRADE.get(),
                (menu, inv, title) -> new TraderTradeScreen(menu, inv, title));
        event.<TraderStockMenu, TraderStockScreen>register(ModMenuTypes.TRADER_STOCK.get(),
                (menu, inv, title) -> new TraderStockScreen(menu, inv, title));
        event.<BlacksmithMenu, BlacksmithMenuScreen>register(ModMenuTypes.BLACKSMITH.get(),
                (menu, inv, title) -> new BlacksmithMenuScreen(menu, inv, title));
    }

    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Each layer location is mapped to the factory that builds its mesh and texture size.
        // Anything that bakes a location, such as a renderer or the launcher armor model below,
        // needs the matching entry here.
        event.registerLayerDefinition(ShieldModel.LAYER_LOCATION, ShieldModel::createBodyLayer);
        // The three companion shapes are separate layers from one definitions class, each with its
        // own factory method.
        event.registerLayerDefinition(CompanionModelDefs.FOX_SPIRIT, CompanionModelDefs::foxSpirit);
        event.registerLayerDefinition(CompanionModelDefs.SPROUT, CompanionModelDefs::sprout);
        event.registerLayerDefinition(CompanionModelDefs.LAMP, CompanionModelDefs::lamp);
        event.registerLayerDefinition(IsoldeModel.LAYER_LOCATION, IsoldeModel::createBodyLayer);

        // Isolde's minion shapes are separate layers from one class, each with its own factory
        // method.
        event.registerLayerDefinition(IsoldeMinionModels.ORB, IsoldeMinionModels::createOrb);
        event.registerLayerDefinition(IsoldeMinionModels.PILLAR, IsoldeMinionModels::createPillar);
        event.registerLayerDefinition(IsoldeMinionModels.SHARD, IsoldeMinionModels::createShard);
        event.registerLayerDefinition(IsoldeMinionModels.BEAM, IsoldeMinionModels::createBeam);
        event.registerLayerDefinition(IsoldeMinionModels.COCOON, IsoldeMinionModels::createCocoon);
        // The swarm launcher layer registered here is the one the armor extension in
        // onRegisterClientExtensions bakes on first use.
        event.registerLayerDefinition(SwarmRocketModel.LAYER_LOCATION, SwarmRocketModel::createBodyLayer);
        event.registerLayerDefinition(SwarmDroneModel.LAYER_LOCATION, SwarmDroneModel::createBodyLayer);
        event.registerLayerDefinition(SwarmLauncherModel.LAYER_LOCATION, SwarmLauncherModel::createBodyLayer);
        event.registerLayerDefinition(SpearModel.LAYER_LOCATION, SpearModel::createBodyLayer);
        event.registerLayerDefinition(StormOrbModel.LAYER_LOCATION, StormOrbModel::createBodyLayer);
        event.registerLayerDefinition(SakuraSlashModel.LAYER_LOCATION, SakuraSlashModel::createBodyLayer);
        event.registerLayerDefinition(SakuraPetalModel.LAYER_LOCATION, SakuraPetalModel::createBodyLayer);
    }

    /** Adds the Swarm Launcher glow layer to every player renderer. */
    @SubscribeEvent
    public static void onAddLayers(EntityRenderersEvent.AddLayers event) {
        // getSkins lists the player skin model variants, and each variant has its own renderer, so
        // the glow layer is added once per variant. The pattern match skips any skin whose
        // renderer is not a PlayerRenderer and gives access to addLayer.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                // The entity model set is passed to the layer at construction, so it can bake the
                // models it needs.
                renderer.addLayer(new SwarmLauncherGlowLayer(renderer, event.getEntityModels()));
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // The mod's snowflake particle type reuses vanilla's snowflake provider. The two sakura
        // petal types use the mod's own provider classes, with a separate provider for the big
        // variant. Each provider receives the sprite set loaded for its particle type.
        event.registerSpriteSet(ModParticles.SNOWFLAKE_1.get(), SnowflakeParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SAKURA_PETAL.get(), SakuraPetalParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SAKURA_PETAL_BIG.get(), SakuraPetalParticle.BigProvider::new);
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // One renderer instance is created when the event fires, captured by the anonymous
        // extension and returned on every getCustomRenderer call, so all katana stacks share it.
        final BlockEntityWithoutLevelRenderer katanaRenderer = new OnikiriKatanaItemRenderer();
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return katanaRenderer;
            }
        }, ModWeaponItems.ONIKIRI_SAKURA.get());

        // Swarm Launcher: worn as armor it renders with its own model, showing the loaded ammo.
        event.registerItem(new IClientItemExtensions() {
            // Held per extension instance and built on the first armor render; the model is baked
            // from the client's entity model set at that time, not during registration.
            private SwarmLauncherModel launcherModel;

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // The null check bakes the launcher layer only once, and every later call reuses
                // the same model.
                if (launcherModel == null) {
                    launcherModel = new SwarmLauncherModel(Minecraft.getInstance().getEntityModels()
                            .bakeLayer(SwarmLauncherModel.LAYER_LOCATION));
                }
                // Every entity wearing a launcher shares this single model, so the ammo read from
                // the current stack must be written to it on each call before it is returned. For
                // a stack holding 5 ammo, the call is setLoaded(5, 16).
                launcherModel.setLoaded(SwarmLauncherItem.getAmmo(stack), 16);
                // The returned model replaces the original humanoid armor model for this slot and
                // stack.
                return launcherModel;
            }
        }, ModWeaponItems.SWARM_LAUNCHER.get());
    }

    /** Registers the katana's extra models so {@link OnikiriKatanaItemRenderer} can use them. */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Registering these two model locations makes the model loader bake them, so the katana
        // item renderer can look them up by the same constants.
        event.register(OnikiriKatanaItemRenderer.BASE_MODEL);
        event.register(OnikiriKatanaItemRenderer.GLOW_MODEL);
    }
}
