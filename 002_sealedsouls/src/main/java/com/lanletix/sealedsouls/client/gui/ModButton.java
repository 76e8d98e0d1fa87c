/*
 * Draws the mod's button by picking a texture from the button's active state, stretching that
 * whole texture over the button's bounds, and then drawing the label centred on top, shrunk or
 * grown by a per-button scale. The nested builder holds the label, press action, bounds and scale
 * until build() turns them into a button. Its defaults are the origin, 150 by 20 and scale 1.0.
 */
package com.lanletix.sealedsouls.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's textured button for its own screens, built like vanilla's:
 * {@code ModButton.of(label, onPress).bounds(x, y, w, h).build()}, optionally with a smaller label
 * ({@code textScale}).
 */
public class ModButton extends Button {
    private static final ResourceLocation BUTTON_NORMAL = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_normal.png");
    private static final ResourceLocation BUTTON_DISABLED = ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/gui/button_disabled.png");

    private final float textScale;

    private ModButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, float textScale) {
        super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
        this.textScale = textScale;
    }

    public static Builder of(Component message, Button.OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // An inactive button gets the disabled texture and a grey label, and an active one gets
        // the normal texture and a white label.
        boolean isDisabled = !this.active;
        ResourceLocation texture = isDisabled ? BUTTON_DISABLED : BUTTON_NORMAL;
        RenderSystem.setShaderTexture(0, texture);
        // The texture size passed equals the widget size, so the whole image from u,v 0,0 is
        // stretched over the button, whatever its bounds.
        guiGraphics.blit(texture, this.getX(), this.getY(), 0.0F, 0.0F, this.getWidth(), this.getHeight(), this.getWidth(), this.getHeight());

        // An empty or missing label skips all text drawing.
        if (this.getMessage() != null && !this.getMessage().getString().isEmpty()) {
            int textColor = isDisabled ? 0xFF666666 : 0xFFFFFFFF;
            // The width is scaled, so the centring below uses the drawn width. For example, a
            // 100-pixel label at scale 0.5 in a 150-wide button is 50 wide and starts (150 - 50) /
            // 2 = 50 in from the left.
            float textWidth = Minecraft.getInstance().font.width(this.getMessage()) * textScale;
            guiGraphics.pose().pushPose();
            // The 8 is the label height being centred. At height 20 and scale 1 the text starts
            // (20 - 8) / 2 = 6 below the top.
            guiGraphics.pose().translate(this.getX() + (this.getWidth() - textWidth) / 2.0F,
                    this.getY() + (this.getHeight() - 8 * textScale) / 2.0F, 0.0F);
            // The scale is applied after the translate, so the offset stays in screen pixels and
            // only the glyphs drawn at 0,0 shrink or grow.
            guiGraphics.pose().scale(textScale, textScale, 1.0F);
            guiGraphics.drawString(Minecraft.getInstance().font, this.getMessage(), 0, 0, textColor, true);
            // Popping the pose keeps this translate and scale from reaching whatever is drawn
            // next.
            guiGraphics.pose().popPose();
        }
    }

    public static class Builder {
        private final Component message;
        private final Button.OnPress onPress;
        private int x, y, width = 150, height = 20;
        private float textScale = 1.0F;

        private Builder(Component message, Button.OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder textScale(float textScale) {
            this.textScale = textScale;
            return this;
        }

        /**
         * Each call makes a new button from the builder's current values.
         */
        public ModButton build() {
            return new ModButton(x, y, width, height, message, onPress, textScale);
        }
    }
}
