package com.lanletix.sealedsouls.character;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;

import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.shield.ShieldManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** A cleared spot at the spawn where a test plays one character with its ability keys. */
final class Arena {
    private static final Pattern SPAWNED = Pattern.compile("\\[spawn] \\S+ #(\\d+)");
    private static boolean calm;
    /** What selecting the character printed (its card). */
    static String card;

    private Arena() {}

    /** Clears the arena, puts the player at the spawn facing +Z, selects the character, full mana, no cooldowns. */
    static ServerPlayer play(String character) {
        if (!calm) {
            // The first morning rolls a random world event (its mobs would walk into the tests).
            run("tick", "/sealedsouls event stop");
            calm = true;
        }
        List<Entity> others = new ArrayList<>();
        level().getAllEntities().forEach(e -> { if (!(e instanceof Player)) others.add(e); });
        others.forEach(Entity::discard);
        ServerPlayer p = player();
        p.teleportTo(0.5, 64, 0.5);
        p.setYRot(0);
        p.setXRot(0);
        p.setDeltaMovement(0, 0, 0);
        card = run("/sealedsouls setcharacter " + character, "tick");
        PlayerSessionData.clearCooldowns(p);
        ShieldManager.removeShield(p);
        p.setHealth(p.getMaxHealth());
        fillMana();
        return p;
    }

    static void fillMana() {
        PlayerStatsData.setCurrentMana(player(), PlayerStatsData.getMaxMana(player()));
    }

    static int mana() {
        return PlayerStatsData.getCurrentMana(player());
    }

    static boolean onCooldown(String abilityId) {
        return PlayerSessionData.isOnCooldown(player(), abilityId);
    }

    /** Presses and releases the key mapping ability_{@code key} (1..6 or "ultimate"); returns what it printed. */
    static String cast(String key) {
        return run("press key.sealedsouls.ability_" + key, "release key.sealedsouls.ability_" + key);
    }

    /** A zombie spawned by the start (3 blocks ahead), moved to x, z when given. */
    static LivingEntity zombie(double... xz) {
        Matcher m = SPAWNED.matcher(run("spawn minecraft:zombie"));
        if (!m.find()) throw new IllegalStateException("no zombie spawned");
        LivingEntity z = (LivingEntity) level().getEntity(Integer.parseInt(m.group(1)));
        if (xz.length == 2) z.teleportTo(xz[0], 64, xz[1]);
        return z;
    }

    /** Living entities of that class in the level. */
    static long count(Class<? extends Entity> type) {
        long n = 0;
        for (Entity e : level().getAllEntities()) if (type.isInstance(e) && e.isAlive()) n++;
        return n;
    }

    /** Turns the player's eyes onto the middle of the entity. */
    static void aimAt(Entity e) {
        ServerPlayer p = player();
        net.minecraft.world.phys.Vec3 d = e.getBoundingBox().getCenter().subtract(p.getEyePosition());
        p.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        p.setXRot((float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
    }
}
