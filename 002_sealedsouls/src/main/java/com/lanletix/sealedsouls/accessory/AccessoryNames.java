package com.lanletix.sealedsouls.accessory;

import net.minecraft.network.chat.Component;

/**
 * Имена аксессуаров — переводятся строками item.sealedsouls.accessory_name.{slotGroupId}.{focusId}.
 */
public class AccessoryNames {

    /** Ключ локали имени по слоту и фокусу. */
    public static String getNameKey(AccessorySlotGroup group, AccessoryFocus focus) {
        return "item.sealedsouls.accessory_name." + group.getId() + "." + focus.getId();
    }

    /** Устар.: без контекста локали. Для показа игроку используйте {@link Component#translatable(String)}. */
    @Deprecated
    public static String getName(AccessorySlotGroup group, AccessoryFocus focus) {
        return Component.translatable(getNameKey(group, focus)).getString();
    }
}
