/*
 * Event hooks that attach rolled rarity data to gear stacks and feed that data into play.
 * Equipment changes recompute player stats, or roll the new item and recompute mob stats. Crafting
 * and pickups roll gear through GearManager, and each is gated by config flags. The break-speed
 * and tooltip handlers read the stored GearInstance back to scale mining speed and to list rarity,
 * main, bonus and debuff lines. GearRole.fromItem decides which stacks count as gear, and a null
 * role means the stack is skipped.
 */
package com.lanletix.sealedsouls.gear;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.level.StatApplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class GearEventHandler {

    // --- Equipment Change → Reapply all stats ---

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        // Changes on the client are ignored, so stat recompute and rolling run only on the logical
        // server.
        if (event.getEntity().level().isClientSide()) return;

        // Players only get a full stat recompute here; no roll happens on this path for them.
        if (event.getEntity() instanceof Player player) {
            StatApplier.applyStats(player);
            return;
        }

        // Non-player entities: roll the newly equipped item, then reapply mob gear stats.
        if (Config.ENABLE_GEAR_RARITY.get() && Config.GEAR_ROLL_ON_FOUND.get()) {
            // Only the stack being put on is rolled, and this happens before MobGearStatApplier
            // runs, so the new roll counts in the mob's stats.
            GearManager.rollIfAbsent(event.getTo());
        }
        // This runs even when gear rarity is disabled, so mob stats are still recomputed on every
        // server-side equip change.
        MobGearStatApplier.applyStats(event.getEntity());
    }

    // --- Break Speed → rarity mod ---

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;

        Player player = event.getEntity();
        ItemStack tool = player.getMainHandItem();
        GearRole role = GearRole.fromItem(tool);
        // Non-gear items (null role) and roles that are not tools keep the speed the event already
        // holds.
        if (role == null || !role.isTool()) return;

        GearInstance instance = GearManager.readInstance(tool);
        if (instance == null) return;

        Rarity rarity = instance.getRarity();
        double sign = rarity.isCursed() ? -1.0 : 1.0;
        // Each tier adds or removes 3%. For example, tier 4 gives 1 + 4 × 0.03 = 1.12, and a
        // cursed tier 4 gives 1 − 0.12 = 0.88.
        float multiplier = (float) (1.0 + sign * rarity.getTier() * 0.03);
        // The 0.01 floor keeps speed positive even when a high cursed tier pushes the multiplier
        // to zero or below; tier 34 cursed, for example, gives 1 − 1.02 = −0.02.
        event.setNewSpeed(Math.max(0.01f, event.getNewSpeed() * multiplier));
    }

    // --- Item Crafted Roll ---

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!Config.ENABLE_GEAR_RARITY.get() || !Config.GEAR_ROLL_ON_CRAFT.get()) return;

        ItemStack stack = event.getCrafting();
        if (stack.isEmpty()) return;
        if (event.getEntity().level().isClientSide()) return;

        GearRole role = GearRole.fromItem(stack);
        if (role == null) return;

        // Crafting calls roll with a fresh weighted rarity rather than rollIfAbsent.
        GearManager.roll(stack, GearFactory.rollRarity());
    }

    // --- Item Pickup → Roll if absent + backfill full inventory ---

    @SubscribeEvent
    public static void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (!Config.ENABLE_GEAR_RARITY.get() || !Config.GEAR_ROLL_ON_FOUND.get()) return;
        if (event.getPlayer().level().isClientSide()) return;

        // The whole inventory is swept rather than just the picked-up stack, so gear that arrived
        // unrolled by other routes is rolled too.
        backfillPlayer(event.getPlayer());
    }

    /**
     * Roll any unrolled gear in the player's main inventory, armor, and offhand. Skips items
     * that already have a gear instance.
     */
    public static void backfillPlayer(Player player) {
        // The config checks repeat here because the method is public and can be called outside the
        // pickup event.
        if (!Config.ENABLE_GEAR_RARITY.get() || !Config.GEAR_ROLL_ON_FOUND.get()) return;

        for (ItemStack s : player.getInventory().items) GearManager.rollIfAbsent(s);
        for (ItemStack s : player.getInventory().armor) GearManager.rollIfAbsent(s);
        // The offhand is a one-slot list, so index 0 is its only stack.
        GearManager.rollIfAbsent(player.getInventory().offhand.get(0));
    }

    // --- Tooltip ---

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        if (!Config.ENABLE_GEAR_RARITY.get()) return;

        ItemStack stack = event.getItemStack();
        GearRole role = GearRole.fromItem(stack);
        if (role == null) return;

        GearInstance instance = GearManager.readInstance(stack);
        if (instance == null) return;

        Rarity rarity = instance.getRarity();

        // Rarity tag line
        int insertAt = Math.min(1, event.getToolTip().size());
        // The translated rarity name is flattened with getString into a literal so that " T" and
        // the tier can be appended; the whole line takes the rarity's colour.
        event.getToolTip().add(insertAt, Component.literal(Component.translatable(rarity.getTranslationKey()).getString() + " T" + rarity.getTier())
                .withStyle(s -> s.withColor(rarity.getColor())));

        // Main stat
        event.getToolTip().add(Component.literal("§f")
                .append(Component.translatable(instance.getMainStat().getTranslationKey()))
                .append(Component.literal(": §a+" + fmt(instance.getMainStatValue()))));

        // Bonus stats
        for (var entry : instance.getBonusStats().entrySet()) {
            // Bonus values show in green with a plus sign, in map insertion order.
            event.getToolTip().add(Component.literal("§f")
                    .append(Component.translatable(entry.getKey().getTranslationKey()))
                    .append(Component.literal(": §a+" + fmt(entry.getValue()))));
        }

        // Debuff stats (cursed items)
        for (var entry : instance.getDebuffStats().entrySet()) {
            // Debuff values are stored as positive numbers; the red minus sign is added only in
            // the text.
            event.getToolTip().add(Component.literal("§f")
                    .append(Component.translatable(entry.getKey().getTranslationKey()))
                    .append(Component.literal(": §c-" + fmt(entry.getValue()))));
        }
    }

    private static String fmt(double value) {
        // Values are shown with two decimals while the stored values keep three; String.format
        // uses the default locale, so the decimal separator can differ.
        return String.format("%.2f", value);
    }
}
