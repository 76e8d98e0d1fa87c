// Stand-in for Minecraft 1.21.1: feet/eyes anchor for looking at a position.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"), EYES("eyes");

        private final String name;
        Anchor(String name) { this.name = name; }

        public Vec3 apply(Entity e) { return this == EYES ? e.getEyePosition() : e.position(); }
        public static Anchor getByName(String name) {
            for (Anchor a : values()) if (a.name.equals(name)) return a;
            return null;
        }
    }
}
