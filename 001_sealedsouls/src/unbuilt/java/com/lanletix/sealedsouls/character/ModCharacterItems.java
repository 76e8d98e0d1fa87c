/*
 * Registers the soul sphere item and a creative tab listing it with three trader items, through
 * deferred registers under the "sealedsouls" namespace. register must receive the event bus so
 * both registers run.
 */
package com.lanletix.sealedsouls.character;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCharacterItems {
    /**
     * Entries exist only after this register is attached to the event bus.
     */
    public static final DeferredRegister.Items ITEMS = 
        DeferredRegister.createItems("sealedsouls");
    
    public static final DeferredRegister<CreativeModeTab> TABS = 
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "sealedsouls");
    
    // Предметы
    public static final DeferredHolder<Item, Item> SOUL_SPHERE = 
        ITEMS.register("soul_sphere", () -> 
            new SoulSphereItem(new Item.Properties().stacksTo(16)));
    
    // Вкладка для персонажей
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CHARACTERS_TAB = 
        TABS.register("characters", () -> CreativeModeTab.builder()
            .title(Component.literal("Sealed Souls: Персонажи"))
            .icon(() -> new ItemStack(SOUL_SPHERE.get()))
            .displayItems((parameters, output) -> {
                // This lambda runs when the tab is filled, after registration, so the get calls
                // here resolve.
                output.accept(new ItemStack(SOUL_SPHERE.get()));
                output.accept(new ItemStack(com.lanletix.sealedsouls.entity.trader.TraderNpcItems.TRADER_NPC_SPAWN.get()));
                output.accept(new ItemStack(com.lanletix.sealedsouls.entity.trader.TraderNpcItems.TRADER_EDIT_TOOL.get()));
                output.accept(new ItemStack(com.lanletix.sealedsouls.entity.trader.TraderNpcItems.TRADER_EDIT_TOOL_CREATIVE.get()));
            })
            .build());
    
    /**
     * Both registers need the same bus. Without TABS, the characters tab is never created.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
        TABS.register(eventBus);
    }
}
