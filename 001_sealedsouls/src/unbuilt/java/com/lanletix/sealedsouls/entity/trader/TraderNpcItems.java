/*
 * Registers the trader-related items in the sealedsouls namespace through a NeoForge deferred item
 * register. There is a spawner item that stacks to 16. There are two edit tools that stack to 1
 * and, in this class, differ only in their tooltip lines. The register must be attached to the mod
 * event bus through register() so the holders resolve to real items.
 */
package com.lanletix.sealedsouls.entity.trader;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class TraderNpcItems {

    /**
     * get() on the holders below only works after this register has been attached via register()
     * and registration has run.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("sealedsouls");

    /**
     * The supplier runs at registration time, so the TraderNpcSpawnItem instance is created then,
     * not when this class loads.
     */
    public static final DeferredHolder<Item, Item> TRADER_NPC_SPAWN =
            ITEMS.register("trader_npc_spawner", () -> new TraderNpcSpawnItem(
                    new Item.Properties().stacksTo(16)));

    public static final DeferredHolder<Item, Item> TRADER_EDIT_TOOL =
            ITEMS.register("trader_edit_tool", () -> new Item(new Item.Properties().stacksTo(1)) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context,
                                            List<Component> tooltip, TooltipFlag flag) {
                    tooltip.add(Component.literal("§7Держите в руке, чтобы настраивать торговца"));
                    tooltip.add(Component.literal("§7Выбор предмета для сделки — только из вашего инвентаря"));
                    tooltip.add(Component.literal("§7(просто ПКМ по торговцу)"));
                }
            });

    public static final DeferredHolder<Item, Item> TRADER_EDIT_TOOL_CREATIVE =
            ITEMS.register("trader_edit_tool_creative", () -> new Item(new Item.Properties().stacksTo(1)) {
                @Override
                public void appendHoverText(ItemStack stack, TooltipContext context,
                                            List<Component> tooltip, TooltipFlag flag) {
                    tooltip.add(Component.literal("§7Держите в руке, чтобы настраивать торговца"));
                    tooltip.add(Component.literal("§7Творческий: выбор предмета для сделки — поиск по ВСЕМ"));
                    tooltip.add(Component.literal("§7предметам игры, а не только по инвентарю"));
                    tooltip.add(Component.literal("§7(просто ПКМ по торговцу)"));
                }
            });

    /**
     * Call once with the mod event bus during mod construction; until then the holders above have
     * no bound item.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
