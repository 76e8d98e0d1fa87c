package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.SealedSouls;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Data-driven registry of accessory materials, loaded from
 * {@code data/sealedsouls/accessory_materials/*.json} via an explicit index. The
 * resources are read directly from the classpath.
 *
 * <p>Adding a material: drop a JSON next to the others and add its id to
 * {@code accessory_materials/index.json}.
 */
public final class AccessoryMaterials {

    private AccessoryMaterials() {}

    private static final String ROOT = "/data/sealedsouls/accessory_materials/";
    public static final String DEFAULT = "orb_wanderer";

    /** Insertion-ordered, following the order of the index file. */
    private static final Map<String, AccessoryMaterial> MATERIALS = new LinkedHashMap<>();

    public static synchronized void load() {
        if (!MATERIALS.isEmpty()) return;
        JsonObject index = read(ROOT + "index.json");
        if (index == null) {
            SealedSouls.LOGGER.error("Accessory materials index not found");
            return;
        }
        for (JsonElement e : index.getAsJsonArray("materials")) {
            String id = e.getAsString();
            JsonObject json = read(ROOT + id + ".json");
            if (json == null) {
                SealedSouls.LOGGER.error("Accessory material file missing: {}", id);
                continue;
            }
            try {
                MATERIALS.put(id, AccessoryMaterial.parse(json));
            } catch (Exception ex) {
                SealedSouls.LOGGER.error("Bad accessory material {}", id, ex);
            }
        }
        SealedSouls.LOGGER.info("Loaded {} accessory materials", MATERIALS.size());
    }

    private static JsonObject read(String path) {
        try (InputStream in = AccessoryMaterials.class.getResourceAsStream(path)) {
            if (in == null) return null;
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            SealedSouls.LOGGER.error("Can't read {}", path, e);
            return null;
        }
    }

    /** Material by id, falling back to the default (orb_wanderer) when the id is unknown. */
    public static AccessoryMaterial get(String id) {
        load();
        AccessoryMaterial m = MATERIALS.get(id);
        return m != null ? m : MATERIALS.getOrDefault(DEFAULT, AccessoryMaterial.empty(id));
    }

    /** Position of an id in load order, or -1 when unknown. */
    public static int indexOf(String id) {
        load();
        int i = 0;
        for (String key : MATERIALS.keySet()) {
            if (key.equals(id)) return i;
            i++;
        }
        return -1;
    }

    public static boolean exists(String id) {
        load();
        return MATERIALS.containsKey(id);
    }

    public static Collection<AccessoryMaterial> all() {
        load();
        return Collections.unmodifiableCollection(MATERIALS.values());
    }

    /** Materials whose bosses include the given entity. */
    public static List<AccessoryMaterial> forBoss(String entityTypeId) {
        load();
        List<AccessoryMaterial> list = new ArrayList<>();
        for (AccessoryMaterial m : MATERIALS.values()) {
            if (m.getBosses().contains(entityTypeId)) list.add(m);
        }
        return list;
    }
}
