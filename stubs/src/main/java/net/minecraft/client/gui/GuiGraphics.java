// Stand-in for Minecraft 1.21.1: GUI drawing; records every string drawn, draws nothing
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Text passed to the drawing and tooltip calls is kept in recorded instead of being rendered.
 * Minecraft draws it and keeps no such list.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<String> recorded = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public GuiGraphics(Minecraft minecraft) {
        this(minecraft, MultiBufferSource.immediate());
    }

    // --- stand-in: what was drawn ---

    /** Every string drawn so far, formatting codes removed, in drawing order. */
    public List<String> getRecordedStrings() { return recorded; }

    public void record(String s) {
        String plain = Font.stripFormatting(s);
        if (!plain.isBlank()) recorded.add(plain);
    }

    // --- size and state ---

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }

    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public PoseStack pose() { return pose; }

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    /**
     * Does nothing here, where Minecraft draws the pending batched buffers.
     */
    public void flush() {}

    public void setColor(float r, float g, float b, float a) {}

    public void enableScissor(int x1, int y1, int x2, int y2) {}

    public void disableScissor() {}

    /**
     * Always true here, because no scissor areas are kept; Minecraft tests the point against the
     * innermost active scissor rectangle.
     */
    public boolean containsPointInScissor(int x, int y) { return true; }

    // --- shapes (nothing drawn) ---

    public void fill(int x1, int y1, int x2, int y2, int color) {}

    /**
     * Fills, gradients, lines and outlines draw nothing in this stub, unlike Minecraft, which adds
     * coloured quads.
     */
    public void fill(int x1, int y1, int x2, int y2, int z, int color) {}

    public void fill(RenderType type, int x1, int y1, int x2, int y2, int color) {}

    public void fill(RenderType type, int x1, int y1, int x2, int y2, int z, int color) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {}

    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {}

    public void hLine(int x1, int x2, int y, int color) {}

    public void vLine(int x, int y1, int y2, int color) {}

    public void renderOutline(int x, int y, int w, int h, int color) {}

    // --- text (recorded) ---

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    /**
     * Records the text instead of drawing it, and returns x plus the stub font's fixed-width
     * measure.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record(text);
        return x + font.width(text);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean shadow) {
        return drawString(font, text, (int) x, (int) y, color, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, Font.toString(text), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow) {
        return drawString(font, Font.toString(text), (int) x, (int) y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        if (text != null) drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        if (text != null) drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawCenteredString(font, Font.toString(text), x, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    // --- tooltips (recorded) ---

    public void renderTooltip(Font font, Component text, int x, int y) {
        if (text != null) record(text.getString());
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence l : lines) record(Font.toString(l));
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {
        for (Component c : lines) record(c.getString());
    }

    /** Records the item's tooltip lines (name, hover text, lore) and posts RenderTooltipEvent.Color. */
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        // Only records the lines and posts the Color event. Minecraft also fires the Pre event and
        // draws the tooltip box and image, which this stub does not.
        for (Component c : net.minecraft.client.gui.screens.Screen.getTooltipFromItem(minecraft, stack)) record(c.getString());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderTooltipEvent.Color(
                stack, this, x, y, font, 0xF0100010, 0x505000FF, 0x5028007F));
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {
        for (Component c : lines) record(c.getString());
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int x, int y, ItemStack stack) {
        for (FormattedText c : lines) record(c.getString());
    }

    // --- textures and items (nothing drawn) ---

    public void blit(ResourceLocation tex, int x, int y, int u, int v, int w, int h) {}

    /**
     * Texture, sprite and item blits draw nothing in this stub.
     */
    public void blit(ResourceLocation tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {}

    public void blit(ResourceLocation tex, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) {}

    public void blit(ResourceLocation tex, int x, int y, int w, int h, float u, float v, int uW, int vH, int texW, int texH) {}

    public void blit(ResourceLocation tex, int x1, int x2, int y1, int y2, int z, int uW, int vH, float u, float v,
                     int texW, int texH) {}

    public void blit(int x, int y, int z, int w, int h, TextureAtlasSprite sprite) {}

    public void blit(int x, int y, int z, int w, int h, TextureAtlasSprite sprite, float r, float g, float b, float a) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int w, int h) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    public void renderItem(ItemStack stack, int x, int y, int seed) {}

    public void renderItem(ItemStack stack, int x, int y, int seed, int z) {}

    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) {}

    public void renderFakeItem(ItemStack stack, int x, int y) {}

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {}

    /**
     * The count text is only recorded; the durability and cooldown bars Minecraft draws are left
     * out here.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (text != null) record(text);
    }
}
