package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.accessory.AccessoryInstance;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.AccessorySlot;
import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.ModItems;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.client.ClientLevelData;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.network.AccessoryActionPacket;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * Fullscreen accessory equipment screen ({@code gui/equipment_full.png}
 * is the decorative background):
 *
 * <ul>
 *   <li><b>Left</b> — "Инвентарь аксессуаров" grid scanning the player's main
 *       inventory for {@link AccessoryItem}s; drag/click/shift-click to pick
 *       items up; the selected one shows upgrade + unequip actions at bottom-center.</li>
 *   <li><b>Center</b> — player model with the accessory slots placed at each
 *       slot's layout coordinates around it.</li>
 *   <li><b>Right</b> — character stats (level + bonuses from equipped
 *       accessories).</li>
 * </ul>
 *
 * UI interactions:
 * <ul>
 *   <li>Click inventory item → selected state</li>
 *   <li>Shift-click inventory item → equip into the first empty compatible slot,
 *       otherwise the first compatible slot</li>
 *   <li>Drag inventory item onto equipment slot → equip</li>
 *   <li>Click equip slot with selection → equip into that specific slot</li>
 *   <li>Click filled slot without selection → select that equipped item</li>
 *   <li>Shift-click equipped item → unequip</li>
 *   <li>Drag equipped item out → unequip</li>
 *   <li>Upgrade button → server UPGRADE packet for selected item</li>
 * </ul>
 */
public class EquipmentScreen extends Screen {

    // ---- Textures -----

    private static final ResourceLocation GUI_TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/equipment_full.png");

    // ---- Theme -----

    private static final int GOLD_LIGHT = 0xFFF0D68A;
    private static final int GOLD_DARK = 0xFF6E4E17;
    private static final int GOLD_HOVER_LIGHT = 0xFFFFF0BE;
    private static final int GOLD_HOVER_DARK = 0xFFAD7E22;
    private static final int PANEL_FILL = 0xCC15131C;

    // ---- Layout fractions (0..1 of screen width / height) -----

    // Player model centered on screen
    private static final float MODEL_CENTER_X = 0.50f;
    private static final float MODEL_CENTER_Y = 0.50f;
    private static final float MODEL_SIZE = 0.16f;

    // Left inventory grid
    private static final float LEFT_GRID_X = 0.045f;
    private static final float LEFT_GRID_Y = 0.10f;
    private static final float LEFT_GRID_W = 0.20f;
    private static final float LEFT_GRID_H = 0.80f;
    private static final int LEFT_GRID_COLUMNS = 4;
    // Right stats panel
    private static final float RIGHT_PANEL_X = 0.75f;
    private static final float RIGHT_PANEL_Y = 0.08f;
    private static final float RIGHT_PANEL_H = 0.75f;

    // Equipment slot button size; positions come from each slot's layout coordinates.
    private static final float SLOT_SIZE = 0.045f;

    // Action / selected-info block beneath the model
    private static final float ACTION_PANEL_X = 0.30f;
    private static final float ACTION_PANEL_Y = 0.90f;

    // ---- State -----

    private final List<SlotButton> slotButtons = new ArrayList<>();
    private final List<InventoryButton> inventoryButtons = new ArrayList<>();
    private int selectedInventoryIndex = -1;
    private AccessorySlot selectedFromSlot = null;
    private ItemStack pendingTooltipStack = ItemStack.EMPTY;
    private Component pendingTooltipText = null;

    // Drag handling
    private boolean armedDrag = false;
    private boolean isDragging = false;
    private int dragFromInventoryIndex = -1;
    private AccessorySlot dragFromSlot = null;
    private double dragStartX, dragStartY;
    private double dragCurrentX, dragCurrentY;
    private static final double DRAG_THRESHOLD = 5;

    private Button upgradeButton;
    private Button unequipButton;

    // ---- Static instance access for refresh callbacks -----

    private static EquipmentScreen currentInstance;

