package com.lanletix.sealedsouls.accessory;

import com.lanletix.sealedsouls.client.ClientAccessoryData;
import com.lanletix.sealedsouls.client.ClientCharacterData;
import com.lanletix.sealedsouls.data.PlayerAccessoryData;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.StatDisplayUtil;
import com.lanletix.sealedsouls.level.StatType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

/**
 * Piece-count resonance combinations: the set bonus for X equipped accessories of
 * the same material, per threshold tier. One evaluator shared by gameplay,
 * the client side and item tooltips.
 *
 * <p>Continuous stats contribute with UNIT CONVERSION so they are added in the
 * stored property units. Mechanics are evaluated at hook points by
 * {@link #hasMechanic} / {@link #mechanic}.
 */
public final class AccessoryResonance {

    private AccessoryResonance() {}

    /** A tier whose threshold count has been reached, with one of its effects. */
    public record Active(AccessoryMaterial material, int threshold, AccessoryMaterial.Effect effect) {}

    /**
     * Counts equipped accessories once per material id, in registry order.
     * Ids not in the registry are dropped.
     */
    public static Map<String, Integer> counts(Collection<AccessoryInstance> equipped) {
        Map<String, Integer> raw = new LinkedHashMap<>();
        for (AccessoryInstance i : equipped) {
            if (i == null) continue;
            raw.merge(i.getMaterial(), 1, Integer::sum);
        }
        // Re-order by the canonical registry order so tier rows don't reshuffle.
        Map<String, Integer> ordered = new LinkedHashMap<>();
        for (AccessoryMaterial m : AccessoryMaterials.all()) {
            Integer n = raw.get(m.getId());
            if (n != null) ordered.put(m.getId(), n);
        }
        return ordered;
    }

