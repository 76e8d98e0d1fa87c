// Stand-in for NeoForge 21.1: key modifiers
package net.neoforged.neoforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
