/*
 * Adds accessory items to the drops of a mob a player kills, when the mob's entity type has
 * accessory materials listed and the sphere-drop config option is on. For each drop it picks a
 * material from that list, a random slot group and a rarity rolled from the mob's level and the
 * killer's luck. It then builds the item and places it half a block above the body.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.gear.GearFactory;
import com.lanletix.sealedsouls.moblevel.MobLevelManager;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Adds accessory drops to player kills of bosses that have accessory materials tied to them.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class AccessoryBossLoot {

    /** Accessories dropped per boss kill. */
    private static final int KILL_DROPS = 2;

    private AccessoryBossLoot() {
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity boss = event.getEntity();
        if (boss.level().isClientSide()) return;
        // getEntity on the damage source is the entity responsible for the hit, so deaths with no
        // player behind them add nothing.
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
        if (!Config.on(Config.ENABLE_SPHERE_DROPS)) return;

        String typeId = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()).toString();
        List<AccessoryMaterial> materials = AccessoryMaterials.forBoss(typeId);
        // An empty list means the type has no materials tied to it; this check also keeps the
        // random index below from drawing against a size of zero.
        if (materials.isEmpty()) return;

        int level = MobLevelManager.getLevel(boss);
        RandomSource random = boss.getRandom();
        double luck = killer.getAttributeValue(Attributes.LUCK);

        for (int i = 0; i < KILL_DROPS; i++) {
            // Material, group and rarity are drawn anew for each drop, so the two drops from one
            // kill can repeat or differ.
            AccessoryMaterial material = materials.get(random.nextInt(materials.size()));
            AccessorySlotGroup group = AccessorySlotGroup.random(random::nextInt);
            // The killer's luck feeds both this rarity roll and the accessory creation on the next
            // line.
            Rarity rarity = GearFactory.rollRarity(level, luck);
            AccessoryInstance instance = AccessoryFactory.create(group, rarity, luck, material.getId());
            ItemStack stack = AccessoryItem.createStack(instance);

            // Adding to the event's drop list places the item among the mob's other drops rather
            // than spawning it directly.
            ItemEntity entity = new ItemEntity(boss.level(), boss.getX(), boss.getY() + 0.5, boss.getZ(), stack);
            event.getDrops().add(entity);
        }
    }
}
