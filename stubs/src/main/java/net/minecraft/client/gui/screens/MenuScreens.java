// Stand-in for Minecraft 1.21.1: menu type -> screen factory; opens the screen for menus the server opens
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Keeps a map from menu type to screen factory, as Minecraft does. `openFromServer` has no
 * counterpart in Minecraft: it links the client and server menus directly through `standInPeer`
 * instead of through packets.
 */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    public static boolean hasScreen(MenuType<?> type) { return SCREENS.containsKey(type); }

    /**
     * Stand-in hook for ServerPlayer.openMenu: builds the client's menu from the same extra data, pairs it with
     * the server menu for sync, sets it on the local player and opens the registered screen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openFromServer(MenuType<?> type, int id, Component title, RegistryFriendlyByteBuf buf,
                                      AbstractContainerMenu serverMenu) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        AbstractContainerMenu clientMenu = buf != null ? type.create(id, player.getInventory(), buf)
                : type.create(id, player.getInventory());
        serverMenu.standInPeer = clientMenu;
        clientMenu.standInPeer = serverMenu;
        player.containerMenu = clientMenu;
        serverMenu.broadcastChanges();
        ScreenConstructor constructor = SCREENS.get(type);
        if (constructor == null) {
            System.out.println("[screen] no screen registered for menu " + type);
            return;
        }
        mc.setScreen(constructor.create(clientMenu, player.getInventory(), title));
    }

    public static <T extends AbstractContainerMenu> void create(MenuType<T> type, Minecraft mc, int id, Component title) {
        openFromServerLocal(type, mc, id, title);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openFromServerLocal(MenuType<?> type, Minecraft mc, int id, Component title) {
        ScreenConstructor constructor = SCREENS.get(type);
        // An unregistered or null menu type returns silently here, while Minecraft logs a warning
        // before giving up.
        if (constructor == null || mc.player == null) return;
        AbstractContainerMenu menu = type.create(id, mc.player.getInventory());
        mc.player.containerMenu = menu;
        mc.setScreen(constructor.create(menu, mc.player.getInventory(), title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft mc, int id) {
            U screen = create(type.create(id, mc.player.getInventory()), mc.player.getInventory(), title);
            mc.player.containerMenu = screen.getMenu();
            mc.setScreen(screen);
        }
    }
}
