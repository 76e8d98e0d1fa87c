// Stand-in for NeoForge 21.1: a config specification
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Stand-in: fills every value with its default; called by the loader. */
    void loadDefaults();

    boolean isLoaded();
}
