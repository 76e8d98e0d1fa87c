// Stand-in for Brigadier: collects completions for the text after `start`.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final String remaining;
    private final List<Suggestion> result = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
        this.remaining = input.substring(start);
    }

    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return remaining; }
    public String getRemainingLowerCase() { return remaining.toLowerCase(Locale.ROOT); }

    public Suggestions build() {
        List<Suggestion> l = new ArrayList<>(result);
        l.sort(null);
        return new Suggestions(l);
    }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }

    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) result.add(new Suggestion(start, text, null));
        return this;
    }
    public SuggestionsBuilder suggest(String text, Message tooltip) {
        if (!text.equals(remaining)) result.add(new Suggestion(start, text, tooltip));
        return this;
    }
    /**
     * Stored as plain text, so it sorts as a string ("10" before "9"); Brigadier keeps an integer
     * suggestion that sorts by value.
     */
    public SuggestionsBuilder suggest(int value) { result.add(new Suggestion(start, Integer.toString(value), null)); return this; }
    public SuggestionsBuilder suggest(int value, Message tooltip) { result.add(new Suggestion(start, Integer.toString(value), tooltip)); return this; }
    public SuggestionsBuilder add(SuggestionsBuilder other) { result.addAll(other.result); return this; }
    public SuggestionsBuilder createOffset(int start) { return new SuggestionsBuilder(input, start); }
    public SuggestionsBuilder restart() { return createOffset(start); }
}
