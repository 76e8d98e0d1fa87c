/*
 * Checks the client side of the mod inside the test game: which renderer each mod entity type
 * gets, that every model layer is registered and bakes, and that a frame renders with one of every
 * mod entity spawned. It then checks visuals driven by server packets, such as camera shake, the
 * field-of-view kick, fog tint during the crimson moon, and petal form particles. run output shows
 * packets as "[packet] id -> client" lines. Client events are posted straight to
 * NeoForge.EVENT_BUS, and the returned event is read back to see what the mod's handlers changed.
 */
package com.lanletix.sealedsouls.client;

import static com.lanletix.sealedsouls.TestGame.client;
import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.lanletix.sealedsouls.client.render.GravityBlobRenderer;
import com.lanletix.sealedsouls.client.render.IllusionRenderer;
import com.lanletix.sealedsouls.client.render.PetalProjectileRenderer;
import com.lanletix.sealedsouls.client.render.ShieldEntityRenderer;
import com.lanletix.sealedsouls.client.render.SpearEntityRenderer;
import com.lanletix.sealedsouls.client.render.StormOrbRenderer;
import com.lanletix.sealedsouls.client.render.SwarmRocketRenderer;
import com.lanletix.sealedsouls.client.render.TraderNpcRenderer;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.weapon.ModWeaponItems;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** Renderers and models registered, and the client visuals the server's packets feed. */
class ClientVisualsTest {

