package com.lanletix.sealedsouls.weapon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Swarm Launcher: a backpack-style "armour" item that occupies the player's
 * chestplate slot, created with a binding curse so it can't be pulled off.
 */
public class SwarmLauncherItem extends ArmorItem {
    public static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/entity/swarm_launcher.png");

    /** Custom data key holding the magazine ammo count. */
    private static final String AMMO_TAG = "SwarmAmmo";

    public SwarmLauncherItem(Holder<ArmorMaterial> material, Properties properties) {
        super(material, ArmorItem.Type.CHESTPLATE, properties);
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean innerModel) {
        return TEXTURE;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.sealedsouls.swarm_launcher.desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.sealedsouls.swarm_launcher.bound").withStyle(ChatFormatting.DARK_GRAY));
    }

    // ── Factory / equip state ────────────────────────────────────────────

    /**
     * Build a fresh launcher with the binding curse pre-applied.
     */
    public static ItemStack createBound(ServerLevel level) {
        ItemStack stack = new ItemStack(ModWeaponItems.SWARM_LAUNCHER.get());
        Holder<Enchantment> binding = level.registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.BINDING_CURSE);
        ItemEnchantments.Mutable enchants = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchants.set(binding, 1);
        stack.set(DataComponents.ENCHANTMENTS, enchants.toImmutable().withTooltip(false));
        // Hide the enchant glow.
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        return stack;
    }

    /** Sets the magazine ammo count on the stack. */
    public static void setAmmo(ItemStack stack, int ammo) {
        if (!isLauncher(stack)) return;
        // Skip the write if the value is already what we want.
        if (getAmmo(stack) == ammo) return;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(AMMO_TAG, ammo));
    }

    /** Reads the magazine ammo count. Returns 16 if unset (new stack). */
    public static int getAmmo(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return 16;
        CompoundTag tag = data.copyTag();
        return tag.contains(AMMO_TAG) ? tag.getInt(AMMO_TAG) : 16;
    }

    public static boolean isLauncher(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof SwarmLauncherItem;
    }
}
