/*
 * Declares three menu types under the "sealedsouls" namespace in a deferred register. Each is
 * built from its menu class's fromNetwork factory, so the client builds the menu from buffer data
 * the server sends when the menu opens.
 */
package com.lanletix.sealedsouls.menu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenuTypes {

    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
        DeferredRegister.create(Registries.MENU, "sealedsouls");

    public static final DeferredHolder<MenuType<?>, MenuType<TraderTradeMenu>> TRADER_TRADE =
        MENU_TYPES.register("trader_trade", () ->
            IMenuTypeExtension.create(TraderTradeMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<TraderStockMenu>> TRADER_STOCK =
        MENU_TYPES.register("trader_stock", () ->
            IMenuTypeExtension.create(TraderStockMenu::fromNetwork));

    public static final DeferredHolder<MenuType<?>, MenuType<BlacksmithMenu>> BLACKSMITH =
        MENU_TYPES.register("blacksmith", () ->
            IMenuTypeExtension.create(BlacksmithMenu::fromNetwork));

    public static void register(IEventBus eventBus) {
        // The holders above only resolve after this register is attached to the bus and
        // registration runs.
        MENU_TYPES.register(eventBus);
    }
}
