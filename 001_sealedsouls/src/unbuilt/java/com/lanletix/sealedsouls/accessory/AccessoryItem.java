/*
 * Defines the accessory item, where each registered item is fixed to one slot group and focus
 * while the stack's custom data holds the rolled AccessoryInstance as NBT. readInstance parses
 * that data, or rolls a COMMON instance and writes it onto the stack when the data is missing or
 * unreadable. Because name, tooltip and foil lookups all go through readInstance, displaying a
 * stack can write to it. A stack can carry a NeedsReroll flag, and the server's inventoryTick
 * consumes it by writing a fresh instance with the stored rarity.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.level.StatType;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class AccessoryItem extends Item {

    /**
     * The item's own group and focus, used both for rerolls and for fallback rolls.
     */
    private final AccessorySlotGroup slotGroup;
    private final AccessoryFocus focus;

    /**
     * Stored in the same custom-data tag as the instance fields.
     */
    private static final String NEEDS_REROLL_KEY = "NeedsReroll";

    public AccessoryItem(AccessorySlotGroup slotGroup, AccessoryFocus focus, Properties properties) {
        // Each stack carries its own instance data, so one item per stack.
        super(properties.stacksTo(1));
        this.slotGroup = slotGroup;
        this.focus = focus;
    }

    public AccessorySlotGroup getSlotGroup() {
        return slotGroup;
    }

    public AccessoryFocus getFocus() {
        return focus;
    }

    /**
     * Spawn stack marked as not yet rolled. Will resolve on next inventory tick
     * (server side) or never if never picked up.
     */
    public static ItemStack createRerollableStack(Item item, AccessoryInstance instance) {
        // The existing custom data (the instance NBT) is copied and the flag added to it, so the
        // Rarity key stays readable for the later reroll.
        ItemStack stack = createStack(item, instance);
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA) != null
                ? stack.get(DataComponents.CUSTOM_DATA).copyTag()
                : new CompoundTag();
        tag.putBoolean(NEEDS_REROLL_KEY, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Rerolls happen only on the server and only while the stack is in a player's inventory.
        if (level.isClientSide()) return;
        if (!(entity instanceof Player)) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;
        CompoundTag tag = data.copyTag();
        // getBoolean reads a missing key as false, so ordinary stacks return here.
        if (!tag.getBoolean(NEEDS_REROLL_KEY)) return;
        // writeInstance replaces the whole custom data with the new toNbt, which has no flag, so
        // each stack is rerolled at most once.
        AccessoryInstance rerolled = AccessoryFactory.create(slotGroup, focus, readRarityOrCommon(tag));
        writeInstance(stack, rerolled);
    }

    /**
     * Any failure to parse the stored name falls back to COMMON.
     */
    private Rarity readRarityOrCommon(CompoundTag tag) {
        try { return Rarity.valueOf(tag.getString("Rarity")); }
        catch (Exception e) { return Rarity.COMMON; }
    }

    /**
     * Overwrites all custom data on the stack, including any reroll flag.
     */
    public static void writeInstance(ItemStack stack, AccessoryInstance instance) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(instance.toNbt()));
    }

    /**
     * Returns null for empty stacks and non-accessory items; parse exceptions are swallowed and
     * lead to the fallback roll.
     */
    public static AccessoryInstance readInstance(ItemStack stack) {
        if (stack.isEmpty()) return null;
        if (!(stack.getItem() instanceof AccessoryItem accItem)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            if (!tag.isEmpty()) {
                try { return AccessoryInstance.fromNbt(tag); } catch (Exception ignored) { }
            }
        }
        // Fallback: roll a COMMON instance and store it on the stack.
        AccessoryInstance rolled = AccessoryFactory.create(accItem.slotGroup, accItem.focus, Rarity.COMMON);
        // Writing the roll back makes later reads return this same instance, and this can happen
        // from getName or tooltip calls on either side.
        writeInstance(stack, rolled);
        return rolled;
    }

    public static ItemStack createStack(Item item, AccessoryInstance instance) {
        ItemStack stack = new ItemStack(item);
        writeInstance(stack, instance);
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        AccessoryInstance instance = readInstance(stack);
        MutableComponent base = Component.literal(AccessoryNames.getName(slotGroup, focus));
        if (instance != null) {
            // An upgraded stack shows its level, for example " +3" at level 3.
            if (instance.getUpgradeLevel() > 0) {
                base = base.append(Component.literal(" +" + instance.getUpgradeLevel()));
            }
            int color = instance.getRarity().getColor();
            base = base.withStyle(style -> style.withColor(color));
        }
        return base;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        AccessoryInstance instance = readInstance(stack);
        if (instance == null) return;

        int rarityColor = instance.getRarity().getColor();
        tooltip.add(Component.literal(instance.getRarity().getRuName() + " T" + instance.getRarity().getTier())
                .withStyle(style -> style.withColor(rarityColor)));
        // The § prefixes are Minecraft formatting codes: gray here, then white labels, green
        // bonuses, red debuffs and dark gray for the hint.
        tooltip.add(Component.literal("§7" + slotGroup.getRuName() + " · " + focus.getRuName()));
        tooltip.add(Component.literal(" "));

        tooltip.add(Component.literal("§f")
                .append(Component.translatable(instance.getMainStat().getTranslationKey()))
                .append(Component.literal(": §a+" + fmt(instance.getMainStatValue()))));

        for (Map.Entry<StatType, Double> entry : instance.getBonusStats().entrySet()) {
            tooltip.add(Component.literal("§f")
                    .append(Component.translatable(entry.getKey().getTranslationKey()))
                    .append(Component.literal(": §a+" + fmt(instance.getBonusStatValue(entry.getKey())))));
        }
        for (Map.Entry<StatType, Double> entry : instance.getDebuffStats().entrySet()) {
            tooltip.add(Component.literal("§f")
                    .append(Component.translatable(entry.getKey().getTranslationKey()))
                    .append(Component.literal(": §c-" + fmt(instance.getDebuffStatValue(entry.getKey())))));
        }

        tooltip.add(Component.literal(" "));
        tooltip.add(Component.literal("§8Надеть/снять/улучшить: меню экипировки (N)"));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        AccessoryInstance instance = readInstance(stack);
        // Only stacks whose rarity tier is at least LEGENDARY's tier get the enchantment glint.
        return instance != null && instance.getRarity().getTier() >= Rarity.LEGENDARY.getTier();
    }

    private static String fmt(double value) {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", value);
    }
}
