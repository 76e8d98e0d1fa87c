/*
 * Keeps the most recent trader data the server sent to this client and passes it to whichever
 * screen is watching. handleSync overwrites every cached field, then either opens the config
 * screen (mode 2) or forwards the data to the registered trader listener. handleStockSync forwards
 * stock lists to the stock listener without caching them. Screens attach with the set methods and
 * detach with the clear methods, and both paths deliver only when the listener's entityId matches
 * the incoming one. All state is static, so the cache holds one trader's data at a time.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.client.gui.TraderConfigScreen;
import com.lanletix.sealedsouls.entity.trader.TradeOffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

/**
 * Static client-side holder for trader data. Two listeners can be active simultaneously:
 * {@link #setActiveListener(Listener)} for trader data updates and
 * {@link #setActiveStockListener(StockListener)} for stock updates.
 */
public class ClientTraderNpcData {

    /**
     * Stays -1 until the first handleSync call replaces it with a real entity id.
     */
    private static int lastEntityId = -1;
    private static String lastSkinName = "";
    /**
     * Fixed default name that is returned until a sync replaces it.
     */
    private static String lastDisplayName = "Торговец";
    private static boolean lastNameVisible = true;
    private static long lastCollectedEssence = 0L;
    private static List<TradeOffer> lastTrades = new ArrayList<>();

    private static Listener activeListener;
    private static StockListener activeStockListener;

    // Screen to return to from the stock screen.
    private static Screen pendingStockParent;

    public static void setPendingStockParent(Screen parent) {
        pendingStockParent = parent;
    }

    public static void setActiveListener(Listener listener) {
        activeListener = listener;
    }

    /**
     * Clears only when the given instance is the one registered, so a screen that closes after
     * another screen has registered cannot detach its replacement.
     */
    public static void clearActiveListener(Listener listener) {
        if (activeListener == listener) {
            activeListener = null;
        }
    }

    /**
     * Register a stock-screen listener. Deregistered via
     * {@link #clearActiveStockListener(StockListener)}.
     */
    public static void setActiveStockListener(StockListener listener) {
        activeStockListener = listener;
    }

    /**
     * Same identity check as clearActiveListener, applied to the stock listener.
     */
    public static void clearActiveStockListener(StockListener listener) {
        if (activeStockListener == listener) {
            activeStockListener = null;
        }
    }

    public static int getLastEntityId() {
        return lastEntityId;
    }

    public static String getLastSkinName() {
        return lastSkinName;
    }

    public static String getLastDisplayName() {
        return lastDisplayName;
    }

    public static boolean getLastNameVisible() {
        return lastNameVisible;
    }

    public static long getLastCollectedEssence() {
        return lastCollectedEssence;
    }

    public static List<TradeOffer> getLastTrades() {
        // Returns the stored list itself, the same reference that was passed to handleSync.
        return lastTrades;
    }

    public static void handleSync(int entityId, int mode, String skinName, String displayName,
                                  boolean nameVisible, long collectedEssence, List<TradeOffer> trades,
                                  boolean creativeMode) {
        // Every cached field is overwritten before the mode check, so the getters reflect this
        // sync even when the config screen opens.
        lastEntityId = entityId;
        lastSkinName = skinName;
        lastDisplayName = displayName;
        lastNameVisible = nameVisible;
        lastCollectedEssence = collectedEssence;
        lastTrades = trades;

        // creativeMode is not cached; it only reaches the config screen.
        Minecraft mc = Minecraft.getInstance();
        // Mode 2 opens the config screen
        if (mode == 2) {
            mc.setScreen(new TraderConfigScreen(
                entityId, skinName, displayName, nameVisible, collectedEssence, trades, creativeMode
            ));
            // Returning here means a mode-2 sync never reaches activeListener, even when that
            // listener watches the same entity.
            return;
        }

        // Example: a listener for entity 42 ignores a sync for entity 17, even though the cache
        // above now holds entity 17's data.
        if (activeListener != null && activeListener.entityId() == entityId) {
            activeListener.onDataUpdated(skinName, displayName, nameVisible, collectedEssence, trades);
        }
    }

    /**
     * Only the currently-attached stock listener gets the update; sync for a different
     * entityId is dropped silently.
     */
    public static void handleStockSync(int entityId, List<ItemStack> stock) {
        if (activeStockListener != null && activeStockListener.entityId() == entityId) {
            activeStockListener.onStockUpdated(stock);
        }
    }

    private ClientTraderNpcData() {}

    /**
     * Live listener for trader data updates.
     */
    public interface Listener {
        int entityId();
        void onDataUpdated(String skinName, String displayName, boolean nameVisible,
                           long collectedEssence, List<TradeOffer> trades);
    }

    /**
     * Live listener for stock-screen updates.
     */
    public interface StockListener {
        int entityId();
        void onStockUpdated(List<ItemStack> stock);
    }
}
