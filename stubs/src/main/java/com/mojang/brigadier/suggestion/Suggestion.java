// Stand-in for Brigadier: one completion text, replacing the input from `start`.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public class Suggestion implements Comparable<Suggestion> {
    private final int start;
    private final String text;
    private final Message tooltip;

    public Suggestion(int start, String text, Message tooltip) { this.start = start; this.text = text; this.tooltip = tooltip; }

    public int getStart() { return start; }
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }
    /**
     * Case-insensitive here; Brigadier's compareTo is case-sensitive.
     */
    @Override public int compareTo(Suggestion o) { return text.compareToIgnoreCase(o.text); }
    @Override public String toString() { return text; }
}
