// Stand-in for Minecraft 1.21.1: ItemStack (item + count + data components; NBT and network forms)
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemStack implements DataComponentHolder {
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** Network form: count (varint), then item id and components as NBT when not empty. Empty stacks allowed. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<RegistryFriendlyByteBuf, ItemStack>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) { return standInRead(buf); }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) { standInWrite(buf, stack); }
    };
    /**
     * Minecraft's STREAM_CODEC throws on an empty stack, whether encoding or decoding. Here it is
     * the same object as OPTIONAL_STREAM_CODEC, so empty stacks pass through either way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;

    private final Item item;
    private int count;
    /** Changes against the item's prototype components (REMOVED marks a removed one). */
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();
    private int popTime;
    private Entity entityRepresentation;

    private ItemStack(Void unused) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    // ---- item / count ----
    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    /**
     * This stub always returns false. Minecraft checks whether the item's registry holder is in
     * the tag.
     */
    public boolean is(TagKey<Item> tag) { return false; }

    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }

    /**
     * This stub always returns false. Minecraft tests the predicate against the item's registry
     * holder.
     */
    public boolean is(java.util.function.Predicate<Holder<Item>> predicate) { return false; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p) || !p.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack result = copyWithCount(n);
        shrink(n);
        return result;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.patch.putAll(patch);
        c.popTime = popTime;
        return c;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    // ---- components ----
    @Override
    public DataComponentMap getComponents() {
        if (isEmpty()) return DataComponentMap.EMPTY;
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>();
        DataComponentMap proto = item.components();
        for (DataComponentType<?> t : proto.keySet()) all.put(t, proto.get(t));
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            if (e.getValue() == REMOVED) all.remove(e.getKey()); else all.put(e.getKey(), e.getValue());
        }
        return new DataComponentMap.Simple(all);
    }

    public DataComponentMap getPrototype() { return isEmpty() ? DataComponentMap.EMPTY : item.components(); }

    /** Stand-in: the changed components (value null = removed from the prototype). */
    public Map<DataComponentType<?>, Object> standInPatch() {
        Map<DataComponentType<?>, Object> m = new LinkedHashMap<>();
        patch.forEach((k, v) -> m.put(k, v == REMOVED ? null : v));
        return m;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        // Minecraft's get still reads the components of a stack whose count has dropped to zero.
        // This stub gives null for every empty stack.
        if (isEmpty()) return null;
        if (patch.containsKey(type)) {
            Object v = patch.get(type);
            return v == REMOVED ? null : (T) v;
        }
        return item.components().get(type);
    }

    @Override
    public <T> T getOrDefault(DataComponentType<? extends T> type, T def) {
        T v = get(type);
        return v != null ? v : def;
    }

    @Override
    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return null;
        @SuppressWarnings("unchecked")
        T old = (T) get((DataComponentType<T>) type);
        if (value == null) {
            removeInternal(type);
        } else if (item != null && Objects.equals(item.components().get(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
        return old;
    }

    public <T, U> T update(DataComponentType<T> type, T def, U arg, java.util.function.BiFunction<T, U, T> updater) {
        return set(type, updater.apply(getOrDefault(type, def), arg));
    }

    public <T> T update(DataComponentType<T> type, T def, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, def)));
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        if (this == EMPTY) return null;
        T old = get(type);
        removeInternal(type);
        return old;
    }

    private void removeInternal(DataComponentType<?> type) {
        if (item != null && item.components().has(type)) patch.put(type, REMOVED); else patch.remove(type);
    }

    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> t : components.keySet()) setUnchecked(t, components.get(t));
    }

    @SuppressWarnings("unchecked")
    private <T> void setUnchecked(DataComponentType<T> type, Object value) { set(type, (T) value); }

    // ---- names / tooltip ----
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component itemName = get(DataComponents.ITEM_NAME);
        if (itemName != null) return itemName;
        return getItem().getName(this);
    }

    public Component getDisplayName() {
        // This stub only wraps the name in brackets. Minecraft also italicises a custom name,
        // colours the text by rarity and adds a hover event that shows the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public String getDescriptionId() { return getItem().getDescriptionId(this); }

    /**
     * This stub returns the rarity component unchanged. Minecraft raises an enchanted stack's
     * rarity: common or uncommon becomes rare, and rare becomes epic.
     */
    public Rarity getRarity() { return getOrDefault(DataComponents.RARITY, Rarity.COMMON); }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name, the item's own hover text and the lore are gathered before the event is
        // posted. Minecraft also lists enchantments, attribute modifiers and unbreakable, and with
        // advanced tooltips it adds durability and the item id.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(this, player, lines, flag, context));
        return lines;
    }

    /**
     * This stub ignores the components that hide tooltips. Minecraft returns empty when
     * HIDE_TOOLTIP or HIDE_ADDITIONAL_TOOLTIP is set.
     */
    public Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage() { return getItem().getTooltipImage(this); }

    // ---- damage ----
    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    public int getDamageValue() { return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage())); }

    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage()))); }

    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }

    /**
     * Unlike Minecraft, enchantments such as Unbreaking never reduce the amount and no durability
     * advancement trigger fires. A zero or negative amount returns at once instead of being
     * applied.
     */
    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (player != null && player.hasInfiniteMaterials()) return;
        int next = getDamageValue() + amount;
        setDamageValue(next);
        if (next >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            onBreak.accept(broken);
        }
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Minecraft only damages the stack here when the entity's level is a server level, and on
        // break it calls the entity's onEquippedItemBroken for the slot. This stub passes no
        // level, ignores the slot and does nothing on break.
        hurtAndBreak(amount, null, entity instanceof ServerPlayer sp ? sp : null, i -> {});
    }

    /** Plain: tools (DiggerItem) count as the right tool for any block. */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    // ---- enchantments ----
    public boolean isEnchanted() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e != null && !e.isEmpty();
    }

    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }

    public ItemEnchantments getTagEnchantments() { return getEnchantments(); }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) { return getEnchantments().getLevel(enchantment); }

    public boolean isEnchantable() { return getItem().isEnchantable(this) && !isEnchanted(); }

    public boolean hasFoil() {
        Boolean o = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return o != null ? o : getItem().isFoil(this);
    }

    // ---- attribute modifiers ----
    /**
     * The stack's own modifiers, or the item's defaults when it has none (armor, swords), passed through NeoForge's
     * ItemAttributeModifierEvent.
     */
    public ItemAttributeModifiers getAttributeModifiers() {
        ItemAttributeModifiers mods = getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        if (mods.modifiers().isEmpty() && !isEmpty()) mods = getItem().getDefaultAttributeModifiers();
        if (isEmpty()) return mods;
        return NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(this, mods)).build();
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    public boolean canEquip(EquipmentSlot slot, LivingEntity entity) { return getItem().canEquip(this, slot, entity); }

    public EquipmentSlot getEquipmentSlot() { return getItem().getEquipmentSlot(this); }

    // ---- behaviour forwarded to the item ----
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }

    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }

    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (popTime > 0) popTime--;
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    public boolean hurtEnemy(LivingEntity target, Player attacker) { return getItem().hurtEnemy(this, target, attacker); }

    public void postHurtEnemy(LivingEntity target, Player attacker) { getItem().postHurtEnemy(this, target, attacker); }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }

    public int getPopTime() { return popTime; }

    public void setPopTime(int popTime) { this.popTime = popTime; }

    public Entity getEntityRepresentation() { return entityRepresentation; }

    public void setEntityRepresentation(Entity entity) { this.entityRepresentation = entity; }

    public boolean isBarVisible() { return getItem().isBarVisible(this); }

    public int getBarWidth() { return getItem().getBarWidth(this); }

    public int getBarColor() { return getItem().getBarColor(this); }

    // ---- comparison ----
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.getComponents().keySet().equals(b.getComponents().keySet()) && sameValues(a, b);
    }

    private static boolean sameValues(ItemStack a, ItemStack b) {
        DataComponentMap ma = a.getComponents(), mb = b.getComponents();
        for (DataComponentType<?> t : ma.keySet()) {
            Object va = ma.get(t), vb = mb.get(t);
            if (Objects.equals(va, vb)) continue;
            // Values without equals (text) compare by their saved form.
            Tag ta = saveValue(t, va), tb = vb == null ? null : saveValue(t, vb);
            if (ta == null || !ta.equals(tb)) return false;
        }
        return true;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!matches(a.get(i), b.get(i))) return false;
        return true;
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.standInPatch().hashCode();
    }

    // ---- NBT form {id, count, components:{...}} ----
    /** As Minecraft 1.21.1's CODEC (count is ExtraCodecs.intRange(1, 99)), encoded with getOrThrow(): a count over 99 throws. */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        if (count > 99) throw new IllegalStateException("An item stack saves at most 99 items, not " + count);
        CompoundTag tag = prefix instanceof CompoundTag c ? c : new CompoundTag();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : patch.entrySet()) {
            String key = e.getKey().standInName();
            if (e.getValue() == REMOVED) {
                comps.put("!" + key, new CompoundTag());
            } else {
                Tag t = saveValue(e.getKey(), e.getValue());
                if (t != null) comps.put(key, t);
            }
        }
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag saveValue(DataComponentType<T> type, Object value) { return type.standInSave((T) value); }

    public Tag save(HolderLookup.Provider registries) { return save(registries, new CompoundTag()); }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries, new CompoundTag()); }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c) || !c.contains("id")) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, c.contains("count") ? c.getInt("count") : 1);
        if (c.contains("components")) {
            CompoundTag comps = c.getCompound("components");
            for (String key : comps.getAllKeys()) {
                boolean removed = key.startsWith("!");
                DataComponentType<?> type = DataComponents.standInByName(removed ? key.substring(1) : key);
                if (type == null) continue;
                if (removed) {
                    stack.removeInternal(type);
                } else {
                    Object v = type.standInLoad(comps.get(key));
                    if (v != null) stack.setUnchecked(type, v);
                }
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag == null || tag.isEmpty()) return EMPTY;
        return parse(registries, tag).orElse(EMPTY);
    }

    // ---- network form ----
    private static void standInWrite(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        // The network form has no 99 cap (the count is a VarInt of its own): the NBT carries item and components only.
        buf.writeVarInt(stack.getCount());
        // Minecraft writes the item as a registry id and the component patch with their own stream
        // codecs, not as NBT.
        buf.writeNbt(stack.copyWithCount(1).save(null));
    }

    private static ItemStack standInRead(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        CompoundTag tag = buf.readNbt();
        ItemStack s = parseOptional(null, tag);
        if (!s.isEmpty()) s.setCount(count);
        return s;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
