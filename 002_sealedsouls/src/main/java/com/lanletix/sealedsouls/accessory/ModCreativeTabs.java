/*
 * Registers one creative-mode tab in the "sealedsouls" namespace through a deferred register that
 * register must attach to the mod event bus. The tab's contents are built lazily when it is
 * displayed, listing an accessory for every loaded material in every slot group so each material's
 * tooltip can be inspected. Stacks go through AccessoryFactory and AccessoryItem, so the tab
 * depends on AccessoryMaterials being loaded first.
 */
package com.lanletix.sealedsouls.accessory;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "sealedsouls");

    /**
     * Rarity for every listed stack; the icon passes its own EPIC literal, so changing this leaves
     * the icon as is.
     */
    private static final Rarity CREATIVE_RARITY = Rarity.EPIC;

    /**
     * One rerollable stack per material × slot group, so every loaded material
     * and its tooltip can be reviewed here directly.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ACCESSORIES_TAB =
            TABS.register("accessories", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.sealedsouls.accessories"))
                    .icon(() -> AccessoryItem.createStack(
                            AccessoryFactory.create(AccessorySlotGroup.S1, Rarity.EPIC, 0, "orb_moon")))
                    .displayItems((params, output) -> {
                        // Materials outer, groups inner: stacks are listed grouped by material,
                        // giving material count times group count entries.
                        for (AccessoryMaterial material : AccessoryMaterials.all()) {
                            for (AccessorySlotGroup group : AccessorySlotGroup.values()) {
                                output.accept(AccessoryItem.createRerollableStack(
                                        AccessoryFactory.create(group, CREATIVE_RARITY, 0, material.getId())));
                            }
                        }
                    })
                    .build());

    /**
     * Call once with the mod event bus during setup; without it ACCESSORIES_TAB never resolves.
     */
    public static void register(IEventBus eventBus) {
        TABS.register(eventBus);
    }
}