    /**
     * All currently active effects for this character's equipped set. Pure —
     * callers pass the equipped accessories and their character id.
     */
    public static List<Active> active(Collection<AccessoryInstance> equipped, String characterId) {
        List<Active> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts(equipped).entrySet()) {
            AccessoryMaterial m = AccessoryMaterials.get(e.getKey());
            boolean own = m.isOwn(characterId);
            for (int t : m.thresholds()) {
                if (e.getValue() < t) break; // tiers are ascending
                for (AccessoryMaterial.Effect effect : m.effectsAt(t)) {
                    if (effect.ownOnly && !own) continue;
                    if (effect.kind == AccessoryMaterial.Effect.Kind.SIGNATURE
                            && (characterId == null || !effect.id.equalsIgnoreCase(characterId))) {
                        continue; // other characters' signatures stay on the tooltip only
                    }
                    list.add(new Active(m, t, effect));
                }
            }
        }
        return list;
    }

    /** Side-agnostic entry point: reads the right equipment cache (server or client mirror). */
    public static List<Active> active(Player player) {
        if (player == null) return List.of();
        if (player.level().isClientSide()) {
            return active(ClientAccessoryData.getEquipped(player.getUUID()).values(),
                    ClientCharacterData.getCharacter(player.getUUID()));
        }
        PlayerAccessoryData data = PlayerAccessoryData.get(player);
        if (data == null) return List.of();
        return active(data.getEquipped().values(), PlayerCharacterData.getCharacterForPlayer(player));
    }

    /**
     * Aggregated continuous stat bonuses in property units. Conversions: health
     * regen ×20, mana regen ×5, shield regen ×10, resistances and cooldown reduction ÷0.8.
     */
    public static Map<StatType, Double> statBonuses(Player player) {
        Map<StatType, Double> map = new EnumMap<>(StatType.class);
        for (Active a : active(player)) {
            if (a.effect().kind != AccessoryMaterial.Effect.Kind.STAT) continue;
            map.merge(a.effect().stat, toPropertyUnits(a.effect().stat, a.effect().param("value", 0.0)), Double::sum);
        }
        return map;
    }

    public static double statBonus(Player player, StatType type) {
        double total = 0;
        for (Active a : active(player)) {
            if (a.effect().kind == AccessoryMaterial.Effect.Kind.STAT && a.effect().stat == type) {
                total += toPropertyUnits(type, a.effect().param("value", 0.0));
            }
        }
        return total;
    }

    /** Converts a displayed stat value into the unit the property is stored in. */
    private static double toPropertyUnits(StatType type, double human) {
        return switch (type) {
            case HEALTH_REGEN -> human * 20.0;
            case MANA_REGEN -> human * 5.0;
            case SHIELD_REGEN -> human * 10.0;
            case PHYSICAL_RESISTANCE, MAGIC_RESISTANCE, COOLDOWN_REDUCTION -> human / 0.8;
            default -> human;
        };
    }

    /** Sum of numeric param {@code param} over active effects with this mechanic id. */
    public static double mechanic(Player player, String id, String param) {
        double total = 0;
        for (Active a : active(player)) {
            if (a.effect().kind == AccessoryMaterial.Effect.Kind.MECHANIC && a.effect().id.equals(id)) {
                total += a.effect().param(param, 0.0);
            }
        }
        return total;
    }

    public static boolean hasMechanic(Player player, String id) {
        for (Active a : active(player)) {
            if (a.effect().kind == AccessoryMaterial.Effect.Kind.MECHANIC && a.effect().id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    // ── Tooltip text ──

    /** One effect as a tooltip line ("+8 % HP-Regeneration" / translated mechanic text). */
    public static MutableComponent describe(AccessoryMaterial material, AccessoryMaterial.Effect effect) {
        return switch (effect.kind) {
            case STAT -> {
                double v = effect.param("value", 0.0);
                boolean pct = StatDisplayUtil.isPercent(effect.stat) || effect.stat.name().endsWith("_PERCENT");
                String sign = effect.stat == StatType.COOLDOWN_REDUCTION ? "−" : "+";
                yield Component.literal(sign + trim(v) + (pct ? "% " : " "))
                        .append(Component.translatable(effect.stat.getTranslationKey()));
            }
            case MECHANIC -> {
                Object[] args = effect.params.values().stream().map(v -> (Object) trim(v)).toArray();
                yield Component.translatable("resonance.sealedsouls.mechanic." + effect.id, args);
            }
            default -> Component.translatable("resonance.sealedsouls.signature",
                    Component.translatable("character.sealedsouls." + effect.id + ".name"),
                    Component.translatable("resonance.sealedsouls.signature." + material.getId() + "." + effect.id));
        };
    }

    private static String trim(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Set-bonus tooltip block for this material at the given count: a gold header,
     * then every tier with its effects; green when reached, gray when pending,
     * dark gray when own-only for another character, and other characters'
     * signatures as one collapsed dim line per tier.
     */
    public static void appendSetBonuses(List<Component> out, AccessoryMaterial material, int equipped, String characterId) {
        out.add(Component.translatable("item.sealedsouls.accessory.resonance_header",
                Component.translatable(material.getNameKey()), equipped, material.getMaxThreshold())
                .withStyle(ChatFormatting.GOLD));
        boolean own = material.isOwn(characterId);
        for (int t : material.thresholds()) {
            boolean reached = equipped >= t;
            java.util.List<String> others = new java.util.ArrayList<>();
            for (AccessoryMaterial.Effect effect : material.effectsAt(t)) {
                if (effect.kind == AccessoryMaterial.Effect.Kind.SIGNATURE
                        && (characterId == null || !effect.id.equalsIgnoreCase(characterId))) {
                    others.add(effect.id);
                    continue;
                }
                boolean blocked = effect.ownOnly && !own;
                MutableComponent line = Component.literal(" " + t + ": ").append(describe(material, effect));
                if (blocked) line.append(Component.translatable("gui.sealedsouls.equipment.resonance_own_only"));
                out.add(line.withStyle(blocked ? ChatFormatting.DARK_GRAY
                        : reached ? ChatFormatting.GREEN : ChatFormatting.GRAY));
            }
            // Other characters' signatures collapse into one line, unless this character has its own at this tier
            if (!others.isEmpty() && material.effectsAt(t).stream()
                    .noneMatch(e -> e.kind == AccessoryMaterial.Effect.Kind.SIGNATURE
                            && characterId != null && e.id.equalsIgnoreCase(characterId))) {
                MutableComponent names = Component.empty();
                for (int i = 0; i < others.size(); i++) {
                    if (i > 0) names.append(", ");
                    names.append(Component.translatable("character.sealedsouls." + others.get(i) + ".name"));
                }
                out.add(Component.literal(" " + t + ": ")
                        .append(Component.translatable("item.sealedsouls.accessory.signature_for", names))
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
    }

    /** Whether a signature effect of the given material is active for the player. */
    public static boolean hasSignature(Player player, String materialId) {
        for (Active a : active(player)) {
            if (a.effect().kind == AccessoryMaterial.Effect.Kind.SIGNATURE && a.material().getId().equals(materialId)) {
                return true;
            }
        }
        return false;
    }
}
