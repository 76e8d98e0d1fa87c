package com.lanletix.sealedsouls.worldevent;

import com.lanletix.sealedsouls.accessory.AccessoryFactory;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.AccessoryMaterial;
import com.lanletix.sealedsouls.accessory.AccessoryMaterials;
import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.elite.EliteAffix;
import com.lanletix.sealedsouls.elite.EliteManager;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Starfall: meteors streak down a few times per event, 120..320 blocks from a random player. Each
 * impact places a loot chest guarded by 8 mobs (4 of them ELITE). The site keeps a particle beacon
 * until the chest is emptied or the site is older than a few days.
 */
public final class Starfall {

    private Starfall() {}

    private static final int METEORS = 3;
    private static final int MIN_DIST = 120;
    private static final int MAX_DIST = 320;
    private static final int FIRST_DELAY_MIN = 100;  // 5s
    private static final int FIRST_DELAY_MAX = 600;  // up to 30s
    private static final int GAP_MIN = 600;          // 30s
    private static final int GAP_MAX = 2400;         // 2 min
    private static final int ELITE_GUARDS = 4;
    private static final int PLAIN_GUARDS = 4;

    /** vanilla mob types the guards are picked from */
    private static final EntityType<? extends PathfinderMob>[] GUARD_TYPES = new EntityType[] {
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.HUSK, EntityType.STRAY, EntityType.SPIDER };
    /** added to the impact area's level when rolling the rarity of the chest's accessories */
    private static final int LOOT_LEVEL_BONUS = 6;
    /** sites older than this many days are dropped */
    private static final long SITE_DAYS = 3;
    private static final double BEACON_VIEW = 512.0;
    private static final List<long[]> PENDING = new ArrayList<>(); // each {spawnAt}
    private static boolean scheduled;

