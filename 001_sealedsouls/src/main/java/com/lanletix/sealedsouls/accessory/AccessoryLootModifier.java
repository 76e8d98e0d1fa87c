/*
 * Adds one accessory item to chest loot, but only for a fixed set of vanilla chest loot tables and
 * only on a 45% roll. When the roll passes, doApply picks a slot group uniformly and gets a rarity
 * from the gear rarity ladder. AccessoryFactory then builds an instance from the two, and
 * AccessoryItem turns it into the stack that is appended to the loot already generated. The
 * modifier has no configurable fields beyond its loot conditions.
 */
package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.gear.GearFactory;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public class AccessoryLootModifier extends LootModifier {

    /**
     * Only the shared conditions array is decoded, via codecStart, and passed to the constructor,
     * so the drop chance and the table set can be changed only in code, not in data.
     */
    public static final MapCodec<AccessoryLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst ->
            LootModifier.codecStart(inst).apply(inst, AccessoryLootModifier::new));

    // Drop chance per eligible chest generation.
    private static final float DROP_CHANCE = 0.45f;

    // Eligible vanilla chest loot tables.
    private static final Set<ResourceLocation> ELIGIBLE_CHEST_TABLES = Set.of(
            ResourceLocation.withDefaultNamespace("chests/simple_dungeon"),
            ResourceLocation.withDefaultNamespace("chests/abandoned_mineshaft"),
            ResourceLocation.withDefaultNamespace("chests/stronghold_corridor"),
            ResourceLocation.withDefaultNamespace("chests/stronghold_crossing"),
            ResourceLocation.withDefaultNamespace("chests/stronghold_library"),
            ResourceLocation.withDefaultNamespace("chests/buried_treasure"),
            ResourceLocation.withDefaultNamespace("chests/shipwreck_treasure"),
            ResourceLocation.withDefaultNamespace("chests/shipwreck_supply"),
            ResourceLocation.withDefaultNamespace("chests/nether_bridge"),
            ResourceLocation.withDefaultNamespace("chests/bastion_treasure"),
            ResourceLocation.withDefaultNamespace("chests/bastion_other"),
            ResourceLocation.withDefaultNamespace("chests/bastion_hoglin_stable"),
            ResourceLocation.withDefaultNamespace("chests/ancient_city"),
            ResourceLocation.withDefaultNamespace("chests/ancient_city_ice_box"),
            ResourceLocation.withDefaultNamespace("chests/jungle_temple"),
            ResourceLocation.withDefaultNamespace("chests/desert_pyramid"),
            ResourceLocation.withDefaultNamespace("chests/woodland_mansion"),
            ResourceLocation.withDefaultNamespace("chests/underwater_ruin_big"),
            ResourceLocation.withDefaultNamespace("chests/underwater_ruin_small"),
            ResourceLocation.withDefaultNamespace("chests/end_city_treasure"),
            ResourceLocation.withDefaultNamespace("chests/village/village_weaponsmith"),
            ResourceLocation.withDefaultNamespace("chests/village/village_temple"),
            ResourceLocation.withDefaultNamespace("chests/village/village_desert_house"),
            ResourceLocation.withDefaultNamespace("chests/pillager_outpost")
    );

    /**
     * The base LootModifier checks these conditions before calling doApply, so doApply runs only
     * when they all pass.
     */
    public AccessoryLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // The queried table id can be null, and any table missing from the set returns the loot
        // untouched; matching is by exact id, so modded or unlisted vanilla tables never receive
        // an accessory.
        ResourceLocation tableId = context.getQueriedLootTableId();
        if (tableId == null || !ELIGIBLE_CHEST_TABLES.contains(tableId)) {
            return generatedLoot;
        }

        RandomSource random = context.getRandom();
        // nextFloat is in [0,1) and only values above 0.45 bail out, so a roll of 0.30 adds an
        // accessory and 0.70 does not, which is about a 45% chance per eligible generation.
        if (random.nextFloat() > DROP_CHANCE) return generatedLoot;

        // Uniform slot group among the lootable ones
        AccessorySlotGroup[] groups = AccessorySlotGroup.values();
        // Every enum constant is equally likely, so adding a constant to AccessorySlotGroup lowers
        // the odds of each of the others.
        AccessorySlotGroup group = groups[random.nextInt(groups.length)];

        // Rarity from the global gear ladder
        Rarity rarity = GearFactory.rollRarity();
        AccessoryInstance instance = AccessoryFactory.create(group, rarity);
        ItemStack stack = AccessoryItem.createStack(instance);
        // The accessory is appended without removing anything, so each generation gains at most
        // one accessory.
        generatedLoot.add(stack);
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
