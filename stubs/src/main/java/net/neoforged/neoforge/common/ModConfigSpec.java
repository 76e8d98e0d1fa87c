// Stand-in for NeoForge 21.1: config spec with defaults, ranges, enums and lists (held in memory for the run)
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    private boolean loaded;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = values;
        this.comments = comments;
    }

    @Override
    public void loadDefaults() {
        for (ConfigValue<?> v : values.values()) {
            v.resetToDefault();
        }
        loaded = true;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Writes nothing, unlike NeoForge, where saving the spec writes its loaded values to the
     * config file.
     */
    public void save() {
    }

    /** Stand-in: every value by its dotted path. */
    public Map<String, ConfigValue<?>> getValues() {
        Map<String, ConfigValue<?>> m = new LinkedHashMap<>();
        values.forEach((p, v) -> m.put(String.join(".", p), v));
        return m;
    }

    public String getComment(List<String> path) {
        return comments.get(path);
    }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;
        private String pendingTranslation;
        private boolean pendingWorldRestart;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String translationKey) {
            pendingTranslation = translationKey;
            return this;
        }

        public Builder worldRestart() {
            pendingWorldRestart = true;
            return this;
        }

        /**
         * Sets the same flag as worldRestart, while NeoForge records a distinct game-restart
         * requirement; here the flag is dropped by clearPending either way.
         */
        public Builder gameRestart() {
            pendingWorldRestart = true;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (pendingComment != null) {
                comments.put(List.copyOf(currentPath), pendingComment);
            }
            clearPending();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        /**
         * Translation keys and restart flags are discarded here without being stored on any value,
         * whereas NeoForge keeps them with the value's spec.
         */
        private void clearPending() {
            pendingComment = null;
            pendingTranslation = null;
            pendingWorldRestart = false;
        }

        private <V extends ConfigValue<?>> V add(String path, V value) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            full = List.copyOf(full);
            if (values.containsKey(full)) {
                throw new IllegalStateException("Can not define " + String.join(".", full) + " twice");
            }
            value.path = full;
            value.comment = pendingComment;
            if (pendingComment != null) {
                comments.put(full, pendingComment);
            }
            values.put(full, value);
            clearPending();
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(() -> defaultValue, validator));
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultSupplier, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(() -> defaultValue));
        }

        public BooleanValue define(String path, Supplier<Boolean> defaultSupplier) {
            return add(path, new BooleanValue(defaultSupplier));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(() -> defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(path, new LongValue(() -> defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(() -> defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(() -> defaultValue, defaultValue.getDeclaringClass(), null));
        }

        @SafeVarargs
        public final <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, V... acceptableValues) {
            return add(path, new EnumValue<>(() -> defaultValue, defaultValue.getDeclaringClass(),
                    acceptableValues.length == 0 ? null : List.of(acceptableValues)));
        }

        /**
         * The validator argument is ignored, so any constant of the enum class passes, while
         * NeoForge applies the given validator.
         */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, Predicate<Object> validator) {
            return add(path, new EnumValue<>(() -> defaultValue, defaultValue.getDeclaringClass(), null));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListImpl(path, () -> defaultValue, elementValidator, false);
        }

        /**
         * The new-element supplier is ignored here, while NeoForge keeps it for creating new list
         * entries.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier,
                Predicate<Object> elementValidator) {
            return defineListImpl(path, () -> defaultValue, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineListImpl(path, defaultSupplier, elementValidator, false);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListImpl(path, () -> defaultValue, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Supplier<T> newElementSupplier,
                Predicate<Object> elementValidator) {
            return defineListImpl(path, () -> defaultValue, elementValidator, true);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier,
                Predicate<Object> elementValidator) {
            return defineListImpl(path, defaultSupplier, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> defineListImpl(String path, Supplier<List<? extends T>> defaultSupplier,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            Predicate<Object> listValidator = o -> o instanceof List<?> l && (allowEmpty || !l.isEmpty())
                    && l.stream().allMatch(elementValidator);
            return add(path, new ConfigValue<>(() -> Collections.unmodifiableList(new ArrayList<>(defaultSupplier.get())), listValidator));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalArgumentException("The config has unbalanced push/pop: " + currentPath);
            }
            ModConfigSpec spec = new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
            values.values().forEach(v -> v.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        List<String> path = List.of();
        String comment;
        ModConfigSpec spec;
        private T value;

        ConfigValue(Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new NullPointerException("Cannot get config value before spec is built");
            }
            if (!spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return value;
        }

        /**
         * Same as get here, while NeoForge returns the raw value stored in the config, without
         * correction or caching.
         */
        public T getRaw() {
            return get();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T newValue) {
            if (spec == null) {
                throw new NullPointerException("Cannot set config value before spec is built");
            }
            value = newValue;
        }

        /**
         * Does nothing, unlike NeoForge, where it saves the owning spec's config.
         */
        public void save() {
        }

        public void clearCache() {
        }

        /** Stand-in: whether the value would pass the spec's validation. */
        public boolean test(Object candidate) {
            return validator == null || validator.test(candidate);
        }

        void resetToDefault() {
            value = getDefault();
        }

        public ModConfigSpec getSpec() {
            return spec;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Supplier<Boolean> defaultSupplier) {
            super(defaultSupplier, o -> o instanceof Boolean);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Supplier<Integer> defaultSupplier, int min, int max) {
            super(defaultSupplier, o -> o instanceof Integer i && i >= min && i <= max);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Supplier<Long> defaultSupplier, long min, long max) {
            super(defaultSupplier, o -> o instanceof Long l && l >= min && l <= max);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Supplier<Double> defaultSupplier, double min, double max) {
            super(defaultSupplier, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() {
            return get();
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Supplier<T> defaultSupplier, Class<T> clazz, List<T> acceptable) {
            super(defaultSupplier, o -> clazz.isInstance(o) && (acceptable == null || acceptable.contains(o)));
            this.clazz = clazz;
        }

        public Class<T> getEnumClass() {
            return clazz;
        }
    }
}
