package com.lanletix.sealedsouls.weapon;

import net.minecraft.world.entity.player.Player;

/**
 * Katana strength hooks; currently every player gets full strength and counts as the owner.
 */
public final class KatanaPower {

    private KatanaPower() {}

    /** Damage multiplier (always full strength). */
    public static float scale(Player player) {
        return 1.0F;
    }

    /** Everyone "owns" the weapon. */
    public static boolean isOwner(Player player) {
        return true;
    }
}
