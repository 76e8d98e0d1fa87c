// Stand-in for Minecraft 1.21.1: LootContext (the level, random, parameters and table id of a loot roll)
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final float luck;
    private final Map<LootContextParam<?>, Object> params;
    private ResourceLocation queriedLootTableId;

    /** Stand-in constructor: build one directly, then add parameters with withParameter. */
    public LootContext(ServerLevel level, RandomSource random, ResourceLocation queriedLootTableId) {
        this(level, random, 0.0F, queriedLootTableId);
    }

    public LootContext(ServerLevel level, RandomSource random, float luck, ResourceLocation queriedLootTableId) {
        this.level = level;
        this.random = random;
        this.luck = luck;
        this.params = new HashMap<>();
        this.queriedLootTableId = queriedLootTableId;
    }

    /** Stand-in: sets a parameter and returns this context. */
    public <T> LootContext withParameter(LootContextParam<T> param, T value) {
        // Unlike Minecraft's loot context, which is fixed once built, this one changes in place,
        // and a null value removes the parameter.
        if (value == null) params.remove(param); else params.put(param, value);
        return this;
    }

    public boolean hasParam(LootContextParam<?> param) { return params.containsKey(param); }

    @SuppressWarnings("unchecked")
    public <T> T getParam(LootContextParam<T> param) {
        Object v = params.get(param);
        if (v == null) throw new NoSuchElementException(param.getName().toString());
        return (T) v;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) { return (T) params.get(param); }

    public RandomSource getRandom() { return random; }

    public float getLuck() { return luck; }

    public ServerLevel getLevel() { return level; }

    public void setQueriedLootTableId(ResourceLocation id) {
        if (queriedLootTableId == null) queriedLootTableId = id;
    }

    public ResourceLocation getQueriedLootTableId() { return queriedLootTableId; }
}
