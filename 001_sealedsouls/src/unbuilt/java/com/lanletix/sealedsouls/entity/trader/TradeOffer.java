/*
 * Holds one trade as plain data in three parts: the player's first cost, an optional second item
 * cost, and the result. The same field set travels three ways. copy() gives an independent
 * duplicate. encode/decode send it over the network in a fixed field order. save/load store it in
 * NBT under named keys. ItemStacks are turned into fields by the set*FromStack methods, which keep
 * id, count and custom data. The build*Stack methods rebuild stacks from those fields. New offers
 * default to a 10-essence cost and a 1-emerald result.
 */
package com.lanletix.sealedsouls.entity.trader;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Одна сделка торговца.
 *
 * Плата и результат хранят ОБА представления — и предмет (id+count+NBT),
 * и сумму эссенции; активное представление выбирается по
 * costType/resultType. Вторая плата всегда предмет и включается флагом hasCost2.
 */
public class TradeOffer {

    // --- СТОРОНА 1 — плата игрока ---
    private TradeCurrency costType = TradeCurrency.ESSENCE;
    /**
     * Item ids default to emerald, and parseSafe falls back to emerald when a stored or received
     * id cannot be parsed.
     */
    private ResourceLocation costItemId = BuiltInRegistries.ITEM.getKey(Items.EMERALD);
    /**
     * The setters keep item counts in 1..6400 (200 * 32); for example, setCostItemCount(0) gives 1
     * and 10000 gives 6400.
     */
    private int costItemCount = 1;
    /** NBT предмета-платы; null — предмет без custom_data (по id/count). */
    private CompoundTag costItemNbt = null;
    /**
     * Essence amounts are longs; the setters and load raise negatives to 0.
     */
    private long costEssence = 10;

    // --- СТОРОНА 2 — опциональная вторая плата ---
    private boolean hasCost2 = false;
    private ResourceLocation cost2ItemId = BuiltInRegistries.ITEM.getKey(Items.EMERALD);
    private int cost2ItemCount = 1;
    private CompoundTag cost2ItemNbt = null;

    // --- СТОРОНА 3 — результат ---
    private TradeCurrency resultType = TradeCurrency.ITEM;
    private ResourceLocation resultItemId = BuiltInRegistries.ITEM.getKey(Items.EMERALD);
    private int resultItemCount = 1;
    private CompoundTag resultItemNbt = null;
    private long resultEssence = 0;

    /**
     * Defaults to false; in this class it is only copied, sent, saved and loaded alongside the
     * other fields.
     */
    private boolean requiresStock;

    public TradeOffer() {
    }

    /** Глубокая копия (NBT копируется, а не разделяется). */
    public TradeOffer copy() {
        TradeOffer c = new TradeOffer();
        c.costType = this.costType;
        c.costItemId = this.costItemId;
        c.costItemCount = this.costItemCount;
        // NBT tags are copied so that editing the copy's tags leaves this offer unchanged;
        // ResourceLocation ids are immutable and can be shared.
        c.costItemNbt = this.costItemNbt == null ? null : this.costItemNbt.copy();
        c.costEssence = this.costEssence;
        c.hasCost2 = this.hasCost2;
        c.cost2ItemId = this.cost2ItemId;
        c.cost2ItemCount = this.cost2ItemCount;
        c.cost2ItemNbt = this.cost2ItemNbt == null ? null : this.cost2ItemNbt.copy();
        c.resultType = this.resultType;
        c.resultItemId = this.resultItemId;
        c.resultItemCount = this.resultItemCount;
        c.resultItemNbt = this.resultItemNbt == null ? null : this.resultItemNbt.copy();
        c.resultEssence = this.resultEssence;
        c.requiresStock = this.requiresStock;
        return c;
    }

    public boolean isRequiresStock() {
        return requiresStock;
    }

    public void setRequiresStock(boolean requiresStock) {
        this.requiresStock = requiresStock;
    }

    // --- Сторона 1 ---

    public TradeCurrency getCostType() {
        return costType;
    }

    public void setCostType(TradeCurrency t) {
        this.costType = t;
    }

    public ResourceLocation getCostItemId() {
        return costItemId;
    }

    /**
     * The id is looked up in the item registry; an id with no registered item resolves to the
     * registry's default item (air).
     */
    public Item getCostItem() {
        return BuiltInRegistries.ITEM.get(costItemId);
    }

    public int getCostItemCount() {
        return costItemCount;
    }

    public void setCostItemCount(int n) {
        this.costItemCount = Math.max(1, Math.min(n, 200 * 32));
    }

    public long getCostEssence() {
        return costEssence;
    }

    public void setCostEssence(long amount) {
        this.costEssence = Math.max(0, amount);
    }

