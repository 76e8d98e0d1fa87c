// Stand-in for Minecraft 1.21.1: ArmorItem (armor piece of a material for one slot)
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;
    private ItemAttributeModifiers defaultModifiers;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Type getType() { return type; }

    public Holder<ArmorMaterial> getMaterial() { return material; }

    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

    @Override
    public EquipmentSlot getEquipmentSlot(net.minecraft.world.item.ItemStack stack) { return type.getSlot(); }

    public int getDefense() { return material.value().getDefense(type); }

    public float getToughness() { return material.value().toughness(); }

    @Override
    public int getEnchantmentValue() { return material.value().enchantmentValue(); }

    /** Armor, toughness and knockback resistance for the armor's slot (computed on first use). */
    @Override
    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        if (defaultModifiers == null) {
            ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
            EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
            ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
            ArmorMaterial m = material.value();
            b.add(Attributes.ARMOR, new AttributeModifier(id, m.getDefense(type), AttributeModifier.Operation.ADD_VALUE), group);
            b.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, m.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
            if (m.knockbackResistance() > 0) {
                b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, m.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
            }
            defaultModifiers = b.build();
        }
        return defaultModifiers;
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11, "helmet"),
        CHESTPLATE(EquipmentSlot.CHEST, 16, "chestplate"),
        LEGGINGS(EquipmentSlot.LEGS, 15, "leggings"),
        BOOTS(EquipmentSlot.FEET, 13, "boots"),
        BODY(EquipmentSlot.BODY, 16, "body");

        private final EquipmentSlot slot;
        private final int unitDurability;
        private final String name;

        Type(EquipmentSlot slot, int unitDurability, String name) {
            this.slot = slot;
            this.unitDurability = unitDurability;
            this.name = name;
        }

        public int getDurability(int multiplier) { return unitDurability * multiplier; }

        public EquipmentSlot getSlot() { return slot; }

        public String getName() { return name; }

        public boolean hasTrims() { return this != BODY; }
    }
}
