// Stand-in for Minecraft 1.21.1: shared block behaviour and its properties builder.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected BlockBehaviour(Properties properties) { this.properties = properties; }
    public Properties properties() { return properties; }

    public static class Properties {
        public boolean hasCollision = true;
        public boolean isAir;
        public boolean liquid;
        public boolean lava;
        public float destroyTime;
        public float explosionResistance;
        public boolean replaceable;
        public static Properties of() { return new Properties(); }
        public Properties noCollission() { hasCollision = false; return this; }
        /**
         * Also clears collision and marks replaceable; Minecraft's air() sets only the air flag,
         * and its air blocks call noCollission and replaceable themselves.
         */
        public Properties air() { isAir = true; hasCollision = false; replaceable = true; return this; }
        public Properties liquid() { liquid = true; hasCollision = false; replaceable = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }
        public Properties strength(float s) { return strength(s, s); }
        public Properties instabreak() { return strength(0.0f); }
    }
}
