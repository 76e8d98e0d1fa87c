/*
 * Rolls rarities onto gear in response to game events, then applies or shows their effects.
 * Equipment changes recompute player stats; for mobs they roll new pieces at the mob's level and
 * then reapply mob gear stats. Crafting and pickups roll stacks using the player's luck, mining
 * speed is scaled by a tool's rarity tier, and tooltips gain a rarity line plus main, bonus,
 * debuff and property sections read from the stored GearInstance. Most handlers return early when
 * the gear rarity option is off or the stack has no gear role or stored instance.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class GearEventHandler {

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Stats are recomputed only on the logical server; the client copy of the event does
        // nothing.
        if (event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof Player player) {
            StatApplier.applyStats(player);
            return;
        }
        // Mobs: roll new pieces in, then re-apply gear effects.
        if (Config.ENABLE_GEAR_RARITY.get() && Config.GEAR_ROLL_ON_FOUND.get()) {
            int mobLevel = MobLevelManager.getLevel(event.getEntity());
            GearManager.rollIfAbsent(event.getTo(), mobLevel);
        }
        // Runs even when gear rarity is disabled, because the config check above guards only the
        // rolling step.
        MobGearStatApplier.applyStats(event.getEntity());
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;
        Player player = event.getEntity();
        ItemStack tool = player.getMainHandItem();
        GearRole role = GearRole.fromItem(tool);
        if (role == null || !role.isTool()) return;

        GearInstance instance = GearManager.readInstance(tool);
        if (instance == null) return;

        // 3% per tier; cursed tools are slowed by the same amount instead.
        Rarity rarity = instance.getRarity();
        double sign = rarity.isCursed() ? -1.0 : 1.0;
        // A tier of 3 gives 1 + 3 × 0.03 = 1.09, which is 9% faster; a cursed tier 3 gives 1 −
        // 0.09 = 0.91.
        float newSpeed = (float) (1.0 + sign * rarity.getTier() * 0.03);
        // Multiplies onto the speed already set on the event, and the 0.01 floor keeps the result
        // above zero.
        event.setNewSpeed(Math.max(0.01f, event.getNewSpeed() * newSpeed));
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;
        if (!Config.GEAR_ROLL_ON_CRAFT.get()) return;

        ItemStack result = event.getCrafting();
        if (result.isEmpty()) return;
        // Rolls only on the server; on the client the crafted stack is left unchanged.
        if (event.getEntity().level().isClientSide()) return;
        if (GearRole.fromItem(result) == null) return;

        double luck = RollLuck.getPlayerLuck(event.getEntity());
        // The first argument to rollRarity is fixed at 1 here, and the crafting player's luck
        // feeds the roll.
        GearManager.roll(result, GearFactory.rollRarity(1, luck));
    }

    @SubscribeEvent
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;
        if (!Config.GEAR_ROLL_ON_FOUND.get()) return;
        if (event.getPlayer().level().isClientSide()) return;
        // Stacks land in the player inventory before the post-event fires, so backfill
        // the whole inventory.
        backfillPlayer(event.getPlayer());
    }

    /**
     * Walks the player's main inventory, armour slots, and off-hand and rolls a rarity
     * on any unrolled gear item.
     */
    public static void backfillPlayer(Player player) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;
        if (!Config.GEAR_ROLL_ON_FOUND.get()) return;
        // Luck is read once and reused for every slot; each stack gets 1 in the argument position
        // that mobs fill with their level.
        double luck = RollLuck.getPlayerLuck(player);
        for (ItemStack s : player.getInventory().items) GearManager.rollIfAbsent(s, 1, luck);
        for (ItemStack s : player.getInventory().armor) GearManager.rollIfAbsent(s, 1, luck);
        GearManager.rollIfAbsent(player.getInventory().offhand.get(0), 1, luck);
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;
        ItemStack stack = event.getItemStack();
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return;
        GearInstance instance = GearManager.readInstance(stack);
        if (instance == null) return;

        Rarity rarity = instance.getRarity();
        // Inserts the rarity line after the first tooltip line, or at position 0 when the tooltip
        // is empty.
        int idx = Math.min(1, event.getToolTip().size());

        // The rarity name is resolved to plain text before " T" and the tier are appended, so a
        // tier 4 rarity reads as its name plus " T4", drawn in the rarity's color.
        event.getToolTip().add(idx, Component.literal(
                Component.translatable(rarity.getTranslationKey()).getString() + " T" + rarity.getTier())
                .withStyle(s -> s.withColor(rarity.getColor())));

        // Armor and weapons mirror their physical stat as a vanilla ARMOR / ATTACK_DAMAGE
        // tooltip line via GearAttributeModifierHandler — flag it so the custom tooltip
        // doesn't repeat the same number as a separate bullet.
        StatType vanillaMirrored = role.isArmor() ? StatType.PHYSICAL_DEFENSE
                : role.isWeapon() ? StatType.PHYSICAL_DAMAGE : null;

        // Main stat
        event.getToolTip().add(Component.translatable("item.sealedsouls.accessory.main_stat")
                .withStyle(ChatFormatting.GOLD));
        // When the main stat is the one the vanilla attribute line already shows, grey placeholder
        // text replaces the number; otherwise the upgraded value prints, e.g. base 10 at upgrade
        // level 2 shows " +10.60".
        Component mainValue = instance.getMainStat() == vanillaMirrored
                ? Component.translatable("item.sealedsouls.gear.main_in_vanilla_line").withStyle(ChatFormatting.DARK_GRAY)
                : Component.literal(" +" + fmt(instance.getMainStatValue())).withStyle(ChatFormatting.GREEN);
        event.getToolTip().add(Component.literal(" ✦ ").withStyle(ChatFormatting.GOLD)
                .append(Component.translatable(instance.getMainStat().getTranslationKey()).withStyle(ChatFormatting.WHITE))
                .append(mainValue)
                .withStyle(s -> s.withBold(true)));

        // Bonus + debuff lists. Section title only renders when there's something beneath it.
        boolean hasListContent = instance.getBonusStats().keySet().stream().anyMatch(k -> k != vanillaMirrored)
                || !instance.getDebuffStats().isEmpty();
        // This test matches the skip in the bonus loop below, so a piece whose only bonus is the
        // mirrored stat and that has no debuffs shows no header.
        if (hasListContent) {
            event.getToolTip().add(Component.literal(" "));
            event.getToolTip().add(Component.translatable("item.sealedsouls.accessory.sub_stats")
                    .withStyle(ChatFormatting.GRAY));
        }
        for (var e : instance.getBonusStats().entrySet()) {
            // Hide bonus entries that mirror the vanilla attribute tooltip line above —
            // they're numerically redundant.
            if (e.getKey() == vanillaMirrored) continue;
            // Bonus values print straight from the map, without the upgrade multiplier that
            // getTotalContribution applies.
            event.getToolTip().add(Component.literal("§f")
                    .append(Component.translatable(e.getKey().getTranslationKey()))
                    .append(Component.literal(": §a+" + fmt(e.getValue()))));
        }
        for (var e : instance.getDebuffStats().entrySet()) {
            // Debuffs are stored as positive amounts and printed after a red minus sign, e.g. 1.5
            // shows as ": -1.50".
            event.getToolTip().add(Component.literal("§f")
                    .append(Component.translatable(e.getKey().getTranslationKey()))
                    .append(Component.literal(": §c-" + fmt(e.getValue()))));
        }

        if (!instance.getProperties().isEmpty()) {
            event.getToolTip().add(Component.literal(" "));
            event.getToolTip().add(Component.literal("§6§l")
                    .append(Component.translatable("item.sealedsouls.properties_header")));
            for (ItemProperty p : instance.getProperties()) {
                event.getToolTip().add(Component.literal("§6✦ ")
                        .append(Component.translatable(p.getNameKey())));
                event.getToolTip().add(Component.literal("§7  ")
                        .append(Component.translatable(p.getDescriptionKey())));
            }
        }
    }

    private static String fmt(double v) {
        // Rounds to two decimal places, so 0.5 prints as 0.50 and 1.236 as 1.24.
        return String.format("%.2f", v);
    }
}
