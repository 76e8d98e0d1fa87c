// Stand-in for DataFixerUpper: a codec for (part of) a JSON object's fields.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/**
 * Reads and writes Gson objects directly and throws on bad input, unlike DataFixerUpper, whose map
 * codecs work over any DynamicOps and report failure as a DataResult.
 */
public abstract class MapCodec<A> {
    /** Stand-in: reads the value from the fields of a JSON object (throws IllegalArgumentException on bad input). */
    public abstract A decodeJson(JsonObject json);

    /** Stand-in: writes the value's fields into the JSON object. */
    public abstract void encodeJson(A value, JsonObject into);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return Codec.ofJson(j -> {
            if (!j.isJsonObject()) throw new IllegalArgumentException("Not a JSON object: " + j);
            return self.decodeJson(j.getAsJsonObject());
        }, v -> {
            JsonObject o = new JsonObject();
            self.encodeJson(v, o);
            return o;
        });
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override public S decodeJson(JsonObject json) { return to.apply(self.decodeJson(json)); }
            @Override public void encodeJson(S value, JsonObject into) { self.encodeJson(from.apply(value), into); }
        };
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override public A decodeJson(JsonObject json) { return value; }
            @Override public void encodeJson(A v, JsonObject into) { }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override public A decodeJson(JsonObject json) {
                JsonElement e = json.get(name);
                if (e == null || e.isJsonNull()) {
                    if (optional) return defaultValue;
                    throw new IllegalArgumentException("No key " + name + " in " + json);
                }
                return codec.decodeJson(e);
            }
            @Override public void encodeJson(A value, JsonObject into) {
                if (optional && (value == null || value.equals(defaultValue))) return;
                JsonElement e = codec.encodeJson(value);
                if (e != null && !e.isJsonNull()) into.add(name, e);
            }
        };
    }
}
