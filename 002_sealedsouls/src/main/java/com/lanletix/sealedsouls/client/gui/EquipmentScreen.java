package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.AccessoryMaterial;
import com.lanletix.sealedsouls.accessory.AccessoryMaterials;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.accessory.AccessorySlot;
import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.client.KeyBindings;
import com.lanletix.sealedsouls.network.AccessoryActionPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fullscreen equipment menu drawn over equipment_full.png.
 *
 * <p>Layout:
 * <ul>
 *   <li><b>Left</b> — one button per accessory item in the player's inventory, in a 4-column grid.</li>
 *   <li><b>Middle</b> — player model (render of the current player).</li>
 *   <li><b>Right</b> — the equipped accessory slots, plus a stats / resonance panel.</li>
 *   <li><b>Bottom</b> — selected item details with the Upgrade and Unequip buttons.</li>
 * </ul>
 *
 * <p>Click an accessory inventory item to select it, then click a slot to equip it; items can
 * also be dragged. Shift-click equips or unequips instantly.
 */
public class EquipmentScreen extends Screen implements MenuQoL.ModMenu {

    /** Background image for the whole screen. */
    private static final ResourceLocation GUI_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "sealedsouls",
            "textures/gui/equipment_full.png");

    // -- Palette for the custom gold-bordered slots. -----------------------------------------

    private static final int GOLD_LIGHT = 0xFFF0D68A;
    private static final int GOLD_DARK = 0xFF6E4E17;
    private static final int GOLD_HOVER_LIGHT = 0xFFFFF0BE;
    private static final int GOLD_HOVER_DARK = 0xFFAD7E22;
    private static final int PANEL_FILL = 0xCC15131C;

    // -- Layout (all positions expressed as screen-fraction percentages). --------------------

    private static final float MODEL_CENTER_X = 0.50f;
    private static final float MODEL_CENTER_Y = 0.50f;
    private static final float MODEL_SIZE = 0.160f;

    private static final float LEFT_GRID_X = 0.045f;
    private static final float LEFT_GRID_Y = 0.100f;
    private static final float LEFT_GRID_W = 0.200f;
    private static final float LEFT_GRID_H = 0.800f;
    // 4 columns; rows continue downward until the grid height runs out.
    private static final int LEFT_GRID_COLUMNS = 4;

    private static final float RIGHT_PANEL_X = 0.750f;
    private static final float RIGHT_PANEL_Y = 0.080f;
    private static final float RIGHT_PANEL_H = 0.750f;

    /** Side length of the custom-drawn equipped-slot buttons (as a screen fraction). */
    private static final float SLOT_SIZE = 0.045f;

    private static final float ACTION_PANEL_X = 0.300f;
    private static final float ACTION_PANEL_Y = 0.900f;

    // -- State. ------------------------------------------------------------------------------

    /** Cached click targets; rebuilt on init and whenever the screen is refreshed. */
    private final List<SlotButton> slotButtons = new ArrayList<>();
    private final List<InventoryButton> inventoryButtons = new ArrayList<>();

    /** Index into player inventory of the currently-selected accessory item, if any. -1 = none. */
    private int selectedInventoryIndex = -1;
    /** Currently-selected equipped slot, if any. (Mutually exclusive with selectedInventoryIndex.) */
    private AccessorySlot selectedFromSlot = null;

    /** Reset at the start of each {@link #render} pass; filled in by the buttons' renderWidget,
     *  which runs from {@code super.render}. Keeps a single tooltip source of truth. */
    private ItemStack pendingTooltipStack = ItemStack.EMPTY;
    private net.minecraft.network.chat.Component pendingTooltipText = null;

    /** Drag state — set on mouse-down, cleared on mouse-up. */
    private boolean armedDrag = false;
    private boolean isDragging = false;
    private int dragFromInventoryIndex = -1;
    private AccessorySlot dragFromSlot = null;
    private double dragStartX, dragStartY;
    private double dragCurrentX, dragCurrentY;
    private static final double DRAG_THRESHOLD = 5.0;

    private Button upgradeButton;
    private Button unequipButton;

    /** View toggle: false = stats panel, true = resonance breakdown. Static so
     *  {@link #openStats} and {@link #openResonance} can set it before the screen exists. */
    private static boolean showResonance = false;
    private Button resonanceButton;

    /** The currently-active screen, so it can be refreshed in place. */
    private static EquipmentScreen currentInstance = null;

    /**
     * If a screen is open for the given player, rebuild its widgets so stat totals and
     * equipped items reflect the latest data. No-op otherwise.
     */
    public static void refreshIfOpen(java.util.UUID playerUUID) {
        Minecraft mc = Minecraft.getInstance();
        if (currentInstance == null || mc.player == null) {
            return;
        }
        if (!mc.player.getUUID().equals(playerUUID)) {
            return;
        }
        currentInstance.rebuild();
    }

    /** Opens the screen already on the resonance view. */
    public static EquipmentScreen openResonance() {
        showResonance = true;
        return new EquipmentScreen();
    }

    /** Opens the screen on the stats view. */
    public static EquipmentScreen openStats() {
        showResonance = false;
        return new EquipmentScreen();
    }

    public EquipmentScreen() {
        super(Component.translatable("gui.sealedsouls.equipment.title"));
    }

    // -- Window-relative layout accessors. --------------------------------------------------

    private int sw() {
        return this.width;
    }

    private int sh() {
        return this.height;
    }

    private int fx(float p) {
        return (int) (p * sw());
    }

    private int fy(float p) {
        return (int) (p * sh());
    }

    private int fw(float p) {
        return (int) (p * sw());
    }

    private int fh(float p) {
        return (int) (p * sh());
    }

    // -- Init / rebuild widgets. ------------------------------------------------------------

    @Override
    protected void init() {
        super.init();
        currentInstance = this;
        rebuild();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        if (currentInstance == this) {
            currentInstance = null;
        }
        super.removed();
    }

    /**
     * Clears and re-creates all interactive widgets from the current client-side state.
     * Called on init, on refresh and after selection changes.
     */
    private void rebuild() {
        for (SlotButton b : slotButtons) {
            removeWidget(b);
        }
        slotButtons.clear();
        for (InventoryButton b : inventoryButtons) {
            removeWidget(b);
        }
        inventoryButtons.clear();
        if (upgradeButton != null) {
            removeWidget(upgradeButton);
        }
        if (unequipButton != null) {
            removeWidget(unequipButton);
        }
        if (resonanceButton != null) {
            removeWidget(resonanceButton);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        // Equipped-slot buttons, positioned by each slot's layout fraction.
        int size = Math.max(16, fw(SLOT_SIZE));
        for (AccessorySlot slot : AccessorySlot.values()) {
            int cx = (int) (slot.getLayoutX() * sw());
            int cy = (int) (slot.getLayoutY() * sh());
            SlotButton btn = new SlotButton(cx - size / 2, cy - size / 2, size, size, slot);
            this.addRenderableWidget(btn);
            slotButtons.add(btn);
        }

        // Left column: one button per accessory item in the inventory.
        int gridX = fx(LEFT_GRID_X);
        int gridY = fy(LEFT_GRID_Y);
        int gridW = fw(LEFT_GRID_W);
        int cellSize = gridW / LEFT_GRID_COLUMNS;

        List<Integer> accessorySlots = findAccessorySlots(mc.player);
        for (int i = 0; i < accessorySlots.size(); i++) {
            int invIndex = accessorySlots.get(i);
            int col = i % LEFT_GRID_COLUMNS;
            int row = i / LEFT_GRID_COLUMNS;
            int x = gridX + col * cellSize;
            int y = gridY + row * cellSize;
            if (y > fy(LEFT_GRID_Y + LEFT_GRID_H)) {
                break; // Ran out of vertical space.
            }
            InventoryButton btn = new InventoryButton(x, y, cellSize - 2, cellSize - 2, invIndex);
            this.addRenderableWidget(btn);
            inventoryButtons.add(btn);
        }

        // Action buttons (Upgrade / Unequip). Upgrade only shown when an item is selected.
        AccessoryInstance selected = getSelectedInstance();
        upgradeButton = Button.builder(
                        Component.translatable("gui.sealedsouls.button.upgrade"),
                        b -> onUpgrade())
                .bounds(fx(ACTION_PANEL_X), fy(ACTION_PANEL_Y), fw(0.14f), fh(0.05f))
                .build();
        upgradeButton.active = selected != null;
        upgradeButton.visible = selected != null;
        this.addRenderableWidget(upgradeButton);

        unequipButton = Button.builder(
                        Component.translatable("gui.sealedsouls.button.unequip"),
                        b -> onUnequip())
                .bounds(fx(ACTION_PANEL_X - 0.11f), fy(ACTION_PANEL_Y), fw(0.10f), fh(0.05f))
                .build();
        unequipButton.visible = selectedFromSlot != null;
        this.addRenderableWidget(unequipButton);

        // Toggle between the stats and resonance views, placed just above the right panel.
        resonanceButton = Button.builder(
                        Component.translatable(showResonance
                                ? "gui.sealedsouls.equipment.show_stats"
                                : "gui.sealedsouls.equipment.show_resonance"),
                        b -> {
                            showResonance = !showResonance;
                            rebuild();
                        })
                .bounds(fx(RIGHT_PANEL_X), fy(RIGHT_PANEL_Y) - 18, fw(0.15f), 14)
                .build();
        this.addRenderableWidget(resonanceButton);
    }

    /** Returns inventory indices of all AccessoryItem stacks in the main inventory list. */
    private static List<Integer> findAccessorySlots(Player player) {
        List<Integer> result = new ArrayList<>();
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItem() instanceof AccessoryItem) {
                result.add(i);
            }
        }
        return result;
    }

    private AccessoryInstance getSelectedInstance() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return null;
        }
        if (selectedFromSlot != null) {
            return ClientAccessoryData.getEquipped(mc.player.getUUID(), selectedFromSlot);
        }
        if (selectedInventoryIndex >= 0) {
            ItemStack stack = mc.player.getInventory().getItem(selectedInventoryIndex);
            return AccessoryItem.readInstance(stack);
        }
        return null;
    }

    private void selectInventoryItem(int invIndex) {
        this.selectedInventoryIndex = invIndex;
        this.selectedFromSlot = null;
        rebuild();
    }

    private void selectEquippedItem(AccessorySlot slot) {
        this.selectedInventoryIndex = -1;
        this.selectedFromSlot = slot;
        rebuild();
    }

    private void clearSelection() {
        this.selectedInventoryIndex = -1;
        this.selectedFromSlot = null;
        rebuild();
    }

    /** Left-click on a right-side equipment slot: select-then-equip, or select-if-filled, or deselect if empty. */
    private void onSlotClicked(AccessorySlot slot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        AccessoryInstance equippedHere = ClientAccessoryData.getEquipped(uuid, slot);

        // Already have an inventory item selected: try to equip it into this slot.
        if (selectedInventoryIndex >= 0 && selectedFromSlot == null) {
            ItemStack stack = mc.player.getInventory().getItem(selectedInventoryIndex);
            if (stack.getItem() instanceof AccessoryItem) {
                if (slot.accepts(AccessoryItem.slotGroupOf(stack))) {
                    PacketDistributor.sendToServer(
                            new AccessoryActionPacket(AccessoryActionPacket.Action.EQUIP, selectedInventoryIndex, slot));
                    clearSelection();
                }
            }
            return;
        }

        // Otherwise: if there's an equipped item here, select it so Upgrade/Unequip can target it.
        if (equippedHere != null) {
            selectEquippedItem(slot);
        } else {
            // Empty slot with nothing selected → clear any selection.
            clearSelection();
        }
    }

    /** Shift-click on a right-side slot: instant unequip. Silent no-op when empty. */
    private void onSlotShiftClicked(AccessorySlot slot) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (ClientAccessoryData.getEquipped(mc.player.getUUID(), slot) == null) {
            return;
        }
        PacketDistributor.sendToServer(
                new AccessoryActionPacket(AccessoryActionPacket.Action.UNEQUIP, -1, slot));
        clearSelection();
    }

    /**
     * Shift-click on a left-side inventory item: instant equip to the first compatible empty
     * slot; if no empty slot fits, equip to the first compatible slot anyway.
     */
    private void onInventoryShiftClicked(int inventoryIndex) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        ItemStack stack = mc.player.getInventory().getItem(inventoryIndex);
        if (!(stack.getItem() instanceof AccessoryItem)) {
            return;
        }
        UUID uuid = mc.player.getUUID();
        AccessorySlotGroup group = AccessoryItem.slotGroupOf(stack);

        AccessorySlot targetEmpty = null;
        AccessorySlot targetAny = null;
        for (AccessorySlot candidate : AccessorySlot.values()) {
            if (!candidate.accepts(group)) {
                continue;
            }
            if (targetAny == null) {
                targetAny = candidate;
            }
            if (ClientAccessoryData.getEquipped(uuid, candidate) == null) {
                targetEmpty = candidate;
                break;
            }
        }
        AccessorySlot target = targetEmpty != null ? targetEmpty : targetAny;
        if (target == null) {
            return;
        }
        PacketDistributor.sendToServer(
                new AccessoryActionPacket(AccessoryActionPacket.Action.EQUIP, inventoryIndex, target));
        clearSelection();
    }

    private void onUpgrade() {
        if (selectedFromSlot != null) {
            PacketDistributor.sendToServer(
                    new AccessoryActionPacket(AccessoryActionPacket.Action.UPGRADE, -1, selectedFromSlot));
        } else if (selectedInventoryIndex >= 0) {
            PacketDistributor.sendToServer(
                    new AccessoryActionPacket(AccessoryActionPacket.Action.UPGRADE, selectedInventoryIndex, null));
        }
    }

    private void onUnequip() {
        if (selectedFromSlot == null) {
            return;
        }
        PacketDistributor.sendToServer(
                new AccessoryActionPacket(AccessoryActionPacket.Action.UNEQUIP, -1, selectedFromSlot));
        clearSelection();
    }

    // -- Rendering. -------------------------------------------------------------------------

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty — the backdrop is painted by the GUI texture in render() instead.
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.font == null || this.minecraft == null) {
            return;
        }

        // Background image fills the entire screen regardless of resolution.
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, GUI_TEXTURE);
        guiGraphics.blit(GUI_TEXTURE, 0, 0, 0, 0, this.width, this.height, this.width, this.height);
        RenderSystem.disableBlend();

        // Title overlaid near the top.
        guiGraphics.drawCenteredString(this.font,
                Component.translatable("gui.sealedsouls.equipment.title").getString(),
                fx(0.50f), fy(0.02f), 0xFFFFFF);

        // Player model in the center.
        renderPlayerModel(guiGraphics,
                fx(MODEL_CENTER_X), fy(MODEL_CENTER_Y),
                Math.min(fw(MODEL_SIZE), fh(MODEL_SIZE)),
                mouseX, mouseY);

        // Reset pending tooltip captures before the widget pass — widgets populate these.
        pendingTooltipStack = ItemStack.EMPTY;
        pendingTooltipText = null;

        // Widgets draw here.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Static text labels rendered on top.
        renderInventoryLabel(guiGraphics);
        renderStatsPanel(guiGraphics);
        renderSelectedInfo(guiGraphics);

        // Manual tooltip rendering — suppressed while dragging (the drag icon is more useful).
        if (!isDragging) {
            if (!pendingTooltipStack.isEmpty()) {
                guiGraphics.renderTooltip(this.font, pendingTooltipStack, mouseX, mouseY);
            } else if (pendingTooltipText != null) {
                guiGraphics.renderTooltip(this.font, pendingTooltipText, mouseX, mouseY);
            }
        }

        // Drag-icon overlay — follows the cursor above everything else.
        if (isDragging) {
            renderDragIcon(guiGraphics);
        }
    }

    /** Draws a floating copy of the dragged item under the cursor. */
    private void renderDragIcon(GuiGraphics guiGraphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        ItemStack dragStack = ItemStack.EMPTY;
        if (dragFromInventoryIndex >= 0) {
            dragStack = mc.player.getInventory().getItem(dragFromInventoryIndex);
        } else if (dragFromSlot != null) {
            AccessoryInstance inst = ClientAccessoryData.getEquipped(mc.player.getUUID(), dragFromSlot);
            if (inst != null) {
                dragStack = AccessoryItem.createStack(inst);
            }
        }
        if (dragStack.isEmpty()) {
            return;
        }

        int iconX = (int) dragCurrentX - 8;
        int iconY = (int) dragCurrentY - 8;
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0, 0.0, 400.0);
        guiGraphics.renderItem(dragStack, iconX, iconY);
        guiGraphics.pose().popPose();
    }

    /** Looks up the equipped-slot button at the given mouse position, or null. */
    private SlotButton findSlotButtonAt(double mouseX, double mouseY) {
        for (SlotButton btn : slotButtons) {
            if (btn.isMouseOver(mouseX, mouseY)) {
                return btn;
            }
        }
        return null;
    }

    /** Looks up the left-side inventory button at the given mouse position, or null. */
    private InventoryButton findInventoryButtonAt(double mouseX, double mouseY) {
        for (InventoryButton btn : inventoryButtons) {
            if (btn.isMouseOver(mouseX, mouseY)) {
                return btn;
            }
        }
        return null;
    }

    /**
     * Arms a potential drag. We don't fire the select click immediately — the click fires
     * on mouse-release only if the cursor didn't move more than the drag threshold.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            InventoryButton invBtn = findInventoryButtonAt(mouseX, mouseY);
            if (invBtn != null && invBtn.hasDraggableItem()) {
                armedDrag = true;
                isDragging = false;
                dragFromInventoryIndex = invBtn.inventoryIndex;
                dragFromSlot = null;
                dragStartX = dragCurrentX = mouseX;
                dragStartY = dragCurrentY = mouseY;
                return true;
            }
            SlotButton slotBtn = findSlotButtonAt(mouseX, mouseY);
            if (slotBtn != null && slotBtn.hasEquippedItem()) {
                armedDrag = true;
                isDragging = false;
                dragFromSlot = slotBtn.slot;
                dragFromInventoryIndex = -1;
                dragStartX = dragCurrentX = mouseX;
                dragStartY = dragCurrentY = mouseY;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (armedDrag) {
            dragCurrentX = mouseX;
            dragCurrentY = mouseY;
            if (!isDragging) {
                if (Math.abs(mouseX - dragStartX) > DRAG_THRESHOLD
                        || Math.abs(mouseY - dragStartY) > DRAG_THRESHOLD) {
                    isDragging = true;
                }
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (armedDrag) {
            armedDrag = false;
            if (isDragging) {
                performDrop(mouseX, mouseY);
            } else {
                // Not a drag → it's a click. Shift-click is instant transfer; plain click selects.
                if (dragFromInventoryIndex >= 0) {
                    if (Screen.hasShiftDown()) {
                        onInventoryShiftClicked(dragFromInventoryIndex);
                    } else {
                        selectInventoryItem(dragFromInventoryIndex);
                    }
                } else if (dragFromSlot != null) {
                    if (Screen.hasShiftDown()) {
                        onSlotShiftClicked(dragFromSlot);
                    } else {
                        onSlotClicked(dragFromSlot);
                    }
                }
            }
            isDragging = false;
            dragFromInventoryIndex = -1;
            dragFromSlot = null;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Apply the actual drop effect based on source + target:
     * <ul>
     *   <li>Drag from inventory → equipped slot: equip.</li>
     *   <li>Drag from equipped slot → anywhere but an equipped slot: unequip.</li>
     *   <li>Drag from equipped slot → another equipped slot: ignored.</li>
     * </ul>
     */
    private void performDrop(double mouseX, double mouseY) {
        SlotButton targetSlot = findSlotButtonAt(mouseX, mouseY);
        InventoryButton targetInv = findInventoryButtonAt(mouseX, mouseY);

        if (dragFromInventoryIndex >= 0) {
            if (targetSlot != null) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player == null) {
                    return;
                }
                ItemStack stack = mc.player.getInventory().getItem(dragFromInventoryIndex);
                if (!(stack.getItem() instanceof AccessoryItem)) {
                    return;
                }
                if (!targetSlot.slot.accepts(AccessoryItem.slotGroupOf(stack))) {
                    return;
                }
                PacketDistributor.sendToServer(
                        new AccessoryActionPacket(AccessoryActionPacket.Action.EQUIP, dragFromInventoryIndex, targetSlot.slot));
                clearSelection();
                return;
            }
            // Dropping anywhere other than an equipped slot is a no-op.
            return;
        }

        if (dragFromSlot != null) {
            if (targetSlot != null) {
                // Dropping onto an equipped slot is a no-op.
                return;
            }
            // Drop anywhere that isn't another equipped slot → unequip.
            onSlotShiftClicked(dragFromSlot);
        }
    }

    /** Accessory inventory label above the left grid. */
    private void renderInventoryLabel(GuiGraphics guiGraphics) {
        int x = fx(LEFT_GRID_X);
        int y = fy(LEFT_GRID_Y) - 12;
        guiGraphics.drawString(this.font,
                Component.translatable("gui.sealedsouls.equipment.accessory_inventory").getString(),
                x, y, GOLD_LIGHT, false);
    }

    /** Stats panel on the right side. */
    private void renderStatsPanel(GuiGraphics guiGraphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        if (showResonance) {
            renderResonancePanel(guiGraphics, mc.player.getUUID());
            return;
        }

        java.util.UUID uuid = mc.player.getUUID();
        int x = fx(RIGHT_PANEL_X);
        int y = fy(RIGHT_PANEL_Y);

        guiGraphics.drawString(this.font,
                Component.translatable("gui.sealedsouls.equipment.stats_header").getString(),
                x, y, GOLD_LIGHT, false);
        y += 12;

        guiGraphics.drawString(this.font,
                Component.translatable("gui.sealedsouls.equipment.level_label",
                        ClientLevelData.getLevel(uuid)).getString(),
                x, y, 0xFFFFFF, false);
        y += 14;

        guiGraphics.drawString(this.font,
                "§7" + Component.translatable("gui.sealedsouls.equipment.accessory_bonuses").getString(),
                x, y, 0xAAAAAA, false);
        y += 12;

        java.util.Map<com.lanletix.sealedsouls.level.StatType, Double> totals = new java.util.LinkedHashMap<>();
        // Slot stats are summed as slot counts and drawn separately; every other stat is
        // summed from its raw contribution.
        java.util.Map<com.lanletix.sealedsouls.level.StatType, Double> slotTotals = new java.util.LinkedHashMap<>();
        for (com.lanletix.sealedsouls.accessory.AccessoryInstance inst
                : ClientAccessoryData.getEquipped(uuid).values()) {
            for (com.lanletix.sealedsouls.level.StatType stat : inst.allAffectedStats()) {
                double contribution = inst.getTotalContribution(stat);
                if (com.lanletix.sealedsouls.level.StatDisplayUtil.isSlotStat(stat)) {
                    slotTotals.merge(stat,
                            com.lanletix.sealedsouls.level.StatDisplayUtil.slotsFromItem(
                                    contribution, inst.getRarity(), inst.getSlotGroup()),
                            Double::sum);
                } else {
                    totals.merge(stat, contribution, Double::sum);
                }
            }
        }
        for (java.util.Map.Entry<com.lanletix.sealedsouls.level.StatType, Double> entry : slotTotals.entrySet()) {
            if (Math.abs(entry.getValue()) < 0.0001) {
                continue;
            }
            int color = entry.getValue() >= 0 ? 0x66FF66 : 0xFF6666;
            int slotDisplay = (int) Math.floor(entry.getValue());
            guiGraphics.drawString(this.font,
                    Component.translatable(entry.getKey().getTranslationKey()).getString()
                            + ": " + com.lanletix.sealedsouls.level.StatDisplayUtil.formatSlots(entry.getValue())
                            + " §7(" + slotDisplay + ")",
                    x, y, color, false);
            y += 10;
        }
        if (totals.isEmpty() && slotTotals.isEmpty()) {
            guiGraphics.drawString(this.font,
                    Component.translatable("gui.sealedsouls.equipment.no_items_equipped").getString(),
                    x, y, 0x777777, false);
            return;
        }
        for (java.util.Map.Entry<com.lanletix.sealedsouls.level.StatType, Double> entry : totals.entrySet()) {
            if (Math.abs(entry.getValue()) < 0.0001) {
                continue;
            }
            int color = entry.getValue() >= 0 ? 0x66FF66 : 0xFF6666;
            guiGraphics.drawString(this.font,
                    Component.translatable(entry.getKey().getTranslationKey()).getString()
                            + ": " + com.lanletix.sealedsouls.level.StatDisplayUtil.formatSigned(
                            entry.getKey(), entry.getValue()),
                    x, y, color, false);
            y += 10;
            if (y > fy(RIGHT_PANEL_Y) + fh(RIGHT_PANEL_H)) {
                break;
            }
        }
    }

    /** Resonance view: every equipped material's count and its threshold effects,
     *  coloured by whether each one is reached. */
    private void renderResonancePanel(GuiGraphics g, java.util.UUID uuid) {
        int x = fx(RIGHT_PANEL_X);
        int y = fy(RIGHT_PANEL_Y);
        int width = fw(0.24f);

        g.drawString(this.font,
                Component.translatable("gui.sealedsouls.equipment.resonance_header").getString(),
                x, y, GOLD_LIGHT, false);
        y += 13;

        java.util.Map<AccessorySlot, AccessoryInstance> equipped = ClientAccessoryData.getEquipped(uuid);
        java.util.Map<String, Integer> counts = AccessoryResonance.counts(equipped.values());
        if (counts.isEmpty()) {
            g.drawString(this.font,
                    Component.translatable("gui.sealedsouls.equipment.no_items_equipped").getString(),
                    x, y, 0x777777, false);
            return;
        }

        String characterId = ClientCharacterData.getCharacter(uuid);
        for (java.util.Map.Entry<String, Integer> e : counts.entrySet()) {
            AccessoryMaterial mat = AccessoryMaterials.get(e.getKey());
            int count = e.getValue();
            boolean own = mat.isOwn(characterId);

            // Heading: name count/max, tinted with the material's gem colour.
            net.minecraft.network.chat.MutableComponent head =
                    Component.translatable(mat.getNameKey()).append(Component.literal(" " + count + "/" + mat.getMaxThreshold()));
            g.drawString(this.font, head, x, y, 0xFF000000 | mat.getGemColor(), false);
            y += 11;

            for (int t : mat.thresholds()) {
                for (AccessoryMaterial.Effect eff : mat.effectsAt(t)) {
                    // Signature perks belong to their character — other characters don't see them.
                    if (eff.kind == AccessoryMaterial.Effect.Kind.SIGNATURE
                            && !eff.id.equalsIgnoreCase(characterId == null ? "" : characterId)) {
                        continue;
                    }
                    boolean reached = count >= t;
                    boolean blocked = eff.ownOnly && !own;
                    net.minecraft.network.chat.MutableComponent line =
                            Component.literal("[" + t + "] ")
                                    .append(AccessoryResonance.describe(mat, eff));
                    if (eff.kind == AccessoryMaterial.Effect.Kind.MECHANIC
                            && !com.lanletix.sealedsouls.accessory.AccessoryMechanics.IMPLEMENTED.contains(eff.id)) {
                        line.append(Component.translatable("gui.sealedsouls.equipment.resonance_wip"));
                    }
                    if (blocked) {
                        line.append(Component.translatable("gui.sealedsouls.equipment.resonance_own_only"));
                    }
                    int color = blocked ? 0x555555 : (reached ? 0x66FF66 : 0x888888);
                    for (FormattedCharSequence seq : this.font.split(line, width)) {
                        if (y > fy(RIGHT_PANEL_Y) + fh(RIGHT_PANEL_H)) {
                            return;
                        }
                        g.drawString(this.font, seq, x + 4, y, color, false);
                        y += 9;
                    }
                }
            }
            y += 4;
            if (y > fy(RIGHT_PANEL_Y) + fh(RIGHT_PANEL_H)) {
                return;
            }
        }
    }

    /** Shows name, rarity, and upgrade cost for whatever item is currently selected (if any). */
    private void renderSelectedInfo(GuiGraphics guiGraphics) {
        AccessoryInstance instance = getSelectedInstance();
        if (instance == null) {
            return;
        }
        int x = fx(ACTION_PANEL_X);
        int y = fy(0.83f);
        String title = Component.translatable(AccessoryMaterials.get(instance.getMaterial()).getNameKey()).getString()
                + (instance.getSlotGroup().isFree() ? "" : " [" + instance.getSlotGroup().getNumber() + "]")
                + " +" + instance.getUpgradeLevel();
        guiGraphics.drawString(this.font,
                title,
                x, y,
                instance.getRarity().getColor(), false);
        // Rarity + upgrade cost on one line — the essence cost follows the ✦ glyph.
        String rarityPart = Component.translatable(instance.getRarity().getTranslationKey()).getString()
                + " T" + instance.getRarity().getTier() + "  |  "
                + Component.translatable("gui.sealedsouls.equipment.upgrade_cost_label").getString();
        String essencePart = "✦ " + instance.getUpgradeCost();
        guiGraphics.drawString(this.font, rarityPart, x, y + 11, instance.getRarity().getColor(), false);
        guiGraphics.drawString(this.font, essencePart,
                x + this.font.width(rarityPart), y + 11, 0xFFAA44, false);
    }

    /**
     * Renders the player's current appearance at the given centre: the body and head turn
     * toward the cursor, clipped to a square around the model.
     */
    private void renderPlayerModel(GuiGraphics guiGraphics, float centerX, float centerY, float size, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) {
            return;
        }

        // Compute angles from cursor position.
        float yawAngle = (float) Math.atan((centerX - mouseX) / 40.0F);
        float pitchAngle = (float) Math.atan((centerY - mouseY) / 40.0F);

        // Clip to a square centered on the render point so the model can't draw out of bounds.
        int scissorX1 = (int) (centerX - size);
        int scissorY1 = (int) (centerY - size);
        int scissorX2 = (int) (centerX + size);
        int scissorY2 = (int) (centerY + size);
        guiGraphics.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);

        // Build the model rotation: base Z flip so the model faces us, plus the pointer pitch.
        org.joml.Quaternionf baseRotation = new org.joml.Quaternionf().rotateZ((float) Math.PI);
        org.joml.Quaternionf pitchRotation = new org.joml.Quaternionf().rotateX(pitchAngle * 20.0F * ((float) Math.PI / 180F));
        baseRotation.mul(pitchRotation);

        // Save the player's rotations, then point body and head toward the cursor.
        float savedYBodyRot = player.yBodyRot;
        float savedYRot = player.getYRot();
        float savedXRot = player.getXRot();
        float savedYHeadRotO = player.yHeadRotO;
        float savedYHeadRot = player.yHeadRot;

        player.yBodyRot = 180.0F + yawAngle * 20.0F;
        player.setYRot(180.0F + yawAngle * 40.0F);
        player.setXRot(-pitchAngle * 20.0F);
        player.yHeadRot = player.getYRot();
        player.yHeadRotO = player.getYRot();

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(centerX, centerY, 1050.0D);
        float scaleValue = size / player.getScale();
        guiGraphics.pose().scale(scaleValue, scaleValue, -scaleValue);

        // Shift by half the bounding-box height so the model is centered on the render point.
        float yOffset = 0.0625F;
        float playerScale = player.getScale();
        org.joml.Vector3f vector3f = new org.joml.Vector3f(0, player.getBbHeight() / 2.0F + yOffset * playerScale, 0);
        guiGraphics.pose().translate(vector3f.x, vector3f.y, vector3f.z);
        guiGraphics.pose().mulPose(baseRotation);

        com.mojang.blaze3d.platform.Lighting.setupForEntityInInventory();
        net.minecraft.client.renderer.entity.EntityRenderDispatcher entityrenderdispatcher = mc.getEntityRenderDispatcher();
        entityrenderdispatcher.overrideCameraOrientation(pitchRotation.conjugate(new org.joml.Quaternionf()).rotateY((float) Math.PI));
        entityrenderdispatcher.setRenderShadow(false);
        com.mojang.blaze3d.systems.RenderSystem.runAsFancy(() ->
                entityrenderdispatcher.render(player, 0.0D, 0.0D, 0.0D, 0.0F, 1.0F, guiGraphics.pose(),
                        guiGraphics.bufferSource(), 15728880));
        guiGraphics.flush();
        entityrenderdispatcher.setRenderShadow(true);

        guiGraphics.pose().popPose();
        com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
        com.mojang.blaze3d.systems.RenderSystem.disableDepthTest();
        // 256 = GL depth-buffer bit.
        com.mojang.blaze3d.systems.RenderSystem.clear(256, net.minecraft.client.Minecraft.ON_OSX);

        // Restore the player's actual facing so the world camera isn't affected.
        player.yBodyRot = savedYBodyRot;
        player.setYRot(savedYRot);
        player.setXRot(savedXRot);
        player.yHeadRotO = savedYHeadRotO;
        player.yHeadRot = savedYHeadRot;

        guiGraphics.disableScissor();
    }

    @Override
    public void handleDelayedNarration() {
        if (this.minecraft == null) {
            return;
        }
        super.handleDelayedNarration();
    }

    // -- Inner widget: clickable small box over an equipped accessory slot. ---------------

    private class SlotButton extends Button {
        private final AccessorySlot slot;

        public SlotButton(int x, int y, int w, int h, AccessorySlot slot) {
            super(x, y, w, h, Component.literal(""), b -> {}, DEFAULT_NARRATION);
            this.slot = slot;
        }

        boolean hasEquippedItem() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return false;
            }
            return ClientAccessoryData.getEquipped(mc.player.getUUID(), slot) != null;
        }

        @Override
        public void onPress() {
            if (Screen.hasShiftDown()) {
                EquipmentScreen.this.onSlotShiftClicked(slot);
            } else {
                EquipmentScreen.this.onSlotClicked(slot);
            }
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            UUID uuid = mc.player != null ? mc.player.getUUID() : null;
            AccessoryInstance equipped = uuid != null ? ClientAccessoryData.getEquipped(uuid, slot) : null;
            boolean isSelected = equipped != null && slot == EquipmentScreen.this.selectedFromSlot;

            Integer rarityColor = equipped != null ? (0xFF000000 | equipped.getRarity().getColor()) : null;
            drawGoldSlot(guiGraphics, getX(), getY(), width, height, isHovered(), isSelected, rarityColor);

            ItemStack iconStack = ItemStack.EMPTY;
            if (equipped != null) {
                iconStack = AccessoryItem.createStack(equipped);
                int iconX = getX() + (width - 16) / 2;
                int iconY = getY() + (height - 16) / 2;
                guiGraphics.renderItem(iconStack, iconX, iconY);
                if (equipped.getRarity().getTier() >= Rarity.LEGENDARY.getTier()) {
                    guiGraphics.renderItemDecorations(EquipmentScreen.this.font, iconStack, iconX, iconY);
                }
                // Rarity stripe along the inner bottom edge of the slot.
                guiGraphics.fill(getX() + 3, getY() + height - 3,
                        getX() + width - 3, getY() + height - 1, rarityColor);
                if (equipped.getUpgradeLevel() > 0) {
                    guiGraphics.drawString(EquipmentScreen.this.font,
                            "+" + equipped.getUpgradeLevel(),
                            getX() + 2, getY() + 2,
                            0xFFFFFF, true);
                }
            } else {
                // Empty slot: ghost slot number.
                guiGraphics.drawCenteredString(EquipmentScreen.this.font,
                        String.valueOf(slot.getNumber()),
                        getX() + width / 2, getY() + height / 2 - 4,
                        0x8A7C55);
            }

            if (isHovered()) {
                if (equipped != null) {
                    EquipmentScreen.this.pendingTooltipStack = iconStack;
                    EquipmentScreen.this.pendingTooltipText = null;
                } else {
                    EquipmentScreen.this.pendingTooltipStack = ItemStack.EMPTY;
                    EquipmentScreen.this.pendingTooltipText = Component.translatable(slot.getTranslationKey())
                            .append(Component.literal(" ("))
                            .append(Component.translatable("gui.sealedsouls.equipment.slot_empty"))
                            .append(Component.literal(")"));
                }
            }
        }
    }

    // -- Inner widget: clickable box over a left-column inventory cell. --------------------

    private class InventoryButton extends Button {
        private final int inventoryIndex;

        public InventoryButton(int x, int y, int w, int h, int inventoryIndex) {
            super(x, y, w, h, Component.literal(""), b -> {}, DEFAULT_NARRATION);
            this.inventoryIndex = inventoryIndex;
        }

        boolean hasDraggableItem() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return false;
            }
            return mc.player.getInventory().getItem(inventoryIndex).getItem() instanceof AccessoryItem;
        }

        @Override
        public void onPress() {
            if (Screen.hasShiftDown()) {
                EquipmentScreen.this.onInventoryShiftClicked(inventoryIndex);
            } else {
                EquipmentScreen.this.selectInventoryItem(inventoryIndex);
            }
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) {
                return;
            }
            ItemStack stack = mc.player.getInventory().getItem(inventoryIndex);
            if (!(stack.getItem() instanceof AccessoryItem)) {
                return;
            }
            AccessoryInstance instance = AccessoryItem.readInstance(stack);
            if (instance == null) {
                return;
            }

            boolean isSelected = inventoryIndex == EquipmentScreen.this.selectedInventoryIndex;
            int rarityColor = 0xFF000000 | instance.getRarity().getColor();
            drawGoldSlot(guiGraphics, getX(), getY(), width, height, isHovered(), isSelected, rarityColor);

            int iconX = getX() + (width - 16) / 2;
            int iconY = getY() + (height - 16) / 2;
            guiGraphics.renderItem(stack, iconX, iconY);
            // Rarity stripe along the inner bottom edge of the slot.
            int stripeColor = rarityColor;
            guiGraphics.fill(getX() + 3, getY() + height - 3,
                    getX() + width - 3, getY() + height - 1, stripeColor);
            if (instance.getUpgradeLevel() > 0) {
                guiGraphics.drawString(EquipmentScreen.this.font,
                        "+" + instance.getUpgradeLevel(),
                        getX() + 2, getY() + 2,
                        0xFFFFFF, true);
            }

            if (isHovered()) {
                EquipmentScreen.this.pendingTooltipStack = stack;
                EquipmentScreen.this.pendingTooltipText = null;
            }
        }
    }

    // -- Shared drawing helpers. ------------------------------------------------------------

    /** Paints a gold-bordered, slightly recessed slot tile at (x, y) with the given size. */
    private static void drawGoldSlot(GuiGraphics g, int x, int y, int w, int h,
                                     boolean hovered, boolean selected, Integer rarityColor) {
        g.fill(x, y, x + w, y + h, PANEL_FILL);
        // Rarity color tints the border so items read by tier; empty slots keep plain gold.
        // Light/dark are two shades for the bevel.
        int light, dark;
        if (rarityColor != null) {
            light = mixColor(rarityColor, (hovered || selected) ? 0xFFFFFFFF : 0xFFDDDDDD, 0.35f);
            dark = mixColor(rarityColor, 0xFF000000, 0.35f);
        } else {
            light = (hovered || selected) ? GOLD_HOVER_LIGHT : GOLD_LIGHT;
            dark = (hovered || selected) ? GOLD_HOVER_DARK : GOLD_DARK;
        }

        g.fill(x, y, x + w, y + 1, light);           // top
        g.fill(x, y, x + 1, y + h, light);           // left
        g.fill(x, y + h - 1, x + w, y + h, dark);    // bottom
        g.fill(x + w - 1, y, x + w, y + h, dark);    // right

        if (selected) {
            int selLight = rarityColor != null ? light : GOLD_HOVER_LIGHT;
            g.fill(x + 1, y + 1, x + w - 1, y + 2, selLight);
            g.fill(x + 1, y + 1, x + 2, y + h - 1, selLight);
        }
    }

    /** Blends {@code t} of {@code mix} into {@code base} (ARGB ints). */
    private static int mixColor(int base, int mix, float t) {
        int ba = base >> 24 & 0xFF, br = base >> 16 & 0xFF, bg = base >> 8 & 0xFF, bb = base & 0xFF;
        int ma = mix >> 24 & 0xFF, mr = mix >> 16 & 0xFF, mg = mix >> 8 & 0xFF, mb = mix & 0xFF;
        int a = (int) (ba + (ma - ba) * t), r = (int) (br + (mr - br) * t);
        int g = (int) (bg + (mg - bg) * t), b = (int) (bb + (mb - bb) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Let MenuQoL close the menu on its close keys or on the equipment keybinding.
        if (MenuQoL.closeKeys(this, keyCode, scanCode,
                KeyBindings.KEY_EQUIPMENT)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
