/*
 * Runs a client-side level-up menu that shows the player's essence, level and free points, a
 * scrollable list of stats, and a player model that turns toward the mouse. Each visible row has a
 * left box for queuing points with plus and minus and a right box with the stat's computed value.
 * Queued points live only in pendingStats and pendingPoints until Confirm or Level Up sends one
 * LevelUpPacket per point, while Undo drops them without sending anything. Every position is a
 * fraction of the current screen size, resolved through fx, fy, fw and fh each time it is used.
 * render eases the scroll offset toward the target set by the wheel or the scroll bars, and
 * rebuilds the stat rows while it moves.
 */
package com.lanletix.sealedsouls.client.gui;

import com.lanletix.sealedsouls.client.KeyBindings;
import com.lanletix.sealedsouls.gear.GearInstance;
import com.lanletix.sealedsouls.gear.GearManager;
import com.lanletix.sealedsouls.level.StatType;
import com.lanletix.sealedsouls.network.LevelUpPacket;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * All layout comes from the fractional constants below, so the same values scale to any window
 * size; the row widgets are inner classes that read this screen's pending state directly.
 */
public class LevelUpScreen extends Screen implements MenuQoL.ModMenu {

    /**
     * Every texture is drawn with its texture size set equal to the drawn size, so each image is
     * stretched to fill its box whatever its real pixel size.
     */
    private static final ResourceLocation GUI_TEXTURE = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/level_up_full.png");
    private static final ResourceLocation CHAR_TEXT_BOX_L = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/char_text_box_l.png");
    private static final ResourceLocation CHAR_TEXT_BOX_R = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/char_text_box_r.png");
    private static final ResourceLocation SCROLL_BAR = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/scroll_bar.png");
    private static final ResourceLocation SCROLL_THUMB = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/scroll_thumb.png");
    private static final ResourceLocation BUTTON_NORMAL = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_normal.png");
    private static final ResourceLocation BUTTON_DISABLED = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_disabled.png");
    private static final ResourceLocation BUTTON_PLUS = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_plus.png");
    private static final ResourceLocation BUTTON_MINUS = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_minus.png");
    
    /**
     * Copied from width and height in the constructor and in init; the layout helpers read width
     * and height directly rather than these fields.
     */
    private int guiWidth, guiHeight;

    // ----- ЕДИНАЯ НАСТРОЙКА РАЗМЕРОВ (в процентах от экрана) -----
    private static final float ESSENCE_LABEL_X = 0.421875F;
    /**
     * Each value is multiplied by the screen width (X, W) or height (Y, H) and truncated; for
     * example, 0.421875 on a 640-wide screen gives x = 270.
     */
    private static final float ESSENCE_LABEL_Y = 0.10555556F;

    private static final float LEVEL_LABEL_X = 0.425F;
    private static final float LEVEL_LABEL_Y = 0.16111112F;
    private static final float POINTS_LABEL_X = 0.425F;
    private static final float POINTS_LABEL_Y = 0.21666667F;
    
    private static final float SCROLL_WIDTH = 0.009375F;
    /**
     * The thumb has its own width and height fractions and is centred horizontally inside
     * whichever bar it is drawn on.
     */
    private static final float THUMB_WIDTH = 0.009375F;
    private static final float THUMB_HEIGHT = 0.025F;
    
    /**
     * The two bars, one left of the stat boxes and one right of them, show and set the same scroll
     * offset.
     */
    private static final float SCROLL_1_X = 0.025F;
    private static final float SCROLL_1_Y = 0.09F;
    private static final float SCROLL_1_W = 0.009375F;
    private static final float SCROLL_1_H = 0.75F;
    
    private static final float SCROLL_2_X = 0.72F;
    private static final float SCROLL_2_Y = 0.09F;
    private static final float SCROLL_2_W = 0.009375F;
    private static final float SCROLL_2_H = 0.75F;
    
    /**
     * Row i of the left column starts at 0.15 + i × (0.045 + 0.005) of the height, so with 14 rows
     * the last one starts at 0.80 and ends at 0.845, above the bottom buttons at 0.87.
     */
    private static final float LEFT_BOX_X = 0.045F;
    private static final float LEFT_BOX_Y = 0.15F;
    private static final float LEFT_BOX_W = 0.18F;
    private static final float LEFT_BOX_H = 0.045F;
    private static final float LEFT_BOX_OFFSET = 0.005F;
    /**
     * Horizontal strip, as fractions of the screen width, where a stat's current level number is
     * centred in each left row.
     */
    private static final float LEFT_NUMBER_X = 0.1625F;
    private static final float LEFT_NUMBER_W = 0.0625F;
    
    private static final float RIGHT_BOX_X = 0.74F;
    private static final float RIGHT_BOX_Y = 0.15F;
    private static final float RIGHT_BOX_W = 0.21F;
    private static final float RIGHT_BOX_H = 0.045F;
    private static final float RIGHT_BOX_OFFSET = 0.005F;
    
    /**
     * Anchor point for the model; render lifts it by a quarter of the model height plus 100 pixels
     * before drawing.
     */
    private static final float MODEL_FOOT_X = 0.4984375F;
    private static final float MODEL_FOOT_Y = 0.9444444F;
    private static final float MODEL_W = 0.16875F;
    private static final float MODEL_H = 0.5277778F;
    
    /**
     * Undo, Level Up and Confirm sit side by side at 0.35, 0.45 and 0.55, each 0.10 wide, so
     * together they span 0.35 to 0.65 of the width.
     */
    private static final float BUTTON_UNDO_X = 0.35F;
    private static final float BUTTON_UNDO_Y = 0.87F;
    private static final float BUTTON_UNDO_W = 0.10F;
    private static final float BUTTON_UNDO_H = 0.06F;
    
    private static final float BUTTON_CONFIRM_X = 0.55F;
    private static final float BUTTON_CONFIRM_Y = 0.87F;
    private static final float BUTTON_CONFIRM_W = 0.10F;
    private static final float BUTTON_CONFIRM_H = 0.06F;
    
    private static final float BUTTON_LEVEL_UP_X = 0.45F;
    private static final float BUTTON_LEVEL_UP_Y = 0.87F;
    private static final float BUTTON_LEVEL_UP_W = 0.10F;
    private static final float BUTTON_LEVEL_UP_H = 0.06F;
    
    /**
     * These are absolute screen fractions, not offsets inside a row, and both lie right of the
     * left box, which ends at 0.225. The gap from the minus button's right edge (0.240625) to the
     * plus button (0.271875) holds the queued-points count.
     */
    private static final float PLUS_X = 0.271875F;
    private static final float MINUS_X = 0.23125F;
    private static final float PLUS_MINUS_W = 0.009375F; // 12/1280
    private static final float PLUS_MINUS_H = 0.027777778F; // 10/360
    // ----- КОНЕЦ НАСТРОЕК -----

