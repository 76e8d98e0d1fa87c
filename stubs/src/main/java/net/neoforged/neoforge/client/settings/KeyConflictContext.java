// Stand-in for NeoForge 21.1: vanilla key conflict contexts
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() { return true; }
    },
    GUI {
        @Override
        public boolean isActive() { return Minecraft.getInstance().screen != null; }
    },
    IN_GAME {
        @Override
        public boolean isActive() { return !GUI.isActive(); }
    };

    /**
     * GUI or IN_GAME checked against UNIVERSAL gives true here; NeoForge gives false.
     */
    @Override
    public boolean conflicts(IKeyConflictContext other) { return this == other || this == UNIVERSAL || other == UNIVERSAL; }
}