    public static void refreshIfOpen(UUID playerUUID) {
        var mc = Minecraft.getInstance();
        if (currentInstance != null && mc.player != null) {
            // Only refresh if the given player is the local player
            if (mc.player.getUUID().equals(playerUUID)) {
                currentInstance.rebuild();
            }
        }
    }

    // ---- Lifecycle -----

    public EquipmentScreen() {
        super(Component.translatable("gui.sealedsouls.equipment.title"));
    }

    // Width/height shortcuts
    private int sw() {
        return width;
    }

    private int sh() {
        return height;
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

    @Override
    protected void init() {
        super.init();
        currentInstance = this;
        rebuild();
    }

    @Override
    public void removed() {
        if (currentInstance == this) currentInstance = null;
        super.removed();
    }

    /** Clear and re-create widgets (call on selection change / after server inventory mutations). */
    private void rebuild() {
        for (SlotButton b : slotButtons) removeWidget(b);
        slotButtons.clear();
        for (InventoryButton b : inventoryButtons) removeWidget(b);
        inventoryButtons.clear();
        if (upgradeButton != null) removeWidget(upgradeButton);
        if (unequipButton != null) removeWidget(unequipButton);

        var mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // ---- Equipment slot buttons (around the player model) ----------
        int size = Math.max(16, fw(SLOT_SIZE));
        for (AccessorySlot slot : AccessorySlot.values()) {
            int cx = (int) (slot.getLayoutX() * sw());
            int cy = (int) (slot.getLayoutY() * sh());
            SlotButton btn = new SlotButton(cx - size / 2, cy - size / 2, size, size, slot);
            addRenderableWidget(btn);
            slotButtons.add(btn);
        }

        // ---- Inventory accessory list ----------------------------------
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
            if (y > fy(LEFT_GRID_Y + LEFT_GRID_H)) break; // clip to panel
            InventoryButton btn = new InventoryButton(x, y, cellSize - 2, cellSize - 2, invIndex);
            addRenderableWidget(btn);
            inventoryButtons.add(btn);
        }

        // ---- Action buttons (upgrade / unequip) -----------------------
        AccessoryInstance selected = getSelectedInstance();
        upgradeButton = Button.builder(Component.translatable("gui.sealedsouls.button.upgrade"), b -> onUpgrade()).bounds(fx(ACTION_PANEL_X), fy(ACTION_PANEL_Y), fw(0.14f), fh(0.05f)).build();
        upgradeButton.active = selected != null;
        upgradeButton.visible = selected != null;
        addRenderableWidget(upgradeButton);

        unequipButton = Button.builder(Component.translatable("gui.sealedsouls.button.unequip"), b -> onUnequip()).bounds(fx(ACTION_PANEL_X - 0.11f), fy(ACTION_PANEL_Y), fw(0.10f), fh(0.05f)).build();
        unequipButton.visible = selectedFromSlot != null;
        addRenderableWidget(unequipButton);
    }

