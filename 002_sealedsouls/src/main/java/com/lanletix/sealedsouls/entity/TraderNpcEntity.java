package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.entity.trader.TraderNpcItems;
import com.lanletix.sealedsouls.menu.BlacksmithMenu;
import com.lanletix.sealedsouls.menu.TraderStockMenu;
import com.lanletix.sealedsouls.menu.TraderTradeMenu;
import com.lanletix.sealedsouls.network.TraderStockSyncPacket;
import com.lanletix.sealedsouls.network.TraderSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The trader NPC: a static, invulnerable character with a configurable skin, name tag and trade list.
 * Skin and name settings are entity-synced; the trades themselves live server-side and are only
 * surfaced through the configuration screen or to a customer through the trade menu.
 */
public class TraderNpcEntity extends PathfinderMob {

    /** Synced skin name; empty when unset. */
    private static final EntityDataAccessor<String> SKIN_NAME =
            SynchedEntityData.defineId(TraderNpcEntity.class, EntityDataSerializers.STRING);
    /** Synced display name shown above the NPC when the name is set to visible. */
    private static final EntityDataAccessor<String> DISPLAY_NAME =
            SynchedEntityData.defineId(TraderNpcEntity.class, EntityDataSerializers.STRING);
    /** Synced flag: whether the name tag is shown at all — maps directly onto {@code setCustomNameVisible}. */
    private static final EntityDataAccessor<Boolean> NAME_VISIBLE =
            SynchedEntityData.defineId(TraderNpcEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Saved by name() and read back with valueOf, so renaming a constant makes saved NPCs load as
     * TRADER.
     */
    public enum NpcRole { TRADER, BLACKSMITH }

    /** Up to 32 trades; this list is the authoritative server-side source. */
    private final List<TradeOffer> trades = new ArrayList<>();
    /** Hidden item stock that backs stock-requiring item trades; opened only by those who may configure the NPC. */
    private final SimpleContainer stock = new SimpleContainer(27);
    /**
     * The essence paid by customers and drawn on by essence-paying trades. It is kept at zero or
     * above.
     */
    private long collectedEssence;

    /** Player who placed this NPC; only they may configure it. */
    private UUID ownerUUID;
    /** Name of whoever placed it, appended to the trade menu title. */
    private String ownerName = "";
    /** What this NPC does. */
    private NpcRole role = NpcRole.TRADER;

    public long getCollectedEssence() {
        return collectedEssence;
    }

    public void addCollectedEssence(long amount) {
        // The result is clamped at zero, and negative amounts are used for withdrawals. For
        // example, 5 + (-8) leaves 0, not -3.
        collectedEssence = Math.max(0, collectedEssence + amount);
    }

    /** Takes everything the NPC has collected, leaving its bank at zero. */
    public long collectEssence() {
        long collected = collectedEssence;
        collectedEssence = 0;
        return collected;
    }

    public TraderNpcEntity(EntityType<? extends TraderNpcEntity> type, Level level) {
        super(type, level);
        // Never despawns.
        this.setPersistenceRequired();
    }

    /**
     * Make server-side spawns show the custom name tag immediately.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        // Passing the current name back through the setter runs applyNameState, so the vanilla
        // name tag matches the synced settings from the first tick.
        setDisplayNameText(getDisplayNameText());
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.FOLLOW_RANGE, 16.0D)
                .add(Attributes.ARMOR, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /**
     * The trader can never be damaged, by any source (players included).
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return true;
    }

    /**
     * The trader stands still and faces players; it never paths anywhere.
     */
    @Override
    protected void registerGoals() {
        // FloatGoal keeps the NPC from sinking when it stands in water.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(2, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SKIN_NAME, "");
        // This default must stay the same as the fallback in setDisplayNameText and
        // readAdditionalSaveData.
        builder.define(DISPLAY_NAME, Component.translatable("entity.sealedsouls.trader_npc").getString());
        builder.define(NAME_VISIBLE, true);
    }

    /**
     * Trader NPCs must never despawn or get removed, regardless of distance from players.
     */
    @Override
    public boolean isPersistenceRequired() {
        // This override and removeWhenFarAway back up the flag set in the constructor, so despawn
        // checks never remove the NPC.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    // region Synced settings

    /**
     * Returns the skin name, or "" when none is set.
     */
    public String getSkinName() {
        return entityData.get(SKIN_NAME);
    }

    public void setSkinName(String skinName) {
        // Null becomes "" and whitespace is trimmed, so "" is the only "unset" value.
        entityData.set(SKIN_NAME, skinName == null ? "" : skinName.trim());
    }

    public String getDisplayNameText() {
        return entityData.get(DISPLAY_NAME);
    }

    public void setDisplayNameText(String name) {
        // A null or blank name falls back to the default, so the display name is never empty.
        String value = (name == null || name.isBlank())
                ? Component.translatable("entity.sealedsouls.trader_npc").getString()
                : name.trim();
        entityData.set(DISPLAY_NAME, value);
        applyNameState();
    }

    public boolean isNameVisibleSetting() {
        return entityData.get(NAME_VISIBLE);
    }

    public void setNameVisibleSetting(boolean visible) {
        entityData.set(NAME_VISIBLE, visible);
        applyNameState();
    }

    /** Mirrors the synced settings onto the vanilla custom name tag. */
    private void applyNameState() {
        if (entityData.get(NAME_VISIBLE)) {
            this.setCustomName(Component.literal(entityData.get(DISPLAY_NAME)));
            this.setCustomNameVisible(true);
        } else {
            // When hidden, the custom name itself is cleared, not only its visibility.
            this.setCustomName(null);
            this.setCustomNameVisible(false);
        }
    }

    public void setOwnerUUID(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName == null ? "" : ownerName;
    }

    public NpcRole getRole() {
        return role;
    }

    public void setRole(NpcRole role) {
        this.role = role == null ? NpcRole.TRADER : role;
    }

    public String getOwnerName() {
        return ownerName;
    }

    // endregion

    // Ownership.

    /**
     * True when the player may configure/delete this NPC: a config tool in hand and (if the NPC is
     * owned) being the owner. Unowned NPCs are open to anyone holding the tool.
     */
    public boolean canConfigure(Player player) {
        if (!isHoldingEditTool(player)) {
            return false;
        }
        // An NPC with no owner can be configured by anyone holding either tool.
        return ownerUUID == null || ownerUUID.equals(player.getUUID());
    }

    /**
     * Either the regular or the creative config tool, in either hand.
     */
    public boolean isHoldingEditTool(Player player) {
        Item regular = TraderNpcItems.TRADER_EDIT_TOOL.get();
        Item creative = TraderNpcItems.TRADER_EDIT_TOOL_CREATIVE.get();
        // The creative tool also counts as an edit tool, in either hand.
        return player.getMainHandItem().is(regular) || player.getOffhandItem().is(regular)
                || player.getMainHandItem().is(creative) || player.getOffhandItem().is(creative);
    }

    /**
     * Whether the player holds the creative config tool in either hand.
     */
    public boolean isHoldingCreativeEditTool(Player player) {
        Item creative = TraderNpcItems.TRADER_EDIT_TOOL_CREATIVE.get();
        return player.getMainHandItem().is(creative) || player.getOffhandItem().is(creative);
    }

    // region Trades

    public List<TradeOffer> getTrades() {
        return trades;
    }

    public void setTrades(List<TradeOffer> newTrades) {
        // Cleared first, so null leaves the NPC with no trades.
        trades.clear();
        if (newTrades == null) {
            return;
        }
        // Anything past 32 entries is dropped. Each stored offer is taken through copy().
        int limit = Math.min(newTrades.size(), 32);
        for (int i = 0; i < limit; i++) {
            trades.add(newTrades.get(i).copy());
        }
    }

    /**
     * Executes one trade for a player: checks affordability/stock, then moves costs and the result.
     *
     * @return true when the trade actually happened
     */
    public boolean executeTrade(ServerPlayer player, int index) {
        // An out-of-range index fails quietly, with no message to the player.
        if (index < 0 || index >= trades.size()) {
            return false;
        }
        TradeOffer trade = trades.get(index);
        if (!canAfford(player, trade)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.trader.not_enough_funds"), true);
            return false;
        }

        // The stock reward is checked before any cost is taken, so an out-of-stock trade fails
        // without charging the player. The copy kept in reward is what the player receives.
        // takeStock later removes the matching amount from the slot.
        boolean itemResult = trade.getResultType() == TradeCurrency.ITEM;
        ItemStack reward = null;
        if (itemResult && trade.isRequiresStock()) {
            reward = peekStock(trade.getResultItem(), trade.getResultItemCount());
            if (reward == null) {
                player.displayClientMessage(Component.translatable("message.sealedsouls.trader.out_of_stock"), true);
                return false;
            }
        }

        // Take the cost: player essence goes (in full) to the trader's collector; item cost is
        // removed.
        if (trade.getCostType() == TradeCurrency.ESSENCE) {
            PlayerLevelData data = PlayerLevelData.get(player);
            if (data != null) {
                data.spendStarEssence(trade.getCostEssence());
            }
            addCollectedEssence(trade.getCostEssence());
        } else {
            removeItems(player, trade.getCostItem(), trade.getCostItemCount());
        }

        // Grant the reward: essence is withdrawn from the trader's collector and added to the
        // player's bank; item reward comes from stock or is built directly.
        if (trade.getResultType() == TradeCurrency.ESSENCE) {
            PlayerLevelData data = PlayerLevelData.get(player);
            if (data != null) {
                data.addStarEssence(trade.getResultEssence());
            }
            // The negative amount withdraws from the bank; canAfford has already ensured the bank
            // covers it.
            addCollectedEssence(-trade.getResultEssence());
        } else if (trade.isRequiresStock()) {
            takeStock(trade.getResultItem(), trade.getResultItemCount());
            // When the inventory is full, the reward is dropped at the player instead of being
            // lost.
            if (!player.getInventory().add(reward)) {
                player.drop(reward, false);
            }
        } else {
            ItemStack result = trade.buildResultStack();
            if (!player.getInventory().add(result)) {
                player.drop(result, false);
            }
        }
        // Pushes the inventory changes to whatever menu the player has open.
        player.containerMenu.broadcastChanges();
        return true;
    }

    private boolean canAfford(ServerPlayer player, TradeOffer trade) {
        // A trade paying out essence needs the trader's own bank to cover it. Because of this
        // check, the withdrawal further down never has to be clamped in practice.
        if (trade.getResultType() == TradeCurrency.ESSENCE && trade.getResultEssence() > getCollectedEssence()) {
            return false;
        }
        if (trade.getCostType() == TradeCurrency.ESSENCE) {
            PlayerLevelData data = PlayerLevelData.get(player);
            return data != null && data.getStarEssence() >= trade.getCostEssence();
        }
        // Both counting and removal compare only the Item, ignoring components. What is counted as
        // affordable is therefore exactly what removeItems can take.
        return countItems(player, trade.getCostItem()) >= trade.getCostItemCount();
    }

    private int countItems(ServerPlayer player, Item item) {
        int count = 0;
        // Only the main inventory list is scanned. Armor and offhand slots are never counted.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() == item) {
                count += stack.getCount();
            }
        }
        return count;
    }