    private float smoothScrollOffset = 0.0f;
    /**
     * Whole-row index that scrolling aims for; smoothScrollOffset eases toward it and is rounded
     * to choose the first visible stat.
     */
    private int targetScrollOffset = 0;
    /**
     * Number of stats minus visible rows, never below 0; for example, 20 stats would give
     * first-row indices 0 to 6.
     */
    private int maxScrollOffset = 0;
    /**
     * Holds every StatType in declaration order; this is the order shown on screen.
     */
    private final List<StatType> stats = new ArrayList<>();
    private final int visibleStats = 14;      // видимых строк
    /**
     * Fraction of the remaining distance covered per rendered frame, so the easing speed depends
     * on the frame rate.
     */
    private static final float SCROLL_SPEED = 0.15f;
    private boolean isDragging = false;
    /**
     * Set when a press starts on either bar and cleared on any mouse release; while it is set,
     * drags move the scroll target.
     */
    private boolean isScrollDragging = false;
    /**
     * Either 1 or 2: the bar on which the current drag started, so dragging keeps using that bar's
     * geometry.
     */
    private int activeScrollBar = 0;
    /**
     * Two widgets per visible row, left then right; they are kept here so they can be removed
     * before each rebuild.
     */
    private List<StatButton> statButtons = new ArrayList<>();
    /**
     * Last pointer position passed to render.
     */
    private int mouseX = 0;
    private int mouseY = 0;

    // Накопительные изменения
    private final Map<String, Integer> pendingStats = new HashMap<>();
    /**
     * pendingStats maps a stat id to the number of points queued for it, and pendingPoints is the
     * sum of those counts. The plus and minus handlers change both together, and Undo, Confirm and
     * Level Up clear both together.
     */
    private int pendingPoints = 0;

    /**
     * Only the stat list and scroll limit are final here; the buttons need a screen size and are
     * created in init.
     */
    public LevelUpScreen() {
        super(Component.translatable("gui.sealedsouls.level_up.title"));
        for (StatType stat : StatType.values()) stats.add(stat);
        // Computed once, because the stat list does not change after construction.
        this.maxScrollOffset = Math.max(0, stats.size() - visibleStats);
        this.guiWidth = this.width;
        this.guiHeight = this.height;
    }

    @Override
    protected void init() {
        super.init();
        this.guiWidth = this.width;
        this.guiHeight = this.height;
        createButtons();
    }

    /**
     * fx and fw compute the same value, as do fy and fh; the split only marks whether a position
     * or a size is meant. Truncation means 0.009375 × 1280 gives exactly 12.
     */
    private int sw() { return this.width; }
    private int sh() { return this.height; }
    private int fx(float percent) { return (int)(percent * sw()); }
    private int fy(float percent) { return (int)(percent * sh()); }
    private int fw(float percent) { return (int)(percent * sw()); }
    private int fh(float percent) { return (int)(percent * sh()); }

