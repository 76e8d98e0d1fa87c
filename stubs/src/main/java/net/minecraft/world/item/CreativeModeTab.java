// Stand-in for Minecraft 1.21.1: CreativeModeTab (title, icon and display items; drawing is plain)
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final List<ResourceLocation> tabsBefore;
    private final List<ResourceLocation> tabsAfter;
    private ItemStack iconItemStack;
    private final List<ItemStack> displayItems = new ArrayList<>();
    private final List<ItemStack> displaySearchTab = new ArrayList<>();

    protected CreativeModeTab(Builder b) {
        this.displayName = b.displayName;
        this.iconGenerator = b.iconGenerator;
        this.displayItemsGenerator = b.displayItemsGenerator;
        this.tabsBefore = List.copyOf(b.tabsBefore);
        this.tabsAfter = List.copyOf(b.tabsAfter);
    }

    public static Builder builder() { return new Builder(Row.TOP, 0); }

    public static Builder builder(Row row, int column) { return new Builder(row, column); }

    public Component getDisplayName() { return displayName; }

    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }

    public List<ResourceLocation> getTabsBefore() { return tabsBefore; }

    public List<ResourceLocation> getTabsAfter() { return tabsAfter; }

    /** Runs the display-items generator and keeps what it offered. */
    public void buildContents(ItemDisplayParameters parameters) {
        displayItems.clear();
        displaySearchTab.clear();
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (stack.isEmpty()) throw new IllegalStateException("Empty stack in creative tab " + displayName.getString());
            // Any stack count and repeated stacks are kept; vanilla rejects a count other than
            // one, throws on a stack already in the tab, and skips items whose features are
            // disabled.
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) displayItems.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) displaySearchTab.add(stack);
        });
    }

    /** Stand-in: builds the contents with default parameters and returns them. */
    public List<ItemStack> standInBuildContents() {
        buildContents(new ItemDisplayParameters(true, null));
        return getDisplayItems();
    }

    public List<ItemStack> getDisplayItems() { return displayItems; }

    public Collection<ItemStack> getSearchTabDisplayItems() { return displaySearchTab; }

    public boolean contains(ItemStack stack) {
        for (ItemStack s : displaySearchTab) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public boolean shouldDisplay() { return true; }

    /**
     * Always true, since hideTitle in this builder stores nothing; vanilla returns false for a tab
     * built with hideTitle.
     */
    public boolean showTitle() { return true; }

    /**
     * Always CATEGORY, since the builder drops the type it is given; vanilla returns that type.
     */
    public Type getType() { return Type.CATEGORY; }

    public enum Row { TOP, BOTTOM }

    public enum Type { CATEGORY, INVENTORY, HOTBAR, SEARCH }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    /** Stand-in parameters: permission flag and registries (no feature flags). */
    public record ItemDisplayParameters(boolean hasPermissions, HolderLookup.Provider holders) {}

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }

        default void accept(ItemLike item) { accept(new ItemStack(item), TabVisibility.PARENT_AND_SEARCH_TABS); }

        default void acceptAll(Collection<ItemStack> stacks, TabVisibility visibility) { stacks.forEach(s -> accept(s, visibility)); }

        default void acceptAll(Collection<ItemStack> stacks) { acceptAll(stacks, TabVisibility.PARENT_AND_SEARCH_TABS); }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (p, o) -> {};
        private final List<ResourceLocation> tabsBefore = new ArrayList<>();
        private final List<ResourceLocation> tabsAfter = new ArrayList<>();

        /**
         * Row and column are ignored, as are the alignment, scroll bar, background and search bar
         * settings below; vanilla keeps them for placing and drawing the tab.
         */
        public Builder(Row row, int column) {}

        public Builder title(Component title) { this.displayName = title; return this; }

        public Builder icon(Supplier<ItemStack> icon) { this.iconGenerator = icon; return this; }

        public Builder displayItems(DisplayItemsGenerator generator) { this.displayItemsGenerator = generator; return this; }

        public Builder alignedRight() { return this; }

        public Builder hideTitle() { return this; }

        public Builder noScrollBar() { return this; }

        public Builder type(Type type) { return this; }

        public Builder backgroundTexture(ResourceLocation texture) { return this; }

        public Builder withBackgroundLocation(ResourceLocation texture) { return this; }

        public Builder withSearchBar() { return this; }

        public Builder withTabsBefore(ResourceLocation... ids) { tabsBefore.addAll(List.of(ids)); return this; }

        public Builder withTabsAfter(ResourceLocation... ids) { tabsAfter.addAll(List.of(ids)); return this; }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... keys) {
            for (ResourceKey<CreativeModeTab> k : keys) tabsBefore.add(k.location());
            return this;
        }

        @SafeVarargs
        public final Builder withTabsAfter(ResourceKey<CreativeModeTab>... keys) {
            for (ResourceKey<CreativeModeTab> k : keys) tabsAfter.add(k.location());
            return this;
        }

        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
