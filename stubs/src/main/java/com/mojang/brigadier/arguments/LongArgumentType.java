// Stand-in for Brigadier: a long argument with bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * With no getExamples override, the stub reports an empty list, whereas Brigadier's long type
 * gives a fixed set of sample inputs.
 */
public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum, maximum;

    private LongArgumentType(long minimum, long maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    public long getMinimum() { return minimum; }
    public long getMaximum() { return maximum; }

    @Override public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooLow().createWithContext(reader, minimum, result);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooHigh().createWithContext(reader, maximum, result);
        }
        return result;
    }

    @Override public String toString() { return "longArg(" + minimum + ", " + maximum + ")"; }
}
