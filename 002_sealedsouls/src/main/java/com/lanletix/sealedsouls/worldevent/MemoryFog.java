package com.lanletix.sealedsouls.worldevent;

import com.lanletix.sealedsouls.accessory.AccessoryMaterial;
import com.lanletix.sealedsouls.accessory.Rarity;
import com.lanletix.sealedsouls.character.Character;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.network.SyncEchoPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * the memory fog: while it lasts, echoes of selectable characters rise near players (at most a few
 * per player), hunt them and cast that character's abilities. natural monster spawns are cancelled.
 * a player-killed echo may drop an accessory made from one of the character's own materials.
 * nothing of the fog outlives it: echoes and minions are removed at the end and refused on rejoin.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class MemoryFog {

    static final String KEY_ECHO = "sealedsouls_fog_echo";      // remembered character id
    static final String KEY_MINION = "sealedsouls_fog_minion";  // summon belonging to an echo
    private static final String KEY_ELITE_ROLLED = "sealedsouls_elite_rolled";

    private static final int SPAWN_EVERY = 100;   // every 5 s
    private static final int MAX_NEAR_PLAYER = 3;
    private static final double COUNT_RADIUS = 48.0;
    private static final int SPAWN_MIN = 14;
    private static final int SPAWN_MAX = 26;

    private static final double ECHO_HEALTH = 60.0;
    private static final double ECHO_DAMAGE = 7.0;
    private static final double ECHO_SPEED = 0.27;

    // once a target is up, the echo casts the next ability of its character's rotation
    // (EchoAbilities.ROTATION) every ~3.5s while the target is in range
    private static final int ABILITY_EVERY = 70;      // ~3.5s
    private static final double ABILITY_RANGE = 14.0;
    private static final String KEY_NEXT = "sealedsouls_fog_next";

    // chance that a player-killed echo drops an accessory of its character's material
    private static final double ORB_CHANCE = 0.15;

    private MemoryFog() {}

    static void onStart(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.fog.start"));
            p.playNotifySound(SoundEvents.AMBIENT_CAVE.value(), SoundSource.AMBIENT, 0.8f, 0.6f);
        }
    }

    /** the end: everyone told, and every echo or minion still around vanishes. */
    static void onEnd(ServerLevel level) {
        for (ServerPlayer p : level.players()) {
            p.sendSystemMessage(Component.translatable("event.sealedsouls.fog.end"));
        }
        // echoes and minions are collected first and discarded afterwards, so nothing is removed
        // from the collection while it is being iterated.
        List<Entity> gone = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e.getPersistentData().contains(KEY_ECHO)
                    || e.getPersistentData().getBoolean(KEY_MINION)) gone.add(e);
        }
        for (Entity e : gone) vanish(level, e);
    }

    /** soul particles, then the entity is discarded. */
    private static void vanish(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.SOUL,
                e.getX(), e.getY() + 1, e.getZ(), 16, 0.3, 0.6, 0.3, 0.02);
        e.discard();
    }

    static void tick(ServerLevel level) {
        // runs once every 100 game ticks. at 20 ticks a second that is every 5 s, with at most one
        // new echo per player each time.
        if (level.getGameTime() % SPAWN_EVERY == 0) {
            for (ServerPlayer p : level.players()) {
                if (p.isSpectator()) continue;
                // cap on echoes near each player
                int near = level.getEntitiesOfClass(Mob.class,
                        p.getBoundingBox().inflate(COUNT_RADIUS),
                        m -> m.getPersistentData().contains(KEY_ECHO)).size();
                // counted before spawning, so with 2 nearby the echo spawned makes 3 and the next
                // round skips. players standing close together each add their own.
                if (near < MAX_NEAR_PLAYER) spawnEcho(level, p);
            }
        }
        for (Entity e : level.getAllEntities()) {
            if (e instanceof Mob m && m.isAlive() && m.getPersistentData().contains(KEY_ECHO)) {
                tickEcho(level, m);
            }
        }
    }

    private static List<Character> echoCharacters() {
        List<Character> out = new ArrayList<>();
        for (Character c : CharacterRegistry.getAllCharacters()) {
            // only selectable characters can become echoes
            if (CharacterRegistry.isSelectable(c.getId())) out.add(c);
        }
        return out;
    }

    private static void spawnEcho(ServerLevel level, ServerPlayer near) {
        List<Character> chars = echoCharacters();
        // with no selectable characters no echo spawns.
        if (chars.isEmpty()) return;
        final Character ch = chars.get(level.random.nextInt(chars.size()));

        // a surface spot in the ring 14..26 blocks around the player
        double a = level.random.nextDouble() * Math.PI * 2;
        // 14 + [0, 12) gives a distance of 14 up to just under 26 blocks.
        double dist = 14 + level.random.nextDouble() * 12;
        int x = (int) (near.getX() + Math.cos(a) * dist);
        int z = (int) (near.getZ() + Math.sin(a) * dist);
        // skip unloaded chunks
        if (!level.isLoaded(new BlockPos(x, 0, z))) return;
        // the heightmap gives the first free y, so y - 1 is the surface block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (level.getBlockState(new BlockPos(x, y - 1, z)).liquid()) return;  // not in the ocean

        // windwing echoes are skeletons, everyone else a zombie
        EntityType<?> type = "windwing".equals(ch.getId()) ? EntityType.SKELETON : EntityType.ZOMBIE;
        Mob echo = (Mob) type.create(level);
        if (echo == null) return;
        // the echo tag is set before addFreshEntity, so onJoin already sees it; while the fog is
        // not active that join is cancelled and nothing appears.
        echo.getPersistentData().putString(KEY_ECHO, ch.getId());
        // mark the elite roll as already done
        echo.getPersistentData().putBoolean(KEY_ELITE_ROLLED, true);

        echo.moveTo(x + 0.5, y, z + 0.5, level.random.nextFloat() * 360f, 0f);
        // the position has to be set before the collision check; a blocked spot means no echo this
        // round.
        if (!level.noCollision(echo)) return;
        echo.finalizeSpawn(level, level.getCurrentDifficultyAt(echo.blockPosition()),
                MobSpawnType.EVENT, null);
        // these run after finalizeSpawn so they overwrite whatever it rolled. the helmet also
        // keeps the undead from burning in daylight, and its drop chance of 0 means it never
        // drops.
        if (echo instanceof Zombie z2) z2.setBaby(false);
        echo.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.LEATHER_HELMET));
        echo.setDropChance(EquipmentSlot.HEAD, 0f);
        // only windwing keeps its weapon; everyone else is unarmed
        if (!"windwing".equals(ch.getId())) {
            // a skeleton's bow comes from finalizeSpawn; zombies lose anything it gave them.
            echo.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        setBase(echo, Attributes.MAX_HEALTH, ECHO_HEALTH);
        setBase(echo, Attributes.ATTACK_DAMAGE, ECHO_DAMAGE);
        setBase(echo, Attributes.MOVEMENT_SPEED, ECHO_SPEED);
        // the name tag names the remembered character
        echo.setCustomName(Component.translatable("entity.sealedsouls.fog_echo",
                Component.translatable("character.sealedsouls." + ch.getId() + ".name")));

        level.addFreshEntity(echo);
        // raising the max health base leaves current health at the old value; this fills it to the
        // new 60.
        echo.setHealth(echo.getMaxHealth());
        level.sendParticles(ParticleTypes.SOUL, x + 0.5, y + 1, z + 0.5,
                24, 0.3, 0.8, 0.3, 0.02);
        level.playSound(null, echo.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                SoundSource.HOSTILE, 1f, 0.7f);
    }

    private static void setBase(Mob m, Holder<Attribute> attr, double v) {
        AttributeInstance inst = m.getAttribute(attr);
        // attributes the mob type lacks are skipped.
        if (inst != null) inst.setBaseValue(v);
    }

    /** the echo's remembered character id, or null for normal mobs. */
    public static String echoCharacter(Entity e) {
        // normal mobs get null rather than the empty string getString would return.
        return e.getPersistentData().contains(KEY_ECHO)
                ? e.getPersistentData().getString(KEY_ECHO) : null;
    }

    /** the echo's little brain: pick up the nearest player as target, run the passive tick, and every
     *  ~3.5s while the target is within range cast the next ability of the character's rotation. */
    private static void tickEcho(ServerLevel level, Mob echo) {
        if (echo.tickCount % 10 == 0) {
            level.sendParticles(ParticleTypes.SOUL, echo.getX(), echo.getY() + 0.3, echo.getZ(),
                    1, 0.2, 0.1, 0.2, 0.01);
        }
        LivingEntity target = echo.getTarget();
        // the tick that picks a target returns early, so no passive tick or cast happens until the
        // next tick.
        if (target == null) {
            Player p = level.getNearestPlayer(echo, 24);
            if (p != null && !p.isCreative() && !p.isSpectator()) echo.setTarget(p);
            return;
        }
        String id = echo.getPersistentData().getString(KEY_ECHO);
        EchoAbilities.passiveTick(level, echo, id);
        // timing uses the echo's own tickCount, so echoes spawned at different times cast out of
        // step with each other.
        if (!target.isAlive() || echo.tickCount % ABILITY_EVERY != 0
                || echo.distanceTo(target) > ABILITY_RANGE) return;
        String[] rotation = EchoAbilities.ROTATION.get(id);
        if (rotation == null || rotation.length == 0) return;
        // the stored counter defaults to 0 and is taken modulo the rotation length, so it stays in
        // range even if the rotation changes. with 3 abilities the casts go 0, 1, 2, 0.
        int next = echo.getPersistentData().getInt(KEY_NEXT) % rotation.length;
        // the counter only advances when a cast is actually reached, so a skipped turn does not
        // skip an ability.
        echo.getPersistentData().putInt(KEY_NEXT, next + 1);
        EchoAbilities.cast(level, echo, target, rotation[next]);
    }

    static boolean isEcho(Entity e) {
        return e.getPersistentData().contains(KEY_ECHO);
    }

    /** the echo HITS — its landed swings are passed on to EchoAbilities. */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        // only hits that still deal damage after reductions are passed on.
        if (event.getNewDamage() <= 0f) return;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return;
        // the source entity is the causing entity, so the windwing skeleton's arrows count as its
        // hits.
        if (!(event.getSource().getEntity() instanceof Mob echo) || !isEcho(echo)) return;
        EchoAbilities.onEchoHit(level, echo, event.getEntity(), event.getNewDamage(), echoCharacter(echo));
    }

    /** natural monster spawns are cancelled while the fog is active. */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // only natural monster spawns are refused, so echoes, which spawn as EVENT, and other
        // spawn types pass.
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        if (!(event.getEntity() instanceof Monster)) return;
        if (WorldEvents.isActive(level, (byte) 4)) {
            event.setSpawnCancelled(true);
        }
    }

    /** echoes and minions are refused when joining a level while the fog is not active. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();
        // saved echoes and minions keep their tags, so a chunk that reloads after the fog has
        // ended does not bring them back.
        if ((e.getPersistentData().contains(KEY_ECHO) || e.getPersistentData().getBoolean(KEY_MINION))
                && !WorldEvents.isActive(level, (byte) 4)) {
            event.setCanceled(true);
        }
    }

    /** tells a player that starts tracking an echo which character it remembers. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        String id = echoCharacter(event.getTarget());
        if (id != null) {
            // persistent data stays on the server, so each client is told the character id when it
            // starts tracking the echo.
            PacketDistributor.sendToPlayer(sp, new SyncEchoPacket(event.getTarget().getId(), id));
        }
    }

    /** death-drops: minions drop nothing; echoes drop nothing vanilla, but a player kill may drop an
     *  accessory made from one of the character's own materials. */
    @SubscribeEvent
    public static void onDrops(net.neoforged.neoforge.event.entity.living.LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;
        if (dead.getPersistentData().getBoolean(KEY_MINION)) { event.getDrops().clear(); return; }
        String id = echoCharacter(dead);
        if (id == null) return;
        // vanilla drops, including any gear from finalizeSpawn, are cleared before the accessory
        // roll.
        event.getDrops().clear();
        level.sendParticles(ParticleTypes.SOUL, dead.getX(), dead.getY() + 1, dead.getZ(),
                30, 0.4, 0.8, 0.4, 0.05);
        // about 1 in 7 player kills. kills by a player's projectile count too, because the source
        // entity is the shooter.
        if (event.getSource().getEntity() instanceof Player killer
                && level.random.nextDouble() < ORB_CHANCE) {
            // materials owned by the character; any material if it owns none
            List<AccessoryMaterial> own = new ArrayList<>();
            for (AccessoryMaterial m : com.lanletix.sealedsouls.accessory.AccessoryMaterials.all()) {
                if (m.getOwn().contains(id)) own.add(m);
            }
            // a character that owns no material can drop any material.
            if (own.isEmpty()) own.addAll(com.lanletix.sealedsouls.accessory.AccessoryMaterials.all());
            AccessoryMaterial mat = own.get(level.random.nextInt(own.size()));
            double luck = killer.getAttributeValue(Attributes.LUCK);
            Rarity rarity = GearFactory.rollRarity(
                    com.lanletix.sealedsouls.moblevel.MobLevelManager.getLevel(dead), luck);
            event.getDrops().add(new ItemEntity(level, dead.getX(), dead.getY() + 0.5, dead.getZ(),
                    com.lanletix.sealedsouls.accessory.AccessoryItem.createStack(
                            com.lanletix.sealedsouls.accessory.AccessoryFactory.create(
                                    com.lanletix.sealedsouls.accessory.AccessorySlotGroup.random(
                                            level.random::nextInt),
                                    rarity, luck, mat.getId()))));
            return;
        }
    }
}
