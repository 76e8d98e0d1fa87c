// Stand-in for Minecraft 1.21.1: a sound id (sounds are not played).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

import java.util.Optional;

/**
 * Compared by identity in this stub; Minecraft's SoundEvent is a record, equal by location and
 * range.
 */
public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean fixedRange;

    private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
        this.location = location;
        this.range = range;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16f, false); }
    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }
    public static SoundEvent create(ResourceLocation location, Optional<Float> range) {
        return range.map(r -> createFixedRangeEvent(location, r)).orElseGet(() -> createVariableRangeEvent(location));
    }

    public ResourceLocation getLocation() { return location; }
    public float getRange(float volume) { return fixedRange ? range : volume > 1f ? 16f * volume : 16f; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
