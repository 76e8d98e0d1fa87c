package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Client-side helper that computes the Resonance preview data for accessory tooltips
 * from the local player's equipped accessories.
 */
public final class AccessoryTooltipHelper {

    private AccessoryTooltipHelper() {}

    /**
     * @return the player's current character ID (or {@code null} if no local player), adds
     *         the count of equipped accessories with the same material to {@code otherCountOut[0]}.
     */
    public static String localResonance(String materialId, int[] otherCountOut) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return null;
        for (AccessoryInstance existing
                : ClientAccessoryData.getEquipped(p.getUUID()).values()) {
            if (existing != null && materialId.equals(existing.getMaterial())) {
                otherCountOut[0]++;
            }
        }
        return ClientCharacterData.getCharacter(p.getUUID());
    }
}
