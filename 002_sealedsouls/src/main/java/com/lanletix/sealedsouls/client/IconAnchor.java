package com.lanletix.sealedsouls.client;

public enum IconAnchor {
    /** Default: bottom-right corner of the screen. */
    DEFAULT(false),
    /** Centered above the hotbar and the status rows. */
    BOTTOM_CENTER(false),
    /** Bottom-left corner of the screen. */
    BOTTOM_LEFT(false),
    BOTTOM_RIGHT(false),
    /** A vertical line of icons against the left edge. */
    LEFT_COLUMN(true),
    /** A vertical line of icons against the right edge. */
    RIGHT_COLUMN(true);

    /** Distance of layouts from the screen edges. */
    private static final int EDGE_MARGIN = 10;
    /** Vanilla hotbar height (icons are drawn 16px + borders). */
    private static final int HOTBAR_HEIGHT = 22;
    /** Where the row anchors sit relative to the hotbar top - clear of
     * the health/armour/air rows. */
    private static final int ABOVE_HOTBAR = 24;

    private final boolean column;

    IconAnchor(boolean column) {
        this.column = column;
    }

    /** Column (vertical stack) vs row (horizontal line). */
    public boolean isColumn() {
        return column;
    }

    /** Case-insensitive parse with {@link #DEFAULT} fallback. */
    public static IconAnchor parse(String raw) {
        if (raw == null) return DEFAULT;
        for (IconAnchor anchor : values()) {
            if (anchor.name().equalsIgnoreCase(raw.trim())) return anchor;
        }
        return DEFAULT;
    }

    /**
     * Top-left origin {x, y} of the first icon slot for this anchor on the
     * given screen (pixels). The origin is always the icons' top-left
     * corner regardless of anchor.
     */
    public int[] resolve(int screenWidth, int screenHeight, int count, int iconSize, int spacing) {
        int rowWidth = count * iconSize + Math.max(0, count - 1) * spacing;
        int colHeight = count * iconSize + Math.max(0, count - 1) * spacing;
        int bottomRowY = screenHeight - iconSize - EDGE_MARGIN;
        return switch (this) {
            case DEFAULT, BOTTOM_RIGHT ->
                    new int[]{screenWidth - rowWidth - EDGE_MARGIN, bottomRowY};
            case BOTTOM_CENTER ->
                    new int[]{
                            screenWidth / 2 - rowWidth / 2,
                            screenHeight - HOTBAR_HEIGHT - ABOVE_HOTBAR - iconSize
                    };
            case BOTTOM_LEFT ->
                    new int[]{EDGE_MARGIN, bottomRowY};
            case LEFT_COLUMN ->
                    new int[]{EDGE_MARGIN, screenHeight / 2 - colHeight / 2};
            case RIGHT_COLUMN ->
                    new int[]{screenWidth - iconSize - EDGE_MARGIN, screenHeight / 2 - colHeight / 2};
        };
    }
}