    // endregion

    // region Stock

    public SimpleContainer getStock() {
        return stock;
    }

    /**
     * A copy of the stock stack that can back a request of the given item/count, or null if short.
     */
    public ItemStack peekStock(Item item, int needed) {
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack stack = stock.getItem(i);
            // One slot must hold the whole amount; stock split across slots does not count. For
            // example, a need of 10 against two slots of 6 returns null.
            if (!stack.isEmpty() && stack.getItem() == item && stack.getCount() >= needed) {
                ItemStack result = stack.copy();
                result.setCount(needed);
                return result;
            }
        }
        return null;
    }

    public void takeStock(Item item, int needed) {
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack stack = stock.getItem(i);
            // This uses the same slot order and the same test as peekStock, so the first slot that
            // passed the peek is the one that gets shrunk.
            if (!stack.isEmpty() && stack.getItem() == item && stack.getCount() >= needed) {
                stack.shrink(needed);
                // A stack that reaches zero is replaced by EMPTY in the slot.
                stock.setItem(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
                return;
            }
        }
    }

    /**
     * Deposits (part of) a stack into stock, merging into matching slots first and then putting the
     * rest into the first empty slot. The stack is left holding whatever could not be stored.
     *
     * @return true when the whole stack was deposited
     */
    public boolean depositStock(ItemStack toDeposit) {
        // An empty stack stores nothing and reports false.
        if (toDeposit.isEmpty()) {
            return false;
        }
        // The work is done on a copy; the caller's stack only changes through the final setCount.
        ItemStack remaining = toDeposit.copy();
        // First pass: top up existing stacks of exactly the same thing.
        for (int i = 0; i < stock.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack stored = stock.getItem(i);
            // Merging requires item and components to match. peekStock and takeStock only compare
            // the Item.
            if (!stored.isEmpty() && sameStockType(stored, remaining) && stored.getCount() < stored.getMaxStackSize()) {
                int room = stored.getMaxStackSize() - stored.getCount();
                int move = Math.min(room, remaining.getCount());
                stored.grow(move);
                remaining.shrink(move);
            }
        }
        // Second pass: put the rest into the first empty slot.
        if (!remaining.isEmpty()) {
            for (int i = 0; i < stock.getContainerSize(); i++) {
                if (stock.getItem(i).isEmpty()) {
                    stock.setItem(i, remaining.copy());
                    remaining = ItemStack.EMPTY;
                    break;
                }
            }
        }
        // For example, depositing 40 onto a stored stack of 50 (max 64) moves 14, and the other 26
        // goes into an empty slot, returning true. With no empty slot, the caller's stack is left
        // at 26 and the method returns false.
        toDeposit.setCount(remaining.getCount());
        return remaining.isEmpty();
    }

    /**
     * Takes everything out of one stock slot, clearing it. Returns the empty stack if the slot is
     * out of range or already empty.
     */
    public ItemStack withdrawStock(int slot) {
        if (slot < 0 || slot >= stock.getContainerSize()) {
            return ItemStack.EMPTY;
        }
        // Returns the slot's stack and leaves the slot empty. An empty slot yields an empty stack.
        return stock.removeItemNoUpdate(slot);
    }

    /**
     * Two stock stacks are the same type when item and all components (custom data included) match — counts don't matter.
     */
    private static boolean sameStockType(ItemStack stored, ItemStack incoming) {
        return ItemStack.isSameItemSameComponents(stored, incoming);
    }

    private void removeItems(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        var items = player.getInventory().items;
        for (int i = 0; i < items.size() && remaining > 0; i++) {
            ItemStack stack = items.get(i);
            if (stack.getItem() == item) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
    }

    // endregion

    // region Interaction

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Only the main-hand call is handled, so a single click does not act twice, once per hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // Role is checked before permission, so a blacksmith always opens the workbench, even
            // for someone holding the config tool.
            if (role == NpcRole.BLACKSMITH) {
                // Every player gets the workbench.
                openBlacksmithMenu(serverPlayer);
            } else if (canConfigure(player)) {
                // Whoever may configure this NPC gets the configurator.
                PacketDistributor.sendToPlayer(serverPlayer, new TraderSyncPacket(
                        getId(), 2, getSkinName(), getDisplayNameText(), isNameVisibleSetting(),
                        collectedEssence, encodeTrades(), isHoldingCreativeEditTool(player)));
            } else {
                openTradeMenu(serverPlayer);
            }
            // All work happens on the server. The client just reports SUCCESS so the click counts
            // as handled there as well.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Opens the customer-facing trade menu. The trade list rides the open packet.
     */
    public void openTradeMenu(ServerPlayer player) {
        // One snapshot feeds both the server menu and the open buffer, so the server and the
        // client see the same list.
        List<TradeOffer> snapshot = encodeTrades();
        // For example, display name "Smith" with owner name "Owner" gives "Smith (Owner)". A blank
        // owner name adds nothing.
        String title = getDisplayNameText() + (ownerName.isBlank() ? "" : " (" + ownerName + ")");
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new TraderTradeMenu(containerId, inventory, getId(), snapshot),
                Component.literal(title)),
        buf -> {
            // The write order is entity id, trade count, then each trade. The client menu must
            // read in exactly this order.
            buf.writeVarInt(getId());
            buf.writeVarInt(snapshot.size());
            for (TradeOffer trade : snapshot) {
                trade.encode(buf);
            }
        });
    }

    /**
     * Opens the blacksmith workbench for any player.
     */
    public void openBlacksmithMenu(ServerPlayer player) {
        SealedSouls.LOGGER.info("[Blacksmith] openBlacksmithMenu() called for {} (npc entityId={})",
                player.getName().getString(), getId());
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new BlacksmithMenu(containerId, inventory),
                Component.translatable("gui.sealedsouls.blacksmith.title")),
        buf -> buf.writeVarInt(getId()));
    }

    /**
     * Opens the stock menu for players allowed to configure this NPC.
     */
    public void openStockMenu(ServerPlayer player) {
        // Permission is checked again here because this method can be reached without going
        // through mobInteract.
        if (!canConfigure(player)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.trader.need_config_tool"), true);
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, p) -> new TraderStockMenu(containerId, inventory, getId(), stock),
                Component.translatable("gui.sealedsouls.trader_config.storage_title")),
        buf -> buf.writeVarInt(getId()));
    }

    /**
     * Owner removes the NPC, dropping its stock near it so no items are lost.
     */
    public void deleteByOwner(ServerPlayer player) {
        if (!canConfigure(player)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.trader.need_config_tool"), true);
            return;
        }
        // Copies are dropped at the NPC's position before it is discarded, so the stock leaves the
        // world as item entities.
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack stack = stock.getItem(i);
            if (!stack.isEmpty()) {
                ItemEntity drop = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
                level().addFreshEntity(drop);
            }
        }
        this.discard();
    }

    // endregion

    // region Sync

    public List<TradeOffer> encodeTrades() {
        List<TradeOffer> copy = new ArrayList<>(trades.size());
        for (TradeOffer trade : trades) {
            copy.add(trade.copy());
        }
        return copy;
    }

    /**
     * Silently syncs current settings+trades to a player who is editing this NPC.
     */
    public void syncQuiet(ServerPlayer to) {
        PacketDistributor.sendToPlayer(to, new TraderSyncPacket(
                getId(), 0, getSkinName(), getDisplayNameText(), isNameVisibleSetting(),
                collectedEssence, encodeTrades(), isHoldingCreativeEditTool(to)));
    }

    /**
     * Sends the full stock snapshot to a player who has the storage menu open for this NPC.
     */
    public void sendStockSync(ServerPlayer to) {
        List<ItemStack> snapshot = new ArrayList<>(stock.getContainerSize());
        for (int i = 0; i < stock.getContainerSize(); i++) {
            snapshot.add(stock.getItem(i).copy());
        }
        PacketDistributor.sendToPlayer(to, new TraderStockSyncPacket(getId(), snapshot));
    }

    // endregion

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("SkinName", getSkinName());
        tag.putString("DisplayName", getDisplayNameText());
        tag.putLong("CollectedEssence", collectedEssence);
        tag.putBoolean("NameVisible", isNameVisibleSetting());
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        tag.putString("NpcRole", role.name());
        tag.putString("OwnerName", ownerName);
        ListTag tradeList = new ListTag();
        for (TradeOffer trade : trades) {
            tradeList.add(trade.save(registryAccess()));
        }
        tag.put("Trades", tradeList);

        ListTag stockList = new ListTag();
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack stack = stock.getItem(i);
            // Empty slots are skipped. The slot index is stored so that items return to the same
            // positions.
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putInt("Slot", i);
                // Full ItemStack save (count + components).
                entry.put("ItemStack", stack.save(registryAccess(), new CompoundTag()));
                stockList.add(entry);
            }
        }
        tag.put("Stock", stockList);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setSkinName(tag.getString("SkinName"));
        // A tag without DisplayName gets the default name.
        setDisplayNameText(tag.contains("DisplayName")
                ? tag.getString("DisplayName") : Component.translatable("entity.sealedsouls.trader_npc").getString());
        // A negative stored value is clamped to zero.
        collectedEssence = Math.max(0, tag.getLong("CollectedEssence"));
        // A missing flag means the name tag stays visible.
        setNameVisibleSetting(!tag.contains("NameVisible") || tag.getBoolean("NameVisible"));
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // Missing or unknown roles fall back to TRADER.
        try {
            // valueOf throws on an unknown name, which the catch turns into TRADER.
            role = tag.contains("NpcRole") ? NpcRole.valueOf(tag.getString("NpcRole")) : NpcRole.TRADER;
        } catch (IllegalArgumentException ignored) {
            role = NpcRole.TRADER;
        }
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : "";

        trades.clear();
        // A missing Trades list reads as empty, so the NPC loads with no trades.
        ListTag tradeList = tag.getList("Trades", Tag.TAG_COMPOUND);
        for (int i = 0; i < tradeList.size(); i++) {
            trades.add(TradeOffer.load(tradeList.getCompound(i), registryAccess()));
        }

        // Cleared first, so slots not present in the tag end up empty.
        stock.clearContent();
        ListTag stockList = tag.getList("Stock", Tag.TAG_COMPOUND);
        for (int i = 0; i < stockList.size(); i++) {
            CompoundTag entry = stockList.getCompound(i);
            int slot = entry.getInt("Slot");
            // Entries with out-of-range slot numbers are ignored.
            if (slot >= 0 && slot < stock.getContainerSize()) {
                ItemStack stack;
                if (entry.contains("ItemStack")) {
                    stack = ItemStack.parseOptional(registryAccess(), entry.getCompound("ItemStack"));
                } else {
                    // Legacy format.
                    ResourceLocation itemId = ResourceLocation.tryParse(entry.getString("Item"));
                    // An unparsable id gives AIR, which yields an empty stack in that slot.
                    Item item = itemId == null ? Items.AIR : BuiltInRegistries.ITEM.get(itemId);
                    stack = new ItemStack(item, entry.getInt("Count"));
                    if (entry.contains("Nbt")) {
                        // Stored Nbt is attached as the custom data component.
                        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(entry.getCompound("Nbt")));
                    }
                }
                stock.setItem(slot, stack);
            }
        }
    }

    public Optional<UUID> getOwnerOptional() {
        return Optional.ofNullable(ownerUUID);
    }
}
