/*
 * Declares the sealedsouls deferred registers for armor materials, items and creative tabs, along
 * with the entries in each. The launcher item holds the swarm material holder, and the tab's icon
 * and contents read the katana holder, so these resolve only once the registries fill. Nothing
 * here is created until register attaches the registers to the mod event bus.
 */
package com.lanletix.sealedsouls.weapon;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModWeaponItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sealedsouls");
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB, "sealedsouls");

    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS = DeferredRegister.create(
            Registries.ARMOR_MATERIAL, "sealedsouls");

    /**
     * Only the chestplate slot gets defense (5). Enchantability, toughness and knockback
     * resistance are all 0, and the repair ingredient is empty, so no item can repair it. The
     * single layer points at the swarm texture in the mod namespace.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SWARM_MATERIAL = ARMOR_MATERIALS.register(
            "swarm", () -> new ArmorMaterial(
                    Util.make(new EnumMap<>(ArmorItem.Type.class), map -> {
                        map.put(ArmorItem.Type.BOOTS, 0);
                        map.put(ArmorItem.Type.LEGGINGS, 0);
                        map.put(ArmorItem.Type.CHESTPLATE, 5);
                        map.put(ArmorItem.Type.HELMET, 0);
                        map.put(ArmorItem.Type.BODY, 0);
                    }),
                    0,
                    SoundEvents.ARMOR_EQUIP_IRON,
                    () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(
                            ResourceLocation.fromNamespaceAndPath("sealedsouls", "swarm"))),
                    0.0F, 0.0F));

    /**
     * Stacks to one and carries an Unbreakable component whose false flag hides the unbreakable
     * tooltip line. The material is passed as a holder rather than a resolved value.
     */
    public static final DeferredHolder<Item, SwarmLauncherItem> SWARM_LAUNCHER =
            ITEMS.register("swarm_launcher", () -> new SwarmLauncherItem(SWARM_MATERIAL,
                    new Item.Properties()
                            .stacksTo(1)
                            .component(DataComponents.UNBREAKABLE, new Unbreakable(false))));

    /**
     * The iron tier adds a +2 damage bonus, so the attack modifier is 6 + 2 = 8, giving 9 damage
     * on top of the player's base of 1. Attack speed is 4 − 1.8 = 2.2 swings per second.
     */
    public static final DeferredHolder<Item, Item> ONIKIRI_SAKURA =
            ITEMS.register("onikiri_sakura", () -> new SakuraKatanaItem(
                    new Item.Properties()
                            .stacksTo(1)
                            .component(DataComponents.UNBREAKABLE, new Unbreakable(false))
                            .attributes(SwordItem.createAttributes(Tiers.IRON, 6.0F, -1.8F))));

    /**
     * The icon is a supplier, so the katana stack is built when the tab needs it, not when this
     * field initialises. Only the katana is listed in the tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> WEAPONS_TAB = TABS.register("weapons",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.sealedsouls.weapons"))
                    .icon(() -> new ItemStack(ONIKIRI_SAKURA.get()))
                    .displayItems((params, output) -> {
                        output.accept(new ItemStack(ONIKIRI_SAKURA.get()));
                    })
                    .build());

    /**
     * Attaches each deferred register to the given bus so that the entries above get registered.
     */
    public static void register(IEventBus modEventBus) {
        ARMOR_MATERIALS.register(modEventBus);
        ITEMS.register(modEventBus);
        TABS.register(modEventBus);
    }
}
