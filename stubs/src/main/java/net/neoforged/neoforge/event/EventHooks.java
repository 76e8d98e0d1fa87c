// Stand-in for NeoForge 21.1: EventHooks (helpers that post events around vanilla actions)
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

public class EventHooks {
    /**
     * Posts FinalizeSpawnEvent, then (unless canceled) calls mob.finalizeSpawn. Spawners and commands use this; the caller
     * must not add the mob when mob.isSpawnCancelled().
     */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  MobSpawnType spawnType, SpawnGroupData spawnData) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), difficulty, spawnType, spawnData, null);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            spawnData = mob.finalizeSpawn(level, event.getDifficulty(), event.getSpawnType(), event.getSpawnData());
        }
        return spawnData;
    }
}
