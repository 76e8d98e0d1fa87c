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

/**
 * Иногда подкладывает в «обычные» лут-таблицы (подземелья, крепости, храмы, руины и т.п.)
 * случайный артефакт через существующую фабрику.
 */
public class ArtifactLootModifier extends LootModifier {

    /**
     * Decodes only the base conditions field through codecStart, so no chance or table settings
     * can come from the data file.
     */
    public static final MapCodec<ArtifactLootModifier> CODEC = RecordCodecBuilder.mapCodec(inst ->
            codecStart(inst)
                    .apply(inst, ArtifactLootModifier::new));

    /**
     * Chance per eligible table roll that an artifact is added.
     */
    private static final float DROP_CHANCE = 0.20F;

    /**
     * Exact id lookup, so any vanilla or modded chest table not listed here is skipped.
     */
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
            ResourceLocation.withDefaultNamespace("chests/pillager_outpost"),
            ResourceLocation.withDefaultNamespace("chests/trial_chambers/corridor"),
            ResourceLocation.withDefaultNamespace("chests/trial_chambers/reward"),
            ResourceLocation.withDefaultNamespace("chests/trial_chambers/reward_ominous")
    );

    /**
     * Conditions arrive from CODEC and are evaluated by LootModifier before doApply runs.
     */
    public ArtifactLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A table without a queried id is treated as ineligible, and the loot is returned
        // unchanged.
        ResourceLocation tableId = context.getQueriedLootTableId();
        if (tableId == null || !ELIGIBLE_CHEST_TABLES.contains(tableId)) {
            return generatedLoot;
        }
        RandomSource random = context.getRandom();
        // nextFloat is in [0, 1), so only draws up to 0.20 continue: 0.15 adds an artifact and
        // 0.35 returns early, which is roughly one chest in five.
        if (random.nextFloat() > DROP_CHANCE) {
            return generatedLoot;
        }

        // Uniform pick: with n focus constants, each has a 1/n chance.
        AccessoryFocus[] focuses = AccessoryFocus.values();
        AccessoryFocus focus = focuses[random.nextInt(focuses.length)];
        // rollRarity takes no random source, so the rarity is not drawn from the context's
        // RandomSource the way the chance and the focus are.
        Rarity rarity = GearFactory.rollRarity();
        AccessoryInstance instance = AccessoryFactory.create(AccessorySlotGroup.ARTIFACT, focus, rarity);
        // The item is looked up with the same slot group and focus as the instance, so the item
        // type and its data describe the same accessory.
        ItemStack stack = AccessoryItem.createStack(ModItems.getItem(AccessorySlotGroup.ARTIFACT, focus), instance);
        // Mutates and returns the same list, adding one stack on top of whatever the table
        // produced.
        generatedLoot.add(stack);
        return generatedLoot;
    }

    /**
     * Returns the codec registered as "artifact_loot", so the modifier serializes under that type.
     */
    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
