// Stand-in for Minecraft 1.21.1: SpawnEggItem (spawning from the egg is plain)
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final List<SpawnEggItem> EGGS = new ArrayList<>();

    private final EntityType<?> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        EGGS.add(this);
    }

    public int getColor(int tintIndex) { return tintIndex == 0 ? backgroundColor : highlightColor; }

    /**
     * Ignores the stack; vanilla returns the entity type named in the stack's entity data when
     * present.
     */
    public EntityType<?> getType(ItemStack stack) { return getDefaultType(); }

    protected EntityType<?> getDefaultType() { return defaultType; }

    public static Iterable<SpawnEggItem> eggs() { return EGGS; }

    public static SpawnEggItem byId(EntityType<?> type) {
        for (SpawnEggItem egg : EGGS) if (egg.getDefaultType() == type) return egg;
        return null;
    }
}
