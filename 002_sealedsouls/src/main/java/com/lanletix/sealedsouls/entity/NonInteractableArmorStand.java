/*
 * Armor stand that reports itself as a marker, passes every player click through unhandled, and is
 * never written to chunk data.
 */
package com.lanletix.sealedsouls.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class NonInteractableArmorStand extends ArmorStand {
    public NonInteractableArmorStand(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /**
     * Returns true regardless of the stand's stored flags, so any vanilla check of isMarker treats
     * this stand as a marker.
     */
    @Override public boolean isMarker() { return true; }
    /**
     * PASS on both interaction paths means a click never equips or removes armor on the stand.
     */
    @Override public net.minecraft.world.InteractionResult interactAt(Player p, Vec3 v, InteractionHand h) {
        return InteractionResult.PASS;
    }
    @Override public net.minecraft.world.InteractionResult interact(Player p, InteractionHand h) {
        return InteractionResult.PASS;
    }
    /**
     * Not saved, so the stand is gone after its chunk unloads or the world reloads.
     */
    @Override public boolean shouldBeSaved() { return false; }
}
