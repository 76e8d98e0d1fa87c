// Stand-in for Minecraft 1.21.1: Enchantment (data-driven in 1.21; here a name and a max level)
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public final class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final boolean curse;

    public Enchantment(Component description, int maxLevel, boolean curse) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.curse = curse;
    }

    public Component description() { return description; }

    public int getMaxLevel() { return maxLevel; }

    public int getMinLevel() { return 1; }

    public boolean standInIsCurse() { return curse; }

    /**
     * The name comes back unstyled here, while vanilla colours curses red and other enchantments
     * gray.
     */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = enchantment.value().description();
        if (level == 1 && enchantment.value().getMaxLevel() == 1) return name;
        return Component.empty().append(name).append(" ").append(Component.translatable("enchantment.level." + level));
    }
}