    @Test
    void modEntitiesGetTheModsRenderersAndModelLayers() {
        player();
        Map<EntityType<?>, EntityRenderer<?>> renderers = client().getEntityRenderDispatcher().getRenderers();
        // Pairs each mod entity type with the exact renderer class it must get; getClass is
        // compared, so a subclass would fail.
        Map<EntityType<?>, Class<?>> expected = Map.of(
                ModEntities.COMPANION.get(), CompanionRenderer.class,
                ModEntities.GRAVITY_BLOB.get(), GravityBlobRenderer.class,
                ModEntities.ILLUSION_ENTITY.get(), IllusionRenderer.class,
                ModEntities.PETAL_PROJECTILE.get(), PetalProjectileRenderer.class,
                ModEntities.BLOCK_SHIELD.get(), ShieldEntityRenderer.class,
                ModEntities.JUSTICE_SPEAR.get(), SpearEntityRenderer.class,
                ModEntities.STORM_ORB.get(), StormOrbRenderer.class,
                ModEntities.SWARM_ROCKET.get(), SwarmRocketRenderer.class,
                ModEntities.TRADER_NPC.get(), TraderNpcRenderer.class);
        // The type's name is the failure message, so a failing assertion shows which entity has
        // the wrong renderer.
        expected.forEach((type, cls) -> assertEquals(cls, renderers.get(type).getClass(), type.toString()));
        // Goes through every registered entity type in the sealedsouls namespace, so a type added
        // later without any renderer fails here even if it is missing from the map above.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // The thrown katana has no renderer in the mod; nothing spawns it (KatanaThrowAbility is not wired).
            if (BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("sealedsouls")
                    && type != ModEntities.THROWN_KATANA.get()) {
                assertTrue(renderers.containsKey(type), type.toString());
            }
        }
        // Each layer must be registered, and baking it builds the model, so a broken layer
        // definition throws and fails the test.
        for (ModelLayerLocation layer : List.of(ShieldModel.LAYER_LOCATION, CompanionModelDefs.FOX_SPIRIT,
                CompanionModelDefs.SPROUT, CompanionModelDefs.LAMP, IsoldeModel.LAYER_LOCATION, IsoldeMinionModels.ORB,
                IsoldeMinionModels.PILLAR, IsoldeMinionModels.SHARD, IsoldeMinionModels.BEAM, IsoldeMinionModels.COCOON,
                SwarmRocketModel.LAYER_LOCATION, SwarmDroneModel.LAYER_LOCATION, SwarmLauncherModel.LAYER_LOCATION,
                SpearModel.LAYER_LOCATION, StormOrbModel.LAYER_LOCATION, SakuraSlashModel.LAYER_LOCATION,
                SakuraPetalModel.LAYER_LOCATION)) {
            assertTrue(EntityModelSet.has(layer), layer.toString());
            client().getEntityModels().bakeLayer(layer);
        }
    }

    @Test
    void everyModEntityRendersBesideThePlayer() {
        // Spawns one of every mod entity type 3 blocks off the player on both axes; types whose
        // create returns null are skipped.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("sealedsouls")) continue;
            Entity e = type.create(level());
            if (e == null) continue;
            e.moveTo(player().getX() + 3, player().getY(), player().getZ() + 3, 0, 0);
            level().addFreshEntity(e);
        }
        // One tick lets the client receive the spawns, and the test passes if a full world frame
        // then renders without throwing.
        run("tick");
        client().renderLevel();
    }

    @Test
    void vulcanCastsShakeTheCameraAndKickTheFov() {
        run("/sealedsouls setcharacter vulcan");
        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
        // Mana is filled first so the cast goes through; pressing and releasing ability_4 casts
        // Volcanic Wrath, and 5 ticks let the shake packet arrive.
        String out = run("press key.sealedsouls.ability_4", "release key.sealedsouls.ability_4", "tick 5"); // Volcanic Wrath
        assertTrue(out.contains("[packet] sealedsouls:camera_shake -> client"), out);
        // The event starts with yaw, pitch and roll at zero, so anything nonzero comes from the
        // shake handler; absolute values are summed so shakes of opposite sign cannot cancel out.
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(
                client().gameRenderer, client().gameRenderer.getMainCamera(), 0.0, 0.0F, 0.0F, 0.0F));
        assertNotEquals(0.0F, Math.abs(angles.getYaw()) + Math.abs(angles.getPitch()) + Math.abs(angles.getRoll()));

        out = run("press key.sealedsouls.ability_2", "release key.sealedsouls.ability_2"); // Fiery Stride, a dash
        assertTrue(out.contains("[packet] sealedsouls:fov_kick -> client"), out);
        // Posted with a base modifier of 1.0, so a value above 1.0 shows the dash widened the
        // view.
        float fov = NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(client().player, 1.0F)).getNewFovModifier();
        assertTrue(fov > 1.0F, "fov " + fov);
        client().renderLevel(); // ribbons, silhouettes and the volcano draw without failing
        run("tick 40");
        // After 40 ticks the kick has fully worn off, and the modifier is exactly its base again.
        assertEquals(1.0F, NeoForge.EVENT_BUS.post(new ComputeFovModifierEvent(client().player, 1.0F)).getNewFovModifier());
    }

    /**
     * Posts the fog event frames times from the same base colour (red 0.5, green 0.7, blue 1.0)
     * and returns the last one, so a tint that changes from frame to frame is read after it has
     * had time to move; with 0 frames it returns null.
     */
    private static ViewportEvent.ComputeFogColor fogAfter(int frames) {
        ViewportEvent.ComputeFogColor fog = null;
        for (int i = 0; i < frames; i++) {
            fog = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(
                    client().gameRenderer.getMainCamera(), 0.0F, client().gameRenderer, 0.5F, 0.7F, 1.0F));
        }
        return fog;
    }

    @Test
    void crimsonMoonTintsTheFogRedUntilItEnds() {
        String out = run("/sealedsouls event start crimson_moon", "tick");
        assertTrue(out.contains("[packet] sealedsouls:sync_world_event -> client"), out);
        // The client-side event state is 1 while the crimson moon runs and 0 once it stops.
        assertEquals(1, WorldEventVisuals.current());
        ViewportEvent.ComputeFogColor fog = fogAfter(60);
        // Green below 0.6 and blue below 0.9, both under their base of 0.7 and 1.0, show the fog
        // pulled toward red after 60 frames.
        assertTrue(fog.getGreen() < 0.6F && fog.getBlue() < 0.9F, fog.getGreen() + " " + fog.getBlue());

        run("/sealedsouls event stop", "tick");
        assertEquals(0, WorldEventVisuals.current());
        // 400 frames give the tint time to fade, and blue must return exactly to its base of 1.0.
        fog = fogAfter(400);
        assertEquals(1.0F, fog.getBlue());
    }

    @Test
    void petalFormWheelsPetalParticlesUntilItEnds() {
        run("/sealedsouls setcharacter vulcan");
        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
        // Petal form is triggered with the Onikiri Sakura katana in the main hand.
        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModWeaponItems.ONIKIRI_SAKURA.get()));
        // Clearing first means the count afterward holds only the particles petal form made.
        client().particleEngine.clearParticles();
        run("press key.sealedsouls.katana_petal_form", "tick");
        assertTrue(PetalFormClient.isActive());
        assertTrue(client().particleEngine.countParticles() >= PetalFormClient.ORBIT_COUNT);
        // After release and 5 ticks, the client state is off and every petal particle is gone.
        run("release key.sealedsouls.katana_petal_form", "tick 5");
        assertTrue(!PetalFormClient.isActive());
        assertEquals(0, client().particleEngine.countParticles());
    }
}
