package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.client.AccessoryTooltipHelper;
import com.lanletix.sealedsouls.level.StatDisplayUtil;
import com.lanletix.sealedsouls.level.StatType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Generic, rarity-coloured accessory item. Every accessory is the same base item
 * carrying an {@link AccessoryInstance} in its {@code CUSTOM_DATA} component; its name,
 * colour and tooltip are resolved from that instance.
 */
public class AccessoryItem extends Item {

    public AccessoryItem(Properties properties) {
        super(properties.stacksTo(1));
    }

    /**
     * The slot group a stack's accessory occupies, or {@code null} if it isn't one.
     */
    public static AccessorySlotGroup slotGroupOf(ItemStack stack) {
        AccessoryInstance instance = readInstance(stack);
        return instance != null ? instance.getSlotGroup() : null;
    }

    /**
     * A stack carrying {@code instance}, marked so that its stats are rolled again on the
     * server the next time it ticks in a player's inventory.
     */
    public static ItemStack createRerollableStack(AccessoryInstance instance) {
        ItemStack stack = createStack(instance);
        CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).copyTag();
        tag.putBoolean(NEEDS_REROLL_KEY, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    private static final String NEEDS_REROLL_KEY = "NeedsReroll";

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity owner, int slot, boolean held) {
        // The re-roll only happens on the server.
        if (level.isClientSide() || !(owner instanceof Player)) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;

        CompoundTag tag = data.copyTag();
        if (!tag.getBoolean(NEEDS_REROLL_KEY)) return;

        AccessoryInstance existing = readInstance(stack);
        if (existing == null) return;

        // Keep slot group, rarity and material, roll the rest. Writing the new instance
        // replaces the whole custom data, which also removes the flag.
        writeInstance(stack, AccessoryFactory.create(
                existing.getSlotGroup(), existing.getRarity(), 0.0, existing.getMaterial()));
    }

    // ==================== Instance accessors (static helpers) ====================

