// Stand-in for NeoForge 21.1: FinalizeSpawnEvent
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted by Mob.finalizeSpawn callers; canceling skips finalizeSpawn, setSpawnCancelled also stops the spawn. */
public class FinalizeSpawnEvent extends MobSpawnEvent implements ICancellableEvent {
    private DifficultyInstance difficulty;
    private final MobSpawnType spawnType;
    private SpawnGroupData spawnData;
    private boolean spawnCancelled;

    /**
     * The spawner argument is dropped and this stub has no getter for it, while NeoForge's event
     * keeps it and returns it from getSpawner.
     */
    public FinalizeSpawnEvent(Mob entity, ServerLevelAccessor level, double x, double y, double z, DifficultyInstance difficulty,
                              MobSpawnType spawnType, SpawnGroupData spawnData, Object spawner) {
        super(entity, level, x, y, z);
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
    }

    public DifficultyInstance getDifficulty() { return difficulty; }
    public void setDifficulty(DifficultyInstance difficulty) { this.difficulty = difficulty; }
    public MobSpawnType getSpawnType() { return spawnType; }
    public SpawnGroupData getSpawnData() { return spawnData; }
    public void setSpawnData(SpawnGroupData data) { this.spawnData = data; }
    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
        getEntity().setSpawnCancelled(cancel);
    }

    public boolean isSpawnCancelled() { return spawnCancelled; }
}
