/*
 * Registers one creative tab listing every accessory item. Its display callback loops over each
 * slot group and each focus and fetches the item from ModItems. For each of five chosen rarities
 * it builds a fresh instance with AccessoryFactory and adds a rerollable stack, giving slots ×
 * focuses × 5 stacks. TABS reaches the registry only after register(eventBus) is called.
 */
package com.lanletix.sealedsouls.accessory;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Единая вкладка: для каждой группы слотов и каждого фокуса — предметы
 * пяти редкостей (обычная … абсолютная).
 */
public class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "sealedsouls");

    /**
     * Only these five rarities are shown, so JUNK, CURSED and the other tiers never appear in the
     * tab; the array order is the display order.
     */
    private static final Rarity[] CREATIVE_RARITIES = {
            Rarity.COMMON, Rarity.RARE, Rarity.EPIC, Rarity.LEGENDARY, Rarity.ABSOLUTE
    };

    /**
     * The icon is a supplier, so the item holder is resolved only when the tab needs its icon,
     * after items are registered, rather than when this class loads.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ACCESSORIES_TAB =
            TABS.register("accessories", () -> CreativeModeTab.builder()
                    .title(Component.literal("Аксессуары - в разработке"))
                    .icon(() -> new ItemStack(ModItems.getItem(
                            AccessorySlotGroup.ARTIFACT, AccessoryFocus.MAGIC)))
                    .displayItems((params, output) -> {
                        // The nesting order slot → focus → rarity sets the tab layout; for
                        // example, 2 slot groups and 3 focuses would give 2 × 3 × 5 = 30 stacks.
                        for (AccessorySlotGroup slot : AccessorySlotGroup.values()) {
                            for (AccessoryFocus focus : AccessoryFocus.values()) {
                                Item item = ModItems.getItem(slot, focus);
                                for (Rarity rarity : CREATIVE_RARITIES) {
                                    // Each stack gets its own instance, built anew every time the
                                    // callback runs.
                                    ItemStack stack = AccessoryItem.createRerollableStack(
                                            item, AccessoryFactory.create(slot, focus, rarity));
                                    output.accept(stack);
                                }
                            }
                        }
                    })
                    .build());

    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }
}