    /** Взять id+count+NBT предмета из ItemStack. */
    public void setCostFromStack(ItemStack stack) {
        // Only the CUSTOM_DATA component is captured, so a stack rebuilt with buildCostStack
        // matches the source in id, count and custom data but not in other components.
        this.costItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        this.costItemCount = Math.max(1, Math.min(stack.getCount(), 200 * 32));
        this.costItemNbt = copyCustomData(stack);
    }

    /** Собрать ItemStack предмета-платы. */
    public ItemStack buildCostStack() {
        // The stack is built regardless of costType; callers decide whether the item or the
        // essence side applies.
        return buildStack(getCostItem(), this.costItemCount, this.costItemNbt);
    }

    // --- Вторая плата ---

    public boolean isHasCost2() {
        return hasCost2;
    }

    /**
     * Clearing the flag keeps the cost2 fields as they were, and they are still encoded and saved,
     * so turning it back on restores the earlier second cost.
     */
    public void setHasCost2(boolean hasCost2) {
        this.hasCost2 = hasCost2;
    }

    public ResourceLocation getCost2ItemId() {
        return cost2ItemId;
    }

    public Item getCost2Item() {
        return BuiltInRegistries.ITEM.get(cost2ItemId);
    }

    public int getCost2ItemCount() {
        return cost2ItemCount;
    }

    public void setCost2ItemCount(int n) {
        this.cost2ItemCount = Math.max(1, Math.min(n, 200 * 32));
    }

    /** Сторона 2 — всегда ПРЕДМЕТ. */
    public void setCost2FromStack(ItemStack stack) {
        this.cost2ItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        this.cost2ItemCount = Math.max(1, Math.min(stack.getCount(), 200 * 32));
        this.cost2ItemNbt = copyCustomData(stack);
    }

    public ItemStack buildCost2Stack() {
        return buildStack(getCost2Item(), this.cost2ItemCount, this.cost2ItemNbt);
    }

    // --- Сторона 3 — результат ---

    public TradeCurrency getResultType() {
        return resultType;
    }

    public void setResultType(TradeCurrency t) {
        this.resultType = t;
    }

    public ResourceLocation getResultItemId() {
        return resultItemId;
    }

    public Item getResultItem() {
        return BuiltInRegistries.ITEM.get(resultItemId);
    }

    public int getResultItemCount() {
        return resultItemCount;
    }

    public void setResultItemCount(int n) {
        this.resultItemCount = Math.max(1, Math.min(n, 200 * 32));
    }

    public long getResultEssence() {
        return resultEssence;
    }

    public void setResultEssence(long amount) {
        this.resultEssence = Math.max(0, amount);
    }

    public void setResultFromStack(ItemStack stack) {
        this.resultItemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        this.resultItemCount = Math.max(1, Math.min(stack.getCount(), 200 * 32));
        this.resultItemNbt = copyCustomData(stack);
    }

    public ItemStack buildResultStack() {
        return buildStack(getResultItem(), this.resultItemCount, this.resultItemNbt);
    }

    // --- хелперы NBT предметов ---

    private static CompoundTag copyCustomData(ItemStack stack) {
        // An absent or empty custom-data component becomes null, so "no NBT" has a single
        // representation in the fields.
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return (cd == null || cd.isEmpty()) ? null : cd.copyTag();
    }

