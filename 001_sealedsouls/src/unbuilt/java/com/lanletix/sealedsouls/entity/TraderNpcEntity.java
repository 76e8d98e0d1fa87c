/*
 * Server-side trader mob that never moves or takes damage, sells a list of configured offers, and
 * keeps a 27-slot stock container and an essence balance of its own. Skin, display name and name
 * visibility live in synched entity data, and applyNameState copies the last two into the vanilla
 * custom name. A main-hand interaction either sends the editor packet (mode 2), when the player
 * holds an edit tool, or opens the trade menu, which reaches executeTrade. executeTrade checks
 * funds and stock before charging the cost and paying out, so a refused trade changes nothing. All
 * state is written to and restored from NBT, and the reader also accepts an older per-slot stock
 * layout.
 */
package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.entity.trader.TradeCurrency;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;
import com.lanletix.sealedsouls.entity.trader.TraderNpcItems;
import com.lanletix.sealedsouls.menu.TraderStockMenu;
import com.lanletix.sealedsouls.menu.TraderTradeMenu;
import com.lanletix.sealedsouls.network.TraderSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Безопасный NPC-торговец. Неуязвим, не подвержен knockback
 * (KNOCKBACK_RESISTANCE = 1.0), стоит на месте и лишь поворачивается
 * вслед за игроком.
 */
