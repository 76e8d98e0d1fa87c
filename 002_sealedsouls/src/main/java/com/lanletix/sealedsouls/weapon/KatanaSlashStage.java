package com.lanletix.sealedsouls.weapon;

/**
 * Slash forms of the katana: five combo stages followed by five right-click forms. Each form has
 * a range, a roll (tilt in degrees) and whether its sprite is mirrored.
 */
public enum KatanaSlashStage {
    // Combo stages.
    STAGE_1(5.0D, 0.0F, false),
    STAGE_2(5.0D, 0.0F, true),
    STAGE_3(5.75D, -28.0F, false),
    STAGE_4(5.75D, 28.0F, true),
    STAGE_5(7.0D, 55.0F, true),
    // Right-click forms, listed after the combo stages.
    RIGHT_CLICK_1(5.0D, 0.0F, false),
    RIGHT_CLICK_2(5.0D, 90.0F, false),
    RIGHT_CLICK_3(5.0D, 20.0F, false),
    RIGHT_CLICK_4(5.0D, 160.0F, false),
    RIGHT_CLICK_5(5.0D, 180.0F, false);

    /** Number of combo stages; they occupy the first ordinals. */
    private static final int COMBO_STAGES = 5;
    /** Number of right-click forms, following the combo stages. */
    private static final int RIGHT_CLICK_STAGES = 5;

    /** Extra forward spawn offset, in blocks, for right-click forms. */
    private static final double RIGHT_CLICK_EXTRA_FORWARD_BLOCKS = 1.0D;

    private final double range;
    private final float roll;
    private final boolean mirrored;

    KatanaSlashStage(double range, float roll, boolean mirrored) {
        this.range = range;
        this.roll = roll;
        this.mirrored = mirrored;
    }

    /** Combo stage by 1-based number; anything outside [1, 5] falls back to stage 1. */
    public static KatanaSlashStage byStage(int stage) {
        return stage < 1 || stage > COMBO_STAGES ? STAGE_1 : values()[stage - 1];
    }

    /** Right-click form by 1-based cycle number; out-of-range values use the first form. */
    public static KatanaSlashStage byRightClickCycle(int cycle) {
        if (cycle < 1 || cycle > RIGHT_CLICK_STAGES) cycle = 1;
        return values()[COMBO_STAGES + cycle - 1];
    }

    /** Form by 1-based position among all values; out of range falls back to stage 1. */
    public static KatanaSlashStage byOrdinalNumber(int number) {
        return number < 1 || number > values().length ? STAGE_1 : values()[number - 1];
    }

    /** Whether this is a right-click form rather than a combo stage. */
    public boolean isRightClick() {
        return ordinal() >= COMBO_STAGES;
    }

    /** Extra forward spawn offset in blocks: non-zero only for right-click forms. */
    public double extraSpawnForwardBlocks() {
        return isRightClick() ? RIGHT_CLICK_EXTRA_FORWARD_BLOCKS : 0.0D;
    }

    public double range() {
        return range;
    }

    /** Horizontal half-width of the slashable zone, perpendicular to the facing. */
    public double halfWidth() {
        return range;
    }

    /** Depth of the slashable zone along the facing. */
    public double depth() {
        return range;
    }

    /** Half-height of the slashable zone (flatter than it is wide). */
    public double halfHeight() {
        return range / 6.0D;
    }

    /** Tilt (degrees) of the slash sprite around the facing axis. */
    public float roll() {
        return roll;
    }

    /** Whether to mirror the sprite horizontally. */
    public boolean mirrored() {
        return mirrored;
    }

    /** The larger of {@link #halfWidth} and {@link #depth}. */
    public double maxReach() {
        return Math.max(halfWidth(), depth());
    }
}
