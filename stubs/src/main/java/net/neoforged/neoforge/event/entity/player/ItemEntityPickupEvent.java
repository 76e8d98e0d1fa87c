// Stand-in for NeoForge 21.1: ItemEntityPickupEvent.Pre/Post
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    public ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() { return player; }

    public ItemEntity getItemEntity() { return item; }

    public static class Pre extends ItemEntityPickupEvent {
        /**
         * A plain flag that starts at true; NeoForge's event uses a TriState that starts at
         * DEFAULT, which leaves the decision to the usual pickup checks.
         */
        private boolean canPickup = true;

        public Pre(Player player, ItemEntity item) { super(player, item); }

        public void setCanPickup(boolean canPickup) { this.canPickup = canPickup; }
        public boolean canPickup() { return canPickup; }
    }

    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player, item);
            this.originalStack = originalStack;
        }

        public ItemStack getOriginalStack() { return originalStack; }
        public ItemStack getCurrentStack() { return getItemEntity().getItem(); }
    }
}