    private static ItemStack buildStack(Item item, int count, CompoundTag nbt) {
        ItemStack stack = new ItemStack(item, count);
        // A null or empty tag leaves the stack without a CUSTOM_DATA component.
        if (nbt != null && !nbt.isEmpty()) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(nbt));
        }
        return stack;
    }

    // --- Сеть ---

    public void encode(FriendlyByteBuf b) {
        // The write order here must match the read order in decode field for field; a new field
        // has to go into the same position in both.
        b.writeEnum(costType);
        b.writeUtf(costItemId.toString());
        b.writeVarInt(costItemCount);
        writeNbt(b, costItemNbt);
        b.writeVarLong(costEssence);
        b.writeBoolean(hasCost2);
        b.writeUtf(cost2ItemId.toString());
        b.writeVarInt(cost2ItemCount);
        writeNbt(b, cost2ItemNbt);
        b.writeEnum(resultType);
        b.writeUtf(resultItemId.toString());
        b.writeVarInt(resultItemCount);
        writeNbt(b, resultItemNbt);
        b.writeVarLong(resultEssence);
        b.writeBoolean(requiresStock);
    }

    public static TradeOffer decode(FriendlyByteBuf b) {
        TradeOffer t = new TradeOffer();
        t.costType = b.readEnum(TradeCurrency.class);
        // Unparseable ids fall back to emerald; counts and essence are taken as received.
        t.costItemId = parseSafe(b.readUtf());
        t.costItemCount = b.readVarInt();
        t.costItemNbt = readNbt(b);
        t.costEssence = b.readVarLong();
        t.hasCost2 = b.readBoolean();
        t.cost2ItemId = parseSafe(b.readUtf());
        t.cost2ItemCount = b.readVarInt();
        t.cost2ItemNbt = readNbt(b);
        t.resultType = b.readEnum(TradeCurrency.class);
        t.resultItemId = parseSafe(b.readUtf());
        t.resultItemCount = b.readVarInt();
        t.resultItemNbt = readNbt(b);
        t.resultEssence = b.readVarLong();
        t.requiresStock = b.readBoolean();
        return t;
    }

    private static void writeNbt(FriendlyByteBuf b, CompoundTag nbt) {
        // Null and empty tags are both written as a single false, so decode turns either into
        // null.
        boolean has = nbt != null && !nbt.isEmpty();
        b.writeBoolean(has);
        if (has) b.writeNbt(nbt);
    }

    private static CompoundTag readNbt(FriendlyByteBuf b) {
        boolean has = b.readBoolean();
        return has ? b.readNbt() : null;
    }

    // --- Сохранение ---

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Currencies are stored by enum name; load maps a missing or unknown name to a fixed
        // default.
        t.putString("CostType", costType.name());
        t.putString("CostItem", costItemId.toString());
        t.putInt("CostCount", costItemCount);
        // Item NBT keys are written only for non-empty tags, and load reads an absent key as null.
        if (costItemNbt != null && !costItemNbt.isEmpty()) t.put("CostItemNbt", costItemNbt);
        t.putLong("CostEssence", costEssence);
        t.putBoolean("HasCost2", hasCost2);
        t.putString("Cost2Item", cost2ItemId.toString());
        t.putInt("Cost2Count", cost2ItemCount);
        if (cost2ItemNbt != null && !cost2ItemNbt.isEmpty()) t.put("Cost2ItemNbt", cost2ItemNbt);
        t.putString("ResultType", resultType.name());
        t.putString("ResultItem", resultItemId.toString());
        t.putInt("ResultCount", resultItemCount);
        if (resultItemNbt != null && !resultItemNbt.isEmpty()) t.put("ResultItemNbt", resultItemNbt);
        t.putLong("ResultEssence", resultEssence);
        t.putBoolean("RequiresStock", requiresStock);
        return t;
    }

    public static TradeOffer load(CompoundTag t) {
        TradeOffer o = new TradeOffer();
        o.costType = safeEnum(t.getString("CostType"), TradeCurrency.ESSENCE);
        o.costItemId = parseSafe(t.getString("CostItem"));
        // A missing count reads as 0 and is raised to 1. Only the lower bound is applied here, not
        // the 6400 cap used by the setters.
        o.costItemCount = Math.max(1, t.getInt("CostCount"));
        o.costItemNbt = t.contains("CostItemNbt") ? t.getCompound("CostItemNbt") : null;
        o.costEssence = Math.max(0, t.getLong("CostEssence"));
        o.hasCost2 = t.getBoolean("HasCost2");
        // The cost2 keys are checked with contains, so a tag without them keeps the emerald id and
        // count 1 defaults.
        o.cost2ItemId = t.contains("Cost2Item") ? parseSafe(t.getString("Cost2Item")) : o.cost2ItemId;
        o.cost2ItemCount = Math.max(1, t.contains("Cost2Count") ? t.getInt("Cost2Count") : 1);
        o.cost2ItemNbt = t.contains("Cost2ItemNbt") ? t.getCompound("Cost2ItemNbt") : null;
        o.resultType = safeEnum(t.getString("ResultType"), TradeCurrency.ITEM);
        o.resultItemId = parseSafe(t.getString("ResultItem"));
        o.resultItemCount = Math.max(1, t.getInt("ResultCount"));
        o.resultItemNbt = t.contains("ResultItemNbt") ? t.getCompound("ResultItemNbt") : null;
        o.resultEssence = Math.max(0, t.getLong("ResultEssence"));
        o.requiresStock = t.getBoolean("RequiresStock");
        return o;
    }

    private static ResourceLocation parseSafe(String s) {
        // Null, empty or unparseable text all yield the emerald key, so the returned id is never
        // null.
        if (s == null || s.isEmpty()) return BuiltInRegistries.ITEM.getKey(Items.EMERALD);
        ResourceLocation r = ResourceLocation.tryParse(s);
        return r != null ? r : BuiltInRegistries.ITEM.getKey(Items.EMERALD);
    }

    private static TradeCurrency safeEnum(String name, TradeCurrency def) {
        // Any exception from valueOf, including a null name, returns the supplied default.
        try {
            return TradeCurrency.valueOf(name);
        } catch (Exception e) {
            return def;
        }
    }
}
