// Stand-in for NeoForge 21.1: reads the global loot modifiers from the class path and applies them to loot lists.
// data/neoforge/loot_modifiers/global_loot_modifiers.json lists ids ("entries", optional "replace"); each id
// <ns>:<path> is read from data/<ns>/loot_modifiers/<path>.json, whose "type" names a MapCodec registered in
// NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS. Missing or broken files are skipped with a message.
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Static and filled by load() from the class path, whereas NeoForge's manager is an instance that
 * reads the modifiers from data packs on each resource reload.
 */
public final class LootModifierManager {
    private LootModifierManager() {
    }

    private static volatile Map<ResourceLocation, IGlobalLootModifier> modifiers = Collections.emptyMap();

    /** Stand-in: (re)reads the modifiers with the context class loader. Called by the loader. */
    public static void load() {
        load(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : LootModifierManager.class.getClassLoader());
    }

    public static synchronized void load(ClassLoader loader) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        try {
            Enumeration<URL> lists = loader.getResources("data/neoforge/loot_modifiers/global_loot_modifiers.json");
            while (lists.hasMoreElements()) {
                JsonObject list = readJson(lists.nextElement()).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) {
                    ids.clear();
                }
                if (list.has("entries")) {
                    for (JsonElement e : list.getAsJsonArray("entries")) {
                        ids.add(ResourceLocation.parse(e.getAsString()));
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[loot] could not read global_loot_modifiers.json: " + e);
        }
        Map<ResourceLocation, IGlobalLootModifier> out = new LinkedHashMap<>();
        for (ResourceLocation id : ids) {
            String path = "data/" + id.getNamespace() + "/loot_modifiers/" + id.getPath() + ".json";
            URL url = loader.getResource(path);
            if (url == null) {
                System.err.println("[loot] missing loot modifier file " + path);
                continue;
            }
            try {
                JsonObject json = readJson(url).getAsJsonObject();
                ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
                MapCodec<? extends IGlobalLootModifier> codec = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(type);
                if (codec == null) {
                    System.err.println("[loot] unknown loot modifier type " + type + " in " + path);
                    continue;
                }
                out.put(id, codec.decodeJson(json));
            } catch (Exception e) {
                System.err.println("[loot] could not parse loot modifier " + id + ": " + e);
            }
        }
        modifiers = Collections.unmodifiableMap(out);
    }

    private static JsonElement readJson(URL url) throws Exception {
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    /** Stand-in: the loaded modifiers by id, in file order. */
    public static Map<ResourceLocation, IGlobalLootModifier> getModifiers() {
        return modifiers;
    }

    public static List<IGlobalLootModifier> getAllLootMods() {
        return new ArrayList<>(modifiers.values());
    }

    /** Stand-in: applies every loaded modifier in order to the generated loot and returns the result. */
    public static ObjectArrayList<ItemStack> applyAll(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        ObjectArrayList<ItemStack> loot = generatedLoot;
        for (IGlobalLootModifier m : modifiers.values()) {
            loot = m.apply(loot, context);
        }
        return loot;
    }
}
