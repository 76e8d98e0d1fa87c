// Stand-in for DataFixerUpper: a two-way converter between a value and JSON (the only format the stand-in needs).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
    /** Stand-in: reads the value from JSON (throws IllegalArgumentException on bad input). */
    A decodeJson(JsonElement json);

    /** Stand-in: writes the value as JSON. */
    JsonElement encodeJson(A value);

    /** Stand-in: a codec from two plain functions. */
    static <A> Codec<A> ofJson(Function<JsonElement, ? extends A> decoder, Function<? super A, ? extends JsonElement> encoder) {
        return new Codec<>() {
            @Override public A decodeJson(JsonElement json) { return decoder.apply(json); }
            @Override public JsonElement encodeJson(A value) { return encoder.apply(value); }
        };
    }

    Codec<Boolean> BOOL = ofJson(JsonElement::getAsBoolean, JsonPrimitive::new);
    Codec<Byte> BYTE = ofJson(JsonElement::getAsByte, JsonPrimitive::new);
    Codec<Short> SHORT = ofJson(JsonElement::getAsShort, JsonPrimitive::new);
    Codec<Integer> INT = ofJson(JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Long> LONG = ofJson(JsonElement::getAsLong, JsonPrimitive::new);
    Codec<Float> FLOAT = ofJson(JsonElement::getAsFloat, JsonPrimitive::new);
    Codec<Double> DOUBLE = ofJson(JsonElement::getAsDouble, JsonPrimitive::new);
    Codec<String> STRING = ofJson(j -> {
        if (!j.isJsonPrimitive()) throw new IllegalArgumentException("Not a string: " + j);
        return j.getAsString();
    }, JsonPrimitive::new);
    /**
     * Carries the bare JsonElement; in DataFixerUpper this codec's type is Dynamic<?>, which keeps
     * its ops with the value.
     */
    Codec<JsonElement> PASSTHROUGH = ofJson(j -> j, j -> j);

    static <A> Codec<A> unit(A value) { return ofJson(j -> value, v -> new JsonObject()); }
    static <A> Codec<A> unit(Supplier<A> value) { return ofJson(j -> value.get(), v -> new JsonObject()); }

    static Codec<Integer> intRange(int min, int max) {
        return ofJson(j -> {
            int v = j.getAsInt();
            if (v < min || v > max) throw new IllegalArgumentException("Value " + v + " outside of range [" + min + ":" + max + "]");
            return v;
        }, JsonPrimitive::new);
    }

    static Codec<Float> floatRange(float min, float max) {
        return ofJson(j -> {
            float v = j.getAsFloat();
            if (v < min || v > max) throw new IllegalArgumentException("Value " + v + " outside of range [" + min + ":" + max + "]");
            return v;
        }, JsonPrimitive::new);
    }

    static Codec<Double> doubleRange(double min, double max) {
        return ofJson(j -> {
            double v = j.getAsDouble();
            if (v < min || v > max) throw new IllegalArgumentException("Value " + v + " outside of range [" + min + ":" + max + "]");
            return v;
        }, JsonPrimitive::new);
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return ofJson(j -> {
            List<E> out = new ArrayList<>();
            // A lone non-array element is wrapped in a one-item list here; DataFixerUpper's list
            // codec gives an error for input that is not a list.
            if (j.isJsonArray()) for (JsonElement e : j.getAsJsonArray()) out.add(element.decodeJson(e));
            else out.add(element.decodeJson(j));
            return out;
        }, l -> {
            JsonArray a = new JsonArray();
            for (E e : l) a.add(element.encodeJson(e));
            return a;
        });
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> key, Codec<V> value) {
        return ofJson(j -> {
            Map<K, V> out = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject().entrySet())
                out.put(key.decodeJson(new JsonPrimitive(e.getKey())), value.decodeJson(e.getValue()));
            return out;
        }, m -> {
            JsonObject o = new JsonObject();
            m.forEach((k, v) -> o.add(key.encodeJson(k).getAsString(), value.encodeJson(v)));
            return o;
        });
    }

    default Codec<List<A>> listOf() { return list(this); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return ofJson(j -> to.apply(self.decodeJson(j)), s -> self.encodeJson(from.apply(s)));
    }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this, null, false); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return MapCodec.field(name, ofJson(j -> Optional.ofNullable(self.decodeJson(j)),
                o -> o.map(self::encodeJson).orElse(JsonNull.INSTANCE)), Optional.empty(), true);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(name, this, defaultValue, true); }
}
