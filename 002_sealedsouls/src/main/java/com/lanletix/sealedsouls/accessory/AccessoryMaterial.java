package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A set of accessories, parsed from JSON: colours, the characters the set belongs to,
 * the effects granted at each piece-count threshold, and the bosses it comes from.
 *
 * <p>Effects at the top threshold are always own-only.
 */
public final class AccessoryMaterial {

    /** The piece-count thresholds a set can declare effects at. */
    public static final int[] THRESHOLDS = {2, 4, 6, 8, 10};

    /** The threshold from which effects are always own-only. */
    public static final int SIGNATURE_THRESHOLD = 10;

    private final String id;
    private final int color;
    private final int gemColor;
    private final Set<String> own;                  // lower-case character ids
    private final int maxThreshold;
    private final Map<Integer, List<Effect>> thresholds;    // ordered, unmodifiable

    /** The bosses associated with this set. */
    private final List<String> bosses;

    /** One effect at one threshold. Numeric JSON fields become free-form parameters. */
    public static final class Effect {
        public enum Kind {
            /** A bonus on a standard stat. */
            STAT,
            /** A named mechanic with parameters. */
            MECHANIC,
            /** A named signature effect; always own-only. */
            SIGNATURE
        }

        public final Kind kind;
        /** For {@link Kind#STAT} — the stat it modifies. */
        public final StatType stat;
        /** For {@link Kind#MECHANIC} and {@link Kind#SIGNATURE} — the effect's name. */
        public final String id;
        /** Free-form, e.g. {@code {"chance": 0.15, "multiplier": 0.50}}. */
        public final Map<String, Double> params;

        /** Whether this effect only applies to the set's own characters. */
        public final boolean ownOnly;

        Effect(Kind kind, StatType stat, String id, Map<String, Double> params, boolean ownOnly) {
            this.kind = kind;
            this.stat = stat;
            this.id = id;
            this.params = Collections.unmodifiableMap(params);
            this.ownOnly = ownOnly;
        }

        public double param(String key, double def) {
            Double v = params.get(key);
            return v != null ? v : def;
        }
    }

    private AccessoryMaterial(String id, int color, int gemColor, Set<String> own, int maxThreshold,
                              Map<Integer, List<Effect>> thresholds, List<String> bosses) {
        this.id = id;
        this.color = color;
        this.gemColor = gemColor;
        this.own = own;
        this.maxThreshold = maxThreshold;
        this.thresholds = thresholds;
        this.bosses = bosses;
    }

    public String getId()               { return id; }
    public int getColor()               { return color; }
    public int getGemColor()            { return gemColor; }
    public Set<String> getOwn()         { return own; }
    public int getMaxThreshold()        { return maxThreshold; }
    public List<String> getBosses()     { return bosses; }

    /** Translation key of the material's name. */
    public String getNameKey()          { return "accessory_material.sealedsouls." + id; }

    /** True if this set has no own roster or {@code characterId} is on it. */
    public boolean isOwn(String characterId) {
        return own.isEmpty() || characterId != null && own.contains(characterId.toLowerCase());
    }

    /** The effects declared at {@code threshold}. Empty list when nothing is declared. */
    public List<Effect> effectsAt(int threshold) {
        return thresholds.getOrDefault(threshold, List.of());
    }

    /** All thresholds this set actually declares, in ascending order and within its maximum. */
    public List<Integer> thresholds() {
        List<Integer> out = new ArrayList<>();
        for (int t : THRESHOLDS) {
            if (t <= maxThreshold && thresholds.containsKey(t)) out.add(t);
        }
        return out;
    }

    // ==================== Parsing ====================

    static AccessoryMaterial parse(JsonObject json) {
        String id = json.get("id").getAsString();
        int color = parseColor(json, "color", 0xCCCCCC);
        // Without a gem tone the set colour is used.
        int gemColor = parseColor(json, "gem", color);

        Set<String> own = new LinkedHashSet<>();
        if (json.has("own")) {
            for (JsonElement el : json.getAsJsonArray("own")) own.add(el.getAsString().toLowerCase());
        }

        int max = json.has("max") ? json.get("max").getAsInt() : SIGNATURE_THRESHOLD;

        Map<Integer, List<Effect>> thresholds = new TreeMap<>();
        JsonObject th = json.getAsJsonObject("thresholds");
        for (Map.Entry<String, JsonElement> e : th.entrySet()) {
            int t = Integer.parseInt(e.getKey());
            List<Effect> effects = new ArrayList<>();
            for (JsonElement el : e.getValue().getAsJsonArray()) {
                effects.add(parseEffect(el.getAsJsonObject(), t));
            }
            thresholds.put(t, Collections.unmodifiableList(effects));
        }

        List<String> bosses = new ArrayList<>();
        if (json.has("bosses")) {
            for (JsonElement el : json.getAsJsonArray("bosses")) bosses.add(el.getAsString());
        }

        return new AccessoryMaterial(id, color, gemColor, Collections.unmodifiableSet(own), max,
                Collections.unmodifiableMap(thresholds), Collections.unmodifiableList(bosses));
    }

    private static Effect parseEffect(JsonObject o, int threshold) {
        Map<String, Double> params = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> p : o.entrySet()) {
            if (p.getValue().isJsonPrimitive() && p.getValue().getAsJsonPrimitive().isNumber()) {
                params.put(p.getKey(), p.getValue().getAsDouble());
            }
        }
        // Top-threshold effects are always own-only; below it "own_only" decides.
        boolean ownOnly = (threshold >= SIGNATURE_THRESHOLD)
                || (o.has("own_only") && o.get("own_only").getAsBoolean());

        if (o.has("stat")) {
            StatType stat = StatType.valueOf(o.get("stat").getAsString().toUpperCase());
            return new Effect(Effect.Kind.STAT, stat, null, params, ownOnly);
        }
        if (o.has("signature")) {
            return new Effect(Effect.Kind.SIGNATURE, null,
                    o.get("signature").getAsString().toLowerCase(), params, true);
        }
        return new Effect(Effect.Kind.MECHANIC, null, o.get("mechanic").getAsString(), params, ownOnly);
    }

    private static int parseColor(JsonObject json, String key, int fallback) {
        if (!json.has(key)) return fallback;
        String hex = json.get(key).getAsString().replace("#", "");
        return Integer.parseInt(hex, 16);
    }

    /** Empty placeholder set with no effects. */
    static AccessoryMaterial empty(String id) {
        return new AccessoryMaterial(id, 0xAAAAAA, 0xAAAAAA, Set.of(), 8,
                new HashMap<>(), List.of());
    }
}
