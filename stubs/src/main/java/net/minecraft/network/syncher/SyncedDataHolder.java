// Stand-in for Minecraft 1.21.1: SyncedDataHolder (what SynchedEntityData notifies on change)
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