    /** Writes an accessory instance into a stack's {@code CUSTOM_DATA} component (overwrites). */
    public static void writeInstance(ItemStack stack, AccessoryInstance instance) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(instance.toNbt()));
    }

    /** Reads the accessory instance carried by a stack, or {@code null} for a non-accessory. */
    public static AccessoryInstance readInstance(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof AccessoryItem)) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            if (!tag.isEmpty()) {
                try {
                    return AccessoryInstance.fromNbt(tag);
                } catch (Exception ignored) {
                    // Corrupt data — fall through and re-roll a fresh instance.
                }
            }
        }
        // Instance-less stack (blank or unreadable data): roll a common instance in a
        // random slot group once and persist it on the stack.
        AccessoryInstance rolled = AccessoryFactory.create(
                AccessorySlotGroup.random(ThreadLocalRandom.current()::nextInt), Rarity.COMMON);
        writeInstance(stack, rolled);
        return rolled;
    }

    /** A new stack carrying {@code instance}. */
    public static ItemStack createStack(AccessoryInstance instance) {
        ItemStack stack = new ItemStack(ModItems.getItem());
        writeInstance(stack, instance);
        return stack;
    }

    // ==================== Display: name + tooltip ====================

    @Override
    public Component getName(ItemStack stack) {
        AccessoryInstance instance = readInstance(stack);
        if (instance == null) return super.getName(stack);
        // Base name from the material, slot number in [ ], upgrade as +N.
        MutableComponent name = Component.translatable(
                AccessoryMaterials.get(instance.getMaterial()).getNameKey());
        if (!instance.getSlotGroup().isFree()) {
            name.append(Component.literal(" [" + instance.getSlotGroup().getNumber() + "]"));
        }
        if (instance.getUpgradeLevel() > 0) {
            name.append(Component.literal(" +" + instance.getUpgradeLevel()));
        }
        int color = instance.getRarity().getColor();
        return name.withStyle((UnaryOperator<Style>) style -> style.withColor(color));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        AccessoryInstance instance = readInstance(stack);
        if (instance == null) return;

        int rarityColor = instance.getRarity().getColor();

        // \u2500\u2500 Rarity + tier + slot \u2500\u2500
        tooltip.add(Component.literal(
                Component.translatable(instance.getRarity().getTranslationKey()).getString()
                        + " T" + instance.getRarity().getTier()).withStyle((UnaryOperator<Style>) style -> style.withColor(rarityColor)));
        tooltip.add((instance.getSlotGroup().isFree()
                ? Component.translatable("item.sealedsouls.accessory.slot_line_free")
                : Component.translatable("item.sealedsouls.accessory.slot_line",
                        instance.getSlotGroup().getNumber(),
                        Component.translatable("item.sealedsouls.accessory.role." + instance.getSlotGroup().getNumber())))
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.sealedsouls.accessory.upgrade_level",
                instance.getUpgradeLevel()).withStyle(ChatFormatting.DARK_GRAY));

        // \u2500\u2500 Main stat \u2500\u2500
        tooltip.add(Component.literal(" "));
        tooltip.add(Component.translatable("item.sealedsouls.accessory.main_stat").withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.literal(" \u2726 ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable(instance.getMainStat().getTranslationKey()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" " + formatStat(instance, instance.getMainStat(),
                        instance.getMainStatValue())).withStyle(ChatFormatting.GREEN))
                .withStyle((UnaryOperator<Style>) style -> style.withBold(true)));

        // \u2500\u2500 Bonus stats \u2500\u2500
        if (!instance.getBonusStats().isEmpty() || !instance.getDebuffStats().isEmpty()) {
            tooltip.add(Component.literal(" "));
            tooltip.add(Component.translatable("item.sealedsouls.accessory.sub_stats").withStyle(ChatFormatting.GRAY));
        }
        for (Map.Entry<StatType, Double> e : instance.getBonusStats().entrySet()) {
            tooltip.add(Component.literal("§f").append(Component.translatable(e.getKey().getTranslationKey()))
                    .append(Component.literal(": §a" + formatStat(instance, e.getKey(),
                            instance.getBonusStatValue(e.getKey())))));
        }

        // \u2500\u2500 Debuff stats \u2500\u2500
        for (Map.Entry<StatType, Double> e : instance.getDebuffStats().entrySet()) {
            tooltip.add(Component.literal("§f").append(Component.translatable(e.getKey().getTranslationKey()))
                    .append(Component.literal(": §c-" + StatDisplayUtil.formatMagnitude(e.getKey(),
                            instance.getDebuffStatValue(e.getKey())))));
        }

        // \u2500\u2500 Set (material) \u2500\u2500
        AccessoryMaterial material = AccessoryMaterials.get(instance.getMaterial());
        // On the client the local player's equipped count and character are looked up;
        // elsewhere the set bonuses are listed with nothing equipped.
        int equipped = 0;
        String characterId = null;
        if (FMLEnvironment.dist.isClient()) {
            int[] count = new int[1];
            characterId = AccessoryTooltipHelper.localResonance(material.getId(), count);
            equipped = count[0];
        }
        tooltip.add(Component.literal(" "));
        AccessoryResonance.appendSetBonuses(tooltip, material, equipped, characterId);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        AccessoryInstance instance = readInstance(stack);
        return instance != null && instance.getRarity().getTier() >= Rarity.LEGENDARY.getTier();
    }

    private static String formatStat(AccessoryInstance instance, StatType stat, double value) {
        if (com.lanletix.sealedsouls.level.StatDisplayUtil.isSlotStat(stat)) {
            return com.lanletix.sealedsouls.level.StatDisplayUtil.formatSlots(
                    com.lanletix.sealedsouls.level.StatDisplayUtil.slotsFromItem(value, instance.getRarity(), instance.getSlotGroup()));
        }
        return "+" + StatDisplayUtil.formatMagnitude(stat, value);
    }
}