    private static List<Integer> findAccessorySlots(Player player) {
        List<Integer> result = new ArrayList<>();
        var items = player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItem() instanceof AccessoryItem) {
                result.add(i);
            }
        }
        return result;
    }

    /** Returns the currently selected instance (for action info display). */
    private AccessoryInstance getSelectedInstance() {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        if (selectedFromSlot != null) {
            return ClientAccessoryData.getEquipped(mc.player.getUUID(), selectedFromSlot);
        }
        if (selectedInventoryIndex >= 0) {
            ItemStack stack = mc.player.getInventory().getItem(selectedInventoryIndex);
            return AccessoryItem.readInstance(stack);
        }
        return null;
    }

    // ---- Interactions -----

    private void selectInventoryItem(int invIndex) {
        selectedInventoryIndex = invIndex;
        selectedFromSlot = null;
        rebuild();
    }

    private void selectEquippedItem(AccessorySlot slot) {
        selectedInventoryIndex = -1;
        selectedFromSlot = slot;
        rebuild();
    }

    private void clearSelection() {
        selectedInventoryIndex = -1;
        selectedFromSlot = null;
        rebuild();
    }

    private void onSlotClicked(AccessorySlot slot) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        UUID uuid = mc.player.getUUID();
        AccessoryInstance equippedHere = ClientAccessoryData.getEquipped(uuid, slot);

        // CASE 1: inventory item is selected → equip directly into this slot
        if (selectedInventoryIndex >= 0 && selectedFromSlot == null) {
            ItemStack stack = mc.player.getInventory().getItem(selectedInventoryIndex);
            if (stack.getItem() instanceof AccessoryItem accItem && slot.accepts(accItem.getSlotGroup())) {
                PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.EQUIP, selectedInventoryIndex, slot));
                clearSelection();
            }
            return;
        }

        // CASE 2: no inventory selection
        if (equippedHere != null) {
            // Select the equipped item (show action buttons) — pickup semantics
            // are handled by drag, not click.
            selectEquippedItem(slot);
        } else {
            // Empty slot, no selection → just clear
            clearSelection();
        }
    }

    private void onSlotShiftClicked(AccessorySlot slot) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        AccessoryInstance equippedHere = ClientAccessoryData.getEquipped(mc.player.getUUID(), slot);
        if (equippedHere == null) return;
        // Shift-click: immediately unequip → back to inventory
        PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.UNEQUIP, -1, slot));
        clearSelection();
    }

    private void onInventoryShiftClicked(int inventoryIndex) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ItemStack stack = mc.player.getInventory().getItem(inventoryIndex);
        if (stack.getItem() instanceof AccessoryItem accItem) {
            UUID uuid = mc.player.getUUID();
            AccessorySlotGroup group = accItem.getSlotGroup();
            // Find an empty slot accepting this group; if all full, use the
            // first compatible slot.
            AccessorySlot targetEmpty = null;
            AccessorySlot targetAny = null;
            for (AccessorySlot candidate : AccessorySlot.values()) {
                if (!candidate.accepts(group)) continue;
                if (targetAny == null) targetAny = candidate;
                if (ClientAccessoryData.getEquipped(uuid, candidate) == null) {
                    targetEmpty = candidate;
                    break;
                }
            }
            AccessorySlot target = targetEmpty != null ? targetEmpty : targetAny;
            if (target == null) return;
            PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.EQUIP, inventoryIndex, target));
            clearSelection();
        }
    }

    private void onUpgrade() {
        if (selectedFromSlot != null) {
            PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.UPGRADE, -1, selectedFromSlot));
        } else if (selectedInventoryIndex >= 0) {
            PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.UPGRADE, selectedInventoryIndex, null));
        }
    }

    private void onUnequip() {
        if (selectedFromSlot == null) return;
        PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.UNEQUIP, -1, selectedFromSlot));
        clearSelection();
    }

    // ---- Rendering -----

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty — the GUI texture is painted manually in render().
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Nothing to draw until the screen has been initialised.
        if (font == null || minecraft == null) return;

        renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Decor texture (stretches over full screen)
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, GUI_TEXTURE);
        guiGraphics.blit(GUI_TEXTURE, 0, 0, 0, 0, width, height, width, height);
        RenderSystem.disableBlend();

        // Title centered at top
        guiGraphics.drawCenteredString(font, "Экипировка", fx(0.5f), fy(0.02f), 0xFFFFFF);

        // Player model
        renderPlayerModel(guiGraphics, fx(MODEL_CENTER_X), fy(MODEL_CENTER_Y), Math.min(fw(MODEL_SIZE), fh(MODEL_SIZE)), mouseX, mouseY);

        // ---- Static labels + widgets ----
        pendingTooltipStack = ItemStack.EMPTY;
        pendingTooltipText = null;
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Left panel title
        renderInventoryLabel(guiGraphics);
        // Right stats panel
        renderStatsPanel(guiGraphics);
        // Selected item info panel (only when something is selected)
        renderSelectedInfo(guiGraphics);

        // ---- Tooltips -----
        if (!isDragging) {
            if (!pendingTooltipStack.isEmpty()) {
                guiGraphics.renderTooltip(font, pendingTooltipStack, mouseX, mouseY);
            } else if (pendingTooltipText != null) {
                guiGraphics.renderTooltip(font, pendingTooltipText, mouseX, mouseY);
            }
        }

        // Drag ghost icon (drawn last — plus translated z for reliable on-top)
        if (isDragging) {
            renderDragIcon(guiGraphics);
        }
    }

    /**
     * Draws an item stack icon at the current cursor position while dragging,
     * translated forward in z so it sits on top of everything else.
     */
    private void renderDragIcon(GuiGraphics guiGraphics) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;

        ItemStack dragStack = ItemStack.EMPTY;
        if (dragFromInventoryIndex >= 0) {
            dragStack = mc.player.getInventory().getItem(dragFromInventoryIndex);
        } else if (dragFromSlot != null) {
            AccessoryInstance instance = ClientAccessoryData.getEquipped(mc.player.getUUID(), dragFromSlot);
            if (instance != null) {
                dragStack = new ItemStack(ModItems.getItem(instance.getSlotGroup(), instance.getFocus()));
                AccessoryItem.writeInstance(dragStack, instance);
            }
        }
        if (dragStack.isEmpty()) return;

        int iconX = (int) dragCurrentX - 8;
        int iconY = (int) dragCurrentY - 8;

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0, 0.0, 400.0);
        guiGraphics.renderItem(dragStack, iconX, iconY);
        guiGraphics.pose().popPose();
    }

    /** Find the SlotButton under given mouse position (for drop targets). */
    private SlotButton findSlotButtonAt(double mouseX, double mouseY) {
        for (SlotButton btn : slotButtons) {
            if (btn.isMouseOver(mouseX, mouseY)) return btn;
        }
        return null;
    }

    /** Find the InventoryButton under given mouse position (for drag source). */
    private InventoryButton findInventoryButtonAt(double mouseX, double mouseY) {
        for (InventoryButton btn : inventoryButtons) {
            if (btn.isMouseOver(mouseX, mouseY)) return btn;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) { // left button only
            // Inventory button press → arm drag (don't select yet)
            InventoryButton invBtn = findInventoryButtonAt(mouseX, mouseY);
            if (invBtn != null && invBtn.hasDraggableItem()) {
                armedDrag = true;
                isDragging = false;
                dragFromInventoryIndex = invBtn.inventoryIndex;
                dragFromSlot = null;
                dragCurrentX = dragStartX = mouseX;
                dragCurrentY = dragStartY = mouseY;
                return true;
            }
            // Equipped slot press → arm drag
            SlotButton slotBtn = findSlotButtonAt(mouseX, mouseY);
            if (slotBtn != null && slotBtn.hasEquippedItem()) {
                armedDrag = true;
                isDragging = false;
                dragFromSlot = slotBtn.slot;
                dragFromInventoryIndex = -1;
                dragCurrentX = dragStartX = mouseX;
                dragCurrentY = dragStartY = mouseY;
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
                if (Math.abs(mouseX - dragStartX) > DRAG_THRESHOLD || Math.abs(mouseY - dragStartY) > DRAG_THRESHOLD) {
                    isDragging = true;
                }
            }
            return true; // consume the event while dragging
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
                // Treat as simple click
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

    /** Resolve drop target when drag ends. */
    private void performDrop(double mouseX, double mouseY) {
        SlotButton targetSlot = findSlotButtonAt(mouseX, mouseY);
        findInventoryButtonAt(mouseX, mouseY);

        if (dragFromInventoryIndex >= 0) {
            // Dragging from inventory
            if (targetSlot != null) {
                // Equip into the target slot
                var mc = Minecraft.getInstance();
                if (mc.player == null) return;
                ItemStack stack = mc.player.getInventory().getItem(dragFromInventoryIndex);
                if (stack.getItem() instanceof AccessoryItem accItem && targetSlot.slot.accepts(accItem.getSlotGroup())) {
                    PacketDistributor.sendToServer(new AccessoryActionPacket(AccessoryActionPacket.Action.EQUIP, dragFromInventoryIndex, targetSlot.slot));
                    clearSelection();
                }
            }
            // If dropped outside any slot: cancel (no operation)
        } else if (dragFromSlot != null) {
            // Dragging from an equipped slot
            if (targetSlot == null) {
                // Dropped in empty space → unequip
                onSlotShiftClicked(dragFromSlot);
            }
            // If dropped on another equipment slot: no-op
        }
    }

    /**
     * Small static label at top of the left inventory panel.
     */
    private void renderInventoryLabel(GuiGraphics guiGraphics) {
        guiGraphics.drawString(font, "Инвентарь аксессуаров", fx(LEFT_GRID_X), fy(LEFT_GRID_Y) - 12, GOLD_LIGHT, false);
    }

    /**
     * Right stats panel — shows character level + aggregated accessory bonuses.
     */
    private void renderStatsPanel(GuiGraphics guiGraphics) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        UUID uuid = mc.player.getUUID();

        int x = fx(RIGHT_PANEL_X);
        int y = fy(RIGHT_PANEL_Y);
        guiGraphics.drawString(font, "Характеристики", x, y, GOLD_LIGHT, false);
        y += 12;

        int lvl = ClientLevelData.getLevel(uuid);
        guiGraphics.drawString(font, "Ур: " + lvl, x, y, 0xFFFFFF, false);
        y += 14;

        guiGraphics.drawString(font, "§7Бонусы от аксессуаров:", x, y, 0xAAAAAA, false);
        y += 12;

        Map<StatType, Double> totals = new LinkedHashMap<>();
        for (AccessoryInstance instance : ClientAccessoryData.getEquipped(uuid).values()) {
            for (StatType stat : instance.allAffectedStats()) {
                double contribution = instance.getTotalContribution(stat);
                totals.merge(stat, contribution, Double::sum);
            }
        }

        if (totals.isEmpty()) {
            guiGraphics.drawString(font, "Нет надетых предметов", x, y, 0x777777, false);
            return;
        }

        for (Map.Entry<StatType, Double> entry : totals.entrySet()) {
            if (Math.abs(entry.getValue()) < 0.0001) continue;
            String sign = entry.getValue() >= 0 ? "+" : "";
            int color = entry.getValue() >= 0 ? 0x66FF66 : 0xFF6666;
            guiGraphics.drawString(font, Component.translatable(entry.getKey().getTranslationKey()).getString() + ": " + sign + String.format("%.2f", entry.getValue()), x, y, color, false);
            y += 10;
            if (y > fy(RIGHT_PANEL_Y) + fh(RIGHT_PANEL_H)) break;
        }
    }

    /**
     * Bottom-center area shows info about the currently selected item (if any) —
     * name, rarity, upgrade cost. Action buttons sit below this.
     */
    private void renderSelectedInfo(GuiGraphics guiGraphics) {
        AccessoryInstance instance = getSelectedInstance();
        if (instance == null) return;

        int x = fx(ACTION_PANEL_X);
        int y = fy(ACTION_PANEL_Y - 0.07f);
        String title = instance.getFocus().getRuName() + " (" + instance.getSlotGroup().getRuName() + ") +" + instance.getUpgradeLevel();
        guiGraphics.drawString(font, title, x, y, instance.getRarity().getColor(), false);
        String rarityPart = instance.getRarity().getRuName() + " T" + instance.getRarity().getTier() + "  |  Стоимость улучшения: ";
        String essencePart = "\u2726 " + instance.getUpgradeCost();
        guiGraphics.drawString(font, rarityPart, x, y + 11, instance.getRarity().getColor(), false);
        guiGraphics.drawString(font, essencePart, x + font.width(rarityPart), y + 11, 0xFFAA44, false);
    }

    /**
     * Renders the player entity following the mouse, like the vanilla inventory
     * character, via `EntityRenderDispatcher` inside a scissor rect, then clears
     * the depth buffer so subsequent 2D draws (slot buttons, labels, tooltips)
     * paint on top of the model instead of z-fighting with the 3D geometry.
     */
    private void renderPlayerModel(GuiGraphics guiGraphics, float centerX, float centerY, float size, int mouseX, int mouseY) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        if (player == null) return;

        float yawAngle = (float) Math.atan((centerX - mouseX) / 40.0f);
        float pitchAngle = (float) Math.atan((centerY - mouseY) / 40.0f);

        // Clip to scissor — prevents the rotating model from
        // drawing outside its panel frame.
        int scissorX1 = (int) (centerX - size);
        int scissorY1 = (int) (centerY - size);
        int scissorX2 = (int) (centerX + size);
        int scissorY2 = (int) (centerY + size);
        guiGraphics.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);

        Quaternionf quaternionf = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf pitchRotation = new Quaternionf().rotateX(pitchAngle * 20.0f * ((float) Math.PI / 180));
        quaternionf.mul(pitchRotation);

        // Save player's look state so we can restore after rendering
        float savedYBodyRot = player.yBodyRot;
        float savedYRot = player.getYRot();
        float savedXRot = player.getXRot();
        float savedYHeadRotO = player.yHeadRotO;
        float savedYHeadRot = player.yHeadRot;

        // Apply yaw/pitch tilt toward mouse
        player.yBodyRot = 180.0f + yawAngle * 20.0f;
        player.setYRot(180.0f + yawAngle * 40.0f);
        player.setXRot(-pitchAngle * 20.0f);
        player.yHeadRot = player.getYRot();
        player.yHeadRotO = player.getYRot();

        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(centerX, centerY, 1050.0);
        float scaleValue = size / player.getScale();
        guiGraphics.pose().scale(scaleValue, scaleValue, -scaleValue);

        float yOffset = 0.0625f;
        float playerScale = player.getScale();
        Vector3f offset = new Vector3f(0.0f, player.getBbHeight() / 2.0f + yOffset * playerScale, 0.0f);
        guiGraphics.pose().translate(offset.x, offset.y, offset.z);
        guiGraphics.pose().mulPose(quaternionf);

        Lighting.setupForEntityInInventory();

        var entityRenderDispatcher = mc.getEntityRenderDispatcher();
        entityRenderDispatcher.overrideCameraOrientation(pitchRotation.conjugate(new Quaternionf()).rotateY((float) Math.PI));
        entityRenderDispatcher.setRenderShadow(false);

        RenderSystem.runAsFancy(() -> {
            entityRenderDispatcher.render(player, 0.0, 0.0, 0.0, 0.0f, 1.0f, guiGraphics.pose(), guiGraphics.bufferSource(), 15728880);
        });
        // Flush the entity into the main color target
        guiGraphics.flush();

        entityRenderDispatcher.setRenderShadow(true);
        guiGraphics.pose().popPose();

        Lighting.setupFor3DItems();

        // Clear the depth buffer after the 3D draw so the subsequent 2D GUI
        // pass (slot buttons, text, tooltips) sort above the entity instead
        // of being culled by its depth values.
        RenderSystem.disableDepthTest();
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // Restore player look state
        player.yBodyRot = savedYBodyRot;
        player.setYRot(savedYRot);
        player.setXRot(savedXRot);
        player.yHeadRotO = savedYHeadRotO;
        player.yHeadRot = savedYHeadRot;

        guiGraphics.disableScissor();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void handleDelayedNarration() {
        if (minecraft == null) return;
        super.handleDelayedNarration();
    }

    // ==================================================================
    // Inner button classes (nested so they can access outer EquipmentScreen).
    // Non-static because they reference the outer instance for click handlers.
    // ==================================================================

    /**
     * Equipment-slot button around the player model. Renders a gold-frame
     * cell, displays the equipped item's ItemStack icon + rarity tint, and
     * shows a short group abbreviation when empty. Left-click selects /
     * equips; shift-click unequips immediately.
     */
    private class SlotButton extends Button {
        private final AccessorySlot slot;

        public SlotButton(int x, int y, int w, int h, AccessorySlot slot) {
            super(x, y, w, h, Component.literal(""), b -> {
            }, Button.DEFAULT_NARRATION);
            this.slot = slot;
        }

        boolean hasEquippedItem() {
            var mc = Minecraft.getInstance();
            if (mc.player == null) return false;
            return ClientAccessoryData.getEquipped(mc.player.getUUID(), slot) != null;
        }

        @Override
        public void onPress() {
            if (Screen.hasShiftDown()) {
                onSlotShiftClicked(slot);
            } else {
                onSlotClicked(slot);
            }
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            var mc = Minecraft.getInstance();
            UUID uuid = mc.player != null ? mc.player.getUUID() : null;
            AccessoryInstance equipped = uuid != null ? ClientAccessoryData.getEquipped(uuid, slot) : null;
            boolean isSelected = equipped != null && slot == selectedFromSlot;
            Integer rarityColor = equipped != null ? (0xFF000000 | equipped.getRarity().getColor()) : null;

            drawGoldSlot(guiGraphics, getX(), getY(), width, height, isHovered(), isSelected, rarityColor);

            ItemStack iconStack = ItemStack.EMPTY;
            if (equipped != null) {
                iconStack = new ItemStack(ModItems.getItem(equipped.getSlotGroup(), equipped.getFocus()));
                AccessoryItem.writeInstance(iconStack, equipped);
                int iconX = getX() + (width - 16) / 2;
                int iconY = getY() + (height - 16) / 2;
                guiGraphics.renderItem(iconStack, iconX, iconY);
                if (equipped.getRarity().getTier() >= Rarity.LEGENDARY.getTier()) {
                    guiGraphics.renderItemDecorations(font, iconStack, iconX, iconY);
                }
                guiGraphics.fill(getX() + 3, getY() + height - 3, getX() + width - 3, getY() + height - 1, rarityColor);
                if (equipped.getUpgradeLevel() > 0) {
                    guiGraphics.drawString(font, "+" + equipped.getUpgradeLevel(), getX() + 2, getY() + 2, 0xFFFFFF, true);
                }
            } else {
                guiGraphics.drawCenteredString(font, slotAbbreviation(slot.getGroup()), getX() + width / 2, getY() + height / 2 - 4, 0x8A7C55);
            }

            if (isHovered()) {
                if (equipped != null) {
                    pendingTooltipStack = iconStack;
                    pendingTooltipText = null;
                } else {
                    pendingTooltipStack = ItemStack.EMPTY;
                    pendingTooltipText = Component.literal(slot.getRuName() + " (пусто)");
                }
            }
        }
    }

    /**
     * Inventory-panel button that mirrors one {@link AccessoryItem} from the
     * player's main inventory. Same drawing primitive as {@link SlotButton}
     * so the two grids look consistent.
     */
    private class InventoryButton extends Button {
        private final int inventoryIndex;

        public InventoryButton(int x, int y, int w, int h, int inventoryIndex) {
            super(x, y, w, h, Component.literal(""), b -> {
            }, Button.DEFAULT_NARRATION);
            this.inventoryIndex = inventoryIndex;
        }

        boolean hasDraggableItem() {
            var mc = Minecraft.getInstance();
            if (mc.player == null) return false;
            return mc.player.getInventory().getItem(inventoryIndex).getItem() instanceof AccessoryItem;
        }

        @Override
        public void onPress() {
            if (Screen.hasShiftDown()) {
                onInventoryShiftClicked(inventoryIndex);
            } else {
                selectInventoryItem(inventoryIndex);
            }
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            var mc = Minecraft.getInstance();
            if (mc.player == null) return;
            ItemStack stack = mc.player.getInventory().getItem(inventoryIndex);
            if (!(stack.getItem() instanceof AccessoryItem)) return;
            AccessoryInstance instance = AccessoryItem.readInstance(stack);
            if (instance == null) return;

            boolean isSelected = inventoryIndex == selectedInventoryIndex;
            int rarityColor = 0xFF000000 | instance.getRarity().getColor();
            drawGoldSlot(guiGraphics, getX(), getY(), width, height, isHovered(), isSelected, rarityColor);

            int iconX = getX() + (width - 16) / 2;
            int iconY = getY() + (height - 16) / 2;
            guiGraphics.renderItem(stack, iconX, iconY);
            guiGraphics.fill(getX() + 3, getY() + height - 3, getX() + width - 3, getY() + height - 1, rarityColor);
            if (instance.getUpgradeLevel() > 0) {
                guiGraphics.drawString(font, "+" + instance.getUpgradeLevel(), getX() + 2, getY() + 2, 0xFFFFFF, true);
            }
            if (isHovered()) {
                pendingTooltipStack = stack;
                pendingTooltipText = null;
            }
        }
    }

    // ==================================================================
    // Statics
    // ==================================================================

    private static void drawGoldSlot(GuiGraphics guiGraphics, int x, int y, int w, int h, boolean hovered, boolean selected, Integer rarityColor) {
        guiGraphics.fill(x, y, x + w, y + h, PANEL_FILL);
        int light, dark;
        if (rarityColor != null) {
            light = mixColor(rarityColor, (!hovered && !selected) ? 0xFFDDDDDD : 0xFFFFFFFF, 0.35f);
            dark = mixColor(rarityColor, 0xFF000000, 0.35f);
        } else {
            light = (hovered || selected) ? GOLD_HOVER_LIGHT : GOLD_LIGHT;
            dark = (hovered || selected) ? GOLD_HOVER_DARK : GOLD_DARK;
        }
        guiGraphics.fill(x, y, x + w, y + 1, light);
        guiGraphics.fill(x, y, x + 1, y + h, light);
        guiGraphics.fill(x, y + h - 1, x + w, y + h, dark);
        guiGraphics.fill(x + w - 1, y, x + w, y + h, dark);

        if (selected) {
            int selLight = rarityColor != null ? light : GOLD_HOVER_LIGHT;
            guiGraphics.fill(x + 1, y + 1, x + w - 1, y + 2, selLight);
            guiGraphics.fill(x + 1, y + 1, x + 2, y + h - 1, selLight);
        }
    }

    private static int mixColor(int base, int mix, float t) {
        int baseA = (base >> 24) & 0xFF, baseR = (base >> 16) & 0xFF, baseG = (base >> 8) & 0xFF, baseB = base & 0xFF;
        int mixA = (mix >> 24) & 0xFF, mixR = (mix >> 16) & 0xFF, mixG = (mix >> 8) & 0xFF, mixB = mix & 0xFF;
        int a = (int) (baseA + (mixA - baseA) * t);
        int r = (int) (baseR + (mixR - baseR) * t);
        int g = (int) (baseG + (mixG - baseG) * t);
        int b = (int) (baseB + (mixB - baseB) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Short abbreviation shown on an empty equipment slot.
     */
    private static String slotAbbreviation(AccessorySlotGroup group) {
        return switch (group) {
            case HEAD -> "Гол";
            case EARS -> "Ух";
            case NECK -> "Ож";
            case SHOULDERS -> "Пл";
            case RING -> "Кл";
            case GLOVES -> "Пч";
            case ARTIFACT -> "Арт";
        };
    }
}
