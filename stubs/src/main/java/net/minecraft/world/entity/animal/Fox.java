// Stand-in for Minecraft 1.21.1: Fox
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Fox extends Animal {
    public Fox(EntityType<? extends Fox> type, Level level) { super(type, level); }

    /**
     * Variant, crouching and sitting are plain fields here, while the game keeps them in synched
     * entity data.
     */
    private Type variant = Type.RED;
    private boolean crouching;
    private boolean sitting;

    public Type getVariant() { return variant; }

    public void setVariant(Type variant) { this.variant = variant; }

    public void setIsCrouching(boolean crouching) { this.crouching = crouching; }

    @Override
    public boolean isCrouching() { return crouching; }

    public boolean isSitting() { return sitting; }

    public void setSitting(boolean sitting) { this.sitting = sitting; }

    public enum Type {
        RED(0, "red"), SNOW(1, "snow");

        private final int id;
        private final String name;

        Type(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getSerializedName() { return name; }

        public int getId() { return id; }

        public static Type byId(int id) { return id == 1 ? SNOW : RED; }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.3F).add(Attributes.MAX_HEALTH, 10.0).add(Attributes.ATTACK_DAMAGE, 2.0).add(Attributes.FOLLOW_RANGE, 32.0);
    }
}
