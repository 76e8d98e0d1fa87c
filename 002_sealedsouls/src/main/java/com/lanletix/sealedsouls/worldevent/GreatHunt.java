/*
 * Runs a timed world event in which one oversized beast is spawned 150 to 300 blocks from a random
 * non-spectator player, tracked and announced until it dies or the event ends. onStart spawns it
 * through spawn; the resulting join event reaches onJoin, which records its UUID in beastId and
 * creates the boss bar. tick then drives the bar, particles, roar and targeting each server tick,
 * while onEnd or onDeath tears the same static state down. The beast's kind is stored as a string
 * in persistent data, so every handler rebuilds it with Beast.byId instead of holding it in
 * memory.
 */
package com.lanletix.sealedsouls.worldevent;

import com.lanletix.sealedsouls.accessory.AccessoryFactory;
import com.lanletix.sealedsouls.accessory.AccessoryItem;
import com.lanletix.sealedsouls.accessory.AccessoryMaterial;
import com.lanletix.sealedsouls.accessory.AccessoryMaterials;
import com.lanletix.sealedsouls.accessory.AccessorySlotGroup;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;
import com.lanletix.sealedsouls.summon.SummonManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.joml.Vector3f;

/**
 * The Great Hunt — an apex beast roams the world. A boss-bar marks it for nearby
 * players, the whole server hears the opening hint, and slaying it drops unique
 * loot and rewards the hunter (or a summon's owner) with star essence.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class GreatHunt {

    /**
     * MIN_DIST and MAX_DIST bound the spawn distance from the chosen player in blocks; HINT_ROUND
     * is the grid that announced coordinates are snapped to.
     */
    private static final int MIN_DIST = 150, MAX_DIST = 300, HINT_ROUND = 50;
    /**
     * Radius in blocks within which a player receives the trail particles.
     */
    private static final double TRACK_VIEW = 256D;
    /**
     * ROAR_EVERY is in beast ticks; LOOT_LEVEL_BONUS is added to the area level before rolling
     * drop rarity, so loot rolls as if the area were 8 levels higher.
     */
    private static final int ROAR_EVERY = 300, LOOT_LEVEL_BONUS = 8;
    private static final long ESSENCE_REWARD = 200L;
    /**
     * Package-visible so other code in this package can recognise the beast by this
     * persistent-data flag; the same key plus "_kind" stores the Beast id.
     */
    static final String KEY_BEAST = "sealedsouls_hunt_beast";
    private static final String KEY_ELITE_ROLLED = "sealedsouls_elite_rolled";

    /**
     * Shared by onJoin, tick, onEnd and onDeath; only one beast is tracked at a time, and null
     * means tick does nothing.
     */
    private static UUID beastId;
    /**
     * Created lazily in onJoin and dropped to null in onEnd; onDeath only clears its players and
     * leaves the instance in place.
     */
    private static ServerBossEvent bar;

    private GreatHunt() {}

    /** The apex beasts — a hoglin-family boss, a titan, a ghost bear, an arachnid queen. */
    private enum Beast {
        /**
         * Each entry pairs a vanilla entity type with the scale, max health and attack damage
         * forced onto it, a packed 0xRRGGBB trail colour, the trophy item and the periodic roar
         * sound.
         */
        BONE_BOAR("bone_boar", EntityType.HOGLIN, 2.0F, 350D, 12D, 0xE8E2D0, Items.BONE,
                SoundEvents.HOGLIN_ANGRY),
        HORNED_TITAN("horned_titan", EntityType.RAVAGER, 1.6F, 450D, 16D, 0x6E4A2E, Items.LEATHER,
                SoundEvents.RAVAGER_ROAR),
        GHOST_BEAR("ghost_bear", EntityType.POLAR_BEAR, 2.2F, 380D, 14D, 0xCFE8FF, Items.WHITE_WOOL,
                SoundEvents.POLAR_BEAR_WARNING),
        SPIDER_QUEEN("spider_queen", EntityType.SPIDER, 2.6F, 300D, 10D, 0x7A1E3A, Items.SPIDER_EYE,
                SoundEvents.SPIDER_AMBIENT);

        final String id;
        final EntityType<? extends Mob> type;
        final float scale;
        final double health, damage;
        final int rgb;
        final Item trophy;
        final SoundEvent roar;

        Beast(String id, EntityType<? extends Mob> type, float scale, double health, double damage,
              int rgb, Item trophy, SoundEvent roar) {
            this.id = id;
            this.type = type;
            this.scale = scale;
            this.health = health;
            this.damage = damage;
            this.rgb = rgb;
            this.trophy = trophy;
            this.roar = roar;
        }

        Component title() {
            return Component.translatable("entity.sealedsouls.hunt." + this.id);
        }

        /**
         * Linear search over the four entries; an unknown or empty id, such as a missing "_kind"
         * tag, falls back to BONE_BOAR rather than failing.
         */
        static Beast byId(String id) {
            for (Beast b : values()) if (b.id.equals(id)) return b;
            return BONE_BOAR;
        }
    }

    // --------------------------------------------------------------- start ---

    /** Spawns the beast and broadcasts opening hints with snapped coordinates. */
    static void onStart(ServerLevel level) {
        // Spectators are excluded only from anchor selection; the announcement loop below still
        // messages every player in the level.
        List<ServerPlayer> online = level.players().stream()
                .filter(p -> !p.isSpectator()).toList();
        if (online.isEmpty()) return;
        ServerPlayer near = online.get(level.random.nextInt(online.size()));

        // Kind and anchor player are chosen once; the eight attempts below vary only the angle and
        // distance around that player.
        Beast kind = Beast.values()[level.random.nextInt(Beast.values().length)];
        Mob beast = null;
        // Up to eight random points on a ring around the anchor are tried; a point is rejected if
        // the block under the surface is liquid or if spawn reports a collision, and if all eight
        // fail the event starts with no beast and no message.
        for (int attempt = 0; attempt < 8 && beast == null; attempt++) {
            double a = level.random.nextDouble() * Math.PI * 2D;
            // Distance is uniform in [150, 300), for example nextDouble 0.4 gives 150 + 0.4 * 150
            // = 210 blocks.
            double dist = MIN_DIST + level.random.nextDouble() * (MAX_DIST - MIN_DIST);
            int x = (int) (near.getX() + Math.cos(a) * dist);
            int z = (int) (near.getZ() + Math.sin(a) * dist);
            // x >> 4 and x & 15 give the chunk coordinate and the offset inside it, and both stay
            // correct for negative x; the heightmap value plus one is the first free block above
            // the ground, ignoring leaves.
            int y = level.getChunk(x >> 4, z >> 4)
                    .getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
            if (!level.getBlockState(new BlockPos(x, y - 1, z)).liquid()) {
                beast = spawn(level, kind, x + 0.5, y, z + 0.5);
            }
        }
        if (beast == null) return;

        // Coordinates are snapped to the nearest multiple of 50 so players get an area, not an
        // exact spot: x 1234.7 gives 24.69, rounded to 25, giving 1250; z -1276 gives -25.52,
        // rounded to -26, giving -1300.
        int hx = Math.round((float) beast.getX() / HINT_ROUND) * HINT_ROUND;
        int hz = Math.round((float) beast.getZ() / HINT_ROUND) * HINT_ROUND;
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.hunt.start",
                    kind.title(), hx, hz));
            p.playNotifySound(SoundEvents.RAID_HORN.value(), SoundSource.AMBIENT, 0.6F, 0.8F);
        }
    }

    /**
     * Returns null both when the type cannot be created and when the position collides, which is
     * what lets the retry loop in onStart try another point.
     */
    private static Mob spawn(ServerLevel level, Beast kind, double x, double y, double z) {
        Mob beast = kind.type.create(level);
        if (beast == null) return null;
        // Tags are written before addFreshEntity so the join event already sees them; onJoin
        // cancels the join if the hunt is not active at that moment.
        beast.getPersistentData().putBoolean(KEY_BEAST, true);
        beast.getPersistentData().putString(KEY_BEAST + "_kind", kind.id);
        // Pre-marked so the random elite layer leaves the boss alone.
        beast.getPersistentData().putBoolean(KEY_ELITE_ROLLED, true);
        beast.moveTo(x, y, z, level.random.nextFloat() * 360F, 0F);
        // Collision is checked after moveTo, so it tests the spawn box at the chosen position,
        // before the SCALE attribute below enlarges the beast.
        if (!level.noCollision(beast)) return null;
        beast.finalizeSpawn(level, level.getCurrentDifficultyAt(beast.blockPosition()),
                MobSpawnType.EVENT, null);
        if (beast instanceof Hoglin hoglin) hoglin.setImmuneToZombification(true);
        // finalizeSpawn runs first so these base values overwrite whatever it set; setBase skips
        // any attribute the entity type does not have.
        setBase(beast, Attributes.MAX_HEALTH, kind.health);
        setBase(beast, Attributes.ATTACK_DAMAGE, kind.damage);
        setBase(beast, Attributes.SCALE, kind.scale);
        setBase(beast, Attributes.KNOCKBACK_RESISTANCE, 1D);
        beast.setCustomName(kind.title());
        beast.setPersistenceRequired();
        level.addFreshEntity(beast);
        // Raising the MAX_HEALTH base does not raise current health, so health is refilled to the
        // new maximum, for example 350 for the bone boar.
        beast.setHealth(beast.getMaxHealth());
        return beast;
    }

    private static void setBase(Mob m, Holder<Attribute> attr, double v) {
        AttributeInstance inst = m.getAttribute(attr);
        if (inst != null) inst.setBaseValue(v);
    }

    // ------------------------------------------------- join (outside hunt) ---

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Reacts to every entity joining a server level, including beasts reloaded from saved
        // chunks, and filters down to tagged beasts.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEntity() instanceof Mob m)) return;
        if (!m.getPersistentData().getBoolean(KEY_BEAST)) return;
        // Because this check runs on every load, a beast left in an unloaded chunk after onEnd is
        // removed the next time that chunk loads.
        if (!WorldEvents.isActive(level, (byte) 3)) {
            // A beast loaded while no hunt is running is not let into the world.
            event.setCanceled(true);
            return;
        }
        // Re-entering here after a chunk reload or restart is what restores beastId, since the
        // static fields are not saved.
        beastId = m.getUUID();
        Beast kind = Beast.byId(m.getPersistentData().getString(KEY_BEAST + "_kind"));
        // The bar title comes from the first beast seen while bar is null; later joins reuse the
        // existing bar.
        if (bar == null) {
            bar = new ServerBossEvent(kind.title(), BossEvent.BossBarColor.YELLOW,
                    BossEvent.BossBarOverlay.NOTCHED_10);
        }
    }

    // -------------------------------------------------------------- active ---

    static void tick(ServerLevel level) {
        // When the beast is unloaded or dead its viewers are cleared but beastId is kept, so
        // tracking resumes if the same UUID loads again.
        if (beastId == null) return;
        if (!(level.getEntity(beastId) instanceof Mob beast) || !beast.isAlive()) {
            if (bar != null) bar.removeAllPlayers();
            return;
        }
        Beast kind = Beast.byId(beast.getPersistentData().getString(KEY_BEAST + "_kind"));

        if (bar != null) {
            // Progress is health over max health in the range 0 to 1, for example 175 of 350 gives
            // 0.5.
            bar.setProgress(beast.getHealth() / beast.getMaxHealth());
            for (ServerPlayer p : level.players()) {
                // Membership is recalculated every tick, so players join or leave the bar as they
                // cross 64 blocks.
                if (p.distanceTo(beast) < 64F) bar.addPlayer(p);
                else bar.removePlayer(p);
            }
        }

        // Signature trails — sent only to players within tracking range of the beast.
        if ((beast.tickCount % 20) == 0) {
            // The packed colour is split into channels and scaled to 0..1, red being (rgb >> 16) &
            // 0xFF divided by 255; 2.5 is the dust particle size.
            ParticleOptions dust = new DustParticleOptions(new Vector3f(
                    ((kind.rgb >> 16) & 0xFF) / 255F, ((kind.rgb >> 8) & 0xFF) / 255F,
                    (kind.rgb & 0xFF) / 255F), 2.5F);
            for (ServerPlayer p : level.players()) {
                if (p.distanceTo(beast) > TRACK_VIEW) continue;
                // The per-player overload with the force flag true sends each burst to one player
                // even at long range, limited here by the 256-block check above.
                level.sendParticles(p, dust, true, beast.getX(), beast.getY() + 0.2,
                        beast.getZ(), 12, 0.8, 0.1, 0.8, 0);
                level.sendParticles(p, ParticleTypes.CLOUD, true, beast.getX(),
                        beast.getY() + 0.1, beast.getZ(), 3, 0.5, 0, 0.5, 0.01);
            }
        }

        // Roar — loud enough to hear from further out.
        if ((beast.tickCount % ROAR_EVERY) == 0) {
            // A null player plays the sound to everyone nearby; volume 6 makes it audible far
            // beyond normal range.
            level.playSound(null, beast.blockPosition(), kind.roar, SoundSource.HOSTILE, 6F, 0.6F);
        }

        // Re-acquire targets so the beast keeps hunting.
        if ((beast.tickCount % 20) == 0 && beast.getTarget() == null) {
            Player p = level.getNearestPlayer(beast, 20D);
            if (p != null && !p.isCreative() && !p.isSpectator()) {
                beast.setTarget(p);
                // Neutral mobs also get a persistent anger target and timer so they stay hostile
                // instead of calming down.
                if (beast instanceof NeutralMob n) {
                    n.setPersistentAngerTarget(p.getUUID());
                    n.startPersistentAngerTimer();
                }
            }
        }
    }

    // ----------------------------------------------------------------- end ---

    static void onEnd(ServerLevel level) {
        // The bar is discarded completely here, unlike in onDeath, so the next hunt builds a fresh
        // one with its own title.
        if (bar != null) bar.removeAllPlayers();
        bar = null;
        // Only a beast that is loaded and alive is removed with the escape message; an unloaded
        // one is caught by onJoin when its chunk loads.
        if (beastId != null && level.getEntity(beastId) instanceof Mob beast && beast.isAlive()) {
            Beast kind = Beast.byId(beast.getPersistentData().getString(KEY_BEAST + "_kind"));
            level.sendParticles(ParticleTypes.CLOUD, beast.getX(), beast.getY() + 1,
                    beast.getZ(), 40, 1, 1, 1, 0.05);
            beast.discard();
            for (ServerPlayer p : level.players()) {
                p.sendSystemMessage(Component.translatable("event.sealedsouls.hunt.escaped", kind.title()));
            }
        }
        beastId = null;
    }

    /**
     * Fires for every living death and is filtered by the beast tag, so it also handles a beast
     * that dies in a level other than the one tick watches.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (!dead.getPersistentData().getBoolean(KEY_BEAST)) return;

        Beast kind = Beast.byId(dead.getPersistentData().getString(KEY_BEAST + "_kind"));
        Entity src = event.getSource().getEntity();
        // Credit goes to a killing player, otherwise to the owner of a killing summon, otherwise
        // to no one; indirect sources such as arrows resolve through getEntity.
        Player hunter = src instanceof Player p ? p
                : (src instanceof LivingEntity le && SummonManager.isSummon(le)
                        ? SummonManager.getSummonOwner(le) : null);

        if (bar != null) bar.removeAllPlayers();
        // Cleared before drops are built so tick stops tracking the dead entity at once.
        beastId = null;

        // Scatter: a uniquely-named trophy, a roll of 2-3 random accessories
        // (luck-aware), and Star Essence.
        List<ItemStack> drops = new ArrayList<>();
        ItemStack trophy = new ItemStack(kind.trophy);
        trophy.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "item.sealedsouls.hunt_trophy", kind.title())
                .withStyle(s -> s.withColor(0xFFD27A).withItalic(false)));
        if (hunter != null) {
            trophy.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable(
                    "item.sealedsouls.hunt_trophy.lore", hunter.getDisplayName()))));
        }
        drops.add(trophy);

        // A copy of the material list is taken and each orb picks a material uniformly; the list
        // must not be empty, since nextInt needs a positive bound.
        List<AccessoryMaterial> all = new ArrayList<>(AccessoryMaterials.all());
        double luck = hunter != null ? hunter.getAttributeValue(Attributes.LUCK) : 0D;
        // Two orbs, or three on a coin flip; with no hunter, luck is 0 for both the rarity roll
        // and accessory creation.
        int orbs = 2 + (level.random.nextBoolean() ? 1 : 0);
        for (int i = 0; i < orbs; i++) {
            AccessoryMaterial mat = all.get(level.random.nextInt(all.size()));
            // Rarity is rolled separately for each orb from the area level at the death position
            // plus 8, for example area level 20 rolls as 28.
            Rarity rarity = GearFactory.rollRarity(
                    MobLevelManager.computeAreaLevel(level, dead.position()) + LOOT_LEVEL_BONUS, luck);
            drops.add(AccessoryItem.createStack(AccessoryFactory.create(
                    AccessorySlotGroup.random(level.random::nextInt), rarity, luck, mat.getId())));
        }
        for (ItemStack s : drops) {
            level.addFreshEntity(new ItemEntity(level, dead.getX(), dead.getY() + 1, dead.getZ(), s));
        }
        // Essence is given only when the hunter is a ServerPlayer with level data; drops scatter
        // regardless.
        if (hunter instanceof ServerPlayer sp) {
            PlayerLevelData data = PlayerLevelData.get(sp);
            if (data != null) data.addStarEssence(ESSENCE_REWARD);
        }

        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, dead.getX(), dead.getY() + 1.5,
                dead.getZ(), 60, 1, 1.5, 1, 0.3);
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(hunter != null
                    ? Component.translatable("event.sealedsouls.hunt.slain", hunter.getDisplayName(), kind.title())
                    : Component.translatable("event.sealedsouls.hunt.slain_nobody", kind.title()));
        }
        // A slain hunt ends its window early.
        WorldEvents.Data d = WorldEvents.data(level.getServer());
        if (d.active == 3) WorldEvents.stop(level, d);
    }
}
