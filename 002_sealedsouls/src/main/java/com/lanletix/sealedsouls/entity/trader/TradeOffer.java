/*
 * Holds one trader offer: what the player pays (essence or an item, optionally a second item) and
 * what they receive (an item or essence), plus a stock flag. The three ItemStacks are owned
 * privately: setters store copies of incoming stacks and the build methods hand out copies, so
 * outside code never shares a stack with the offer. Every count setter keeps item counts between 1
 * and 6400. The offer has two serialized forms: encode/decode for network buffers, which must read
 * and write fields in the same order, and save/load for NBT, where load also accepts an older
 * per-field item layout and falls back to defaults.
 */
package com.lanletix.sealedsouls.entity.trader;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public class TradeOffer {

    // ---- COST NPC (what player gives to NPC) ----
    private TradeCurrency costType = TradeCurrency.ESSENCE;
    /**
     * The stack and costEssence are both kept and serialized whatever costType is set to.
     */
    private ItemStack costItemStack = new ItemStack(Items.EMERALD, 1);
    private long costEssence = 10;

    /**
     * cost2ItemStack is stored and sent even while hasCost2 is false, so turning the flag back on
     * brings back the earlier second item.
     */
    private boolean hasCost2 = false;
    private ItemStack cost2ItemStack = new ItemStack(Items.EMERALD, 1);

    // ---- RESULT PLAYER (what player receives) ----
    private TradeCurrency resultType = TradeCurrency.ITEM;
    private ItemStack resultItemStack = new ItemStack(Items.EMERALD, 1);
    private long resultEssence = 0;
    private boolean requiresStock;

    /**
     * Deep copy: each ItemStack is copied, so changing a stack count on the copy leaves this offer
     * unchanged.
     */
    public TradeOffer copy() {
        TradeOffer copy = new TradeOffer();
        copy.costType = costType;
        copy.costItemStack = costItemStack.copy();
        copy.costEssence = costEssence;
        copy.hasCost2 = hasCost2;
        copy.cost2ItemStack = cost2ItemStack.copy();
        copy.resultType = resultType;
        copy.resultItemStack = resultItemStack.copy();
        copy.resultEssence = resultEssence;
        copy.requiresStock = requiresStock;
        return copy;
    }

    public boolean isRequiresStock() {
        return requiresStock;
    }

    public void setRequiresStock(boolean requiresStock) {
        this.requiresStock = requiresStock;
    }

    // --- Cost NPC accessors ---
    public TradeCurrency getCostType() { return costType; }
    public void setCostType(TradeCurrency t) { this.costType = t; }

    public ResourceLocation getCostItemId() { return BuiltInRegistries.ITEM.getKey(costItemStack.getItem()); }
    public Item getCostItem() { return costItemStack.getItem(); }
    public int getCostItemCount() { return costItemStack.getCount(); }
    /**
     * Clamps to 1..6400 (64 * 100) and changes the held stack in place; for example 0 becomes 1
     * and 10000 becomes 6400.
     */
    public void setCostItemCount(int c) { costItemStack.setCount(Math.max(1, Math.min(c, 64 * 100))); }

    public long getCostEssence() { return costEssence; }
    /**
     * Negative amounts are raised to 0, so -5 stores 0.
     */
    public void setCostEssence(long e) { this.costEssence = Math.max(0, e); }

    public void setCostFromStack(ItemStack stack) {
        // Stores a copy of the given stack, components included, with its count clamped as in
        // setCostItemCount; the caller's stack is not modified.
        this.costItemStack = stack.copyWithCount(Math.max(1, Math.min(stack.getCount(), 64 * 100)));
    }

    /**
     * Returns a copy, so a caller changing the result cannot alter the stored cost.
     */
    public ItemStack buildCostStack() { return costItemStack.copy(); }

    public boolean isHasCost2() { return hasCost2; }
    public void setHasCost2(boolean h) { this.hasCost2 = h; }

    public ResourceLocation getCost2ItemId() { return BuiltInRegistries.ITEM.getKey(cost2ItemStack.getItem()); }
    public Item getCost2Item() { return cost2ItemStack.getItem(); }
    public int getCost2ItemCount() { return cost2ItemStack.getCount(); }
    public void setCost2ItemCount(int c) { cost2ItemStack.setCount(Math.max(1, Math.min(c, 64 * 100))); }

    public void setCost2FromStack(ItemStack stack) {
        this.cost2ItemStack = stack.copyWithCount(Math.max(1, Math.min(stack.getCount(), 64 * 100)));
    }

    public ItemStack buildCost2Stack() { return cost2ItemStack.copy(); }

    // --- Result accessors ---
    public TradeCurrency getResultType() { return resultType; }
    public void setResultType(TradeCurrency t) { this.resultType = t; }

    public ResourceLocation getResultItemId() { return BuiltInRegistries.ITEM.getKey(resultItemStack.getItem()); }
    public Item getResultItem() { return resultItemStack.getItem(); }
    public int getResultItemCount() { return resultItemStack.getCount(); }
    public void setResultItemCount(int c) { resultItemStack.setCount(Math.max(1, Math.min(c, 64 * 100))); }

    public long getResultEssence() { return resultEssence; }
    public void setResultEssence(long e) { this.resultEssence = Math.max(0, e); }

    public void setResultFromStack(ItemStack stack) {
        this.resultItemStack = stack.copyWithCount(Math.max(1, Math.min(stack.getCount(), 64 * 100)));
    }

    public ItemStack buildResultStack() { return resultItemStack.copy(); }

    // --- Network ---
    public void encode(RegistryFriendlyByteBuf buf) {
        buf.writeEnum(costType);
        ItemStack.STREAM_CODEC.encode(buf, costItemStack);
        buf.writeVarLong(costEssence);

        buf.writeBoolean(hasCost2);
        ItemStack.STREAM_CODEC.encode(buf, cost2ItemStack);

        buf.writeEnum(resultType);
        ItemStack.STREAM_CODEC.encode(buf, resultItemStack);
        buf.writeVarLong(resultEssence);

        buf.writeBoolean(requiresStock);
    }

    /**
     * Reads fields in exactly encode's order. Counts and essence are taken as sent, without the
     * clamps the setters apply.
     */
    public static TradeOffer decode(RegistryFriendlyByteBuf buf) {
        TradeOffer offer = new TradeOffer();

        offer.costType = buf.readEnum(TradeCurrency.class);
        offer.costItemStack = ItemStack.STREAM_CODEC.decode(buf);
        offer.costEssence = buf.readVarLong();

        offer.hasCost2 = buf.readBoolean();
        offer.cost2ItemStack = ItemStack.STREAM_CODEC.decode(buf);

        offer.resultType = buf.readEnum(TradeCurrency.class);
        offer.resultItemStack = ItemStack.STREAM_CODEC.decode(buf);
        offer.resultEssence = buf.readVarLong();

        offer.requiresStock = buf.readBoolean();

        return offer;
    }

    // --- Persistence (saves full ItemStack with components/NBT) ---
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("CostType", costType.name());
        tag.put("CostItemStack", costItemStack.copyWithCount(Math.min(costItemStack.getCount(), 99)).save(registries, new CompoundTag()));
        tag.putInt("CostCount", costItemStack.getCount());
        tag.putLong("CostEssence", costEssence);

        tag.putBoolean("HasCost2", hasCost2);
        tag.put("Cost2ItemStack", cost2ItemStack.copyWithCount(Math.min(cost2ItemStack.getCount(), 99)).save(registries, new CompoundTag()));
        tag.putInt("Cost2Count", cost2ItemStack.getCount());

        tag.putString("ResultType", resultType.name());
        tag.put("ResultItemStack", resultItemStack.copyWithCount(Math.min(resultItemStack.getCount(), 99)).save(registries, new CompoundTag()));
        tag.putInt("ResultCount", resultItemStack.getCount());
        tag.putLong("ResultEssence", resultEssence);
        tag.putBoolean("RequiresStock", requiresStock);

        return tag;
    }

    /**
     * Scalar fields are read first. Missing keys give "", 0 or false, so a missing currency falls
     * back through safeEnum and missing essence becomes 0. Each stack comes from the newer
     * full-stack key when present, otherwise from the legacy per-field keys.
     */
    public static TradeOffer load(CompoundTag tag, HolderLookup.Provider registries) {
        TradeOffer offer = new TradeOffer();

        offer.costType = safeEnum(tag.getString("CostType"), TradeCurrency.ESSENCE);
        offer.costEssence = Math.max(0, tag.getLong("CostEssence"));

        offer.hasCost2 = tag.getBoolean("HasCost2");

        offer.resultType = safeEnum(tag.getString("ResultType"), TradeCurrency.ITEM);
        offer.resultEssence = Math.max(0, tag.getLong("ResultEssence"));

        offer.requiresStock = tag.getBoolean("RequiresStock");

        if (tag.contains("CostItemStack")) {
            offer.costItemStack = ItemStack.parseOptional(registries, tag.getCompound("CostItemStack"));
            // parseOptional gives the stack with its capped count, and restoreCount then sets the
            // true count, turning 99 back into 320 in the save example.
            restoreCount(offer.costItemStack, tag, "CostCount");
        } else {
            offer.costItemStack = legacyLoad(tag, "CostItem", "CostCount", "CostItemNbt", registries);
        }
        if (tag.contains("Cost2ItemStack")) {
            offer.cost2ItemStack = ItemStack.parseOptional(registries, tag.getCompound("Cost2ItemStack"));
            restoreCount(offer.cost2ItemStack, tag, "Cost2Count");
        } else {
            offer.cost2ItemStack = legacyLoad(tag, "Cost2Item", "Cost2Count", "Cost2ItemNbt", registries);
        }
        if (tag.contains("ResultItemStack")) {
            offer.resultItemStack = ItemStack.parseOptional(registries, tag.getCompound("ResultItemStack"));
            restoreCount(offer.resultItemStack, tag, "ResultCount");
        } else {
            offer.resultItemStack = legacyLoad(tag, "ResultItem", "ResultCount", "ResultItemNbt", registries);
        }

        // Any stack that was absent or parsed as empty becomes one emerald, so the getters and
        // build methods never see an empty stack.
        if (offer.costItemStack.isEmpty()) offer.costItemStack = new ItemStack(Items.EMERALD, 1);
        if (offer.cost2ItemStack.isEmpty()) offer.cost2ItemStack = new ItemStack(Items.EMERALD, 1);
        if (offer.resultItemStack.isEmpty()) offer.resultItemStack = new ItemStack(Items.EMERALD, 1);

        return offer;
    }

    /**
     * The stored count is applied as is, except that values below 1 become 1. Empty stacks are
     * left untouched so load can replace them with the emerald default.
     */
    private static void restoreCount(ItemStack stack, CompoundTag tag, String countKey) {
        if (!stack.isEmpty() && tag.contains(countKey)) stack.setCount(Math.max(1, tag.getInt(countKey)));
    }

    // Reads the older per-field item format (id, count, custom data)
    private static ItemStack legacyLoad(CompoundTag tag, String itemKey, String countKey, String nbtKey, HolderLookup.Provider registries) {
        if (!tag.contains(itemKey)) return ItemStack.EMPTY;
        ResourceLocation id = parseSafe(tag.getString(itemKey));
        int count = Math.max(1, tag.contains(countKey) ? tag.getInt(countKey) : 1);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (tag.contains(nbtKey)) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.getCompound(nbtKey)));
        }
        return stack;
    }

    /**
     * Null, empty or unparseable strings map to the emerald's id, so a legacy entry with a
     * malformed id loads as emeralds.
     */
    private static ResourceLocation parseSafe(String s) {
        ResourceLocation rl = (s == null || s.isEmpty()) ? null : ResourceLocation.tryParse(s);
        return rl != null ? rl : BuiltInRegistries.ITEM.getKey(Items.EMERALD);
    }

    /**
     * Catches any exception, so an empty string from a missing key, null or an unknown constant
     * name all yield def.
     */
    private static TradeCurrency safeEnum(String s, TradeCurrency def) {
        try { return TradeCurrency.valueOf(s); } catch (Exception e) { return def; }
    }
}
