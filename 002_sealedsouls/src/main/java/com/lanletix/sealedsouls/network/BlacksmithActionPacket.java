/*
 * Handles one Blacksmith screen action on the server and applies it to the item in the player's
 * open Blacksmith menu. The packet carries only an action string; handle() checks the sender and
 * menu, then sends reforge to handleReforge, accessories to handleAccessory and gear to
 * handleGear. Each branch checks and spends Star Essence from PlayerLevelData before any random
 * roll, so essence is gone even when the roll fails. The changed instance is written back onto the
 * same ItemStack, and StatApplier.applyStats then resyncs the player's attributes. reforgeProblem
 * and reforgeCost are public, so a preview can use the same rules as the server.
 */
package com.lanletix.sealedsouls.network;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryFactory;
import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.gear.GearInstance;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.gear.GearRole;
import com.lanletix.sealedsouls.gear.RollLuck;
import com.lanletix.sealedsouls.item.ItemProperty;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.menu.BlacksmithMenu;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: a player action from the Blacksmith screen. Only the action id is
 * sent; the item is read from the server's open menu, essence is charged and the roll
 * runs here.
 * <p>
 * Accessory actions:
 * <ul>
 *   <li>{@link #ACTION_UPGRADE} — +1 level, costing Star Essence.</li>
 *   <li>{@link #ACTION_REROLL_PROPERTIES} — re-draw the properties; keeps combat stats and rarity.</li>
 *   <li>{@link #ACTION_REROLL_STATS} — re-draw the combat stats; keeps rarity and properties.</li>
 *   <li>{@link #ACTION_REROLL_RARITY} — re-roll the rarity and adjust the stats to match.</li>
 * </ul>
 */
public record BlacksmithActionPacket(String action) implements CustomPacketPayload {

    /**
     * These strings are the wire ids compared with equals() in the handlers; an id matching none
     * of them charges nothing, changes nothing and only reapplies stats.
     */
    public static final String ACTION_UPGRADE = "upgrade";
    public static final String ACTION_REROLL_PROPERTIES = "reroll_properties";
    public static final String ACTION_REROLL_STATS = "reroll_stats";
    public static final String ACTION_REROLL_RARITY = "reroll_rarity";
    /** Alchemical Reforge: melt same-rarity orbs into one orb of the next tier. */
    public static final String ACTION_REFORGE = "reforge";

    /** Reforge fail chance indexed by (orb count - 1): one orb 60%, two 30%, three or more 0%. */
    private static final double[] REFORGE_FAIL_CHANCE = {0.60, 0.30, 0.0};

    /**
     * A second, separate roll made only for cursed rarities, on top of the count-based roll, so a
     * cursed orb can fail even with enough donors to bring the first chance to 0%.
     */
    public static final double REFORGE_CURSED_FAIL_CHANCE = 0.30;

    /** Fail chance for reforging a stack of {@code donorCount} identical orbs. */
    public static double reforgeFailChance(int donorCount) {
        // The orb count is clamped into the table range: a count of 0 or 1 reads index 0 (60%), 2
        // reads index 1 (30%), and 5 is clamped to index 2 (0%).
        int idx = Math.max(0, Math.min(REFORGE_FAIL_CHANCE.length - 1, donorCount - 1));
        return REFORGE_FAIL_CHANCE[idx];
    }

    /** Alchemical Reforge essence cost for an orb of {@code rarity}. */
    public static long reforgeCost(Rarity rarity) {
        // A tier below 1 is raised to 1, so the cost is never under 150; tier 3 costs 450.
        return 150L * Math.max(1, rarity.getTier());
    }

    /**
     * Reforge preview: one reforgeable orb below {@code Absolute} with identical donors (same
     * material + rarity). Returns a blocking message key, or {@code null} when it can be forged as-is.
     */
    public static String reforgeProblem(AccessoryInstance main, List<ItemStack> donors) {
        // A null instance means the main item carries no accessory data, so it is reported as not
        // an orb.
        if (main == null) {
            return "message.sealedsouls.blacksmith.reforge_not_orb";
        }
        // byTier returns null above the top tier, and ABSOLUTE is also checked by name, so either
        // one stops the reforge as already at maximum.
        Rarity next = Rarity.byTier(main.getRarity().getTier() + 1);
        if (next == null || main.getRarity() == Rarity.ABSOLUTE) {
            return "message.sealedsouls.blacksmith.reforge_max";
        }
        // With an empty donor list nothing is checked and null is returned, so a lone orb may
        // still be reforged at the one-orb fail chance.
        for (ItemStack donorStack : donors) {
            AccessoryInstance donor = AccessoryItem.readInstance(donorStack);
            // A donor must match both material and rarity; one donor without accessory data or
            // with a mismatch blocks the whole reforge.
            if (donor == null || !donor.getMaterial().equals(main.getMaterial())
                    || donor.getRarity() != main.getRarity()) {
                return "message.sealedsouls.blacksmith.reforge_mismatch";
            }
        }
        return null;
    }

    /**
     * Gear-only break chances, passed to rollBreak; a held Stabilizer Star skips the roll. A
     * failed roll leaves the item unchanged, but the essence is already spent.
     */
    private static final double UPGRADE_BREAK_CHANCE = 0.10;
    private static final double REROLL_STATS_BREAK_CHANCE = 0.20;
    private static final double REROLL_PROPERTIES_BREAK_CHANCE = 0.30;
    /**
     * Used only after a reforge fails, and reduced by withLuck, so higher luck makes the downgrade
     * less likely.
     */
    private static final double REFORGE_DOWNGRADE_CHANCE = 0.30;

    /** Base property re-roll cost; multiplied by the rarity tier. */
    public static final long BASE_REROLL_COST = 40L;
    /**
     * Stats and rarity re-roll costs are multiplied by the rarity tier with a floor of 1, so tier
     * 0 still costs the base; tier 2 stats cost 120 and tier 2 rarity costs 300.
     */
    public static final long BASE_REROLL_STATS_COST = 60L;
    public static final long BASE_REROLL_RARITY_COST = 150L;

    /**
     * The channel id that client and server must both register so this payload is sent to
     * handle().
     */
    public static final Type<BlacksmithActionPacket> ID = new Type<>(ResourceLocation.fromNamespaceAndPath("sealedsouls", "blacksmith_action"));

    /**
     * The codec writes only the action string; the item and cost are always taken from server
     * state.
     */
    public static final StreamCodec<FriendlyByteBuf, BlacksmithActionPacket> CODEC = StreamCodec.of(
            BlacksmithActionPacket::encode, BlacksmithActionPacket::decode);

    /**
     * Writes the action as a UTF string; decode must read fields in the same order.
     */
    public static void encode(FriendlyByteBuf buf, BlacksmithActionPacket packet) {
        buf.writeUtf(packet.action);
    }

    public static BlacksmithActionPacket decode(FriendlyByteBuf buf) {
        return new BlacksmithActionPacket(buf.readUtf());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    /**
     * enqueueWork runs the body on the main server thread, where menus, item stacks and player
     * data can be changed.
     */
    public static void handle(final BlacksmithActionPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The action is logged before any check, so calls that are later rejected still show
            // up in the log.
            SealedSouls.LOGGER.info("[Blacksmith] Action received: {} (player={})",
                    packet.action, context.player() != null ? context.player().getName().getString() : "?");
            // Only a server-side player can be handled; any other sender is dropped without a
            // message.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // The server's authoritative menu — never trust client view.
            if (!(player.containerMenu instanceof BlacksmithMenu menu)) {
                // If the open menu is not a Blacksmith menu, the action is logged and ignored, so
                // a late packet sent after the screen closed changes nothing.
                SealedSouls.LOGGER.warn("[Blacksmith] Player {} sent an action but their open menu is not BlacksmithMenu ({})",
                        player.getName().getString(), player.containerMenu.getClass().getSimpleName());
                return;
            }
            // The item being worked on is the one in the menu's main slot on the server, not
            // anything the client says.
            ItemStack stack = menu.getMainItem();
            if (stack.isEmpty()) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.empty_hand"));
                return;
            }
            // Reforge is checked before the item type, so it goes to handleReforge whatever the
            // item is, and reforgeProblem rejects non-orbs. Accessories are tested before gear
            // roles, so an item that is both is handled as an accessory.
            if (ACTION_REFORGE.equals(packet.action)) {
                handleReforge(player, menu, stack);
            } else if (stack.getItem() instanceof AccessoryItem) {
                handleAccessory(player, stack, packet.action);
            } else if (GearRole.fromItem(stack) != null) {
                handleGear(player, menu, stack, packet.action);
            } else {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_upgradable"));
            }
        });
    }

    /**
     * Alchemical Reforge (server): melt the main orb and its same-rarity donors into one orb of
     * the next tier. Chance to fail ({@link #REFORGE_FAIL_CHANCE}, plus {@link #REFORGE_CURSED_FAIL_CHANCE}
     * for cursed rarities); on failure there's a chance to downgrade the main orb by one tier.
     * Rerolls rarity + base stats and keeps the material. On success the donors are consumed.
     */
    private static void handleReforge(ServerPlayer player, BlacksmithMenu menu, ItemStack stack) {
        // reforgeProblem runs before any cost is taken, so a blocked reforge charges nothing.
        AccessoryInstance main = AccessoryItem.readInstance(stack);
        List<ItemStack> donors = menu.getReforgeDonors();
        String problem = reforgeProblem(main, donors);
        if (problem != null) {
            player.sendSystemMessage(Component.translatable(problem));
            return;
        }
        // A null from PlayerLevelData.get ends the action without a message and without a charge.
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) {
            return;
        }
        long cost = reforgeCost(main.getRarity());
        if (data.getStarEssence() < cost) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
            return;
        }
        // Essence is spent before the success roll and is not refunded on failure.
        data.spendStarEssence(cost);

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Donors plus the main orb give the orb count: no donors gives 60%, one donor 30%, two or
        // more 0%. The || short-circuits, so the cursed roll is drawn only if the first roll
        // passed.
        boolean failed = rng.nextDouble() < reforgeFailChance(1 + donors.size())
                || main.getRarity().isCursed() && rng.nextDouble() < REFORGE_CURSED_FAIL_CHANCE;
        if (failed) {
            // On failure the orb may be rebuilt one tier lower with the same slot group and
            // material; at the lowest tier byTier returns null and only the failure message is
            // sent. Donors are not consumed on either failure path.
            Rarity lower = Rarity.byTier(main.getRarity().getTier() - 1);
            if (lower != null && rng.nextDouble() < withLuck(player, REFORGE_DOWNGRADE_CHANCE)) {
                AccessoryInstance down = AccessoryFactory.create(main.getSlotGroup(), lower,
                        RollLuck.getPlayerLuck(player), main.getMaterial());
                AccessoryItem.writeInstance(stack, down);
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.reforge_downgraded",
                        Component.translatable(lower.getTranslationKey())));
                StatApplier.applyStats(player);
                return;
            }
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.reforge_failed"));
            return;
        }

        // next is not null here, because reforgeProblem already returned a blocking key when there
        // was no higher tier.
        Rarity next = Rarity.byTier(main.getRarity().getTier() + 1);
        double playerLuck = RollLuck.getPlayerLuck(player);
        // A new instance is built from scratch, so only slot group and material carry over;
        // properties, stats and upgrade level come from the factory.
        AccessoryInstance reforged = AccessoryFactory.create(main.getSlotGroup(), next, playerLuck, main.getMaterial());
        AccessoryItem.writeInstance(stack, reforged);
        // Donors are consumed only after the upgraded orb is written back, so an earlier return
        // leaves them in their slots.
        menu.consumeReforgeDonors();
        player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.reforged",
                Component.translatable(next.getTranslationKey())));
        StatApplier.applyStats(player);
    }

    /**
     * Accessory actions never roll for a break and take no Stabilizer Star; each one charges,
     * rewrites the stack and then reapplies stats.
     */
    private static void handleAccessory(ServerPlayer player, ItemStack stack, String action) {
        AccessoryInstance instance = AccessoryItem.readInstance(stack);
        if (instance == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_upgradable"));
            return;
        }

        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) {
            return;
        }

        if (ACTION_UPGRADE.equals(action)) {
            // An upgrade always succeeds once it is paid for; the level is changed on the read
            // instance and written back to the stack.
            long cost = instance.getUpgradeCost();
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);
            instance.setUpgradeLevel(instance.getUpgradeLevel() + 1);
            AccessoryItem.writeInstance(stack, instance);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.upgraded", instance.getUpgradeLevel()));
        } else if (ACTION_REROLL_PROPERTIES.equals(action)) {
            // An accessory with no properties can't be re-rolled, and this is checked before any
            // charge.
            if (instance.getProperties().isEmpty()) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.no_properties"));
                return;
            }
            // This cost uses the raw tier with no floor of 1: tier 2 costs 80, and a tier of 0
            // would cost nothing.
            long cost = BASE_REROLL_COST * instance.getRarity().getTier();
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);

            // Re-draw the same number of properties from the tradeoff pool; wipe the old ones.
            int count = instance.getProperties().size();
            // A null role is passed, since accessories have no gear role; the count stays the
            // same, so 2 old properties give 2 new ones from the pool.
            List<ItemProperty> pool = tradeoffPool();
            List<ItemProperty> fresh = RollLuck.rollProperties(count, false, pool, null,
                    instance.getRarity().getTier(), ThreadLocalRandom.current());
            // The old list is cleared in place and refilled through addProperty before the
            // instance is written back.
            instance.getProperties().clear();
            for (ItemProperty property : fresh) {
                instance.addProperty(property);
            }
            AccessoryItem.writeInstance(stack, instance);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.rerolled"));
        } else if (ACTION_REROLL_STATS.equals(action)) {
            long cost = BASE_REROLL_STATS_COST * Math.max(1, instance.getRarity().getTier());
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);

            // Re-draw ONLY the combat stats inside the same rarity; keep the level
            // and every property untouched.
            double playerLuck = RollLuck.getPlayerLuck(player);
            // The factory rolls new base stats for the same slot group, rarity and material; its
            // own properties are then replaced by copies of the old ones, and the level is carried
            // over.
            AccessoryInstance fresh = AccessoryFactory.create(instance.getSlotGroup(),
                    instance.getRarity(), playerLuck, instance.getMaterial());
            fresh.setUpgradeLevel(instance.getUpgradeLevel());
            fresh.getProperties().clear();
            fresh.getProperties().addAll(instance.getProperties());
            AccessoryItem.writeInstance(stack, fresh);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.stats_rerolled"));
        } else if (ACTION_REROLL_RARITY.equals(action)) {
            long cost = BASE_REROLL_RARITY_COST * Math.max(1, instance.getRarity().getTier());
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);

            // Re-roll the rarity and re-derive the stats within it; only the level survives.
            double playerLuck = RollLuck.getPlayerLuck(player);
            // Only the upgrade level is copied onto the new instance, so the properties are
            // whatever the factory rolled for the new rarity.
            Rarity newRarity = GearFactory.rollRarity(1, playerLuck);
            AccessoryInstance fresh = AccessoryFactory.create(instance.getSlotGroup(),
                    newRarity, playerLuck, instance.getMaterial());
            fresh.setUpgradeLevel(instance.getUpgradeLevel());
            AccessoryItem.writeInstance(stack, fresh);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.rarity_rerolled",
                    Component.translatable(newRarity.getTranslationKey())));
        }

        // Keep the player's attribute modifiers in sync with the new item.
        StatApplier.applyStats(player);
    }

    /**
     * Gear actions add break rolls, repair and possible destruction on top of the accessory flow,
     * and they use the menu for the Stabilizer Star.
     */
    private static void handleGear(ServerPlayer player, BlacksmithMenu menu, ItemStack stack, String action) {
        GearInstance instance = GearManager.readInstance(stack);
        if (instance == null) {
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_upgradable"));
            return;
        }
        PlayerLevelData data = PlayerLevelData.get(player);
        if (data == null) {
            return;
        }
        if (ACTION_UPGRADE.equals(action)) {
            // A damaged gear item is *repaired* before it can be leveled.
            if (stack.isDamaged()) {
                // While the gear is damaged, the upgrade action only repairs it: tier 2 at level 3
                // costs round(20*2*1.3) = 52. Another upgrade action is then needed to level it.
                long repair = repairCost(instance.getRarity(), instance.getUpgradeLevel());
                if (data.getStarEssence() < repair) {
                    player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", repair));
                    return;
                }
                data.spendStarEssence(repair);
                stack.setDamageValue(0);
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.repaired"));
                StatApplier.applyStats(player);
                return;
            }
            long cost = instance.getUpgradeCost();
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);
            // A failed break roll keeps the old level and does not write the instance back; stats
            // are still reapplied.
            if (rollBreak(menu, UPGRADE_BREAK_CHANCE)) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.failed"));
                StatApplier.applyStats(player);
                return;
            }
            instance.setUpgradeLevel(instance.getUpgradeLevel() + 1);
            GearManager.writeInstance(stack, instance);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.upgraded", instance.getUpgradeLevel()));
        } else if (ACTION_REROLL_PROPERTIES.equals(action)) {
            if (instance.getProperties().isEmpty()) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.no_properties"));
                return;
            }
            long cost = BASE_REROLL_COST * instance.getRarity().getTier();
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);
            if (rollBreak(menu, REROLL_PROPERTIES_BREAK_CHANCE)) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.failed"));
                StatApplier.applyStats(player);
                return;
            }
            // Tool properties are re-rolled separately below; count only the others.
            int count = (int) instance.getProperties().stream().filter(p -> !p.isMiningMechanic()).count();
            List<ItemProperty> pool = tradeoffPool();
            List<ItemProperty> fresh = RollLuck.rollProperties(count, false, pool, instance.getRole(),
                    instance.getRarity().getTier(), ThreadLocalRandom.current());
            // clearProperties removes all properties, including the mining ones, which tools get
            // back from the separate tool roll below.
            instance.clearProperties();
            for (ItemProperty property : fresh) {
                instance.addProperty(property);
            }
            // Tools also get freshly rolled tool properties.
            if (instance.getRole().isTool()) {
                // Tool properties are rolled fresh from tier and luck, so their count may differ
                // from before.
                List<ItemProperty> tool = RollLuck.rollToolProperties(instance.getRarity().getTier(),
                        RollLuck.getPlayerLuck(player), ThreadLocalRandom.current());
                for (ItemProperty property : tool) {
                    instance.addProperty(property);
                }
            }
            GearManager.writeInstance(stack, instance);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.rerolled"));
        } else if (ACTION_REROLL_STATS.equals(action)) {
            long cost = BASE_REROLL_STATS_COST * Math.max(1, instance.getRarity().getTier());
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);
            if (rollBreak(menu, REROLL_STATS_BREAK_CHANCE)) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.failed"));
                StatApplier.applyStats(player);
                return;
            }
            double playerLuck = RollLuck.getPlayerLuck(player);
            // The rebuilt gear keeps role, rarity and level; properties are copied back one by one
            // through addProperty.
            GearInstance fresh = GearFactory.create(instance.getRole(), instance.getRarity(), playerLuck);
            fresh.setUpgradeLevel(instance.getUpgradeLevel());
            fresh.clearProperties();
            for (ItemProperty property : instance.getProperties()) {
                fresh.addProperty(property);
            }
            GearManager.writeInstance(stack, fresh);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.stats_rerolled"));
        } else if (ACTION_REROLL_RARITY.equals(action)) {
            long cost = BASE_REROLL_RARITY_COST * Math.max(1, instance.getRarity().getTier());
            if (data.getStarEssence() < cost) {
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.not_enough_essence", cost));
                return;
            }
            data.spendStarEssence(cost);
            // No Stabilizer Star → the item may be destroyed outright.
            if (!menu.consumeStabilizerStar() && ThreadLocalRandom.current().nextDouble() < withLuck(player, RARITY_DESTROY_CHANCE)) {
                // Shrinking by the whole count leaves the main slot empty.
                stack.shrink(stack.getCount());
                player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.destroyed"));
                StatApplier.applyStats(player);
                return;
            }
            double playerLuck = RollLuck.getPlayerLuck(player);
            Rarity oldRarity = instance.getRarity();
            // The new rarity is rolled from luck alone and does not depend on the old rarity.
            Rarity newRarity = GearFactory.rollRarity(1, playerLuck);
            GearInstance fresh = GearFactory.create(instance.getRole(), newRarity, playerLuck);
            fresh.setUpgradeLevel(instance.getUpgradeLevel());
            GearManager.writeInstance(stack, fresh);
            // Durability follows the new rarity.
            GearManager.rerollDurability(stack, oldRarity, newRarity);
            player.sendSystemMessage(Component.translatable("message.sealedsouls.blacksmith.rarity_rerolled",
                    Component.translatable(newRarity.getTranslationKey())));
        }
        // Reached after any gear action that did not return early, including an unknown action id.
        StatApplier.applyStats(player);
    }

    /** A stabilizer consumes the Star instead of rolling; otherwise {@code chance} decides. */
    private static boolean rollBreak(BlacksmithMenu menu, double chance) {
        // A held Stabilizer Star is used up in place of the roll and always prevents the break.
        if (menu.consumeStabilizerStar()) {
            return false;
        }
        return ThreadLocalRandom.current().nextDouble() < chance;
    }

    /** Rarity re-roll wipe odds, reduced ~10% per positive Luck point (defaults ~10%). */
    private static final double RARITY_DESTROY_CHANCE = 0.10;

    /**
     * Negative luck counts as 0, so it never raises the chance; luck 5 gives 0.10 / 1.5 ≈ 0.067.
     */
    private static double withLuck(ServerPlayer player, double chance) {
        double luck = Math.max(0.0, RollLuck.getPlayerLuck(player));
        return chance / (1.0 + luck * 0.10);
    }

    /** Base repair cost; grows with rarity and the item's level. */
    private static final long BASE_REPAIR_COST = 20L;

    /** Repair costs ~10% more per upgrade level (rounded to whole Star Essence). */
    private static long repairCost(Rarity rarity, int upgradeLevel) {
        // Each upgrade level adds 10% to the tier-scaled base, and the result is rounded to whole
        // essence; tier 1 at level 0 costs 20.
        double scale = 1.0 + upgradeLevel * 0.10;
        return Math.round(BASE_REPAIR_COST * Math.max(1, rarity.getTier()) * scale);
    }

    /** Properties eligible for a re-roll: the generic tradeoff pool. */
    private static List<ItemProperty> tradeoffPool() {
        // The same fixed four-entry pool is used for accessory and gear re-rolls; List.of gives an
        // unmodifiable list.
        return List.of(
                ItemProperty.RECKLESS_SOUL,
                ItemProperty.WHIRLWIND_SPEED,
                ItemProperty.FRAGILE_POWER,
                ItemProperty.FLEETING_WARD
        );
    }
}
