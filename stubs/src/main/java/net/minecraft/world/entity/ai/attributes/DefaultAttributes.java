// Stand-in for Minecraft 1.21.1: DefaultAttributes (attribute suppliers per entity type; vanilla ones built in, the loader adds the mod's)
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.PolarBear;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static boolean vanillaDone;
    private static AttributeSupplier fallback;

    private static void ensureVanilla() {
        // Only these twenty types are built in, while Minecraft's table holds every vanilla living
        // type; putIfAbsent keeps any supplier that put registered first.
        if (vanillaDone) return;
        vanillaDone = true;
        SUPPLIERS.putIfAbsent(EntityType.ARMOR_STAND, ArmorStand.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.ENDER_DRAGON, EnderDragon.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.EVOKER, Evoker.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.FOX, Fox.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.HOGLIN, Hoglin.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.HUSK, Zombie.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.ILLUSIONER, Illusioner.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.POLAR_BEAR, PolarBear.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.RAVAGER, Ravager.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.SILVERFISH, Silverfish.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.SKELETON, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.SLIME, Slime.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.SPIDER, Spider.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.STRAY, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.VEX, Vex.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.WITCH, Witch.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.WITHER, WitherBoss.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.WITHER_SKELETON, AbstractSkeleton.createAttributes().build());
        SUPPLIERS.putIfAbsent(EntityType.ZOMBIE, Zombie.createAttributes().build());
    }

    /** Stand-in: registers (or replaces) the supplier of a type; EntityAttributeCreationEvent.put ends here. */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        ensureVanilla();
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s != null) return s;
        // No supplier registered (the game would crash): fall back to the plain mob defaults plus attack damage.
        if (fallback == null) fallback = Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).build();
        return fallback;
    }

    public static synchronized boolean hasSupplier(EntityType<?> type) {
        ensureVanilla();
        return SUPPLIERS.containsKey(type);
    }
}