public class TraderNpcEntity extends PathfinderMob {
    /**
     * These three synched keys carry the skin name, display name and name-visibility flag from the
     * server to clients; their defaults are set in defineSynchedData.
     */
    private static final EntityDataAccessor<String> SKIN_NAME = SynchedEntityData.defineId(TraderNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DISPLAY_NAME = SynchedEntityData.defineId(TraderNpcEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> NAME_VISIBLE = SynchedEntityData.defineId(TraderNpcEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * This is the live list of offers; the index a client sends to executeTrade points into this
     * list, and setTrades caps it at 32 entries.
     */
    private final List<TradeOffer> trades = new ArrayList<>();
    /**
     * The 27 slots hold items paid out by offers that require stock; they are filled through
     * depositStock or the stock menu and emptied by takeStock and withdrawStock.
     */
    private final SimpleContainer stock = new SimpleContainer(27);
    /**
     * Essence paid to the trader by players, which is also the only source for offers that pay
     * essence out; canAfford refuses such offers when this balance is too low.
     */
    private long collectedEssence = 0L;

    /** Накопленная торговцем эссенция. */
    public long getCollectedEssence() { return collectedEssence; }

    /** Увеличить/уменьшить накопленную эссенцию (не ниже нуля). */
    public void addCollectedEssence(long amount) {
        // Negative amounts withdraw, and the result is clamped at zero; for example, a balance of
        // 30 plus -50 gives 0, not -20.
        this.collectedEssence = Math.max(0, this.collectedEssence + amount);
    }

    /** Забирает всю накопленную эссенцию и обнуляет счётчик. Возвращает забранное значение. */
    public long collectEssence() {
        // The balance is read before it is zeroed so the caller gets the full amount exactly once.
        long value = this.collectedEssence;
        this.collectedEssence = 0;
        return value;
    }

    /**
     * A null owner means anyone holding an edit tool may configure this trader (see canConfigure).
     */
    private UUID ownerUUID;
    private String ownerName = "";

    public TraderNpcEntity(EntityType<? extends TraderNpcEntity> type, Level level) {
        super(type, level);
        // Combined with the isPersistenceRequired and removeWhenFarAway overrides below, this
        // keeps the trader from despawning.
        this.setPersistenceRequired();
    }

    /**
     * The synched default name never reaches the vanilla custom name on its own, because
     * defineSynchedData does not call applyNameState; re-setting the current name here runs
     * applyNameState once at spawn.
     */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
                                                                    net.minecraft.world.DifficultyInstance difficulty,
                                                                    net.minecraft.world.entity.MobSpawnType reason,
                                                                    net.minecraft.world.entity.SpawnGroupData spawnData) {
        // По умолчанию имя "Торговец" видимо — ставим его как видимое customName
        this.setDisplayNameText(this.getDisplayNameText());
        return super.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    /**
     * Zero movement speed keeps the mob in place even though it is a PathfinderMob, and knockback
     * resistance 1.0 cancels knockback entirely.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.0D)
            .add(Attributes.FOLLOW_RANGE, 16.0D)
            .add(Attributes.ARMOR, 0.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** Всегда неуязвим. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Every damage source is refused, so the entity can only leave the world through discard
        // or other non-damage removal.
        return true;
    }

    @Override
    protected void registerGoals() {
        // Целей перемещения нет — NPC стоит на месте.
        // Лёгкая цель случайного взгляда — для «живого» вида, но без движения.
        this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        // Only look goals are registered besides floating, so the head turns toward players within
        // 6 blocks but the body never walks.
        this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 6.0F));
        this.goalSelector.addGoal(2, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // An empty skin name is the default; setSkinName also maps null to this empty value.
        builder.define(SKIN_NAME, "");
        builder.define(DISPLAY_NAME, "Торговец");
        // Visibility defaults to true, which matches the fallback readAdditionalSaveData uses when
        // the NameVisible key is missing.
        builder.define(NAME_VISIBLE, true);
    }

    @Override
    public boolean isPersistenceRequired() {
        // NPC никогда не должен быть стёрт из-за дистанции от игроков.
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Returning false here backs up isPersistenceRequired, so distance from players never
        // removes the trader.
        return false;
    }

    public String getSkinName() {
        return this.entityData.get(SKIN_NAME);
    }

    public void setSkinName(String name) {
        // The name is trimmed before storing, so the saved and synced value never has surrounding
        // whitespace.
        this.entityData.set(SKIN_NAME, name == null ? "" : name.trim());
    }

    public String getDisplayNameText() {
        return this.entityData.get(DISPLAY_NAME);
    }

    public void setDisplayNameText(String name) {
        // Null or blank input falls back to the default name, so the stored display name is never
        // empty; for example, "   " becomes "Торговец".
        String safe = name == null || name.isBlank() ? "Торговец" : name.trim();
        this.entityData.set(DISPLAY_NAME, safe);
        applyNameState();
    }

    public boolean isNameVisibleSetting() {
        return this.entityData.get(NAME_VISIBLE);
    }

    public void setNameVisibleSetting(boolean visible) {
        this.entityData.set(NAME_VISIBLE, visible);
        applyNameState();
    }

    /**
     * The custom name is always rebuilt from the synched fields, so both setters and the NBT
     * loader can call this after any change and get a consistent result.
     */
    private void applyNameState() {
        boolean visible = this.entityData.get(NAME_VISIBLE);
        if (visible) {
            // The text is taken as a literal, so formatting codes in the name are not translated.
            this.setCustomName(net.minecraft.network.chat.Component.literal(this.entityData.get(DISPLAY_NAME)));
            this.setCustomNameVisible(true);
        } else {
            this.setCustomName(null);
            this.setCustomNameVisible(false);
        }
    }

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    public void setOwnerName(String name) {
        // Null is stored as an empty string, so openTradeMenu can call isBlank without a null
        // check.
        this.ownerName = name == null ? "" : name;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public boolean canConfigure(Player player) {
        if (!isHoldingEditTool(player)) {
            return false;
        }
        // A player may configure only while holding an edit tool and only when the trader has no
        // owner or they are the owner.
        return ownerUUID == null || ownerUUID.equals(player.getUUID());
    }

    public boolean isHoldingEditTool(Player player) {
        net.minecraft.world.item.Item normal = TraderNpcItems.TRADER_EDIT_TOOL.get();
        net.minecraft.world.item.Item creativeTool = TraderNpcItems.TRADER_EDIT_TOOL_CREATIVE.get();
        // Either hand counts, and the creative tool is accepted as a normal edit tool, so
        // isHoldingEditTool is true whenever isHoldingCreativeEditTool is.
        return player.getMainHandItem().is(normal)
            || player.getOffhandItem().is(normal)
            || player.getMainHandItem().is(creativeTool)
            || player.getOffhandItem().is(creativeTool);
    }

    public boolean isHoldingCreativeEditTool(Player player) {
        net.minecraft.world.item.Item creativeTool = TraderNpcItems.TRADER_EDIT_TOOL_CREATIVE.get();
        return player.getMainHandItem().is(creativeTool)
            || player.getOffhandItem().is(creativeTool);
    }

    public List<TradeOffer> getTrades() {
        // This returns the backing list itself, not a copy, so callers that change it change the
        // trader's offers; encodeTrades gives a copy.
        return trades;
    }

    public void setTrades(List<TradeOffer> newTrades) {
        this.trades.clear();
        if (newTrades != null) {
            // At most 32 offers are kept and each one is copied, so later changes to the caller's
            // objects do not leak into the trader; for example, 40 incoming offers keep only
            // indices 0 to 31.
            int limit = Math.min(newTrades.size(), 32);
            for (int i = 0; i < limit; i++) {
                this.trades.add(newTrades.get(i).copy());
            }
        }
    }

    /**
     * Выполняет трейд от имени игрока: списывает цену и выдаёт результат.
     */
    public boolean executeTrade(ServerPlayer player, int index) {
        // The index comes from the client, so it is bounds-checked before use; an out-of-range
        // index returns false without any message.
        if (index < 0 || index >= this.trades.size()) {
            return false;
        }
        TradeOffer offer = this.trades.get(index);

        // 1) проверка ресурсов
        if (!canAfford(player, offer)) {
            player.displayClientMessage(Component.literal("§cНедостаточно средств для этой сделки."), true);
            return false;
        }

        // 2) если результат — предмет со стоком, проверяем сток заранее
        boolean hasBudgetCheck = offer.getResultType() == TradeCurrency.ITEM;
        ItemStack stockReward = null;
        // Stock is checked before anything is charged, so a missing item refuses the trade with
        // the player's resources untouched.
        if (hasBudgetCheck && offer.isRequiresStock()) {
            stockReward = peekStock(offer.getResultItem(), offer.getResultItemCount());
            if (stockReward == null) {
                player.displayClientMessage(Component.literal("§cУ торговца нет этого товара в наличии."), true);
                return false;
            }
        }

        // 3) списываем стоимость
        if (offer.getCostType() == TradeCurrency.ESSENCE) {
            // The player's essence is spent only when their data exists, but the trader's balance
            // grows in either case.
            com.lanletix.sealedsouls.data.PlayerLevelData data = com.lanletix.sealedsouls.data.PlayerLevelData.get(player);
            if (data != null) {
                data.spendStarEssence(offer.getCostEssence());
            }
            // Игрок отдал ES — NPC кладёт их в свой накопитель
            this.addCollectedEssence(offer.getCostEssence());
        } else {
            // The item cost is removed from the main inventory only, which is the same area
            // countItems checked in canAfford.
            removeItems(player, offer.getCostItem(), offer.getCostItemCount());
        }

        // 4) выдаём результат
        if (offer.getResultType() == TradeCurrency.ESSENCE) {
            // Paying essence lowers the trader's balance by the same amount; canAfford already
            // made sure the balance covers it, so the clamp in addCollectedEssence is not reached.
            com.lanletix.sealedsouls.data.PlayerLevelData data = com.lanletix.sealedsouls.data.PlayerLevelData.get(player);
            if (data != null) {
                data.addStarEssence(offer.getResultEssence());
            }
            // NPC выдал ES — списываем из его накопителя
            this.addCollectedEssence(-offer.getResultEssence());
        } else if (offer.isRequiresStock()) {
            // The stack given to the player is the copy from peekStock, with its components kept;
            // takeStock then shrinks the first matching slot that holds enough.
            takeStock(offer.getResultItem(), offer.getResultItemCount());
            if (!player.getInventory().add(stockReward)) {
                player.drop(stockReward, false);
            }
        } else {
            // Offers that do not draw on stock build a fresh result stack; anything the inventory
            // cannot hold is dropped at the player instead of being lost.
            ItemStack reward = offer.buildResultStack();
            if (!player.getInventory().add(reward)) {
                player.drop(reward, false);
            }
        }
        // Освежаем UI
        player.containerMenu.broadcastChanges();
        // True means the cost was charged and the result delivered, whether to the inventory or as
        // a drop.
        return true;
    }

    private boolean canAfford(ServerPlayer player, TradeOffer offer) {
        // An offer that pays essence is refused when the trader's balance is below it; for
        // example, a balance of 50 against a payout of 80 returns false before the player's cost
        // is even checked.
        if (offer.getResultType() == TradeCurrency.ESSENCE
            && offer.getResultEssence() > this.getCollectedEssence()) {
            return false;
        }

        if (offer.getCostType() == TradeCurrency.ESSENCE) {
            com.lanletix.sealedsouls.data.PlayerLevelData data = com.lanletix.sealedsouls.data.PlayerLevelData.get(player);
            return data != null && data.getStarEssence() >= offer.getCostEssence();
        }
        // Item costs are counted across the main inventory slots, so a cost of 10 is met by stacks
        // of 6 and 4 in different slots.
        int count = countItems(player, offer.getCostItem());
        return count >= offer.getCostItemCount();
    }

    private int countItems(ServerPlayer player, Item item) {
        int total = 0;
        // Only the main items list is scanned; armor and the offhand slot are not counted.
        for (ItemStack stack : player.getInventory().items) {
            if (stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }

    public SimpleContainer getStock() {
        return stock;
    }

    /** Возвращает копию предмета (по типу) из стока в указанном количестве, либо null если нет. */
    public ItemStack peekStock(Item item, int needed) {
        // Slots are matched by item type only, and one slot must hold the whole amount; for
        // example, 5 needed against two slots of 3 each returns null.
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack slot = stock.getItem(i);
            if (!slot.isEmpty() && slot.getItem() == item && slot.getCount() >= needed) {
                ItemStack copy = slot.copy();
                copy.setCount(needed);
                return copy;
            }
        }
        return null;
    }

    /** Списывает указанное количество предмета из стока. */
    public void takeStock(Item item, int needed) {
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack slot = stock.getItem(i);
            // The match rule is the same as in peekStock, so after a successful peek the same slot
            // is shrunk.
            if (!slot.isEmpty() && slot.getItem() == item && slot.getCount() >= needed) {
                slot.shrink(needed);
                // A slot emptied by shrink is replaced with the shared EMPTY stack.
                stock.setItem(i, slot.isEmpty() ? ItemStack.EMPTY : slot);
                return;
            }
        }
    }

    /**
     * Кладёт один стек в свободные/совпадающие ячейки стока.
     * Совпадение считается по типу предмета и CustomData;
     * в переданном стеке остаётся не поместившееся количество.
     * Возвращает true, если стек полностью убран.
     */
    public boolean depositStock(ItemStack stack) {
        // An empty stack counts as not deposited, so the result is false.
        if (stack.isEmpty()) return false;
        // The work is done on a copy, and the caller's stack is updated only once at the end with
        // what is left over.
        ItemStack remaining = stack.copy();
        // Сначала попробуем долить в существующие стопки (тот же тип/CustomData)
        for (int i = 0; i < stock.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = stock.getItem(i);
            if (slot.isEmpty()) continue;
            if (!sameStockType(slot, remaining)) continue;
            // Full stacks are skipped; partial stacks of the same item and custom data are topped
            // up first.
            if (slot.getCount() >= slot.getMaxStackSize()) continue;
            int space = slot.getMaxStackSize() - slot.getCount();
            int move = Math.min(space, remaining.getCount());
            slot.grow(move);
            remaining.shrink(move);
        }
        // Затем пустые слоты
        if (!remaining.isEmpty()) {
            // Only the first empty slot is used, and it gets the whole remainder; for example,
            // depositing 10 onto a slot with 60 of 64 tops that slot up by 4 and puts the other 6
            // into the first empty slot.
            for (int i = 0; i < stock.getContainerSize(); i++) {
                if (stock.getItem(i).isEmpty()) {
                    stock.setItem(i, remaining.copy());
                    remaining = ItemStack.EMPTY;
                    break;
                }
            }
        }
        // The caller's stack keeps the amount that did not fit; if no slot had room it keeps its
        // full count and the method returns false.
        stack.setCount(remaining.getCount());
        return remaining.isEmpty();
    }

    /**
     * Забирает все предметы из определённого слота стока.
     */
    public ItemStack withdrawStock(int slotIndex) {
        // An invalid index gives an empty stack instead of throwing.
        if (slotIndex < 0 || slotIndex >= stock.getContainerSize()) {
            return ItemStack.EMPTY;
        }
        // The whole slot is removed and the slot left empty, without a change notification.
        return stock.removeItemNoUpdate(slotIndex);
    }

    private static boolean sameStockType(ItemStack a, ItemStack b) {
        // Stacks match only when both the item type and the custom data are equal; stacks with no
        // custom data compare as equal to each other.
        if (a.getItem() != b.getItem()) return false;
        net.minecraft.world.item.component.CustomData da = a.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        net.minecraft.world.item.component.CustomData db = b.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        // A missing component is replaced with an empty tag so the two sides can be compared with
        // equals.
        net.minecraft.nbt.CompoundTag ta = da == null ? new net.minecraft.nbt.CompoundTag() : da.copyTag();
        net.minecraft.nbt.CompoundTag tb = db == null ? new net.minecraft.nbt.CompoundTag() : db.copyTag();
        return ta.equals(tb);
    }

    private void removeItems(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        net.minecraft.core.NonNullList<ItemStack> items = player.getInventory().items;
        // Matching stacks are shrunk in slot order until the amount is covered; the loop stops
        // early once remaining reaches zero.
        for (int i = 0; i < items.size() && remaining > 0; i++) {
            ItemStack stack = items.get(i);
            if (stack.getItem() == item) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Реагируем только на основную руку.
        if (hand != InteractionHand.MAIN_HAND) {
            // Only the main hand is handled, so each click runs once and not once per hand.
            return InteractionResult.PASS;
        }
        // On the client the method only reports success; the menu or editor is opened from the
        // server side.
        if (this.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // With an edit tool in hand the editor packet is sent to anyone, without the owner check;
        // owner rules apply later, in canConfigure, when stock or delete actions are used.
        if (player instanceof ServerPlayer serverPlayer) {
            if (isHoldingEditTool(player)) {
                // С инструментом настройки — отправляем данные торговца для редактора (режим 2).
                PacketDistributor.sendToPlayer(serverPlayer,
                    new TraderSyncPacket(
                        this.getId(),
                        2,
                        getSkinName(),
                        getDisplayNameText(),
                        isNameVisibleSetting(),
                        collectedEssence,
                        encodeTrades(),
                        isHoldingCreativeEditTool(player)));
            } else {
                // Покупатель — открываем меню торговли.
                this.openTradeMenu(serverPlayer);
            }
            // CONSUME ends the interaction on the server once a menu or packet has been sent.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Открыть меню торговли со снимком текущих сделок; в заголовке — имя
     * торговца и, если задано, имя владельца.
     */
    public void openTradeMenu(ServerPlayer player) {
        // A single copy is used both for the server menu and for the bytes sent to the client, so
        // both sides see the same offers even if the trades change while the menu opens.
        java.util.List<com.lanletix.sealedsouls.entity.trader.TradeOffer> snapshot = encodeTrades();
        // The owner name is added in brackets only when it is not blank; for example, the title
        // becomes "Торговец (Alex)".
        String title = this.getDisplayNameText()
            + (this.ownerName.isBlank() ? "" : " (" + this.ownerName + ")");
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
            (containerId, inv, p) -> new TraderTradeMenu(containerId, inv, this.getId(), snapshot),
            net.minecraft.network.chat.Component.literal(title)
        ), buf -> {
            // The extra data is written as entity id, offer count, then each offer.
            buf.writeVarInt(this.getId());
            buf.writeVarInt(snapshot.size());
            for (com.lanletix.sealedsouls.entity.trader.TradeOffer offer : snapshot) {
                offer.encode(buf);
            }
        });
    }

    /**
     * Открыть UI самого СКЛАДА (27 слотов под предметы для выдачи игрокам).
     * Доступен только тому, кто может настраивать торговца.
     */
    public void openStockMenu(ServerPlayer player) {
        // Only a player who holds an edit tool and passes the owner check may open the stock menu.
        if (!canConfigure(player)) {
            player.displayClientMessage(Component.literal("§cДержите инструмент настройки торговца в руке."), true);
            return;
        }
        player.openMenu(new net.minecraft.world.SimpleMenuProvider(
            (containerId, inv, p) -> new TraderStockMenu(containerId, inv, this.getId(), stock),
            Component.literal("Склад торговца")
        ), buf -> buf.writeVarInt(this.getId()));
    }

    /**
     * Удалить NPC по команде владельца, выбросив весь сток.
     */
    public void deleteByOwner(ServerPlayer player) {
        if (!canConfigure(player)) {
            player.displayClientMessage(Component.literal("§cДержите инструмент настройки торговца в руке."), true);
            return;
        }
        // The same permission rule as the stock menu applies, and every non-empty slot is dropped
        // as an item entity at the trader's position before it is removed.
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack s = stock.getItem(i);
            if (!s.isEmpty()) {
                net.minecraft.world.entity.item.ItemEntity itemEntity = new net.minecraft.world.entity.item.ItemEntity(
                    level(), getX(), getY(), getZ(), s.copy());
                level().addFreshEntity(itemEntity);
            }
        }
        // Removal happens after all the drops have been spawned, so the stock is not lost along
        // with the entity.
        this.discard();
    }

    // ---------- Trade data sync ----------

    public List<TradeOffer> encodeTrades() {
        // The returned list and its offers are copies, safe to put into packets or menus without
        // sharing state with the trader.
        List<TradeOffer> copy = new ArrayList<>(trades.size());
        for (TradeOffer offer : trades) copy.add(offer.copy());
        return copy;
    }

    /** Тихий sync без открытия меню (режим 0). */
    public void syncQuiet(ServerPlayer to) {
        // Mode 0 sends the same fields as the editor packet but without opening anything; the
        // creative flag reflects what the receiving player is holding right now.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(to,
            new com.lanletix.sealedsouls.network.TraderSyncPacket(
                this.getId(),
                0,
                getSkinName(),
                getDisplayNameText(),
                isNameVisibleSetting(),
                collectedEssence,
                encodeTrades(),
                isHoldingCreativeEditTool(to)));
    }

    /** Отправляет игроку снимок содержимого стока. */
    public void sendStockSync(ServerPlayer to) {
        // Each of the 27 slots is copied, including empty ones, so the snapshot keeps slot
        // positions.
        java.util.List<ItemStack> snapshot = new java.util.ArrayList<>(stock.getContainerSize());
        for (int i = 0; i < stock.getContainerSize(); i++) {
            snapshot.add(stock.getItem(i).copy());
        }
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(to,
            new com.lanletix.sealedsouls.network.TraderStockSyncPacket(this.getId(), snapshot));
    }

    // ---------- Save/Load ----------

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        // The display name and visibility are saved as separate settings, not as the vanilla
        // custom name.
        super.addAdditionalSaveData(tag);
        tag.putString("SkinName", getSkinName());
        tag.putString("DisplayName", getDisplayNameText());
        tag.putLong("CollectedEssence", this.collectedEssence);
        tag.putBoolean("NameVisible", isNameVisibleSetting());
        // The owner key is written only when an owner is set, and the reader treats a missing key
        // as no owner.
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (TradeOffer offer : trades) {
            list.add(offer.save());
        }
        tag.put("Trades", list);

        // Тоже сохраняем сток с пер-слотом
        net.minecraft.nbt.ListTag stockList = new net.minecraft.nbt.ListTag();
        // Only non-empty slots are written, each with its slot index, so the reader must place
        // entries by that index.
        for (int i = 0; i < stock.getContainerSize(); i++) {
            ItemStack s = stock.getItem(i);
            if (s.isEmpty()) continue;
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.putInt("Slot", i);
            // Весь стак целиком (количество + все компоненты)
            entry.put("ItemStack", s.save(this.registryAccess(), new net.minecraft.nbt.CompoundTag()));
            stockList.add(entry);
        }
        // The stock is written last; the reader clears the container and refills it from this
        // list.
        tag.put("Stock", stockList);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The setters are used here so the trimming and the fallback name rules also apply to
        // loaded data.
        setSkinName(tag.getString("SkinName"));
        setDisplayNameText(tag.contains("DisplayName") ? tag.getString("DisplayName") : "Торговец");
        // A negative value stored in the tag is raised to zero.
        this.collectedEssence = Math.max(0, tag.getLong("CollectedEssence"));
        // The visibility setter runs after the name setter, so its applyNameState call decides the
        // final custom name; a missing key means visible.
        setNameVisibleSetting(!tag.contains("NameVisible") || tag.getBoolean("NameVisible"));
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        ownerName = tag.contains("OwnerName") ? tag.getString("OwnerName") : "";
        // The trades are rebuilt from scratch; 10 is the NBT compound tag type, so entries of any
        // other type are ignored.
        trades.clear();
        net.minecraft.nbt.ListTag list = tag.getList("Trades", 10);
        for (int i = 0; i < list.size(); i++) {
            trades.add(TradeOffer.load(list.getCompound(i)));
        }

        // Восстанавливаем сток
        stock.clearContent();
        // Slots were cleared first, so any slot that is absent from the list stays empty.
        net.minecraft.nbt.ListTag stockList = tag.getList("Stock", 10);
        for (int i = 0; i < stockList.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = stockList.getCompound(i);
            int slot = entry.getInt("Slot");
            // Out-of-range slot indexes are skipped rather than failing the load.
            if (slot < 0 || slot >= stock.getContainerSize()) continue;
            // Entries with a full ItemStack tag are restored with all their components.
            if (entry.contains("ItemStack")) {
                stock.setItem(slot, ItemStack.parseOptional(this.registryAccess(), entry.getCompound("ItemStack")));
                continue;
            }
            // Старый формат: id, количество и custom data
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(entry.getString("Item"));
            // In the old layout the item is stored as an id; an id that cannot be parsed gives
            // air.
            net.minecraft.world.item.Item item = id == null ? net.minecraft.world.item.Items.AIR : net.minecraft.core.registries.BuiltInRegistries.ITEM.get(id);
            ItemStack stack = new ItemStack(item, entry.getInt("Count"));
            if (entry.contains("Nbt")) {
                stack.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.of(entry.getCompound("Nbt")));
            }
            // Old entries keep only the item, count and custom data; any other components are not
            // restored.
            stock.setItem(slot, stack);
        }
    }

    /**
     * Wraps the nullable owner, so an empty result means the trader is unowned.
     */
    public Optional<UUID> getOwnerOptional() {
        return Optional.ofNullable(ownerUUID);
    }
}
