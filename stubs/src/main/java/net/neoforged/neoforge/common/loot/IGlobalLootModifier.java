// Stand-in for NeoForge 21.1: a modifier applied to every generated loot list
package net.neoforged.neoforge.common.loot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /**
     * Stand-in: the "conditions" array. Supported: minecraft:random_chance {"chance": f}; any other condition type
     * throws IllegalArgumentException (the modifier is then skipped with a message). Conditions encode as [].
     */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.ofJson(IGlobalLootModifier::decodeConditions, c -> new JsonArray());

    /**
     * Unlike NeoForge, whose codec reads any registered loot condition and writes the conditions
     * back out, this stub decodes only random chance and always encodes an empty array.
     */
    private static LootItemCondition[] decodeConditions(JsonElement json) {
        if (!json.isJsonArray()) {
            throw new IllegalArgumentException("conditions must be an array: " + json);
        }
        JsonArray array = json.getAsJsonArray();
        LootItemCondition[] out = new LootItemCondition[array.size()];
        for (int i = 0; i < out.length; i++) {
            JsonObject c = array.get(i).getAsJsonObject();
            String type = c.get("condition").getAsString();
            if (type.equals("minecraft:random_chance") || type.equals("random_chance")) {
                float chance = c.get("chance").getAsFloat();
                out[i] = ctx -> ctx.getRandom().nextFloat() < chance;
            } else {
                throw new IllegalArgumentException("loot condition " + type + " is not supported by the stand-in");
            }
        }
        return out;
    }

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
