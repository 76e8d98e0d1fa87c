// Stand-in for Minecraft 1.21.1: screen base (widgets, input routing, plain background)
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Keeps widget lists and routes input much like Minecraft's `Screen`, but background drawing,
 * narration and deferred tooltips do nothing here.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    private boolean initialized;
    public int width;
    public int height;
    protected Font font;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    public Component getNarrationMessage() { return getTitle(); }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable r : new ArrayList<>(renderables)) r.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Only calls `render`, whereas Minecraft also draws the tooltips queued during the frame.
     */
    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        narratables.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        if (listener instanceof NarratableEntry n) narratables.remove(n);
        children.remove(listener);
        if (getFocused() == listener) setFocused((GuiEventListener) null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() { return children; }

    protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }

    public void clearFocus() { setFocused((GuiEventListener) null); }

    /** Sets the size and (re)builds the widgets: Init.Pre, init(), Init.Post. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            initialized = true;
        }
        clearFocus();
        clearWidgets();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget, this::removeWidget)).isCanceled()) {
            init();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
        }
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.add(r);
        if (listener instanceof NarratableEntry n) narratables.add(n);
        children.add(listener);
    }

    protected void rebuildWidgets() {
        clearWidgets();
        clearFocus();
        init();
    }

    public void resize(Minecraft minecraft, int width, int height) { init(minecraft, width, height); }

    protected void init() {}

    public void tick() {}

    public void removed() {}

    public void added() {}

    public boolean isPauseScreen() { return true; }

    /**
     * Draws nothing, whereas Minecraft dims or blurs what lies behind the screen.
     */
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {}

    public void renderTransparentBackground(GuiGraphics guiGraphics) {}

    protected void renderBlurredBackground(float partialTick) {}

    protected void renderMenuBackground(GuiGraphics guiGraphics) {}

    /**
     * The narration hooks do nothing here, whereas Minecraft reads screen content aloud through
     * its narrator.
     */
    public void handleDelayedNarration() {}

    public void triggerImmediateNarration(boolean onlyChanged) {}

    public void afterMouseMove() {}

    public void afterMouseAction() {}

    public void afterKeyboardAction() {}

    public Minecraft getMinecraft() { return minecraft; }

    /** The item's tooltip lines as the player sees them. */
    public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        net.minecraft.world.item.Item.TooltipContext ctx = minecraft.level != null
                ? net.minecraft.world.item.Item.TooltipContext.of(minecraft.level)
                : net.minecraft.world.item.Item.TooltipContext.EMPTY;
        return stack.getTooltipLines(ctx, minecraft.player, net.minecraft.world.item.TooltipFlag.Default.NORMAL);
    }

    /**
     * Checks only the Control keys on every platform, whereas Minecraft checks the Command keys on
     * macOS instead, so the cut, paste, copy and select-all tests below follow this rule too.
     */
    public static boolean hasControlDown() { return net.minecraft.client.KeyMapping.isKeyCodeDown(341) || net.minecraft.client.KeyMapping.isKeyCodeDown(345); }

    public static boolean hasShiftDown() { return net.minecraft.client.KeyMapping.isKeyCodeDown(340) || net.minecraft.client.KeyMapping.isKeyCodeDown(344); }

    public static boolean hasAltDown() { return net.minecraft.client.KeyMapping.isKeyCodeDown(342) || net.minecraft.client.KeyMapping.isKeyCodeDown(346); }

    public static boolean isCut(int keyCode) { return keyCode == 88 && hasControlDown(); }

    public static boolean isPaste(int keyCode) { return keyCode == 86 && hasControlDown(); }

    public static boolean isCopy(int keyCode) { return keyCode == 67 && hasControlDown(); }

    public static boolean isSelectAll(int keyCode) { return keyCode == 65 && hasControlDown(); }
}
