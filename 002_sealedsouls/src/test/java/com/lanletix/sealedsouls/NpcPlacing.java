package com.lanletix.sealedsouls;

import static com.lanletix.sealedsouls.TestGame.level;
import static com.lanletix.sealedsouls.TestGame.player;
import static com.lanletix.sealedsouls.TestGame.run;

import com.lanletix.sealedsouls.entity.TraderNpcEntity;

import java.util.List;

/** The trader / blacksmith NPC placed and talked to as a player does it, with console lines. */
public final class NpcPlacing {
    private NpcPlacing() {}

    /** Closes any menu, gives the spawn item into the emptied hand, looks down at the floor that way and right-clicks it. */
    public static TraderNpcEntity place(String spawnItem, int yaw) {
        player().closeContainer();
        // With an empty inventory, the given spawn item lands in the selected hand slot.
        player().getInventory().clearContent();
        List<TraderNpcEntity> before = npcs();
        run("/give Player sealedsouls:" + spawnItem, "turn " + yaw + " 60", "press key.use", "release key.use");
        List<TraderNpcEntity> placed = npcs();
        // Only NPCs that did not exist before count. get(0) throws if the click placed none.
        placed.removeAll(before);
        return placed.get(0);
    }

    /** Looks that way and right-clicks the NPC standing there; returns what was printed. */
    public static String talk(int yaw) {
        return run("turn " + yaw + " 0", "press key.use", "release key.use");
    }

    private static List<TraderNpcEntity> npcs() {
        // All trader NPCs within 4 blocks of the player are returned, with no filter.
        return level().getEntitiesOfClass(TraderNpcEntity.class, player().getBoundingBox().inflate(4), e -> true);
    }
}