    /**
     * Synced free points minus those already queued; returns 0 when there is no client player,
     * which blocks any new queuing.
     */
    private int getAvailablePoints() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        return com.lanletix.sealedsouls.client.ClientLevelData.getPoints(mc.player.getUUID()) - pendingPoints;
    }

    /**
     * Removes stale stat rows first, then adds the three fixed buttons and rebuilds the rows; the
     * fixed buttons are added before the rows.
     */
    private void createButtons() {
        for (StatButton btn : statButtons) removeWidget(btn);
        statButtons.clear();

        addRenderableWidget(new SimpleButton(
                fx(BUTTON_UNDO_X), fy(BUTTON_UNDO_Y),
                fw(BUTTON_UNDO_W), fh(BUTTON_UNDO_H),
                Component.translatable("gui.sealedsouls.button.cancel"),
                button -> {
                    // Nothing was sent for queued points, so discarding them locally is the whole
                    // undo.
                    pendingStats.clear();
                    pendingPoints = 0;
                    updateStatButtons();
                }
        ));

        addRenderableWidget(new SimpleButton(
                fx(BUTTON_CONFIRM_X), fy(BUTTON_CONFIRM_Y),
                fw(BUTTON_CONFIRM_W), fh(BUTTON_CONFIRM_H),
                Component.translatable("gui.sealedsouls.button.confirm"),
                button -> {
                    // Each queued point becomes its own packet; for example, 3 points on one stat
                    // send 3 packets with that stat's id. The order across stats follows HashMap
                    // iteration, not click order. Afterwards the queue is emptied, so the
                    // displayed points again equal the synced ClientLevelData value.
                    if (!pendingStats.isEmpty()) {
                        for (var entry : pendingStats.entrySet()) {
                            String statId = entry.getKey();
                            int count = entry.getValue();
                            for (int i = 0; i < count; i++) {
                                PacketDistributor.sendToServer(new LevelUpPacket(statId));
                            }
                        }
                        pendingStats.clear();
                        pendingPoints = 0;
                        updateStatButtons();
                    }
                }
        ));

        // Level Up spends essence; with Shift held it asks for every level the current essence
        // covers, otherwise for just one.
        SimpleButton levelUpButton = new SimpleButton(
                fx(BUTTON_LEVEL_UP_X), fy(BUTTON_LEVEL_UP_Y),
                fw(BUTTON_LEVEL_UP_W), fh(BUTTON_LEVEL_UP_H),
                Component.translatable("gui.sealedsouls.button.level_up_short"),
                button -> {
                    // SHIFT — поднять сразу все доступные уровни
                    int levels = affordableLevels(Screen.hasShiftDown());
                    // Zero means even the next single level costs more than the synced essence, so
                    // only a notice with that cost is shown and no packet is sent.
                    if (levels <= 0) {
                        var m = Minecraft.getInstance();
                        if (m.player != null) {
                            long need = com.lanletix.sealedsouls.data.PlayerLevelData.costForLevel(
                                    com.lanletix.sealedsouls.client.ClientLevelData.getLevel(m.player.getUUID()));
                            MenuQoL.notice(Component.translatable("message.sealedsouls.level.not_enough_essence", need));
                        }
                        return;
                    }
                    // Queued stat points are sent before the level packets, in the same way
                    // Confirm sends them.
                    if (!pendingStats.isEmpty()) {
                        for (var entry : pendingStats.entrySet()) {
                            String statId = entry.getKey();
                            int cnt = entry.getValue();
                            for (int i = 0; i < cnt; i++) PacketDistributor.sendToServer(new LevelUpPacket(statId));
                        }
                        pendingStats.clear();
                        pendingPoints = 0;
                        updateStatButtons();
                    }
                    // One "level_up" packet per affordable level; for example, Shift with enough
                    // essence for 2 chained levels sends 2.
                    for (int i = 0; i < levels; i++) {
                        PacketDistributor.sendToServer(new LevelUpPacket("level_up"));
                    }
                }
        );
        // The tooltip is attached before the button is registered; Undo and Confirm get none.
        levelUpButton.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("gui.sealedsouls.level.level_up_tooltip")));
        addRenderableWidget(levelUpButton);

        // Runs after the fixed buttons, so the stat rows come after them in the widget list.
        updateStatButtons();
    }
    
    /**
     * Rebuilds the rows for the rounded eased offset: slot i sets the position and index = i +
     * offset picks the stat. For example, smoothScrollOffset 2.6 rounds to 3, so slot 0 shows
     * stats[3].
     */
    private void updateStatButtons() {
        for (StatButton btn : statButtons) removeWidget(btn);
        statButtons.clear();
        
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        int currentScroll = Math.round(smoothScrollOffset);

        for (int i = 0; i < Math.min(visibleStats, stats.size()); i++) {
            int index = i + currentScroll;
            // Stops early if fewer stats remain than there are slots.
            if (index >= stats.size()) break;
            StatType stat = stats.get(index);

            // Both boxes of a row use the same stat and the same slot index; only the column
            // constants differ.
            StatButton leftBtn = new StatButton(
                    fx(LEFT_BOX_X), fy(LEFT_BOX_Y + i * (LEFT_BOX_H + LEFT_BOX_OFFSET)),
                    fw(LEFT_BOX_W), fh(LEFT_BOX_H),
                    stat, true, i
            );
            addRenderableWidget(leftBtn);
            statButtons.add(leftBtn);

            // The right box is placed with its own constants but uses the same row spacing of 0.05
            // of the height.
            StatButton rightBtn = new StatButton(
                    fx(RIGHT_BOX_X), fy(RIGHT_BOX_Y + i * (RIGHT_BOX_H + RIGHT_BOX_OFFSET)),
                    fw(RIGHT_BOX_W), fh(RIGHT_BOX_H),
                    stat, false, i
            );
            addRenderableWidget(rightBtn);
            statButtons.add(rightBtn);
        }
    }

    /**
     * Left empty so no default background is drawn behind the menu; the full-screen texture drawn
     * in render covers the screen.
     */
    @Override
        public void renderBackground(@org.jetbrains.annotations.NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    // пусто
        }

    @Override
    public void render(@org.jetbrains.annotations.NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // font and minecraft are only available after init, so any earlier frame draws nothing.
        if (this.font == null || this.minecraft == null) return;
        // Kept for later use; the parameters are what the drawing below actually reads.
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Each frame moves 15% of the remaining gap; for example, from 0 toward 3 the offset goes
        // 0.45, 0.8325, about 1.158, and so on.
        float diff = targetScrollOffset - smoothScrollOffset;
        if (Math.abs(diff) > 0.001f) {
            smoothScrollOffset += diff * SCROLL_SPEED;
            // Once the gap before the step was under 0.01, the offset snaps to the target so the
            // easing ends exactly.
            if (Math.abs(diff) < 0.01f) smoothScrollOffset = targetScrollOffset;
            // Rebuilds only while the gap is over 0.01; below that, rounding already gives the
            // target row, so the rows shown would not change.
            if (Math.abs(diff) > 0.01f) updateStatButtons();
        }

        // Blending lets the translucent parts of the textures show what is drawn underneath.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);

        PoseStack poseStack = guiGraphics.pose();
        // Pushed here and popped only after the model is drawn and the depth buffer is cleared.
        poseStack.pushPose();

        RenderSystem.setShaderTexture(0, GUI_TEXTURE);
        // The whole menu background is one image stretched to the full screen.
        guiGraphics.blit(GUI_TEXTURE, 0, 0, 0.0F, 0.0F, width, height, width, height);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            long essence = com.lanletix.sealedsouls.client.ClientLevelData.getEssence(mc.player.getUUID());
            int level = com.lanletix.sealedsouls.client.ClientLevelData.getLevel(mc.player.getUUID());
            // Uses the same subtraction as getAvailablePoints, so the label matches what the plus
            // button allows.
            int points = com.lanletix.sealedsouls.client.ClientLevelData.getPoints(mc.player.getUUID()) - pendingPoints;
            // Moves the three labels up by 0.3% of the height, about 1 pixel at 360 tall.
            float OFFSET_Y = 0.003f;

            // The cost of the next level is drawn right after the measured width of this text, in
            // green when essence covers it and red otherwise.
            String essenceText = "✦ " + essence;
            int ex = fx(ESSENCE_LABEL_X);
            int ey = fy(ESSENCE_LABEL_Y - OFFSET_Y);
            guiGraphics.drawString(this.font, essenceText, ex, ey, 0xFFAA44, false);

            // costForLevel is called with the current level and read as the price of the next one,
            // the same way Level Up and affordableLevels use it.
            long nextCost = com.lanletix.sealedsouls.data.PlayerLevelData.costForLevel(level);
            guiGraphics.drawString(this.font, " / " + nextCost,
                    ex + this.font.width(essenceText), ey,
                    essence >= nextCost ? 0x7CFC7C : 0xFF6655, false);

            guiGraphics.drawString(this.font, "Ур: " + level, fx(LEVEL_LABEL_X), fy(LEVEL_LABEL_Y - OFFSET_Y), 0xFFFFFF, false);
            guiGraphics.drawString(this.font, "Очки: " + points, fx(POINTS_LABEL_X), fy(POINTS_LABEL_Y - OFFSET_Y), 0x44AAFF, false);

            // Детектор фактического повышения уровня → уведомление + звук
            if (lastSeenLevel >= 0 && level > lastSeenLevel) {
                // lastSeenLevel starts at -1, so the first frame only records the level.
                // Afterwards, any frame whose synced level is higher than the previous frame's
                // gives one notice and one sound; for example, a jump from 4 to 6 in one update
                // announces level 6 once.
                MenuQoL.notice(Component.translatable("gui.sealedsouls.level.level_up_done", level));
                mc.player.playSound(net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP, 0.6f, 1.2f);
            }
            lastSeenLevel = level;
        }

        // Both bars read the same eased offset, so their thumbs always sit at the same height.
        renderScrollBar(guiGraphics);
        renderScrollBar2(guiGraphics);

        // For example, at 640×360 the foot y is 339, the quarter model height is 47, so the centre
        // is 339 − 47 − 100 = 192, and the size is min(108, 190) × 0.8 = 86.4.
        renderPlayerModel(
                guiGraphics,
                fx(MODEL_FOOT_X),
                (fy(MODEL_FOOT_Y) - (int)(fh(MODEL_H) * 0.25f)) - 100,
                Math.min(fw(MODEL_W), fh(MODEL_H)) * 0.8f,
                mouseX,
                mouseY
        );


        // Pending draws are flushed and the depth buffer (bit 256) is cleared, so the model's
        // depth cannot hide the widgets drawn next.
        guiGraphics.flush();
        RenderSystem.clear(256, Minecraft.ON_OSX);
        poseStack.popPose();
        RenderSystem.disableBlend();

        // The widgets, meaning the fixed buttons and the stat rows, are drawn last, on top of
        // everything above.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Level seen on the previous rendered frame; -1 means none seen yet since the screen opened.
     */
    private int lastSeenLevel = -1;

    /** Сколько уровней подряд можно повысить на текущем запасе эссенции. */
    private int affordableLevels(boolean all) {
        // Simulates spending: it pays costForLevel(level), then level + 1, and so on from local
        // essence. It stops when essence runs short, after 100 levels, or after the first level
        // when all is false. For example, 250 essence with costs 100, 120 and 150 gives 2 with
        // Shift and 1 without.
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null) return 0;
        long essence = com.lanletix.sealedsouls.client.ClientLevelData.getEssence(mc.player.getUUID());
        int level = com.lanletix.sealedsouls.client.ClientLevelData.getLevel(mc.player.getUUID());
        int n = 0;
        while (n < 100) {
            long cost = com.lanletix.sealedsouls.data.PlayerLevelData.costForLevel(level + n);
            if (essence < cost) break;
            essence -= cost;
            n++;
            if (!all) break;
        }
        return n;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // KEY_LEVEL_UP и общий close/toggle — закрывают меню.
        if (MenuQoL.closeKeys(this, keyCode, scanCode, KeyBindings.KEY_LEVEL_UP)) return true;
        // Keys that closeKeys did not handle go to the default screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * The thumb's travel is the bar height minus the thumb height, scaled by offset ÷ max. For
     * example, a 270-pixel bar with a 9-pixel thumb, max 6 and offset 3 gives thumbY = y + 130.
     */
    private void renderScrollBar(GuiGraphics guiGraphics) {
        int x = fx(SCROLL_1_X);
        int y = fy(SCROLL_1_Y);
        int w = fw(SCROLL_1_W);
        int h = fh(SCROLL_1_H);
        RenderSystem.setShaderTexture(0, SCROLL_BAR);
        guiGraphics.blit(SCROLL_BAR, x, y, 0.0F, 0.0F, w, h, w, h);

        // When nothing can scroll (max 0), progress is 0 and the thumb stays at the top.
        float progress = maxScrollOffset > 0 ? smoothScrollOffset / (float) maxScrollOffset : 0;
        progress = Math.max(0.0f, Math.min(1.0f, progress));
        int thumbH = fh(THUMB_HEIGHT);
        int thumbY = y + (int) (progress * (h - thumbH));
        int thumbW = fw(THUMB_WIDTH);
        // Centres the thumb in the bar; with both widths at 0.009375 the offset is 0.
        int thumbX = x + (w - thumbW) / 2;
        RenderSystem.setShaderTexture(0, SCROLL_THUMB);
        guiGraphics.blit(SCROLL_THUMB, thumbX, thumbY, 0.0F, 0.0F, thumbW, thumbH, thumbW, thumbH);
    }

    /**
     * Uses the same thumb calculation as renderScrollBar, with the second bar's geometry.
     */
    private void renderScrollBar2(GuiGraphics guiGraphics) {
        int x = fx(SCROLL_2_X);
        int y = fy(SCROLL_2_Y);
        int w = fw(SCROLL_2_W);
        int h = fh(SCROLL_2_H);
        RenderSystem.setShaderTexture(0, SCROLL_BAR);
        guiGraphics.blit(SCROLL_BAR, x, y, 0.0F, 0.0F, w, h, w, h);

        float progress = maxScrollOffset > 0 ? smoothScrollOffset / (float) maxScrollOffset : 0;
        progress = Math.max(0.0f, Math.min(1.0f, progress));
        int thumbH = fh(THUMB_HEIGHT);
        int thumbY = y + (int) (progress * (h - thumbH));
        int thumbW = fw(THUMB_WIDTH);
        int thumbX = x + (w - thumbW) / 2;
        RenderSystem.setShaderTexture(0, SCROLL_THUMB);
        guiGraphics.blit(SCROLL_THUMB, thumbX, thumbY, 0.0F, 0.0F, thumbW, thumbH, thumbW, thumbH);
    }
    
    /**
     * Temporarily overwrites the client player's body, head and look rotations to make the model
     * face the pointer, renders it inside a square scissor of side 2 × size around the centre,
     * then restores every overwritten field.
     */
    private void renderPlayerModel(GuiGraphics guiGraphics, float centerX, float centerY, float size, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;

        float cx = centerX;
        float cy = centerY;
        // For example, a pointer 40 px left of centre gives atan(1) ≈ 0.785, so the body turns to
        // about 195.7° and the head to about 211.4°.
        float yaw = (float) Math.atan((cx - mouseX) / 40.0F);
        float pitch = (float) Math.atan((cy - mouseY) / 40.0F);

        int scissorX1 = (int) (centerX - size);
        int scissorY1 = (int) (centerY - size);
        int scissorX2 = (int) (centerX + size);
        int scissorY2 = (int) (centerY + size);
        guiGraphics.enableScissor(scissorX1, scissorY1, scissorX2, scissorY2);

        // The 180° roll turns the model upright in screen space, where y points down; the pitch
        // value × 20 is converted from degrees to radians with 0.017453292.
        Quaternionf baseRotation = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf pitchRotation = new Quaternionf().rotateX(pitch * 20.0F * 0.017453292F);
        baseRotation.mul(pitchRotation);

        // These saved values are written back after rendering; without the restore, the player's
        // real facing in the world would keep the menu pose.
        float savedYBodyRot = player.yBodyRot;
        float savedYRot = player.getYRot();
        float savedXRot = player.getXRot();
        float savedYHeadRotO = player.yHeadRotO;
        float savedYHeadRot = player.yHeadRot;

        player.yBodyRot = 180.0F + yaw * 20.0F;
        player.setYRot(180.0F + yaw * 40.0F);
        player.setXRot(-pitch * 20.0F);
        player.yHeadRot = player.getYRot();
        player.yHeadRotO = player.getYRot();

        guiGraphics.pose().pushPose();
        // A depth of 1050 puts the model in front of the flat GUI layers, and the negative z scale
        // mirrors depth so the model is not inside out.
        guiGraphics.pose().translate(centerX, centerY, 1050.0);
        // Dividing by the player's scale keeps the drawn size the same for scaled players, since
        // the entity renderer applies that scale again.
        float scaleValue = size / player.getScale();
        guiGraphics.pose().scale(scaleValue, scaleValue, -scaleValue);

        float yOffset = 0.0625F;
        float scale = player.getScale();
        // Shifts the origin by half the bounding-box height plus 1/16 block (times scale), in
        // model units, before the flip is applied.
        Vector3f offset = new Vector3f(0.0F, player.getBbHeight() / 2.0F + yOffset * scale, 0.0F);
        guiGraphics.pose().translate(offset.x, offset.y, offset.z);

        guiGraphics.pose().mulPose(baseRotation);

        // Entity-in-inventory lighting is set only for this draw; setupFor3DItems afterwards
        // returns to the usual GUI item lighting.
        Lighting.setupForEntityInInventory();

        EntityRenderDispatcher entityRenderDispatcher = mc.getEntityRenderDispatcher();
        // The camera override orients the model's camera-facing parts toward the viewer, and the
        // shadow is turned off because there is no ground under the model.
        entityRenderDispatcher.overrideCameraOrientation(pitchRotation.conjugate(new Quaternionf()).rotateY((float) Math.PI));
        entityRenderDispatcher.setRenderShadow(false);

        RenderSystem.runAsFancy(() -> {
            // 15728880 is the usual packed full-bright light value, so the model is lit evenly
            // whatever the real light level.
            entityRenderDispatcher.render(player, 0.0, 0.0, 0.0, 0.0F, 1.0F, guiGraphics.pose(), guiGraphics.bufferSource(), 15728880);
        });

        // Flushing here makes the draw happen while the scissor and pose are still set, before
        // shadows are turned back on.
        guiGraphics.flush();
        entityRenderDispatcher.setRenderShadow(true);

        guiGraphics.pose().popPose();
        Lighting.setupFor3DItems();

        player.yBodyRot = savedYBodyRot;
        player.setYRot(savedYRot);
        player.setXRot(savedXRot);
        player.yHeadRotO = savedYHeadRotO;
        player.yHeadRot = savedYHeadRot;

        // The scissor is disabled last, after all model drawing and the rotation restore.
        guiGraphics.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // One row per wheel notch, with a negative delta scrolling down, kept within 0 to max. The
        // event is always consumed.
        if (deltaY < 0) targetScrollOffset = Math.min(maxScrollOffset, targetScrollOffset + 1);
        else if (deltaY > 0) targetScrollOffset = Math.max(0, targetScrollOffset - 1);
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDragging) return true;

        // Maps the pointer to the bar the drag started on. Progress = (mouseY − barY) ÷ barH,
        // clamped to 0..1 and truncated; for example, with max 6, progress 0.6 gives 3.6 → 3, so
        // the last row is reached only at the very bottom.
        if (isScrollDragging) {
            int barY = activeScrollBar == 1 ? fy(SCROLL_1_Y) : fy(SCROLL_2_Y);
            int barH = activeScrollBar == 1 ? fh(SCROLL_1_H) : fh(SCROLL_2_H);
            float progress = (float) ((mouseY - barY) / barH);
            progress = Math.max(0.0f, Math.min(1.0f, progress));
            targetScrollOffset = Math.min(maxScrollOffset, (int) (progress * maxScrollOffset));
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit area is three bar widths wide, one width on each side of the bar; at 1280 wide,
        // a 12-px bar gets a 36-px target.
        int barX1 = fx(SCROLL_1_X);
        int barY1 = fy(SCROLL_1_Y);
        int barH1 = fh(SCROLL_1_H);
        int barW1 = fw(SCROLL_1_W);
        if (mouseX > barX1 - barW1 && mouseX < barX1 + barW1 * 2 &&
                mouseY > barY1 && mouseY < barY1 + barH1) {
            // A press on the bar both jumps the target to the clicked height and starts a drag,
            // for any mouse button; returning true keeps the click away from the widgets.
            isScrollDragging = true;
            activeScrollBar = 1;
            float progress = (float) ((mouseY - barY1) / barH1);
            progress = Math.max(0.0f, Math.min(1.0f, progress));
            targetScrollOffset = Math.min(maxScrollOffset, (int) (progress * maxScrollOffset));
            return true;
        }

        // The second bar is checked only when the click missed the first.
        int barX2 = fx(SCROLL_2_X);
        int barY2 = fy(SCROLL_2_Y);
        int barH2 = fh(SCROLL_2_H);
        int barW2 = fw(SCROLL_2_W);
        if (mouseX > barX2 - barW2 && mouseX < barX2 + barW2 * 2 &&
                mouseY > barY2 && mouseY < barY2 + barH2) {
            isScrollDragging = true;
            activeScrollBar = 2;
            float progress = (float) ((mouseY - barY2) / barH2);
            progress = Math.max(0.0f, Math.min(1.0f, progress));
            targetScrollOffset = Math.min(maxScrollOffset, (int) (progress * maxScrollOffset));
            return true;
        }

        // Clicks outside both bars go to the widgets, including the stat rows' plus and minus
        // handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends both kinds of drag before default handling runs.
        isDragging = false;
        isScrollDragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false means the game is not paused while this menu is open.
        return false;
    }

    @Override
    public void handleDelayedNarration() {
        // Skips narration when the screen has no Minecraft reference yet, such as before init.
        if (this.minecraft == null) return;
        super.handleDelayedNarration();
    }

    /**
     * The press action does nothing; left boxes handle plus and minus in mouseClicked, and right
     * boxes only display values.
     */
    private class StatButton extends Button {
        private final StatType stat;
        private final boolean isLeft;
        private final int rowIndex;
        
        public StatButton(int x, int y, int width, int height, StatType stat, boolean isLeft, int rowIndex) {
            super(x, y, width, height, Component.literal(""), (button) -> {}, Button.DEFAULT_NARRATION);
            this.stat = stat;
            this.isLeft = isLeft;
            this.rowIndex = rowIndex;
        }
        
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // The plus and minus areas are tested against absolute screen x and against this row's
            // y, not against the widget bounds; both areas lie right of the left box. The screen
            // offers the click to each widget in turn until one returns true, so the row whose y
            // range matches handles it.
            if (active && visible) {
                if (isLeft) {
                    int plusX = fx(PLUS_X);
                    int minusX = fx(MINUS_X);
                    int plusMinusW = fw(PLUS_MINUS_W);
                    int plusMinusH = fh(PLUS_MINUS_H);
                    int plusMinusY = getY() + (getHeight() - plusMinusH) / 2;
                    // Shift queues or removes 10 points per click instead of 1.
                    int step = Screen.hasShiftDown() ? 10 : 1;

                    if (mouseX >= plusX && mouseX <= plusX + plusMinusW &&
                            mouseY >= plusMinusY && mouseY <= plusMinusY + plusMinusH) {
                        // Capped by free points; for example, 7 free points with Shift queues 7,
                        // and 0 free points shows a notice instead.
                        int add = Math.min(step, getAvailablePoints());
                        if (add > 0) {
                            pendingPoints += add;
                            pendingStats.put(stat.getId(), pendingStats.getOrDefault(stat.getId(), 0) + add);
                            updateStatButtons();
                        } else {
                            MenuQoL.notice(Component.translatable("message.sealedsouls.level.no_free_points"));
                        }
                        return true;
                    }

                    if (mouseX >= minusX && mouseX <= minusX + plusMinusW &&
                            mouseY >= plusMinusY && mouseY <= plusMinusY + plusMinusH) {
                        // Capped by what is queued for this stat. An entry that reaches 0 is
                        // removed, so pendingStats holds only positive counts, and Confirm and
                        // Level Up test it with isEmpty.
                        int remove = Math.min(step, pendingStats.getOrDefault(stat.getId(), 0));
                        if (remove > 0) {
                            pendingPoints -= remove;
                            int newValue = pendingStats.get(stat.getId()) - remove;
                            if (newValue <= 0) pendingStats.remove(stat.getId());
                            else pendingStats.put(stat.getId(), newValue);
                            updateStatButtons();
                        }
                        return true;
                    }
                }
                // Clicks elsewhere on an active, visible box get default button handling, and the
                // press action does nothing.
                return super.mouseClicked(mouseX, mouseY, button);
            }
            return false;
        }
        
        @Override
        public void renderWidget(@org.jetbrains.annotations.NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Stat level and queued count are read on every frame, so changes show without a
            // rebuild.
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            Player player = mc.player;
            int statLevel = com.lanletix.sealedsouls.client.ClientLevelData.getStatLevel(player.getUUID(), stat.getId());
            int pending = pendingStats.getOrDefault(stat.getId(), 0);

            ResourceLocation texture = isLeft ? CHAR_TEXT_BOX_L : CHAR_TEXT_BOX_R;
            RenderSystem.setShaderTexture(0, texture);
            guiGraphics.blit(texture, getX(), getY(), 0.0F, 0.0F, getWidth(), getHeight(), getWidth(), getHeight());

            String statName = Component.translatable(stat.getTranslationKey()).getString();
            String display;
            // §f, §e and §6 are formatting codes for white, yellow and gold. A right box shows
            // "current → value at level + queued" when points are queued.
            if (!isLeft) {
                String realValue = calculateRealStatValue(player, stat, statLevel);
                if (pending > 0) {
                    String pendingValue = calculateRealStatValue(player, stat, statLevel + pending);
                    display = "§f" + statName + " §e" + realValue + " §6→ §e" + pendingValue;
                } else {
                    display = "§f" + statName + " §e" + realValue;
                }
            } else {
                display = "§f" + statName;
            }

            int textX = getX() + 3;
            // Centres the text vertically, taking glyphs as 8 pixels tall; the same offset is used
            // for all text in the rows.
            int textY = getY() + (getHeight() - 8) / 2;
            guiGraphics.drawString(mc.font, display, textX, textY, 0xFFFFFF, false);

            if (isLeft) {
                String levelText = "§e" + statLevel;
                int textWidth = mc.font.width(levelText);
                int areaWidth = fw(LEFT_NUMBER_W);
                // Centres the level number within the LEFT_NUMBER strip; a number wider than the
                // strip gets a negative offset.
                int levelX = fx(LEFT_NUMBER_X) + ((areaWidth - textWidth) / 2);
                int levelY = getY() + (getHeight() - 8) / 2;
                guiGraphics.drawString(mc.font, levelText, levelX, levelY, 0xFFAA00, false);

                int plusX = fx(PLUS_X);
                int minusX = fx(MINUS_X);
                int plusMinusW = fw(PLUS_MINUS_W);
                int plusMinusH = fh(PLUS_MINUS_H);
                int plusMinusY = getY() + (getHeight() - plusMinusH) / 2;

                String pendingText = "§6" + pending;
                int pendingWidth = mc.font.width(pendingText);
                // Centres the queued count in the gap between the buttons; for example, at 1280
                // wide the gap runs 296 + 12 = 308 to 348, so 6-px text starts at 325.
                int spaceBetween = plusX - (minusX + plusMinusW);
                int pendingX = minusX + plusMinusW + (spaceBetween - pendingWidth) / 2;
                int pendingY = getY() + (getHeight() - 8) / 2;

                // The backing rectangle is at least 10 px wide and is black at low alpha (0x44).
                int bgWidth = Math.max(10, pendingWidth + 4);
                int bgX = pendingX - 2;
                guiGraphics.fill(bgX, getY() + 1, bgX + bgWidth, getY() + getHeight() - 1, 0x44000000);

                guiGraphics.drawString(mc.font, pendingText, pendingX, pendingY, 0xFFAA00, false);

                boolean isPlusHovered = mouseX >= plusX && mouseX <= plusX + plusMinusW &&
                        mouseY >= plusMinusY && mouseY <= plusMinusY + plusMinusH;
                boolean isMinusHovered = mouseX >= minusX && mouseX <= minusX + plusMinusW &&
                        mouseY >= plusMinusY && mouseY <= plusMinusY + plusMinusH;

                RenderSystem.setShaderTexture(0, BUTTON_PLUS);
                // Hover adds a blue tint, and the colour is reset to white straight after; without
                // the reset the tint would carry over into later draws.
                if (isPlusHovered) RenderSystem.setShaderColor(0.8F, 0.8F, 1.0F, 1.0F);
                guiGraphics.blit(BUTTON_PLUS, plusX, plusMinusY, 0.0F, 0.0F, plusMinusW, plusMinusH, plusMinusW, plusMinusH);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

                RenderSystem.setShaderTexture(0, BUTTON_MINUS);
                if (isMinusHovered) RenderSystem.setShaderColor(0.8F, 0.8F, 1.0F, 1.0F);
                guiGraphics.blit(BUTTON_MINUS, minusX, plusMinusY, 0.0F, 0.0F, plusMinusW, plusMinusH, plusMinusW, plusMinusH);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            }
        }
        
        private String formatEquipmentBonus(Player player, StatType stat) {
            double bonus = getClientEquipmentBonus(player, stat);
            if (Math.abs(bonus) < 0.0001) return "";
            String sign = bonus >= 0 ? "+" : "";
            return " §b(" + sign + String.format("%.2f", bonus) + ")";
        }
        
        // КЛИЕНТСКИЙ РАСЧЕТ
        private String calculateRealStatValue(Player player, StatType stat, int level) {
            // Client-side value for the right box. level is the stat's level, or that level plus
            // queued points, and eq is the summed equipment contribution for this stat. baseSpeed
            // is the walking base used by MOVE_SPEED.
            double baseHealth = getBaseHealth(player);
            double baseDamage = getBaseDamage(player);
            double baseSpeed = 0.1;
            int baseMana = getBaseMana(player);
            int baseSlots = getBaseSummons(player);
            
            // Получаем бонус от экипировки для этого стата
            double eq = getClientEquipmentBonus(player, stat);
            
            return switch (stat) {
                // ===== ПЛОСКИЕ СТАТЫ =====
                case HEALTH -> {
                    // For example, base 20, level 8 and eq 2 give 20 + 2 + 2 = 24.0.
                    double bonus = level * 0.25 + eq;
                    yield String.format("%.1f", baseHealth + bonus);
                }
                // Only the flat bonus is scaled by the percent stat and its gear; base damage is
                // not. For example, base 1, level 10, eq 0 and percent level 20 give 1 + 1.0 × 1.2
                // = 2.2.
                case PHYSICAL_DAMAGE -> {
                    int physDmgPctLevel = com.lanletix.sealedsouls.client.ClientLevelData.getStatLevel(player.getUUID(), StatType.PHYSICAL_DAMAGE_PERCENT.getId());
                    double eqPhysPct = getClientEquipmentBonus(player, StatType.PHYSICAL_DAMAGE_PERCENT);
                    double directBonus = level * 0.1 + eq;
                    double percentMultiplier = 1.0 + (physDmgPctLevel * 0.01) + (eqPhysPct * 0.01);
                    yield String.format("%.1f", baseDamage + (directBonus * percentMultiplier));
                }
                // Same percent scaling as physical damage, but with no base added.
                case MAGIC_DAMAGE -> {
                    int magicDmgPctLevel = com.lanletix.sealedsouls.client.ClientLevelData.getStatLevel(player.getUUID(), StatType.MAGIC_DAMAGE_PERCENT.getId());
                    double eqMagicPct = getClientEquipmentBonus(player, StatType.MAGIC_DAMAGE_PERCENT);
                    double directBonus = level * 0.1 + eq;
                    double percentMultiplier = 1.0 + (magicDmgPctLevel * 0.01) + (eqMagicPct * 0.01);
                    yield String.format("%.1f", directBonus * percentMultiplier); // базовый урон магии — 0
                }
                // One percent per level, with the equipment value added unchanged.
                case PHYSICAL_DAMAGE_PERCENT -> {
                    double bonus = level * 1.0 + eq;
                    yield String.format("%.1f%%", bonus);
                }
                case MAGIC_DAMAGE_PERCENT -> {
                    double bonus = level * 1.0 + eq;
                    yield String.format("%.1f%%", bonus);
                }
                // A quarter percent per level and a quarter of eq; for example, level 8 shows
                // 2.0%.
                case CRIT_DAMAGE -> {
                    double bonus = level * 0.25 + eq * 0.25;
                    yield String.format("%.1f%%", bonus);
                }
                case CRIT_CHANCE -> {
                    double bonus = level * 0.25 + eq * 0.25;
                    yield String.format("%.1f%%", bonus);
                }
                // Shown against a base of 4.0; for example, level 20 gives 4.0 × 1.1 = 4.4.
                case ATTACK_SPEED -> {
                    double bonusAtkSpeed = level * 0.005 + eq * 0.05;
                    yield String.format("%.1f", 4.0 * (1.0 + bonusAtkSpeed));
                }
                // Floored, so 20 levels add one slot; for example, level 19 gives 0.95 → 0 extra.
                case MAX_SUMMONS -> {
                    int bonusSlots = (int)Math.floor(level * 0.05 + eq * 0.05);
                    yield String.valueOf(baseSlots + bonusSlots);
                }
                case MAX_GUARDIANS -> {
                    // The int cast truncates, which matches floor for positive totals; there is no
                    // base count.
                    int bonusGuards = (int)(level * 0.05 + eq * 0.05);
                    yield String.valueOf(bonusGuards);
                }
                
                // ===== МАНА (БАЗА + ЕДИНОРАЗОВЫЙ БОНУС ОТ PERCENT) =====
                case MANA -> {
                    // The percent stat scales only the character's base mana, not the per-level or
                    // equipment part. For example, base 100, level 4 and percent level 10 give 100
                    // + 20 + 10 = 130.
                    int manaBonus = level * 5;
                    
                    int manaPctLevel = com.lanletix.sealedsouls.client.ClientLevelData.getStatLevel(player.getUUID(), StatType.MANA_PERCENT.getId());
                    
                    double manaPctBonus = manaPctLevel * 0.01;
                    
                    int totalMana = (int)(baseMana + manaBonus + eq + baseMana * manaPctBonus);
                    yield String.valueOf(totalMana);
                }
                case MANA_PERCENT -> {
                    // Same linear form as the damage percent stats.
                    double bonus = level * 1.0 + eq;
                    yield String.format("%.1f%%", bonus);
                }
                
                // ===== ПРОЦЕНТНЫЕ СТАТЫ =====
                case PHYSICAL_RESISTANCE, MAGIC_RESISTANCE -> {
                    // Level bonus with diminishing returns, plus equipment × 0.004 × 0.8, capped
                    // at 0.9 and shown as a percentage with two decimals.
                    double bonus = 0.0;
                    double baseBonus = calculateDiminishingReturns(level, 0.005);
                    double equipBonus = eq * 0.004;
                    bonus = baseBonus + equipBonus * 0.8;
                    yield String.format("%.2f%%", Math.min(bonus, 0.9) * 100);
                }
                case MANA_COST -> {
                    // No cap here, unlike the resistances and cooldown reduction.
                    double bonus = calculateDiminishingReturns(level, 0.005);
                    double equipBonus = eq * 0.002;
                    yield String.format("%.1f%%", (bonus + equipBonus) * 100);
                }
                case COOLDOWN_REDUCTION -> {
                    // Same form as the resistances, but with equipment × 0.002 and a cap of 80%.
                    double bonus = 0.0;
                    double baseBonus = calculateDiminishingReturns(level, 0.005);
                    double equipBonus = eq * 0.002;
                    bonus = baseBonus + equipBonus * 0.8;
                    yield String.format("%.1f%%", Math.min(bonus, 0.8) * 100);
                }
                
                // HEALTH_PERCENT (аналогично %)
                case HEALTH_PERCENT -> {
                    // One percent per level and per point of eq.
                    double bonus = level * 0.01 + eq * 0.01;
                    yield String.format("%.1f%%", bonus * 100);
                }
                
                // ===== ПРОЧИЕ СТАТЫ =====
                case HEALTH_REGEN -> String.format("%.1f", level * 0.05 + eq * 0.05);
                // Shield percent from gear is read as a whole-number percentage; for example, flat
                // 10 with 20% gives round(12.0) = 12.
                case SHIELD -> {
                    double eqShieldPct = getClientEquipmentBonus(player, StatType.SHIELD_PERCENT);
                    double flat = level * 0.5 + eq;
                    int shieldValue = (int) Math.round(flat * (1.0 + eqShieldPct / 100.0));
                    yield String.valueOf(shieldValue);
                }
                // A tenth per level and per point of eq.
                case SHIELD_REGEN -> String.format("%.1f", level * 0.1 + eq * 0.1);
                // Starts from 1.0 and adds 0.2 per level and 0.2 per point of eq.
                case MANA_REGEN -> {
                    double regen = 1.0;
                    double equipPercentOfBase = eq * 0.2;
                    regen += level * 0.2 + equipPercentOfBase;
                    yield String.format("%.1f", regen);
                }
                case MOVE_SPEED -> {
                    // БАЗОВАЯ СКОРОСТЬ: 0.1f
                    double baseMoveSpeed = baseSpeed;
                    // For example, level 4 and eq 0.2 give 0.1 + 0.02 + 0.01 = 0.130.
                    double bonus = 0.0;
                    
                    // Базовый бонус (линейный)
                    double baseBonus = level * 0.005;
                    
                    // Бонус от экипировки
                    double equipBonus = 0.0;
                    if (eq != 0) {
                        double equipSpeedPercent = eq * 50.0; // Грубая оценка: +1 = +50% от base
                        equipBonus = baseMoveSpeed * (equipSpeedPercent / 100.0);
                    }
                    
                    // Итоговый бонус (базовый линейный + экипировка)
                    bonus = baseBonus + equipBonus;
            
                    // Итоговая скорость = БАЗА + БОНУС
                    double finalSpeed = baseMoveSpeed + bonus;
                    yield String.format("%.3f", finalSpeed);
                }
                case JUMP_HEIGHT -> {
                    double baseJump = 0.42; // БАЗОВОЕ ЗНАЧЕНИЕ ПРЫЖКА
                    double bonus = 0.0;
                    
                    // Базовый бонус (линейный)
                    double baseBonus = level * 0.01;
                    
                    // КОНВЕРТАЦИЯ: % экипировки в абсолютный бонус
                    double equipBonus = 0.0;
                    if (eq != 0) {
                        // Переводим "% от базового" в абсолютное значение
                        // eq=1.0 → +23.8% от 0.42 = +0.1
                        double equipJumpPercent = eq * 23.80952380952381;
                        equipBonus = baseJump * (equipJumpPercent / 100.0);
                    }
                    
                    // Итоговый бонус(базовый + экипировка)
                    bonus = baseBonus + equipBonus;
                    
                    // Итоговое значение = БАЗА + БОНУС
                    double finalJump = baseJump + bonus;
                    // For example, level 5 with no gear gives 0.42 + 0.05 = 0.470.
                    yield String.format("%.3f", finalJump);
                }
                case LUCK -> {
                    // One hundredth per level, with eq added unchanged.
                    double bonus = level * 0.01 + eq;
                    yield String.format("%.1f", bonus);
                }
                // Any stat type without a case shows "0".
                default -> "0";
            };
        }
        
        private double calculateDiminishingReturns(int level, double baseValue) {
            // Zero levels, and likewise negative levels, give 0.
            if (level == 0) return 0.0;
            
            double result = 0.0;
            double remaining = 1.0;
            
            // Each level adds baseValue of the part still missing, giving 1 − (1 − b)^level. For
            // example, b = 0.005 and level 2 give 0.005 + 0.004975 = 0.009975. The loop stops once
            // 99% is reached, after about 919 levels with 0.005.
            for (int i = 0; i < level; i++) {
                double add = remaining * baseValue;
                result += add;
                remaining -= add;
                if (remaining <= 0.01) break;
            }
            
            return result;
        }
        
        /**
         * Reads the character registered for this player; with no character id it falls back to 20
         * health.
         */
        private double getBaseHealth(Player player) {
            String charId = com.lanletix.sealedsouls.client.ClientCharacterData.getCharacter(player.getUUID());
        
            if (charId != null && !charId.isEmpty()) {
                com.lanletix.sealedsouls.character.Character charData = com.lanletix.sealedsouls.character.CharacterRegistry.getCharacter(charId);
                return charData.getHealth();
            }
            return 20.0;
        }
        
        /**
         * Same lookup as getBaseHealth, falling back to 1 damage.
         */
        private double getBaseDamage(Player player) {
            String charId = com.lanletix.sealedsouls.client.ClientCharacterData.getCharacter(player.getUUID());
        
            if (charId != null && !charId.isEmpty()) {
                com.lanletix.sealedsouls.character.Character charData = com.lanletix.sealedsouls.character.CharacterRegistry.getCharacter(charId);
                return charData.getDamage();
            }
            return 1.0;
        }
        
        /**
         * Same lookup, falling back to 0 mana.
         */
        private int getBaseMana(Player player) {
            String charId = com.lanletix.sealedsouls.client.ClientCharacterData.getCharacter(player.getUUID());
        
            if (charId != null && !charId.isEmpty()) {
                com.lanletix.sealedsouls.character.Character charData = com.lanletix.sealedsouls.character.CharacterRegistry.getCharacter(charId);
                return charData.getMana();
            }
            return 0;
        }
        
        /**
         * Same lookup, falling back to 0 summon slots.
         */
        private int getBaseSummons(Player player) {
            String charId = com.lanletix.sealedsouls.client.ClientCharacterData.getCharacter(player.getUUID());
        
            if (charId != null && !charId.isEmpty()) {
                com.lanletix.sealedsouls.character.Character charData = com.lanletix.sealedsouls.character.CharacterRegistry.getCharacter(charId);
                return charData.getMaxSummons();
            }
            return 0;
        }

        private double getClientEquipmentBonus(Player player, StatType stat) {
            // Sums the contributions of equipped accessories, the armor slots, the main hand and
            // the off hand; readInstance returns null for items without gear data, which are
            // skipped.
            double total = 0.0;

            // Бонусы от аксессуаров (синхронизированы через ClientAccessoryData)
            var equippedAccessories = com.lanletix.sealedsouls.client.ClientAccessoryData.getEquipped(player.getUUID());
            for (var instance : equippedAccessories.values()) {
                total += instance.getTotalContribution(stat);
            }

            // Бонусы от брони
            for (ItemStack armor : player.getInventory().armor) {
                GearInstance gearInstance = GearManager.readInstance(armor);
                if (gearInstance != null) {
                    total += gearInstance.getTotalContribution(stat);
                }
            }

            // Бонусы от оружия
            GearInstance mainHand = GearManager.readInstance(player.getMainHandItem());
            if (mainHand != null) total += mainHand.getTotalContribution(stat);

            GearInstance offHand = GearManager.readInstance(player.getOffhandItem());
            if (offHand != null) total += offHand.getTotalContribution(stat);

            return total;
        }
    }
    
    /**
     * Draws the normal or disabled texture stretched to the button, with its label centred and
     * shadowed; label colours are full ARGB values.
     */
    private class SimpleButton extends Button {
        public SimpleButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            boolean isDisabled = !this.active;
            ResourceLocation texture = isDisabled ? BUTTON_DISABLED : BUTTON_NORMAL;
            RenderSystem.setShaderTexture(0, texture);
            guiGraphics.blit(texture, this.getX(), this.getY(), 0.0F, 0.0F, this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());

            if (this.getMessage() != null && !this.getMessage().getString().isEmpty()) {
                int textColor = isDisabled ? 0xFF666666 : 0xFFFFFFFF;
                guiGraphics.drawString(Minecraft.getInstance().font, this.getMessage(),
                        this.getX() + (this.getWidth() - Minecraft.getInstance().font.width(this.getMessage())) / 2,
                        this.getY() + (this.getHeight() - 8) / 2, textColor, true);
            }
        }
    }
}
