// Stand-in for NeoForge 21.1: entity renderer registration events (mod bus)
package net.neoforged.neoforge.client.event;

import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public RegisterLayerDefinitions() {}

        public void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
            EntityModelSet.registerLayer(layer, supplier);
        }
    }

    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {}

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                              EntityRendererProvider<T> provider) {
            EntityRenderers.register(type, provider);
        }
    }

    /** Posted after the renderers are built: constructing it builds every registered renderer once. */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRenderDispatcher dispatcher;

        /**
         * Unlike NeoForge, where the game builds the renderers and passes them in, constructing
         * this stub builds them itself when the dispatcher has none.
         */
        public AddLayers() {
            this.dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            if (!dispatcher.hasRenderers()) dispatcher.createRenderers();
        }

        public Set<PlayerSkin.Model> getSkins() { return dispatcher.getSkinMap().keySet(); }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(PlayerSkin.Model skin) {
            return (R) dispatcher.getSkinMap().get(skin);
        }

        @SuppressWarnings("unchecked")
        public <T extends Entity, R extends EntityRenderer<T>> R getRenderer(EntityType<? extends T> type) {
            return (R) dispatcher.getRenderers().get(type);
        }

        public EntityModelSet getEntityModels() { return Minecraft.getInstance().getEntityModels(); }

        /**
         * Makes a new context on each call, while NeoForge returns the context the renderers were
         * built with.
         */
        public EntityRendererProvider.Context getContext() { return Minecraft.getInstance().createEntityRendererContext(); }
    }
}
