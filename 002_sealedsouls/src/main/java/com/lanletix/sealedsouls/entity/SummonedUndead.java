package com.lanletix.sealedsouls.entity;

import com.lanletix.sealedsouls.summon.SummonManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The summon record shared by the summoned undead ({@link SummonedZombie},
 * {@link SummonedSkeleton}, {@link SummonedHusk}): owner, slots, mode, duration and lifetime.
 *
 * <p>SummonManager fills it in when the summon is added and reads it back when it restores
 * summons from the world, so it is saved with the entity. AI, targeting and following are
 * SummonManager's; the entity only counts its lifetime down and vanishes when it runs out,
 * so a summon the manager no longer tracks does not outlive its duration.
 */
public interface SummonedUndead {

    /** This entity's summon record. */
    Data summonData();

    default UUID getOwnerUUID() {
        return summonData().owner;
    }

    default void setOwner(UUID owner) {
        summonData().owner = owner;
    }

    default int getSlots() {
        return summonData().slots;
    }

    default void setSlots(int slots) {
        summonData().slots = slots;
    }

    /** Name of a {@link SummonManager.SummonMode}. */
    default String getMode() {
        return summonData().mode;
    }

    default void setMode(String mode) {
        summonData().mode = mode;
    }

    /** Duration in seconds. */
    default int getDuration() {
        return summonData().duration;
    }

    default void setDuration(int duration) {
        summonData().duration = duration;
    }

    default int getLifeTicks() {
        return summonData().lifeTicks;
    }

    default void setLifeTicks(int lifeTicks) {
        summonData().lifeTicks = lifeTicks;
    }

    default int getMaxLifeTicks() {
        return summonData().maxLifeTicks;
    }

    default void setMaxLifeTicks(int maxLifeTicks) {
        summonData().maxLifeTicks = maxLifeTicks;
    }

    /** Per-entity record behind the accessors above. */
    final class Data {
        private UUID owner;
        private int slots = 1;
        private String mode = SummonManager.SummonMode.AGGRESSIVE.name();
        private int duration;
        private int lifeTicks;
        /** 0 = not a timed summon (never set up by SummonManager), never expires. */
        private int maxLifeTicks;

        /** Counts one tick off a timed summon; true once its lifetime has run out. */
        public boolean tickLife() {
            return maxLifeTicks > 0 && --lifeTicks <= 0;
        }

        /** The owner can't hurt their own summons. */
        public boolean fromOwner(DamageSource source) {
            return owner != null && source.getEntity() instanceof Player p && owner.equals(p.getUUID());
        }

        public void save(CompoundTag tag, LivingEntity self) {
            if (owner != null) {
                tag.putUUID("Owner", owner);
            }
            tag.putInt("Slots", slots);
            // The live mode (set by /summon) so a restored summon keeps it.
            tag.putString("SummonMode", SummonManager.isSummon(self)
                    ? SummonManager.getSummonMode(self).name() : mode);
            tag.putInt("Duration", duration);
            tag.putInt("LifeTicks", lifeTicks);
            tag.putInt("MaxLifeTicks", maxLifeTicks);
        }

        public void load(CompoundTag tag) {
            owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
            slots = tag.contains("Slots") ? tag.getInt("Slots") : 1;
            if (tag.contains("SummonMode")) {
                mode = tag.getString("SummonMode");
            }
            duration = tag.getInt("Duration");
            lifeTicks = tag.getInt("LifeTicks");
            maxLifeTicks = tag.getInt("MaxLifeTicks");
        }
    }
}
