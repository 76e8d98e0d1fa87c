/*
 * Checks the three ways an accessory enters the world: a global loot modifier on chest loot, the
 * death of an elite mob, and the death of the Great Hunt's beast. Every test runs in the shared
 * TestGame world and player, brought in by static import, so state left by one test can affect the
 * next. accessoriesAround turns the accessory item entities near a corpse into AccessoryInstance
 * values for the assertions. seedWhoseFirstFloat makes the loot roll deterministic by choosing the
 * RandomSource seed. The elite test discards nearby item entities at its end so later scans don't
 * find them.
 */
package com.lanletix.sealedsouls.accessory;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.elite.EliteAffix;
import com.lanletix.sealedsouls.elite.EliteManager;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifierManager;

import org.junit.jupiter.api.Test;

/** Accessory drops from chest loot modifiers, elites and world events (boss loot: IsoldeTest). */
class AccessoryDropsTest {

    /**
     * The vanilla dungeon chest table, used as the chest the modifier must accept.
     */
    private static final ResourceLocation DUNGEON_CHEST = ResourceLocation.withDefaultNamespace("chests/simple_dungeon");

    private static List<AccessoryInstance> accessoriesAround(Mob dead) {
        // The search box is the corpse's bounding box grown by 4 blocks on every side. Only living
        // item entities whose item is an AccessoryItem count, so drops discarded by an earlier try
        // are skipped.
        return level().getEntitiesOfClass(ItemEntity.class, dead.getBoundingBox().inflate(4),
                        e -> e.getItem().getItem() instanceof AccessoryItem && e.isAlive()).stream()
                .map(e -> AccessoryItem.readInstance(e.getItem())).toList();
    }

    /** A seed whose first float is under (hit) or over (miss) the chance. */
    private static long seedWhoseFirstFloat(boolean under, float chance) {
        // Linear search up from seed 0 that builds a fresh RandomSource for each seed and stops at
        // the first seed whose first nextFloat falls on the wanted side of chance.
        long seed = 0;
        while ((RandomSource.create(seed).nextFloat() < chance) != under) seed++;
        return seed;
    }

    @Test
    void artifactLootModifierAddsAnAccessoryToEligibleChestsWhenItsChanceHits() {
        TestGame.game();
        IGlobalLootModifier artifact = LootModifierManager.getModifiers()
                .get(ResourceLocation.fromNamespaceAndPath("sealedsouls", "artifact_loot"));
        // Both seeds are picked against 0.2, the chance the test expects the modifier to roll; the
        // hit seed's first float is below 0.2 and the miss seed's is not.
        long hit = seedWhoseFirstFloat(true, 0.2F);
        long miss = seedWhoseFirstFloat(false, 0.2F);

        // The input list starts empty, so a size of 1 proves exactly one stack was added.
        ObjectArrayList<ItemStack> loot = artifact.apply(new ObjectArrayList<>(),
                new LootContext(level(), RandomSource.create(hit), DUNGEON_CHEST));
        assertEquals(1, loot.size());
        assertEquals(AccessoryMaterials.DEFAULT, AccessoryItem.readInstance(loot.get(0)).getMaterial());

        assertTrue(artifact.apply(new ObjectArrayList<>(),
                new LootContext(level(), RandomSource.create(miss), DUNGEON_CHEST)).isEmpty(), "the chance missed");
        // The same hit seed with a different table, so an empty result can only come from the
        // chest check and not from the roll.
        assertTrue(artifact.apply(new ObjectArrayList<>(), new LootContext(level(), RandomSource.create(hit),
                ResourceLocation.withDefaultNamespace("chests/spawn_bonus_chest"))).isEmpty(), "not an eligible chest");
    }

    @Test
    void aSlainEliteDropsAnOrbOfItsAffix() {
        List<AccessoryInstance> drops = List.of();
        // Up to 30 fresh venomous elites; the loop ends at the first death that leaves an
        // accessory. At a one-in-two drop chance, all 30 miss with a probability of 2^-30.
        for (int tries = 0; tries < 30 && drops.isEmpty(); tries++) {
            run("spawn minecraft:zombie", "/sealedsouls elite venomous");
            // get(0) takes the first living zombie within 5 blocks; zombies killed in earlier
            // tries fail the isAlive filter.
            Zombie zombie = level().getEntitiesOfClass(Zombie.class, player().getBoundingBox().inflate(5), Zombie::isAlive).get(0);
            assertEquals(EliteAffix.VENOMOUS, EliteManager.getAffix(zombie));
            // A 1.0E6 player attack kills in one hit at any health, so the death counts as a
            // player kill.
            zombie.hurt(player().damageSources().playerAttack(player()), 1.0E6F);
            drops = accessoriesAround(zombie);
        }
        assertFalse(drops.isEmpty(), "an elite drops an orb half of the time");
        assertEquals("orb_venom", drops.get(0).getMaterial());
        // Removes every item entity within 8 blocks so leftover drops don't show up in other tests
        // that scan the same area.
        level().getEntitiesOfClass(ItemEntity.class, player().getBoundingBox().inflate(8), e -> true).forEach(ItemEntity::discard);
    }

    @Test
    void theGreatHuntsBeastDropsAccessoriesAndEssenceToItsHunter() {
        run("/sealedsouls levelsystem set essence 0", "/sealedsouls event start hunt");
        // A 400-block box finds the beast wherever the event placed it; it is recognised by its
        // persistent-data flag.
        Mob beast = level().getEntitiesOfClass(Mob.class, player().getBoundingBox().inflate(400),
                m -> m.getPersistentData().getBoolean("sealedsouls_hunt_beast")).get(0);
        String out = run("tick 1");
        beast.hurt(player().damageSources().playerAttack(player()), 1.0E6F);
        List<AccessoryInstance> drops = accessoriesAround(beast);
        assertTrue(drops.size() >= 2 && drops.size() <= 3, "2-3 accessories: " + drops.size());
        // Essence was set to 0 before the event, so 200 is exactly what the kill paid out.
        assertEquals(200, PlayerLevelData.get(player()).getStarEssence());
        out = run("/sealedsouls event status");
        assertTrue(out.contains("Active: —"), "a slain beast ends the hunt: " + out);
    }
}
