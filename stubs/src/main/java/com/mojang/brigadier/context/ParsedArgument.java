// Stand-in for Brigadier: a parsed argument value and where it was typed.
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
    private final int start, end;
    private final T result;

    public ParsedArgument(int start, int end, T result) { this.start = start; this.end = end; this.result = result; }

    public int getStart() { return start; }
    public int getEnd() { return end; }
    public T getResult() { return result; }
}