    static void onStart(ServerLevel level) {
        schedule(level);
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.starfall.start"));
            p.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 1f, 0.6f);
        }
    }

    private static void schedule(ServerLevel level) {
        PENDING.clear();
        scheduled = true;
        long at = level.getGameTime() + FIRST_DELAY_MIN + level.random.nextInt(FIRST_DELAY_MAX - FIRST_DELAY_MIN);
        for (int i = 0; i < METEORS; i++) {
            PENDING.add(new long[] { at });
            at += GAP_MIN + level.random.nextInt(GAP_MAX - GAP_MIN);
        }
    }

    static void onEnd(ServerLevel level) {
        PENDING.clear();
        scheduled = false;
        // existing sites stay until tickSites expires them
    }

    static void tick(ServerLevel level, WorldEvents.Data d) {
        long now = level.getGameTime();
        if (!scheduled) schedule(level); // safety net
        PENDING.removeIf(p -> {
            if (now < p[0]) return false;
            dropMeteor(level, d);
            return true;
        });
    }

    private static void dropMeteor(ServerLevel level, WorldEvents.Data d) {
        List<ServerPlayer> players = level.players().stream().filter(p -> !p.isSpectator()).toList();
        if (players.isEmpty()) return;
        ServerPlayer near = players.get(level.random.nextInt(players.size()));
        double a = level.random.nextDouble() * Math.PI * 2;
        double dist = MIN_DIST + level.random.nextDouble() * (MAX_DIST - MIN_DIST);
        int x = (int) (near.getX() + Math.cos(a) * dist);
        int z = (int) (near.getZ() + Math.sin(a) * dist);
        // surface spot: one above the highest motion-blocking block
        int y = level.getChunk(x >> 4, z >> 4).getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x & 0xF, z & 0xF) + 1;
        BlockPos pos = new BlockPos(x, y, z);
        if (level.getBlockState(pos.below()).liquid()) return; // not in the ocean

        // the meteor falls from a point high above along a particle trail, impacting on the last step
        Vec3 ground = Vec3.atCenterOf(pos);
        Vec3 sky = ground.add(-40 + level.random.nextInt(80), 140, -40 + level.random.nextInt(80));
        VfxUtil.schedule(level, 31, (lvl, t) -> {
            Vec3 p = sky.lerp(ground, t / 30.0);
            far(lvl, ParticleTypes.END_ROD, p, 12, 0.4);
            far(lvl, ParticleTypes.SOUL_FIRE_FLAME, p, 8, 0.6);
            if (t == 30) impact(lvl, pos, d);
        });
    }

    private static void impact(ServerLevel level, BlockPos pos, WorldEvents.Data d) {
        Vec3 c = Vec3.atCenterOf(pos);
        far(level, ParticleTypes.EXPLOSION_EMITTER, c, 2, 0.5);
        far(level, ParticleTypes.SOUL, c, 60, 2.0);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.AMBIENT, 4f, 0.6f);

        level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.AMBIENT, 3f, 0.8f);
        level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        BlockEntity be = level.getBlockEntity(pos);
        int areaLevel = com.lanletix.sealedsouls.moblevel.MobLevelManager.computeAreaLevel(level, c);
        if (be instanceof net.minecraft.world.Container chest) {
            // two or three accessories of random materials
            List<AccessoryMaterial> all = new java.util.ArrayList<>(AccessoryMaterials.all());
            int orbs = 2 + (level.random.nextDouble() < 0.4 ? 1 : 0);
            int[] slots = {12, 13, 14}; // center of a 27-slot chest
            for (int i = 0; i < orbs; i++) {
                AccessoryMaterial mat = all.get(level.random.nextInt(all.size()));
                Rarity rarity = GearFactory.rollRarity(areaLevel + LOOT_LEVEL_BONUS, 0.0);
                chest.setItem(slots[i], AccessoryItem.createStack(AccessoryFactory.create(
                        AccessorySlotGroup.random(level.random::nextInt), rarity, 0.0, mat.getId())));
            }
            // valuables, with a chance of netherite scrap
            chest.setItem(3, new ItemStack(Items.DIAMOND, 2 + level.random.nextInt(3)));
            chest.setItem(5, new ItemStack(Items.EMERALD, 4 + level.random.nextInt(5)));
            chest.setItem(21, new ItemStack(Items.EXPERIENCE_BOTTLE, 8 + level.random.nextInt(9)));
            if (level.random.nextDouble() < 0.3) chest.setItem(23, new ItemStack(Items.NETHERITE_SCRAP, 1));
        }

        for (int i = 0; i < PLAIN_GUARDS + ELITE_GUARDS; i++) {
            boolean elite = i < ELITE_GUARDS;
            var type = GUARD_TYPES[level.random.nextInt(GUARD_TYPES.length)];
            PathfinderMob guard = (PathfinderMob) type.create(level);
            if (guard == null) continue;
            double a = level.random.nextDouble() * Math.PI * 2;
            // elites stand close to the chest, plain guards further out
            double rad = elite ? 3 : 6;
            guard.moveTo(c.x + Math.cos(a) * rad, pos.getY(), c.z + Math.sin(a) * rad,
                    level.random.nextFloat() * 360f, 0f);
            guard.finalizeSpawn(level, level.getCurrentDifficultyAt(guard.blockPosition()), MobSpawnType.EVENT, null);
            guard.setPersistenceRequired();
            if (!elite) guard.getPersistentData().putBoolean("sealedsouls_elite_rolled", true);
            level.addFreshEntity(guard);
            if (elite) EliteManager.makeElite(guard, EliteAffix.randomOrdinary(level.random));
        }

        d.meteorSites.add(pos.asLong());
        d.meteorDays.add(WorldEvents.day(level));
        d.setDirty();
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.starfall.impact",
                    pos.getX(), pos.getZ()));
        }
    }

    /** Maintenance for the standing sites: drop expired or looted ones and show a particle beacon
     *  over the rest. */
    static void tickSites(ServerLevel level, WorldEvents.Data d) {
        if (d.meteorSites.isEmpty()) return;
        long day = WorldEvents.day(level);
        for (int i = d.meteorSites.size() - 1; i >= 0; i--) {
            BlockPos pos = BlockPos.of(d.meteorSites.get(i));
            boolean expired = day - d.meteorDays.get(i) > SITE_DAYS;
            boolean loaded = level.isLoaded(pos);
            // looted: the site is loaded and the chest is gone or empty
            boolean taken = loaded
                    && (!(level.getBlockEntity(pos) instanceof Container chest) || chest.isEmpty());
            if (expired || taken) {
                d.meteorSites.remove(i);
                d.meteorDays.remove(i);
                d.setDirty();
                continue;
            }
            Vec3 c = Vec3.atCenterOf(pos);
            // a 60-block column of end rods above the chest
            for (int h = 0; h < 60; h += 3) far(level, ParticleTypes.END_ROD, c.add(0, h, 0), 1, 0.05);
            far(level, ParticleTypes.SOUL_FIRE_FLAME, c.add(0, 1, 0), 4, 0.3);
        }
    }

    private static void far(ServerLevel level, ParticleOptions type, Vec3 p, int count, double spread) {
        for (ServerPlayer pl : level.players()) {
            if (pl.distanceToSqr(p) > 512 * 512) continue; // only players within 512 blocks
            level.sendParticles(pl, type, true, p.x, p.y, p.z, count, spread, spread, spread, 0.01);
        }
    }
}
