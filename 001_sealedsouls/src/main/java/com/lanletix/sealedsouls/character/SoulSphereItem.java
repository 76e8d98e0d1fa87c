/*
 * Defines an item type whose only behaviour beyond the base item is one fixed tooltip line;
 * settings such as stack size come from the Properties the caller passes in.
 */
package com.lanletix.sealedsouls.character;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Предмет "Сфера души" для смены персонажа.
 * Тратится при смене уже выбранного персонажа.
 */
public class SoulSphereItem extends Item {

    public SoulSphereItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The §7 prefix is the legacy formatting code that renders the line grey.
        tooltip.add(Component.literal("§7Тратится при смене уже выбранного персонажа"));
    }
}
