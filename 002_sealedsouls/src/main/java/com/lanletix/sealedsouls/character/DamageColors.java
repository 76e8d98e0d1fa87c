/*
 * Holds section-sign formatting codes used to colour text by damage or effect category. The class
 * cannot be instantiated.
 */
package com.lanletix.sealedsouls.character;

public final class DamageColors {

    public static final String PHYSICAL = "§c";

    public static final String MAGIC = "§d";

    public static final String TRUE = "§9";

    public static final String HEAL = "§a";

    public static final String SHIELD = "§b";

    public static final String CONTROL = "§e";

    public static final String TEXT = "§7";

    private DamageColors() {}
}
