// Stand-in for Minecraft 1.21.1: DamageSources (factory of damage sources; one shared instance)
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.phys.Vec3;

/**
 * Builds damage sources straight from their type keys, with no damage type registry behind them,
 * and hands out one static instance through get(). In the game the constructor takes the registry
 * access, each level owns its own instance, and its sources hold registry entries rather than bare
 * keys.
 */
public class DamageSources {
    private static final DamageSources INSTANCE = new DamageSources();

    private final DamageSource inFire = source(DamageTypes.IN_FIRE);
    private final DamageSource lightningBolt = source(DamageTypes.LIGHTNING_BOLT);
    private final DamageSource onFire = source(DamageTypes.ON_FIRE);
    private final DamageSource lava = source(DamageTypes.LAVA);
    private final DamageSource hotFloor = source(DamageTypes.HOT_FLOOR);
    private final DamageSource inWall = source(DamageTypes.IN_WALL);
    private final DamageSource cramming = source(DamageTypes.CRAMMING);
    private final DamageSource drown = source(DamageTypes.DROWN);
    private final DamageSource starve = source(DamageTypes.STARVE);
    private final DamageSource cactus = source(DamageTypes.CACTUS);
    private final DamageSource fall = source(DamageTypes.FALL);
    private final DamageSource flyIntoWall = source(DamageTypes.FLY_INTO_WALL);
    private final DamageSource fellOutOfWorld = source(DamageTypes.FELL_OUT_OF_WORLD);
    private final DamageSource generic = source(DamageTypes.GENERIC);
    private final DamageSource magic = source(DamageTypes.MAGIC);
    private final DamageSource wither = source(DamageTypes.WITHER);
    private final DamageSource dragonBreath = source(DamageTypes.DRAGON_BREATH);
    private final DamageSource dryOut = source(DamageTypes.DRY_OUT);
    private final DamageSource sweetBerryBush = source(DamageTypes.SWEET_BERRY_BUSH);
    private final DamageSource freeze = source(DamageTypes.FREEZE);
    private final DamageSource stalagmite = source(DamageTypes.STALAGMITE);
    private final DamageSource outsideBorder = source(DamageTypes.OUTSIDE_BORDER);
    private final DamageSource genericKill = source(DamageTypes.GENERIC_KILL);

    public DamageSources() { }

    /** Stand-in: the shared instance (Entity.damageSources() and Level.damageSources() return it). */
    public static DamageSources get() { return INSTANCE; }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(key); }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) { return new DamageSource(key, entity); }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) { return new DamageSource(key, direct, causing); }

    public DamageSource inFire() { return inFire; }
    public DamageSource lightningBolt() { return lightningBolt; }
    public DamageSource onFire() { return onFire; }
    public DamageSource lava() { return lava; }
    public DamageSource hotFloor() { return hotFloor; }
    public DamageSource inWall() { return inWall; }
    public DamageSource cramming() { return cramming; }
    public DamageSource drown() { return drown; }
    public DamageSource starve() { return starve; }
    public DamageSource cactus() { return cactus; }
    public DamageSource fall() { return fall; }
    public DamageSource flyIntoWall() { return flyIntoWall; }
    public DamageSource fellOutOfWorld() { return fellOutOfWorld; }
    public DamageSource generic() { return generic; }
    public DamageSource magic() { return magic; }
    public DamageSource wither() { return wither; }
    public DamageSource dragonBreath() { return dragonBreath; }
    public DamageSource dryOut() { return dryOut; }
    public DamageSource sweetBerryBush() { return sweetBerryBush; }
    public DamageSource freeze() { return freeze; }
    public DamageSource stalagmite() { return stalagmite; }
    public DamageSource outOfBorder() { return outsideBorder; }
    public DamageSource genericKill() { return genericKill; }

    public DamageSource fallingBlock(Entity entity) { return source(DamageTypes.FALLING_BLOCK, entity); }
    public DamageSource anvil(Entity entity) { return source(DamageTypes.FALLING_ANVIL, entity); }
    public DamageSource fallingStalactite(Entity entity) { return source(DamageTypes.FALLING_STALACTITE, entity); }
    public DamageSource sting(LivingEntity entity) { return source(DamageTypes.STING, entity); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource noAggroMobAttack(LivingEntity mob) { return source(DamageTypes.MOB_ATTACK_NO_AGGRO, mob); }
    public DamageSource playerAttack(Player player) { return source(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }
    public DamageSource mobProjectile(Entity projectile, LivingEntity owner) { return source(DamageTypes.MOB_PROJECTILE, projectile, owner); }
    public DamageSource spit(Entity projectile, LivingEntity owner) { return source(DamageTypes.SPIT, projectile, owner); }
    public DamageSource windCharge(Entity projectile, LivingEntity owner) { return source(DamageTypes.WIND_CHARGE, projectile, owner); }
    public DamageSource fireworks(Entity firework, Entity owner) { return source(DamageTypes.FIREWORKS, firework, owner); }

    public DamageSource fireball(Fireball fireball, Entity owner) {
        return owner == null ? source(DamageTypes.UNATTRIBUTED_FIREBALL, fireball) : source(DamageTypes.FIREBALL, fireball, owner);
    }

    public DamageSource witherSkull(Entity skull, Entity owner) { return source(DamageTypes.WITHER_SKULL, skull, owner); }
    public DamageSource thrown(Entity projectile, Entity owner) { return source(DamageTypes.THROWN, projectile, owner); }
    public DamageSource indirectMagic(Entity source, Entity owner) { return source(DamageTypes.INDIRECT_MAGIC, source, owner); }
    public DamageSource thorns(Entity entity) { return source(DamageTypes.THORNS, entity); }

    public DamageSource explosion(Entity source, Entity owner) {
        return source(owner != null && source != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, source, owner);
    }

    public DamageSource sonicBoom(Entity entity) { return source(DamageTypes.SONIC_BOOM, entity); }

    public DamageSource badRespawnPointExplosion(Vec3 pos) { return new DamageSource(DamageTypes.BAD_RESPAWN_POINT, pos); }
}
