// Stand-in for Minecraft 1.21.1: MenuType (makes menus of one kind; NeoForge's network factory when given)
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) { this.constructor = constructor; }

    /** The client-side menu (marked standInClientSide). */
    public T create(int containerId, Inventory inventory) { return markClient(constructor.create(containerId, inventory)); }

    /** Stand-in: the client-side menu for the server's extra data (network factory if any, else the plain supplier). */
    public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof IContainerFactory<T> factory) return markClient(factory.create(containerId, inventory, extraData));
        return markClient(constructor.create(containerId, inventory));
    }

    private static <M extends AbstractContainerMenu> M markClient(M menu) {
        if (menu != null) menu.standInClientSide = true;
        return menu;
    }

    @Override
    public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.MENU.getKey(this);
        return id == null ? "MenuType" : id.toString();
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
