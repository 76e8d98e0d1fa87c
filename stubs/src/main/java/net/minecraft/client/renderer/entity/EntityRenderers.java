// Stand-in for Minecraft 1.21.1: registered entity renderer providers
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

public class EntityRenderers {
    /**
     * Starts empty; the real class registers every vanilla renderer in a static block.
     */
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> providers() { return PROVIDERS; }

    /**
     * Instantiates every registered renderer once. All are tried; if any fail, the first failure is thrown
     * with the others attached, so bake errors surface at the start.
     */
    public static Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> out = new LinkedHashMap<>();
        List<RuntimeException> errors = new ArrayList<>();
        for (Map.Entry<EntityType<?>, EntityRendererProvider<?>> e : PROVIDERS.entrySet()) {
            try {
                out.put(e.getKey(), e.getValue().create(context));
            } catch (RuntimeException ex) {
                // The real method throws at the first failing provider instead of collecting them
                // all.
                errors.add(new IllegalStateException("Failed to create renderer for " + e.getKey() + ": " + ex, ex));
            }
        }
        if (!errors.isEmpty()) {
            RuntimeException first = errors.get(0);
            for (int i = 1; i < errors.size(); i++) first.addSuppressed(errors.get(i));
            throw first;
        }
        return out;
    }

    public static Map<PlayerSkin.Model, EntityRenderer<? extends Player>> createPlayerRenderers(EntityRendererProvider.Context context) {
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> out = new LinkedHashMap<>();
        out.put(PlayerSkin.Model.WIDE, new PlayerRenderer(context, false));
        out.put(PlayerSkin.Model.SLIM, new PlayerRenderer(context, true));
        return out;
    }
}
