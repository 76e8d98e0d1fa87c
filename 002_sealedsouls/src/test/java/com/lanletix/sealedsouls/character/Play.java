package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.run;

import com.lanletix.sealedsouls.TestGame;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.shield.ShieldManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Plays a character in the tests' game: select, spawn a mob ahead, press ability keys. */
final class Play {
    /**
     * Indexed by slot - 1, so slot 7 is the ultimate.
     */
    static final String[] KEYS = {"ability_1", "ability_2", "ability_3", "ability_4", "ability_5", "ability_6",
            "ability_ultimate"};

    private Play() {}

    /** Selects the character with full mana and no cooldowns, back on the spawn facing +Z, no other mobs. */
    static ServerPlayer select(String id) {
        ServerPlayer p = TestGame.player();
        // Discards every non-player living entity within 64 blocks, so mobs left from earlier
        // steps cannot take hits.
        for (LivingEntity e : TestGame.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(64),
                e -> !(e instanceof Player))) e.discard();
        run("/sealedsouls setcharacter " + id);
        home(p);
        p.setHealth(p.getMaxHealth());
        ShieldManager.removeShield(p);
        PlayerSessionData.clearCooldowns(p);
        fill(p);
        run("tick");
        return p;
    }

    /** Back on the spawn, still, facing +Z. */
    static void home(Player p) {
        p.teleportTo(0.5, 64, 0.5);
        p.setYRot(0);
        p.setXRot(0);
        // Zero motion so a dash or pull from an earlier step does not carry on.
        p.setDeltaMovement(0, 0, 0);
    }

    /** Turns the player to look at the entity's feet. */
    static void aimAt(Player p, LivingEntity e) {
        double dx = e.getX() - p.getX(), dy = e.getY() - p.getEyeY(), dz = e.getZ() - p.getZ();
        // Yaw 0 faces +Z; atan2(-dx, dz) gives 90 for a target on -X.
        p.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Negated because positive pitch looks down: feet below the eyes give a positive pitch.
        p.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    static void fill(Player p) {
        PlayerStatsData.setCurrentMana(p, PlayerStatsData.getMaxMana(p));
    }

    static int mana() {
        return PlayerStatsData.getCurrentMana(TestGame.player());
    }

    /** Spawns a mob 3 blocks ahead and returns it. */
    static LivingEntity spawn(String type) {
        // The spawn command prints the entity id after '#'; the first such number is taken.
        Matcher m = Pattern.compile("#(\\d+)").matcher(run("spawn " + type));
        if (!m.find()) throw new AssertionError("no spawn of " + type);
        return (LivingEntity) TestGame.level().getEntity(Integer.parseInt(m.group(1)));
    }

    static LivingEntity zombie() {
        return spawn("minecraft:zombie");
    }

    static LivingEntity zombieAt(double x, double z) {
        LivingEntity zombie = zombie();
        zombie.teleportTo(x, 64, z);
        return zombie;
    }

    /** Entities of that class alive in the level. */
    static long count(Class<? extends Entity> type) {
        // Counted within 64 blocks of the player, the same range select clears.
        return TestGame.level().getEntitiesOfClass(type, TestGame.player().getBoundingBox().inflate(64)).size();
    }

    /** Presses and releases key slot (1-6, 7 = ultimate); returns what it printed. */
    static String cast(int slot) {
        String key = "key.sealedsouls." + KEYS[slot - 1];
        // Press and release in one run: the two ticks assertSpent allows for.
        return run("press " + key, "release " + key);
    }

    /** The cast took its mana cost (give or take the regeneration of the two ticks a key press takes). */
    static void assertSpent(int before, int cost) {
        int spent = before - mana();
        // Allows up to 2 regained: a cost of 40 passes for 38 to 40 spent.
        if (spent < cost - 2 || spent > cost) throw new AssertionError("spent " + spent + " mana, cost " + cost);
    }

    static boolean onCooldown(String abilityId) {
        return PlayerSessionData.isOnCooldown(TestGame.player(), abilityId);
    }
}
