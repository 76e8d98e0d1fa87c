/*
 * Creates the deferred item register for the "sealedsouls" namespace and declares four items on
 * it: the trader and blacksmith spawner items plus two edit tools. The edit tools are plain items
 * whose only custom behaviour is their tooltip lines. The items exist only after register attaches
 * this register to the mod event bus.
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

    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("sealedsouls");

    /**
     * Spawner items stack to 16, and each supplier builds its item when registration runs rather
     * than at class load.
     */
    public static final DeferredHolder<Item, Item> TRADER_NPC_SPAWN = ITEMS.register(
            "trader_npc_spawner",
            () -> new TraderNpcSpawnItem(new Item.Properties().stacksTo(16))
    );

    public static final DeferredHolder<Item, Item> BLACKSMITH_NPC_SPAWN = ITEMS.register(
            "blacksmith_npc_spawner",
            () -> new BlacksmithSpawnItem(new Item.Properties().stacksTo(16))
    );

    /**
     * An anonymous Item subclass is used only to add three translated tooltip lines.
     */
    public static final DeferredHolder<Item, Item> TRADER_EDIT_TOOL = ITEMS.register(
            "trader_edit_tool",
            () -> new Item(new Item.Properties().stacksTo(1)) {
                @Override
                public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
                    tip.add(Component.translatable("item.sealedsouls.trader_tool.hint1"));
                    tip.add(Component.translatable("item.sealedsouls.trader_tool.hint2"));
                    tip.add(Component.translatable("item.sealedsouls.trader_tool.hint3"));
                }
            }
    );

    /**
     * Shares the first and last hint with the standard tool but replaces the middle hint with two
     * creative-specific lines, for four lines in all.
     */
    public static final DeferredHolder<Item, Item> TRADER_EDIT_TOOL_CREATIVE = ITEMS.register(
            "trader_edit_tool_creative",
            () -> new Item(new Item.Properties().stacksTo(1)) {
                @Override
                public void appendHoverText(ItemStack s, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
                    tip.add(Component.translatable("item.sealedsouls.trader_tool.hint1"));
                    tip.add(Component.translatable("item.sealedsouls.trader_tool_creative.hint2a"));
                    tip.add(Component.translatable("item.sealedsouls.trader_tool_creative.hint2b"));
                    tip.add(Component.translatable("item.sealedsouls.trader_tool.hint3"));
                }
            }
    );

    /**
     * Must be called with the mod event bus during mod setup; until then none of the holders above
     * resolve to an item.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
