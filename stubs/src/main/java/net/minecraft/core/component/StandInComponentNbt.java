// Stand-in for Minecraft 1.21.1: helper saving a text Component inside item NBT (stand-in only)
package net.minecraft.core.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

public final class StandInComponentNbt {
    private StandInComponentNbt() {}

    /** Saves the text as shown (the plain string); it reads back as a literal. */
    public static Tag save(Component c) {
        CompoundTag tag = new CompoundTag();
        tag.putString("text", c.getString());
        return tag;
    }

    public static Component load(Tag t) {
        if (t instanceof CompoundTag c && c.contains("text")) return Component.literal(c.getString("text"));
        return null;
    }
}
