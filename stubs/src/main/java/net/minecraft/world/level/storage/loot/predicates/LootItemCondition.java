// Stand-in for Minecraft 1.21.1: LootItemCondition (a test over a loot context)
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import net.minecraft.world.level.storage.loot.LootContext;

@FunctionalInterface
public interface LootItemCondition extends Predicate<LootContext> {
    /**
     * Stand-in codec: reads a condition object by its "condition" type. Known: minecraft:random_chance,
     * minecraft:killed_by_player, neoforge:loot_table_id, minecraft:inverted; any other passes.
     */
    Codec<LootItemCondition> DIRECT_CODEC = Codec.ofJson(StandInJsonCondition::new,
            c -> c instanceof StandInJsonCondition j ? j.json() : new JsonObject());

    record StandInJsonCondition(JsonElement json) implements LootItemCondition {
        @Override
        public boolean test(LootContext ctx) { return testJson(json, ctx); }

        private static boolean testJson(JsonElement json, LootContext ctx) {
            if (json == null || !json.isJsonObject()) return true;
            JsonObject o = json.getAsJsonObject();
            String type = o.has("condition") ? o.get("condition").getAsString() : "";
            switch (type) {
                case "minecraft:random_chance":
                case "random_chance": {
                    // A chance given as a number-provider object is read as 1.0 here, so it always
                    // passes; Minecraft evaluates the provider.
                    float chance = o.has("chance") && o.get("chance").isJsonPrimitive() ? o.get("chance").getAsFloat() : 1.0F;
                    return ctx.getRandom().nextFloat() < chance;
                }
                case "minecraft:killed_by_player":
                case "killed_by_player":
                    return ctx.hasParam(net.minecraft.world.level.storage.loot.parameters.LootContextParams.LAST_DAMAGE_PLAYER);
                case "neoforge:loot_table_id": {
                    String id = o.has("loot_table_id") ? o.get("loot_table_id").getAsString() : "";
                    return ctx.getQueriedLootTableId() != null && ctx.getQueriedLootTableId().toString().equals(id);
                }
                case "minecraft:inverted":
                case "inverted":
                    return !testJson(o.get("term"), ctx);
                // Unknown condition types pass here; Minecraft's codec rejects them.
                default:
                    return true;
            }
        }
    }
}
