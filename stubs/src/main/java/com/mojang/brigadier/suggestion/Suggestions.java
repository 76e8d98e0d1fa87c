// Stand-in for Brigadier: a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) { this.suggestions = suggestions; }

    public List<Suggestion> getList() { return suggestions; }
    public boolean isEmpty() { return suggestions.isEmpty(); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(EMPTY); }

    public static Suggestions merge(String command, java.util.Collection<Suggestions> input) {
        List<Suggestion> all = new ArrayList<>();
        // Dedupes by text alone and widens no ranges, unlike Brigadier, which expands all to one
        // shared range.
        for (Suggestions s : input) for (Suggestion x : s.suggestions) if (all.stream().noneMatch(y -> y.getText().equals(x.getText()))) all.add(x);
        all.sort(null);
        return new Suggestions(all);
    }

    @Override public String toString() { return "Suggestions" + suggestions; }
}
