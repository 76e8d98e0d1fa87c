/*
 * Armor stand positioned from explicit coordinates whose interaction callbacks, both the
 * precise-point and plain ones, return PASS, and which opts out of world saving.
 */
package com.lanletix.sealedsouls.entity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

/** Armor stand that ignores player interaction and is never saved with the world. */
public class FloatingItemArmorStand extends ArmorStand {
    public FloatingItemArmorStand(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }

    @Override
    public InteractionResult interactAt(
            final net.minecraft.world.entity.player.Player player, final net.minecraft.world.phys.Vec3 vec, final InteractionHand hand)
    {
        // PASS means the click is not consumed, so vanilla armor stand handling such as swapping
        // equipment never runs and other handlers may still act.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult interact(final net.minecraft.world.entity.player.Player player, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public boolean shouldBeSaved() {
        // Returning false keeps the stand out of chunk saves, so it does not return after the
        // world is reloaded.
        return false;
    }
}
