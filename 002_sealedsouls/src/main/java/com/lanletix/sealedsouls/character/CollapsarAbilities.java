package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.character.equipment.DamageCalculator;
import com.lanletix.sealedsouls.character.equipment.DamageType;
import com.lanletix.sealedsouls.combat.AttackTargetFilter;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.entity.GravityBlobEntity;
import com.lanletix.sealedsouls.entity.GravitySatelliteEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.SingularityZoneEntity;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.ClientMotionPacket;
import com.lanletix.sealedsouls.util.AbilityDamage;
import com.lanletix.sealedsouls.vfx.FeelUtil;
import com.lanletix.sealedsouls.vfx.RibbonUtil;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mechanics for the Collapsar character: gravity, void and captured satellites.
 *
 * Satellite mesh — 4 orbiting satellite entities belong to this character:
 *   - tickSatelliteOrbit  — keeps the 4 orbiting entities, respawns lost ones
 *   - tickEchoField       — passive 1 dmg tick around the owner
 *
 * Active skills:
 *   constellation         Scroll switches the formation (CIRCLE / SQUARE / TRIANGLE)
 *   constellation_strike  CIRCLE   = satellites attack the look-target in turns
 *                         SQUARE   = gravity zone at the aim point
 *                         TRIANGLE = saw spinning in front of the player
 *   gravity_buoy          Leashed gravity zone, scroll sets force / leash length
 *   singularity           Satellite flies to the aim point → pull → compress → explode
 *   void_step             CIRCLE   = steered flight
 *                         SQUARE   = dash along the look direction
 *                         TRIANGLE = throw a satellite, pull to it, then slow-fall
 *   stellar_collapse      Pull → explode with stun
 */
public class CollapsarAbilities {

    private CollapsarAbilities() {}

    /** True iff this player is the Collapsar. */
    public static boolean isCollapsar(Player player) {
        // The id can be null for a player without a character, and the match ignores case.
        String id = PlayerCharacterData.getCharacterForPlayer(player);
        return id != null && id.equalsIgnoreCase("collapsar");
    }

    // Palette shared by the Collapsar effects.
    private static final int VFX_VOID    = 0x7A3CFF;   // main void purple
    private static final int VFX_NEBULA  = 0xC77DFF;   // pale nebula accent
    private static final int VFX_STAR    = 0xFFFFFF;   // bright star white

    private static net.minecraft.core.particles.ParticleOptions vfxStarFade(float size) {
        return VfxUtil.dustFade(VFX_STAR, VFX_VOID, size);
    }

    /** Anchor-to-ground variant for ring shockwaves / spirals (anchor sits ~mid-body). */
    private static Vec3 vfxGround(Vec3 zoneCenter) {
        // Effect centers sit 0.6 above the aimed block, so moving down 0.5 puts ground visuals
        // about 0.1 above it.
        return zoneCenter.subtract(0, 0.5, 0);
    }

    // ================================================================
    // ===== Character factory ========================================
    // ================================================================

    public static Character create() {
        // ============================================================
        // ===== Passive ==============================================
        // ============================================================

        Ability passive = new Ability(
                "captured_satellite",
                "Пленённый спутник",
                "\u041f\u0430\u0441\u0441\u0438\u0432\u043d\u043e: \u0440\u044f\u0434\u043e\u043c \u0432\u0441\u0435\u0433\u0434\u0430 \u043b\u0435\u0442\u0430\u044e\u0442 4 \u043f\u043b\u0435\u043d\u0451\u043d\u043d\u044b\u0445 \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0430 \u2014 \u043e\u0431\u043b\u043e\u043c\u043a\u0438 \u0441\u0436\u0430\u0442\u043e\u0439 \u043c\u0430\u0442\u0435\u0440\u0438\u0438. \u041f\u043e\u043a\u0430 \u0445\u043e\u0442\u044f \u0431\u044b \u043e\u0434\u0438\u043d \u043d\u0430 \u043e\u0431\u044b\u0447\u043d\u043e\u0439 \u043e\u0440\u0431\u0438\u0442\u0435, \u0432\u043e\u043a\u0440\u0443\u0433 \u041a\u043e\u043b\u043b\u0430\u043f\u0441\u0430\u0440\u0430 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u043b\u0430\u0431\u043e\u0435 \"\u044d\u0445\u043e \u043f\u043e\u043b\u044f\": \u043b\u0451\u0433\u043a\u043e\u0435 \u043f\u0440\u0438\u0442\u044f\u0436\u0435\u043d\u0438\u0435 \u0438 \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430 \u043f\u043e \u043e\u0431\u043b\u0430\u0441\u0442\u0438 \u0440\u0430\u0437 \u0432 ~1.5\u0441. \u0422\u043e\u043d\u043a\u0438\u0435 \u043b\u0438\u043d\u0438\u0438 \u043c\u0435\u0436\u0434\u0443 \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0430\u043c\u0438 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u044e\u0442 \u0442\u0435\u043a\u0443\u0449\u0443\u044e \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044e.",
                0, AbilityType.PASSIVE
        );

        // ============================================================
        // ===== Active abilities =====================================
        // ============================================================

        Ability constellation = new Ability(
                "constellation",
                "Созвездие",
                "\u0417\u0430\u0436\u043c\u0438 \u2014 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0435 \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0438 \u0441\u0442\u0440\u043e\u044f\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u0434 \u0442\u043e\u0431\u043e\u0439 \u0432 \u0442\u0435\u043a\u0443\u0449\u0435\u0439 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438. \u041a\u0440\u0443\u0442\u0438 \u043a\u043e\u043b\u0435\u0441\u043e, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0442\u044c\u0441\u044f: \u041a\u0440\u0443\u0433 / \u041a\u0432\u0430\u0434\u0440\u0430\u0442 / \u0422\u0440\u0435\u0443\u0433\u043e\u043b\u044c\u043d\u0438\u043a \u2014 \u0432\u0438\u0434\u043d\u043e, \u0432\u043e \u0447\u0442\u043e \u043f\u0435\u0440\u0435\u0441\u0442\u0440\u043e\u044f\u0442\u0441\u044f, \u0435\u0449\u0451 \u0434\u043e \u043f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u044f. \u041f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 \u0432\u044b\u043a\u043b\u044e\u0447\u0430\u0435\u0442 \u0441\u0431\u043e\u0440, \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0438 \u0432\u043e\u0437\u0432\u0440\u0430\u0449\u0430\u044e\u0442\u0441\u044f \u043d\u0430 \u043e\u0440\u0431\u0438\u0442\u0443 \u043f\u043e\u0437\u0430\u0434\u0438 \u0442\u0435\u0431\u044f \u0443\u0436\u0435 \u0432 \u043f\u0440\u0438\u043d\u044f\u0442\u043e\u0439 \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438. \u041c\u0435\u043d\u044f\u0435\u0442 \u043f\u043e\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \"\u041a\u0440\u0443\u0433\u0430\" \u0438 \"\u0421\u043f\u0443\u0442\u043d\u0438\u043a\u043e\u0432\u043e\u0433\u043e \u0440\u044b\u0432\u043a\u0430\". \u0422\u0435\u043a\u0443\u0449\u0430\u044f \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u044f \u0432\u0438\u0434\u043d\u0430 \u0437\u043d\u0430\u0447\u043a\u043e\u043c \u043d\u0430 \u0438\u043a\u043e\u043d\u043a\u0430\u0445 \u0421\u043e\u0437\u0432\u0435\u0437\u0434\u0438\u044f, \u0423\u0434\u0430\u0440\u0430 \u0421\u043e\u0437\u0432\u0435\u0437\u0434\u0438\u044f \u0438 \u0421\u043f\u0443\u0442\u043d\u0438\u043a\u043e\u0432\u043e\u0433\u043e \u0440\u044b\u0432\u043a\u0430. \u0423\u0440\u043e\u043d\u0430 \u043d\u0435 \u043d\u0430\u043d\u043e\u0441\u0438\u0442. \u041c\u0430\u043d\u0430: \u0431\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u043e.",
                /* Cd */ 19, AbilityType.ACTIVE, /*Mana*/ 0,
                /* Range */ 0, false,
                /* DamageType */ DamageType.MAGIC, 0f
        );

        Ability singularity = new Ability(
                "singularity",
                "Сингулярность",
                "\u041e\u0434\u0438\u043d \u0438\u0437 \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u043e\u0432 \u043b\u0435\u0442\u0438\u0442 (\u043d\u0435 \u0442\u0435\u043b\u0435\u043f\u043e\u0440\u0442\u0438\u0440\u0443\u0435\u0442\u0441\u044f) \u0432 \u0442\u043e\u0447\u043a\u0443 \u043f\u0440\u0438\u0446\u0435\u043b\u0430 \u0438 \u0441\u0430\u043c \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u0438\u0437\u0443\u0435\u0442\u0441\u044f \u0432 \u0433\u0440\u0430\u0432\u0438\u0442\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0437\u043e\u043d\u0443 \u043d\u0430 \u043c\u0435\u0441\u0442\u0435: 2.5\u0441 \u0442\u044f\u043d\u0435\u0442 \u0432\u0440\u0430\u0433\u043e\u0432 \u043a \u0446\u0435\u043d\u0442\u0440\u0443, \u043d\u0430 \u0433\u0440\u0430\u043d\u0438\u0446\u0435 \u0441\u0436\u0430\u0442\u0438\u044f \u043d\u0430\u043d\u043e\u0441\u0438\u0442 \u00a7d8 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430\u00a77 \u0438 \u0442\u044f\u0436\u0435\u043b\u043e \u0437\u0430\u043c\u0435\u0434\u043b\u044f\u0435\u0442 \u043d\u0430 0.5\u0441, \u0437\u0430\u0442\u0435\u043c \u0432\u0437\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f, \u043d\u0430\u043d\u043e\u0441\u044f \u043e\u0442 \u00a7d9.6 \u0434\u043e \u00a7d24 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430\u00a77 (\u0441\u0438\u043b\u044c\u043d\u0435\u0435 \u0431\u043b\u0438\u0436\u0435 \u043a \u0446\u0435\u043d\u0442\u0440\u0443). \u041f\u043e\u0442\u0440\u0430\u0447\u0435\u043d\u043d\u044b\u0439 \u0441\u043f\u0443\u0442\u043d\u0438\u043a \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u0447\u0435\u0440\u0435\u0437 10 \u0441\u0435\u043a\u0443\u043d\u0434. \u041c\u0430\u043d\u0430: 55. \u00a78\u0420\u043e\u0441\u0442: \u041f\u0440\u0438\u0442\u044f\u0436\u0435\u043d\u0438\u0435 +10% \u0437\u0430 \u043a\u0430\u0436\u0434\u044b\u0435 10 \u043c\u0430\u0433. \u0443\u0440\u043e\u043d\u0430 (\u0434\u043e \u00d72).",
                /* Cd */ 14, AbilityType.ACTIVE, /*Mana*/ 55,
                /* Range */ 16, false,
                /* DamageType */ DamageType.MAGIC, 16f
        );

        Ability gravityBuoy = new Ability(
                "gravity_buoy",
                "Гравитационный спутник",
                "\u041e\u0434\u0438\u043d \u0441\u043f\u0443\u0442\u043d\u0438\u043a \u0441\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0441 \u043e\u0440\u0431\u0438\u0442\u044b \u043d\u0430 \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c\u0443\u044e \u0437\u043e\u043d\u0443 \u043d\u0430 \u043f\u043e\u0432\u043e\u0434\u043a\u0435 ~6 \u0431\u043b\u043e\u043a\u043e\u0432 \u043f\u043e \u043b\u0438\u043d\u0438\u0438 \u0432\u0437\u0433\u043b\u044f\u0434\u0430. \u0421\u043a\u0440\u043e\u043b\u043b \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u0443\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u2014 \u0441\u0438\u043b\u0430 \u043f\u0440\u0438\u0442\u044f\u0436\u0435\u043d\u0438\u044f/\u043e\u0442\u0442\u0430\u043b\u043a\u0438\u0432\u0430\u043d\u0438\u044f \u0437\u043e\u043d\u044b: \u043d\u0430\u043d\u043e\u0441\u0438\u0442 \u043e\u0442 \u00a7d1.5 \u0434\u043e \u00a7d4 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430\u00a77 \u043a\u0430\u0436\u0434\u044b\u0435 0.5\u0441 \u0432 \u0437\u0430\u0432\u0438\u0441\u0438\u043c\u043e\u0441\u0442\u0438 \u043e\u0442 \u0441\u0438\u043b\u044b. \u0428\u0438\u0444\u0442 \u0437\u0430\u043c\u043e\u0440\u0430\u0436\u0438\u0432\u0430\u0435\u0442 \u0441\u043f\u0443\u0442\u043d\u0438\u043a \u043d\u0430 \u043c\u0435\u0441\u0442\u0435 \u0438 \u043d\u0430 \u044d\u0442\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0435\u0442 \u0441\u043a\u0440\u043e\u043b\u043b \u043d\u0430 \u0440\u0435\u0433\u0443\u043b\u0438\u0440\u043e\u0432\u043a\u0443 \u0434\u043b\u0438\u043d\u044b \u043f\u043e\u0432\u043e\u0434\u043a\u0430. \u0410\u043a\u0442\u0438\u0432\u043d\u043e \u0442\u0440\u0430\u0442\u0438\u0442 \u043c\u0430\u043d\u0443, \u043f\u043e\u043a\u0430 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430: 20 + 1% \u043e\u0442 \u043c\u0430\u043a\u0441. \u043c\u0430\u043d\u044b \u0432 \u0441\u0435\u043a\u0443\u043d\u0434\u0443. \u041c\u0430\u043d\u0430 \u043d\u0430 \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044e: 50. \u00a78\u0420\u043e\u0441\u0442: \u0421\u0431\u0438\u0442\u044b\u0435 \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u044e\u0442\u0441\u044f \u043d\u0430 10% \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u0437\u0430 \u043a\u0430\u0436\u0434\u044b\u0435 200 \u043c\u0430\u043d\u044b \u0441\u0432\u0435\u0440\u0445 \u0431\u0430\u0437\u044b (\u043d\u0435 \u0431\u044b\u0441\u0442\u0440\u0435\u0435 \u0447\u0435\u043c \u0437\u0430 40% \u0432\u0440\u0435\u043c\u0435\u043d\u0438).",
                /* Cd */ 27, AbilityType.ACTIVE, /*Mana*/ 50,
                /* Range */ 10, false,
                /* DamageType */ DamageType.MAGIC, 0f
        );

        Ability voidStep = new Ability(
                "void_step",
                "Спутниковый рывок",
                "\u041f\u043e\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043e\u0442 \u0442\u0435\u043a\u0443\u0449\u0435\u0439 \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438 \"\u0421\u043e\u0437\u0432\u0435\u0437\u0434\u0438\u044f\". \u041a\u0440\u0443\u0433: 2.5\u0441 \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u043c\u043e\u0433\u043e \u043f\u043e\u043b\u0451\u0442\u0430 (\u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u2014 \u043a\u0443\u0434\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0448\u044c). \u041a\u0432\u0430\u0434\u0440\u0430\u0442: \u0440\u044b\u0432\u043e\u043a \u0432 \u0441\u0442\u043e\u0440\u043e\u043d\u0443 \u0432\u0437\u0433\u043b\u044f\u0434\u0430. \u0422\u0440\u0435\u0443\u0433\u043e\u043b\u044c\u043d\u0438\u043a: \u0431\u0440\u043e\u0441\u043e\u043a \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0430 \u043d\u0430 10 \u0431\u043b\u043e\u043a\u043e\u0432 (\u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u0434 \u0431\u043b\u043e\u043a\u043e\u043c), \u0442\u0435\u0431\u044f \u0442\u044f\u043d\u0435\u0442 \u043a \u043d\u0435\u043c\u0443, \u0437\u0430\u0442\u0435\u043c 2-3\u0441 \u043c\u0435\u0434\u043b\u0435\u043d\u043d\u043e\u0433\u043e \u043f\u0430\u0434\u0435\u043d\u0438\u044f. \u0423\u0440\u043e\u043d\u0430 \u043d\u0435 \u043d\u0430\u043d\u043e\u0441\u0438\u0442. \u041c\u0430\u043d\u0430: 80.",
                /* Cd */ 16, AbilityType.ACTIVE, /*Mana*/ 80,
                /* Range */ 0, // formation decides the shape
                false,
                /* DamageType */ DamageType.MAGIC, 0f
        );

        Ability circle = new Ability(
                "constellation_strike",
                "Удар Созвездия",
                "\u041f\u043e\u0432\u0435\u0434\u0435\u043d\u0438\u0435 \u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043e\u0442 \u0442\u0435\u043a\u0443\u0449\u0435\u0439 \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438 \"\u0421\u043e\u0437\u0432\u0435\u0437\u0434\u0438\u044f\". \u041a\u0440\u0443\u0433: \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0438 \u0441\u043f\u0435\u0440\u0432\u0430 \u0441\u043e\u0431\u0438\u0440\u0430\u044e\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u0434 \u0442\u043e\u0431\u043e\u0439, \u0437\u0430\u0442\u0435\u043c \u043b\u0435\u0442\u044f\u0442 \u043d\u0430 \u0431\u043b\u0438\u0436\u0430\u0439\u0448\u0443\u044e \u0446\u0435\u043b\u044c \u043f\u043e \u043b\u0438\u043d\u0438\u0438 \u0432\u0437\u0433\u043b\u044f\u0434\u0430 \u0438 \u043a\u0440\u0443\u0436\u0430\u0442 \u0432\u043e\u043a\u0440\u0443\u0433 \u043d\u0435\u0451, \u043d\u0430\u043d\u043e\u0441\u044f \u00a7d2 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430\u00a77 \u0437\u0430 \u0443\u0434\u0430\u0440 \u043a\u0430\u0436\u0434\u044b\u043c (\u0441\u043a\u0440\u043e\u043b\u043b \u2014 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c/\u0443\u0440\u043e\u043d). \u041a\u0432\u0430\u0434\u0440\u0430\u0442: \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0438 \u0441\u0442\u0440\u043e\u044f\u0442\u0441\u044f \u043a\u0432\u0430\u0434\u0440\u0430\u0442\u043e\u043c \u0432 \u0442\u043e\u0447\u043a\u0435 \u043f\u0440\u0438\u0446\u0435\u043b\u0430, \u0441\u043a\u0440\u043e\u043b\u043b \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0435\u0442 \u0433\u0440\u0430\u0432\u0438\u0442\u0430\u0446\u0438\u0435\u0439 \u0432 \u0437\u043e\u043d\u0435 7x7 (\u0432\u0432\u0435\u0440\u0445/\u0432\u043d\u0438\u0437, \u043d\u0435 \u043d\u0430\u043d\u043e\u0441\u0438\u0442 \u0443\u0440\u043e\u043d\u0430). \u0422\u0440\u0435\u0443\u0433\u043e\u043b\u044c\u043d\u0438\u043a: \u0441\u043f\u0443\u0442\u043d\u0438\u043a\u0438 \u043a\u0440\u0443\u0436\u0430\u0442 \u0440\u044f\u0434\u043e\u043c \u0441 \u0442\u043e\u0431\u043e\u0439 \u0442\u0440\u0435\u0443\u0433\u043e\u043b\u044c\u043d\u0438\u043a\u043e\u043c \u043a\u0430\u043a \u043f\u0438\u043b\u0430, \u043d\u0430\u043d\u043e\u0441\u044f \u00a7d1.5 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430\u00a77 \u043a\u0430\u0436\u0434\u044b\u0435 0.25\u0441 \u0432\u0441\u0435\u043c \u0432\u043d\u0443\u0442\u0440\u0438. \u0410\u043a\u0442\u0438\u0432\u043d\u043e \u0442\u0440\u0430\u0442\u0438\u0442 \u043c\u0430\u043d\u0443, \u043f\u043e\u043a\u0430 \u0434\u0435\u0440\u0436\u0438\u0442\u0441\u044f: ~12-15 + 2.5-3% \u043e\u0442 \u043c\u0430\u043a\u0441. \u043c\u0430\u043d\u044b \u0432 \u0441\u0435\u043a\u0443\u043d\u0434\u0443 (\u0437\u0430\u0432\u0438\u0441\u0438\u0442 \u043e\u0442 \u0444\u043e\u0440\u043c\u0430\u0446\u0438\u0438). \u041c\u0430\u043d\u0430 \u043d\u0430 \u0430\u043a\u0442\u0438\u0432\u0430\u0446\u0438\u044e: 40.",
                /* Cd */ 20, AbilityType.ACTIVE, /*Mana*/ 40,
                /* Range */ 20, true,
                /* DamageType */ DamageType.MAGIC, 0f
        );

        Ability stellarCollapse = new Ability(
                "stellar_collapse",
                "Коллапс звезды",
                "\u0423\u043b\u044c\u0442\u0438\u043c\u0435\u0439\u0442: \u043e\u0431\u043b\u0430\u0441\u0442\u044c \u0432\u043e\u043a\u0440\u0443\u0433 \u0442\u043e\u0447\u043a\u0438 \u043f\u0440\u0438\u0446\u0435\u043b\u0430 \u0441\u0442\u044f\u0433\u0438\u0432\u0430\u0435\u0442\u0441\u044f 2\u0441, \u0437\u0430\u0442\u0435\u043c \u0432\u0437\u0440\u044b\u0432 \u043d\u0430\u043d\u043e\u0441\u0438\u0442 \u00a7d14 \u043c\u0430\u0433\u0438\u0447\u0435\u0441\u043a\u043e\u0433\u043e \u0443\u0440\u043e\u043d\u0430\u00a77 \u043f\u043e \u0432\u0441\u0435\u043c \u0432\u043d\u0443\u0442\u0440\u0438 \u0441 \u043e\u0433\u043b\u0443\u0448\u0435\u043d\u0438\u0435\u043c. \u041c\u0430\u043d\u0430: 200. \u00a78\u0420\u043e\u0441\u0442: \u041f\u0440\u0438\u0442\u044f\u0436\u0435\u043d\u0438\u0435 +10% \u0437\u0430 \u043a\u0430\u0436\u0434\u044b\u0435 10 \u043c\u0430\u0433. \u0443\u0440\u043e\u043d\u0430 (\u0434\u043e \u00d72).",
                /* Cd */ 90, AbilityType.ULTIMATE, /*Mana*/ 200,
                /* Range */ 8, false,
                /* DamageType */ DamageType.MAGIC, 14f
        );

        // Arrays.asList gives a fixed-size list. This order is the one passed to Character, with
        // the passive first.
        List<Ability> abilities = Arrays.asList(
                passive,
                constellation,
                circle, gravityBuoy, singularity, voidStep, stellarCollapse
        );

        return new Character(
                "collapsar",
                "Коллапсар",
                ResourceLocation.fromNamespaceAndPath("sealedsouls", "textures/icons/collapsar.png"),
                abilities,
                "Маг гравитации и пустоты, гнущий пространство вокруг себя",
                "Его взгляд может сложить звезду в точку",
                24, 3,
                260,
                0,
                CharacterClass.MAGE,
                4.5
        );
    }

    public static boolean useAbility(Player player, Ability ability) {
        // Abilities run on the server only. A client-side call or a non-server player reports
        // false.
        if (player.level().isClientSide()) return false;
        if (!(player instanceof ServerPlayer sp)) return false;
        return switch (ability.getId()) {
            case "constellation"        -> useConstellation(sp, ability);
            case "singularity"          -> useSingularity(sp, ability);
            case "gravity_buoy"         -> useGravityBuoy(sp, ability);
            case "void_step"            -> useVoidStep(sp, ability);
            case "constellation_strike" -> useCircle(sp, ability);
            case "stellar_collapse"     -> useStellarCollapse(sp, ability);
            // The passive id and any id not listed here report false.
            default                     -> false;
        };
    }

    /** True iff a «Созвездие» session is currently open for this player. */
    public static boolean isConstellationActive(Player player) {
        // Open only between useConstellation and stopConstellation.
        return CONSTELLATION_STATE.containsKey(player.getUUID());
    }

    /** True iff any «Удар Созвездия» mode (circle, square or triangle) is running for this player. */
    public static boolean isCircleActive(Player player) {
        UUID id = player.getUUID();
        return CIRCLE_STATE.containsKey(id)
                || SQUARE_STATE.containsKey(id)
                || TRIANGLE_STATE.containsKey(id);
    }

    /** True iff the gravity buoy is currently switched on for this player. */
    public static boolean isGravityBuoyActive(Player player) {
        BuoyState state = BUOY_STATE.get(player.getUUID());
        // An entry can exist with active false after stopBuoy, so its presence alone does not mean
        // the buoy is on.
        return state != null && state.active;
    }

    // ================================================================
    // ===== Satellite mesh ===========================================
    // ================================================================

    /** Per-player array of the 4 orbit entities. */
    private static final Map<UUID, GravitySatelliteEntity[]> SATELLITES = new ConcurrentHashMap<>();

    /** Orbit indices waiting for a respawn, in FIFO order. */
    private static final Map<UUID, java.util.Deque<Integer>> RESPAWN_QUEUE = new ConcurrentHashMap<>();

    /** Game tick at which the next queued respawn is allowed to fire. */
    private static final Map<UUID, Long> NEXT_RESPAWN_TICK = new ConcurrentHashMap<>();

    // Satellites per player.
    private static final int    SATELLITE_COUNT       = 4;
    /** Base delay between respawns (200 ticks = 10 s), scaled by
     *  {@link StatGrowth#collapsarRespawnMult}. */
    private static final long   SATELLITE_RESPAWN_DELAY_TICKS = 200L;

    /** Marks that the player's pool was seeded once; afterwards lost satellites
     *  go through the respawn queue instead of spawning immediately. */
    private static final Map<UUID, Boolean> SATELLITE_INITIALIZED = new ConcurrentHashMap<>();

    /**
     * Clear all Collapsar state and discard the satellites when the player changes character.
     */
    public static void onCharacterChanged(ServerPlayer player) {
        UUID id = player.getUUID();

        // Only alive entities are discarded. Null slots are skipped.
        GravitySatelliteEntity[] arr = SATELLITES.remove(id);
        if (arr != null) for (var e : arr) if (e != null && e.isAlive()) e.discard();
        RESPAWN_QUEUE.remove(id);
        NEXT_RESPAWN_TICK.remove(id);
        // Dropping the seeded mark makes the next Collapsar session spawn all four satellites at
        // once again.
        SATELLITE_INITIALIZED.remove(id);
        FLIGHT_MODE.remove(id);

        CONSTELLATION_STATE.remove(id);
        ECHO_NEXT_TICK.remove(id);

        CIRCLE_STATE.remove(id);
        SQUARE_STATE.remove(id);
        TRIANGLE_STATE.remove(id);

        SINGULARITY_FLIGHTS.remove(id);
        SINGULARITIES.remove(id);
        HOOK_STATE.remove(id);
        THROW_STATE.remove(id);

        BUOY_STATE.remove(id);
        BUOY_NEXT_DAMAGE_TICK.remove(id);

        CollapseZone collapse = COLLAPSES.remove(id);
        // The collapse visual is a separate entity and is discarded here. The other states are
        // only dropped from their maps.
        if (collapse != null && collapse.visual != null && collapse.visual.isAlive()) collapse.visual.discard();
    }

    /**
     * Return the player's 4 orbit slots. Missing or dead slots are spawned at once on the
     * very first call; later they are queued and respawned one at a time, with the delay
     * scaled by {@link StatGrowth#collapsarRespawnMult}.
     */
    private static GravitySatelliteEntity[] getOrSpawnAll(ServerPlayer player) {
        // The array is created once per player and filled in place. Callers keep references to its
        // elements.
        GravitySatelliteEntity[] arr = SATELLITES.computeIfAbsent(player.getUUID(),
                k -> new GravitySatelliteEntity[SATELLITE_COUNT]);
        // Outside a ServerLevel the array is returned as it is, with no spawning and no queue
        // handling.
        if (player.level() instanceof ServerLevel level) {
            long now = level.getGameTime();
            Deque<Integer> queue = RESPAWN_QUEUE
                    .computeIfAbsent(player.getUUID(), k -> new ArrayDeque<>());
            // First-ever allocation for this player: spawn all 4 at once. Whatever
            // dies afterwards goes onto the queue below.
            boolean firstEverSpawn = SATELLITE_INITIALIZED
                    .putIfAbsent(player.getUUID(), Boolean.TRUE) == null;

            // putIfAbsent returns null only on the first call for a player id, so only that call
            // spawns every empty slot at once. onCharacterChanged and onPlayerLoggedOut remove the
            // mark, so the next session seeds all four again.
            for (int i = 0; i < SATELLITE_COUNT; i++) {
                GravitySatelliteEntity e = arr[i];
                // A satellite in another level counts as lost here, so after a level change the
                // slot is refilled in the owner's current level.
                boolean alive = e != null && e.isAlive() && e.level() == level;
                if (!alive) {
                    if (firstEverSpawn) {
                        spawnSatelliteAt(player, level, arr, i);
                    } else if (!queue.contains(i)) {
                        // The delay starts only when nothing is queued and the last window has
                        // passed. Otherwise the running window is kept. A fresh loss therefore
                        // waits a full delay instead of respawning on this same tick. With a
                        // multiplier of 0.8 the window is 200 × 0.8 = 160 ticks.
                        if (queue.isEmpty() && now >= NEXT_RESPAWN_TICK.getOrDefault(player.getUUID(), 0L)) {
                            NEXT_RESPAWN_TICK.put(player.getUUID(),
                                    now + Math.round(SATELLITE_RESPAWN_DELAY_TICKS * StatGrowth.collapsarRespawnMult(player)));
                        }
                        queue.addLast(i);
                    }
                }
            }

            // Respawn at most one slot per delay window.
            long nextTick = NEXT_RESPAWN_TICK.getOrDefault(player.getUUID(), 0L);
            // At most one slot comes back per window, and the timer restarts right after each
            // respawn. Two satellites lost at tick 1000 with a 200-tick delay return at 1200 and
            // 1400.
            if (!queue.isEmpty() && now >= nextTick) {
                // pollFirst keeps FIFO order, so the slot lost first comes back first.
                int idx = queue.pollFirst();
                spawnSatelliteAt(player, level, arr, idx);
                NEXT_RESPAWN_TICK.put(player.getUUID(),
                        now + Math.round(SATELLITE_RESPAWN_DELAY_TICKS * StatGrowth.collapsarRespawnMult(player)));
            }
        }
        return arr;
    }

    /** Spawn a satellite into slot {@code i} of the player's pool. */
    private static void spawnSatelliteAt(ServerPlayer player, ServerLevel level,
                                          GravitySatelliteEntity[] arr, int i) {
        GravitySatelliteEntity e = new GravitySatelliteEntity(ModEntities.GRAVITY_SATELLITE.get(), level);
        e.setOwnerUuid(player.getUUID());
        // The seed is the owner id plus the slot index, so each slot keeps its own look across
        // respawns.
        e.setShapeSeed(player.getUUID().getMostSignificantBits() + i);

        e.setOrbitIndex(i);
        e.setMode(GravitySatelliteEntity.Mode.ORBIT);
        e.setFormation(getFlightMode(player));
        // HP scales with owner's MaxHealth.
        e.setMaxHp(10f + 0.15f * player.getMaxHealth());
        // Push current formation so respawned sats immediately match the others.
        e.setFormation(FLIGHT_MODE.getOrDefault(player.getUUID(), GravitySatelliteEntity.Formation.CIRCLE));
        // The spawn point is 2 blocks up and 1.6 blocks toward negative Z in world axes, whichever
        // way the player faces.
        Vec3 spawn = player.position().add(0, 2.0, -1.6);
        e.moveTo(spawn.x, spawn.y, spawn.z, 0, 0);

        // The slot is overwritten only after addFreshEntity, so until then it still holds the lost
        // entity.
        level.addFreshEntity(e);
        arr[i] = e;
    }

    /** First alive satellite in ORBIT mode, or null. */
    private static GravitySatelliteEntity pickIdleSatellite(ServerPlayer player) {
        // Goes through getOrSpawnAll, so picking also advances the respawn queue. Returns the
        // lowest-index satellite in ORBIT.
        for (GravitySatelliteEntity e : getOrSpawnAll(player)) {
            if (e != null && e.isAlive()
                    && e.getMode() == GravitySatelliteEntity.Mode.ORBIT) return e;
        }
        return null;
    }

    /** Keeps the pool alive (respawning lost satellites) and puts every orbiting
     *  satellite on the player's selected formation. */
    public static void tickSatelliteOrbit(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        // Only satellites in ORBIT follow the accepted formation. Skills set the formation of the
        // satellites they hold.
        GravitySatelliteEntity.Formation accepted = getFlightMode(player);
        for (GravitySatelliteEntity e : getOrSpawnAll(player)) {
            if (e != null && e.isAlive()
                    && e.getMode() == GravitySatelliteEntity.Mode.ORBIT
                    && e.getFormation() != accepted) {
                // Written only when different, so matching satellites are left untouched each
                // tick.
                e.setFormation(accepted);
            }
        }
    }

    /**
     * Per-player flight-formation selection — set when the «Созвездие» session ends and
     * read by useCircle and useVoidStep so pressing the ability key actuates the chosen
     * formation. Default is CIRCLE.
     */
    private static final Map<UUID, GravitySatelliteEntity.Formation> FLIGHT_MODE = new ConcurrentHashMap<>();

    /** Read the player's currently-selected flight formation. CIRCLE if unset. */
    public static GravitySatelliteEntity.Formation getFlightMode(ServerPlayer player) {
        return FLIGHT_MODE.getOrDefault(player.getUUID(), GravitySatelliteEntity.Formation.CIRCLE);
    }

    // ================================================================
    // ===== Созвездие (PREVIEW + Formation cycle) ====================
    // ================================================================
    // Mode-toggle skill. Pressing the key puts every orbit sat into PREVIEW.
    // Scroll cycles the {@link GravitySatelliteEntity.Formation}; the preview
    // shows the chosen shape. The same key toggles off → each sat returns to
    // orbit, and FLIGHT_MODE keeps the last chosen formation.

    private static final class ConstellationState {
        GravitySatelliteEntity.Formation pending;
        List<GravitySatelliteEntity> satellites;
    }

    private static final Map<UUID, ConstellationState> CONSTELLATION_STATE = new ConcurrentHashMap<>();

    private static boolean useConstellation(ServerPlayer player, Ability ability) {
        // Same key toggles the session off and keeps the last selected formation.
        if (CONSTELLATION_STATE.containsKey(player.getUUID())) {
            stopConstellation(player);
            return true;
        }
        List<GravitySatelliteEntity> chosen = new ArrayList<>();
        for (GravitySatelliteEntity e : getOrSpawnAll(player)) {
            if (e != null && e.isAlive() && e.getMode() == GravitySatelliteEntity.Mode.ORBIT) {
                chosen.add(e);
            }
        }
        // Without a satellite in ORBIT (all busy, or all waiting to respawn) no session opens.
        if (chosen.isEmpty()) return false;

        ConstellationState state = new ConstellationState();
        // The preview starts on the currently accepted formation.
        state.pending = getFlightMode(player);
        state.satellites = chosen;
        for (GravitySatelliteEntity e : chosen) {
            e.setMode(GravitySatelliteEntity.Mode.PREVIEW);
            e.setFormation(state.pending);
        }
        CONSTELLATION_STATE.put(player.getUUID(), state);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.5f, 1.5f);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.ringBurst(sl, player.position().add(0, 0.1, 0), 0.8, VfxUtil.dust(VFX_VOID, 0.9f), 0.08);
        }
        return true;
    }

    /** One scroll-step inside «Созвездие» cycles the formation. No damage is dealt. */
    public static void onConstellationScroll(ServerPlayer player, float delta) {
        if (!isCollapsar(player)) return;
        ConstellationState state = CONSTELLATION_STATE.get(player.getUUID());
        if (state == null) return;
        GravitySatelliteEntity.Formation[] all =
                GravitySatelliteEntity.Formation.values();
        int idx = state.pending.ordinal();
        // Only the sign of delta counts, and a delta of exactly 0 steps backward. The switch in
        // useCircle lists exactly three formations, so steps wrap: index 2 + 1 gives 0, and index
        // 0 − 1 gives floorMod(−1, 3) = 2.
        idx = Math.floorMod(idx + (delta > 0 ? 1 : -1), all.length);
        state.pending = all[idx];
        for (GravitySatelliteEntity e : state.satellites) {
            if (e != null && e.isAlive()) e.setFormation(state.pending);
        }
    }

    /** Stop the constellation. Re-orbit sats; persist {@code pending} as the
     *  player's new FLIGHT_MODE. */
    public static void stopConstellation(ServerPlayer player) {
        ConstellationState state = CONSTELLATION_STATE.remove(player.getUUID());
        if (state == null) return;
        // The pending formation is saved even if satellites were lost, so the choice survives an
        // interrupted session.
        FLIGHT_MODE.put(player.getUUID(), state.pending);
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            e.setFormation(state.pending);
            // Formation is set before ORBIT, so tickSatelliteOrbit finds these satellites already
            // matching.
            e.setMode(GravitySatelliteEntity.Mode.ORBIT);
        }
        if (player.level() instanceof ServerLevel sl) VfxUtil.ring(sl, player.position().add(0, 0.1, 0), 1.0, vfxStarFade(0.8f));
    }

    /** Per-tick housekeeping while «Созвездие» is held: stops the session as soon as
     *  any of its satellites is lost. */
    public static void tickConstellation(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        ConstellationState state = CONSTELLATION_STATE.get(player.getUUID());
        if (state == null) return;
        // Any lost satellite ends the session. stopConstellation still saves the pending
        // formation.
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) {
                stopConstellation(player);
                return;
            }
        }
    }

    // ---- Echo field (passive) ----

    // Next tick at which the echo field may hit again, per player.
    private static final java.util.Map<UUID, Long> ECHO_NEXT_TICK = new ConcurrentHashMap<>();

    private static final double ECHO_RADIUS = 2.0;
    private static final long   ECHO_PERIOD_TICKS = 30L; // 1.5 s
    private static final float  ECHO_DAMAGE = 1.0f;
    private static final double BLOB_SPEED = 0.55;

    /**
     * Passive echo field: while at least one satellite is in orbit, every 1.5 s deal
     * 1 magic damage to enemies within 2 blocks of the owner and pull them slightly inward.
     */
    public static void tickEchoField(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        GravitySatelliteEntity orb = pickIdleSatellite(player);
        // The field needs at least one satellite in ORBIT. Satellites held by a skill do not
        // count.
        if (orb == null) return;

        long now = player.level().getGameTime();
        Long next = ECHO_NEXT_TICK.getOrDefault(player.getUUID(), 0L);
        if (now < next) return;
        // The next hit is scheduled only when one fires, 30 ticks (1.5 s) later.
        ECHO_NEXT_TICK.put(player.getUUID(), now + ECHO_PERIOD_TICKS);

        // A 4-block cube around the feet. It reaches 2 blocks on each axis, and about 2.83 blocks
        // at the horizontal corners.
        AABB box = AABB.ofSize(player.position(), ECHO_RADIUS * 2, ECHO_RADIUS * 2, ECHO_RADIUS * 2);
        for (LivingEntity t : player.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != player && e.isAlive())) {
            if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, t)) continue;
            t.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(t, player), ECHO_DAMAGE);
            // Gentle inward drift so the target feels the pull.
            Vec3 pull = player.position().subtract(t.position());
            // Targets within 0.1 blocks are skipped to avoid normalizing a near-zero vector.
            // Others get 0.075 toward the owner per hit.
            if (pull.lengthSqr() > 0.01) {
                t.setDeltaMovement(t.getDeltaMovement().add(pull.normalize().scale(0.075)));
            }
        }
    }

    /**
     * Launch a small gravity blob along the look direction; it deals 2 damage per hit.
     */
    private static boolean useSplit(ServerPlayer player, Ability ability) {
        if (!(player.level() instanceof ServerLevel level)) return false;

        float dmgPerHit = 2f;

        GravityBlobEntity blob = new GravityBlobEntity(ModEntities.GRAVITY_BLOB.get(), level);
        blob.setOwnerUuid(player.getUUID());
        blob.setDamagePerHit(dmgPerHit);
        // Seed mixes the owner's UUID with the game time so every cast gets its own shape.
        blob.setShapeSeed(player.getUUID().getMostSignificantBits() ^ player.level().getGameTime());
        Vec3 start = player.getEyePosition().add(player.getLookAngle().scale(0.6));
        blob.moveTo(start.x, start.y, start.z, 0, 0);
        blob.setVelocityVec(player.getLookAngle().scale(BLOB_SPEED));
        level.addFreshEntity(blob);

        // Cast cue: a faint evoker pulse so the cast doesn't go silent.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_PREPARE_ATTACK, SoundSource.PLAYERS, 0.6f, 1.5f);
        return true;
    }

    // ================================================================
    // ===== Удар Созвездия (CIRCLE / SQUARE / TRIANGLE) ==============
    // ================================================================
    // The selected flight formation decides the mode:
    //   • CIRCLE  : satellites attack the look-target one at a time, orbiting it.
    //   • SQUARE  : satellites hold a square gravity zone at the aim point.
    //   • TRIANGLE: satellites spin as a saw in front of the player.
    // Each mode drains mana every second while held; pressing again stops it.

    private static final double CIRCLE_ORBIT_RADIUS = 0.9;   // anchor distance from look-target
    private static final float  CIRCLE_BASE_DAMAGE = 2f;
    private static final float  CIRCLE_SCROLL_STEP = 0.15f;
    private static final double CIRCLE_HIT_RADIUS = 1.5;  // detect target near anchor
    private static final long   CIRCLE_ATTACK_TIMEOUT_TICKS = 90L; // 4.5 s
    private static final long   CIRCLE_RETURN_PAUSE_TICKS = 15L;   // 0.75 s
    private static final float  CIRCLE_FLIGHT_SPEED = 0.3f;

    private static boolean useCircle(ServerPlayer player, Ability ability) {
        // Mid-cast cancel: any of the 3 states toggles off.
        UUID id = player.getUUID();
        // A running mode is always stopped, whatever the formation is now, so a formation picked
        // mid-run applies only to the next start. Since a mode starts only when none is present,
        // at most one of the three states exists per player.
        if (CIRCLE_STATE.containsKey(id) || SQUARE_STATE.containsKey(id) || TRIANGLE_STATE.containsKey(id)) {
            stopCircle(player);
            return true;
        }
        // Read the pre-selected flight formation (set via «Созвездие» scroll). Default
        // CIRCLE if the player never chose one.
        return switch (getFlightMode(player)) {
            case CIRCLE -> useCircleTargetMode(player, ability);
            case SQUARE -> useCircleSquareMode(player, ability);
            case TRIANGLE -> useCircleTriangleMode(player, ability);
        };
    }

    /** Scroll dispatcher — forwarded to the target and square modes; each ignores it unless active. */
    public static void onCircleScroll(ServerPlayer player, float delta) {
        if (!isCollapsar(player)) return;
        // Both handlers are called, and only the one holding a state reacts. The triangle mode has
        // no scroll handler.
        onCircleTargetScroll(player, delta);
        onSquareZoneScroll(player, delta);
    }

    /** Stop whichever circle-mode is currently running. */
    public static void stopCircle(ServerPlayer player) {
        stopCircleTargetMode(player);
        stopSquareZone(player);
        stopTriangleSaw(player);
    }

    /**
     * Per-player target-mode state. {@code satellites} holds the satellites taken from
     * orbit; {@code currentIndex} points at the satellite whose turn it is to attack.
     */
    private static final class CircleState {
        List<GravitySatelliteEntity> satellites;
        int currentIndex = 0;     // active turn — round-robin
        boolean attacking = false;
        LivingEntity target;
        float speedVsDamage = 0f; // -1..+1, positive = faster flight + lower dmg
        long nextSearchTick = 0;
        long attackStartTick = 0;
        long nextManaTick = 0;
    }

    private static final Map<UUID, CircleState> CIRCLE_STATE = new ConcurrentHashMap<>();

    private static boolean useCircleTargetMode(ServerPlayer player, Ability ability) {
        List<GravitySatelliteEntity> chosen = new ArrayList<>();
        for (GravitySatelliteEntity e : getOrSpawnAll(player)) {
            if (e != null && e.isAlive() && e.getMode() == GravitySatelliteEntity.Mode.ORBIT) {
                chosen.add(e);
            }
        }
        if (chosen.isEmpty()) return false;

        CircleState state = new CircleState();
        state.satellites = chosen;
        for (GravitySatelliteEntity e : chosen) {
            e.setMode(GravitySatelliteEntity.Mode.PREVIEW);
            e.setFormation(GravitySatelliteEntity.Formation.CIRCLE);
        }
        // Each sat links to its own back-position behind the owner.
        for (GravitySatelliteEntity e : chosen) {
            Vec3 back = e.getOwnerBackPosition();
            if (back != null) e.setLinkTarget(back);
        }
        CIRCLE_STATE.put(player.getUUID(), state);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.7f, 1.3f);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.ringBurst(sl, player.position().add(0, 0.1, 0), 1.0, VfxUtil.dust(VFX_NEBULA, 1.0f), 0.1);
        }
        return true;
    }

    /** Nearest enemy whose (slightly inflated) box crosses the look ray within {@code range}. */
    private static LivingEntity findLineOfSightTarget(ServerPlayer player, double range) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        LivingEntity target = null;
        double closest = Double.MAX_VALUE;
        // The candidate box reaches range blocks in every direction around the player. The ray
        // test then keeps only the entities it crosses.
        AABB searchBox = player.getBoundingBox().inflate(range);
        for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class, searchBox)) {
            if (e == player) continue;
            if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, e)) continue;
            // Boxes grow by 0.3 so thin targets are easier to hit. Blocks are not tested, so
            // terrain does not stop the ray.
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.3).clip(eye, end);
            if (hit.isPresent()) {
                // Candidates are ranked by where the ray enters each box, so the first box along
                // the ray wins.
                double d = eye.distanceToSqr(hit.get());
                if (d < closest) { closest = d; target = e; }
            }
        }
        return target;
    }

    private static void onCircleTargetScroll(ServerPlayer player, float delta) {
        // Each unit of delta moves the slider by 0.15. From 0, seven notches reach the ±1 clamp (7
        // × 0.15 = 1.05).
        CircleState state = CIRCLE_STATE.get(player.getUUID());
        if (state == null) return;
        // +1 speeds flight + cuts damage; −1 boosts damage + slows flight.
        state.speedVsDamage = Mth.clamp(state.speedVsDamage + delta * 0.15f, -1f, 1f);
    }

    private static void stopCircleTargetMode(ServerPlayer player) {
        CircleState state = CIRCLE_STATE.remove(player.getUUID());
        if (state == null) return;
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            e.setMode(GravitySatelliteEntity.Mode.ORBIT);
            // 0.6 undoes the 0.3 flight speed given to attackers.
            e.setFlightSpeed(0.6f);
            e.clearLinkTarget(); // detach the link
        }
    }

    private static void tickCircleTargetMode(ServerPlayer player) {
        CircleState state = CIRCLE_STATE.get(player.getUUID());
        if (state == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        long now = level.getGameTime();
        // Mana is charged first, once every 20 ticks, and a failed charge ends the mode before
        // anything else runs.
        if (now >= state.nextManaTick) {
            state.nextManaTick = now + 20L; // 1 s
            if (!chargeHeldAbilityMana(player, 1.0f)) {
                stopCircleTargetMode(player);
                return;
            }
        }
        // Every satellite taken by the mode must stay alive. Losing any one of them ends the whole
        // mode instead of shrinking the ring.
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) { stopCircleTargetMode(player); return; }
        }

        // Refresh formation and back-position links every tick.
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            e.setFormation(GravitySatelliteEntity.Formation.CIRCLE);
            Vec3 back = e.getOwnerBackPosition();
            if (back != null) e.setLinkTarget(back);
        }

        if (!state.attacking) {
            // After a hit or a timeout, the next search waits 15 ticks (0.75 s).
            if (now < state.nextSearchTick) return;
            // 20 blocks equals the Range given to constellation_strike in create.
            LivingEntity target = findLineOfSightTarget(player, 20.0);
            if (target == null) return;

            GravitySatelliteEntity attacker = pickNextAliveInRing(state);
            if (attacker == null) return;

            state.attacking = true;
            state.target = target;
            state.attackStartTick = now;
            // Only the mode and speed are set at launch. The attacker's anchor is first set on the
            // next tick, in the attack branch.
            attacker.setMode(GravitySatelliteEntity.Mode.FLY_TO);
            attacker.setFlightSpeed(CIRCLE_FLIGHT_SPEED);
            return;
        }

        // Attack: the current satellite orbits the target and hits once it gets close.
        GravitySatelliteEntity attacker = state.satellites.get(state.currentIndex);
        if (attacker == null || !attacker.isAlive()) {
            advanceTurnAndPause(state, now);
            return;
        }

        // Speed/damage slider — scroll shifts the rotation rate and scales per-hit damage.
        double speed = Mth.clamp(0.05 + 0.03 * state.speedVsDamage, 0.02, 0.09);
        // Rotation speed above is 0.05 rad per tick at slider 0, 0.08 at +1 and 0.02 at −1, so one
        // lap takes roughly 79 to 314 ticks. The damage multiplier is 0.5 at +1 (1 damage per
        // hit), 1.0 at 0 (2) and 1.5 at −1 (3).
        float dmgMul = Mth.clamp(1.0f - 0.5f * state.speedVsDamage, 0.4f, 1.6f);

        // A dead or missing target ends the attack right away.
        boolean targetGone = state.target == null || !state.target.isAlive();
        boolean closeEnough = false;

        if (!targetGone) {
            Vec3 targetCenter = state.target.position().add(0, state.target.getBbHeight() * 0.5, 0);
            // Anchor orbits the target center with a pulsing radius and a bobbing height.
            double phase = now * speed;
            // The radius swings between 0.9 × 0.40 = 0.36 and 0.9 × 1.10 = 0.99 blocks, and the
            // height by ±0.4. An attacker sitting on its anchor is therefore always inside the
            // 1.5-block hit range (√(0.99² + 0.4²) ≈ 1.07). The 1.5 × 1.5 below is
            // CIRCLE_HIT_RADIUS squared.
            double radius = CIRCLE_ORBIT_RADIUS * (0.75 + 0.35 * Math.sin(now * 0.08));
            double height = Math.sin(now * 0.12) * 0.4;
            Vec3 offset = new Vec3(Math.cos(phase) * radius, height, Math.sin(phase) * radius);
            attacker.setAnchor(targetCenter.add(offset));

            // Hit when the satellite is within 1.5 blocks of the target center.
            if (attacker.position().distanceToSqr(targetCenter) < 1.5 * 1.5) {
                closeEnough = true;
            }
        }

        // The comparison is strictly greater, so the attack times out on the 91st tick after it
        // began, with no damage.
        boolean timeout = (now - state.attackStartTick) > CIRCLE_ATTACK_TIMEOUT_TICKS;

        if (closeEnough || timeout || targetGone) {
            // Damage + VFX only when the hit landed, not on timeout or a gone target.
            if (!targetGone && closeEnough
                    && !com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, state.target)) {
                // shouldSkip is checked again at the moment of the hit, because the target was
                // picked up to 90 ticks earlier.
                float dmg = CIRCLE_BASE_DAMAGE * dmgMul;
                state.target.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(state.target, player), dmg);
                Vec3 hitAt = state.target.getBoundingBox().getCenter();
                VfxUtil.line(level, attacker.position(), hitAt, VfxUtil.dust(VFX_NEBULA, 0.7f));
                VfxUtil.burst(level, hitAt, vfxStarFade(0.9f), 6, 0.08);
            }
            // The attacker returns to PREVIEW, not ORBIT, because the mode keeps all its
            // satellites until it stops. Speed 0.6 undoes the 0.3 set at launch.
            attacker.setMode(GravitySatelliteEntity.Mode.PREVIEW);
            attacker.setFlightSpeed(0.6f);
            advanceTurnAndPause(state, now);
        }
    }

    /** Walk slots starting from currentIndex, return the first alive satellite. */
    private static GravitySatelliteEntity pickNextAliveInRing(CircleState state) {
        int n = state.satellites.size();
        for (int step = 0; step < n; step++) {
            // With 4 satellites and currentIndex 2, the order tried is 2, 3, 0, 1. The first alive
            // one also becomes the current index.
            int idx = (state.currentIndex + step) % n;
            GravitySatelliteEntity e = state.satellites.get(idx);
            if (e != null && e.isAlive()) {
                state.currentIndex = idx;
                return e;
            }
        }
        return null;
    }

    /** Clear attack state, point currentIndex to the next slot, schedule the next search. */
    private static void advanceTurnAndPause(CircleState state, long now) {
        state.attacking = false;
        state.target = null;
        int n = state.satellites.size();
        // n > 0 guards the modulo. With 4 satellites the turn goes 0 → 1 → 2 → 3 → 0.
        state.currentIndex = n > 0 ? (state.currentIndex + 1) % n : 0;
        state.nextSearchTick = now + CIRCLE_RETURN_PAUSE_TICKS;
    }

    // ---- Square gravity zone (формация SQUARE) ----
    //
    // Satellites fly to the aim point and hold a 7×7 zone. Scroll sets the force;
    // everyone inside gets a vertical push and is protected from fall damage.
    private static final class SquareZoneState {
        Vec3 center;
        List<GravitySatelliteEntity> satellites;
        float force = 0f;      // -1..+1, positive presses targets down, negative lifts them
        long nextTick = 0;
        long nextManaTick = 0;
    }
    private static final Map<UUID, SquareZoneState> SQUARE_STATE = new ConcurrentHashMap<>();
    private static final double SQUARE_ZONE_RANGE   = 16.0;
    private static final double SQUARE_ZONE_HALF    = 3.5;     // half-size of the 7×7 zone
    private static final float  SQUARE_ZONE_DEFAULT_FORCE = 0.0f;
    private static final float  SQUARE_SCROLL_STEP  = 0.15f;
    private static final double SQUARE_GRAVITY_CANCEL = 0.08; // offsets vanilla gravity per tick
    private static final double SQUARE_VERTICAL_STRENGTH = 0.30;

    private static boolean useCircleSquareMode(ServerPlayer player, Ability ability) {
        List<GravitySatelliteEntity> chosen = new ArrayList<>();
        for (GravitySatelliteEntity e : getOrSpawnAll(player)) {
            if (e != null && e.isAlive() && e.getMode() == GravitySatelliteEntity.Mode.ORBIT) {
                chosen.add(e);
            }
        }
        if (chosen.isEmpty()) return false;

        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(SQUARE_ZONE_RANGE));
        HitResult hit = player.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The center sits 0.6 above the block hit, or at the ray end 16 blocks out when nothing is
        // hit, so the zone can float in the air.
        Vec3 center = (hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : end).add(0, 0.6, 0);

        SquareZoneState state = new SquareZoneState();
        state.center = center;
        state.satellites = chosen;
        // Force starts at 0, which only offsets gravity inside the zone.
        state.force = 0f;
        // Satellites fly to the zone and settle into a square around its center.
        for (GravitySatelliteEntity e : chosen) {
            // Satellites only get FLY_TO and SQUARE here. tickCircleSquareMode sets their anchors
            // from the next tick.
            e.setMode(GravitySatelliteEntity.Mode.FLY_TO);
            e.setFormation(GravitySatelliteEntity.Formation.SQUARE);
        }
        SQUARE_STATE.put(player.getUUID(), state);

        player.level().playSound(null, center.x, center.y, center.z,
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.7f, 1.1f);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.shockwave(sl, vfxGround(center), SQUARE_ZONE_HALF, 8, VfxUtil.dust(VFX_VOID, 1.2f));
        }
        return true;
    }

    private static void onSquareZoneScroll(ServerPlayer player, float delta) {
        SquareZoneState state = SQUARE_STATE.get(player.getUUID());
        if (state == null) return;
        // Same 0.15 step as the target mode: from 0, seven notches reach the ±1 clamp.
        state.force = Mth.clamp(state.force + delta * 0.15f, -1f, 1f);
    }

    private static void stopSquareZone(ServerPlayer player) {
        SquareZoneState state = SQUARE_STATE.remove(player.getUUID());
        if (state == null) return;
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            e.setMode(GravitySatelliteEntity.Mode.ORBIT);
            e.clearLinkTarget();
        }
    }

    /**
     * Chain N satellites in a loop: each sat links to the next one (the last to the
     * first) via {@link GravitySatelliteEntity#setLinkTargetEntity}. Pairs with a dead
     * node are skipped.
     */
    private static void linkChain(List<GravitySatelliteEntity> satellites) {
        int n = satellites.size();
        // A single satellite cannot form a loop, so nothing is linked. With four the loop is
        // 0→1→2→3→0.
        if (n < 2) return;
        for (int i = 0; i < n; i++) {
            GravitySatelliteEntity e = satellites.get(i);
            GravitySatelliteEntity next = satellites.get((i + 1) % n);
            // A pair with a dead end is left as it was, and the remaining links are still set.
            if (e == null || !e.isAlive() || next == null || !next.isAlive()) continue;
            e.setLinkTargetEntity(next);
        }
    }

    private static void tickCircleSquareMode(ServerPlayer player) {
        SquareZoneState state = SQUARE_STATE.get(player.getUUID());
        if (state == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (now >= state.nextManaTick) {
            state.nextManaTick = now + 20L; // 1 s
            // Multiplier 0.8: with 300 max mana the drain is (15 + 9) × 0.8 = 19.2, truncated to
            // 19 per second.
            if (!chargeHeldAbilityMana(player, 0.8f)) {
                stopSquareZone(player);
                return;
            }
        }

        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) { stopSquareZone(player); return; }
        }

        // Satellites slowly rotate on the zone's diagonal corners.
        int n = state.satellites.size();
        for (int i = 0; i < n; i++) {
            GravitySatelliteEntity e = state.satellites.get(i);
            if (e == null || !e.isAlive()) continue;
            // Angles of 45°, 135°, 225° and 315° put the satellites on the diagonals. A radius of
            // 3.5 × 0.85 = 2.975 places each about 2.1 blocks off the center on x and z, inside
            // the 3.5 half-size. At 0.02 rad per tick the square turns once in about 314 ticks.
            double ang = (Math.PI / 4) + i * (Math.PI / 2) + now * 0.02;
            Vec3 offset = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(SQUARE_ZONE_HALF * 0.85);
            e.setAnchor(state.center.add(offset));
            // Force is copied onto each satellite every tick, so scroll changes reach them within
            // a tick.
            e.setForce(state.force);
        }

        // Chain: links connecting sats in a loop (0→1, 1→2, 2→3, 3→0).
        linkChain(state.satellites);

        // Zone outline, colored by force, once per second.
        if (now % 20 == 0) {
            // The outline is drawn only on ticks divisible by 20. It is NEBULA above +0.05, STAR
            // below −0.05, and VOID in the band between.
            int rgb = state.force > 0.05f ? VFX_NEBULA
                    : state.force < -0.05f ? VFX_STAR : VFX_VOID;
            Vec3 g = vfxGround(state.center);
            double h = SQUARE_ZONE_HALF;
            net.minecraft.core.particles.DustParticleOptions dust = VfxUtil.dust(rgb, 0.8f);
            Vec3 a = g.add(-h, 0, -h), b = g.add(h, 0, -h), c = g.add(h, 0, h), d = g.add(-h, 0, h);
            VfxUtil.line(level, a, b, dust);
            VfxUtil.line(level, b, c, dust);
            VfxUtil.line(level, c, d, dust);
            VfxUtil.line(level, d, a, dust);
        }

        // Drifting particles inside the zone show the force direction.
        if (Math.abs(state.force) > 0.05f && now % 3 == 0) {
            // Particles spawn every third tick while |force| > 0.05. They drift down at 0.12 for
            // positive force and up for negative, matching the push.
            for (int i = 0; i < 6; i++) {
                double rx = (Math.random() - 0.5) * SQUARE_ZONE_HALF * 2;
                double rz = (Math.random() - 0.5) * SQUARE_ZONE_HALF * 2;
                double ry = (Math.random() - 0.5) * SQUARE_ZONE_HALF * 2;
                double px = state.center.x + rx, py = state.center.y + ry, pz = state.center.z + rz;
                double vy = state.force > 0 ? -0.12 : 0.12;
                // With count 0, sendParticles treats the three offsets as a motion vector scaled
                // by the last argument, so each particle moves straight along y.
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.WITCH,
                        px, py, pz, 0, 0, vy, 0, 1);
            }
        }

        // Everyone inside is affected, the owner included; other filtered targets are skipped.
        AABB box = new AABB(state.center.x - SQUARE_ZONE_HALF, state.center.y - SQUARE_ZONE_HALF, state.center.z - SQUARE_ZONE_HALF,
                            state.center.x + SQUARE_ZONE_HALF, state.center.y + SQUARE_ZONE_HALF, state.center.z + SQUARE_ZONE_HALF);
        // The box is a 7×7×7 cube, so the push also reaches 3.5 blocks above and below the center.
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box)) {
            // The owner always passes. Any other entity passes only if shouldSkip allows it.
            if (t != player && com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, t)) continue;
            // Zero force cancels gravity; positive force presses down, negative lifts.
            double y = 0.08 - state.force * 0.30;
            // For y above, 0.08 and 0.30 are the values of SQUARE_GRAVITY_CANCEL and
            // SQUARE_VERTICAL_STRENGTH. Force 0 adds +0.08 per tick, which offsets vanilla 0.08
            // gravity. Force +1 gives −0.22 (pressed down) and −1 gives +0.38 (lifted). Fall
            // distance is reset on every tick inside the zone.
            t.fallDistance = 0f;
            // When addYTarget returns false, the push is applied on the server instead, and
            // hurtMarked sends the new velocity to clients.
            if (!com.lanletix.sealedsouls.network.ClientMotionPacket.addYTarget(t, (float) y)) {
                Vec3 dm = t.getDeltaMovement();
                t.setDeltaMovement(dm.x, dm.y + y, dm.z);
                t.hurtMarked = true;
            }
            // The guard is renewed on every tick inside and lasts 100 ticks (5 s) after the last
            // one, which covers the fall after leaving the zone.
            SQUARE_FALL_GUARD.put(t.getUUID(), level.getGameTime() + SQUARE_FALL_GUARD_TICKS);
        }
    }

    /** Entities touched by the square zone are protected from fall damage until this game tick. */
    private static final Map<UUID, Long> SQUARE_FALL_GUARD = new ConcurrentHashMap<>();
    private static final long SQUARE_FALL_GUARD_TICKS = 100L;

    /** True while the entity is still inside its fall-damage grace after leaving the square zone. */
    public static boolean isSquareFallGuarded(LivingEntity entity) {
        Long until = SQUARE_FALL_GUARD.get(entity.getUUID());
        if (until == null) return false;
        // The comparison is strictly greater, so the guard still holds on the stored tick itself.
        // Expired entries are removed only here, when found.
        if (entity.level().getGameTime() > until) {
            SQUARE_FALL_GUARD.remove(entity.getUUID());
            return false;
        }
        return true;
    }

    // ---- Triangle saw (формация TRIANGLE) ----
    //
    // Three corner satellites spin around a point ahead of the player, the fourth
    // (orbit index 3) sits at the center. Enemies inside take periodic magic damage.
    private static final class TriangleSawState {
        List<GravitySatelliteEntity> satellites;
        long nextDamageTick = 0;
        long nextManaTick = 0;
    }

    private static final Map<UUID, TriangleSawState> TRIANGLE_STATE = new ConcurrentHashMap<>();
    private static final double TRIANGLE_LEASH      = 6.0;   // saw center distance ahead of the eyes
    private static final double TRIANGLE_SAW_RADIUS = 2.7;

    private static boolean useCircleTriangleMode(ServerPlayer player, Ability ability) {
        List<GravitySatelliteEntity> chosen = new ArrayList<>();
        for (GravitySatelliteEntity e : getOrSpawnAll(player)) {
            if (e != null && e.isAlive() && e.getMode() == GravitySatelliteEntity.Mode.ORBIT) {
                chosen.add(e);
            }
        }
        if (chosen.isEmpty()) return false;

        TriangleSawState state = new TriangleSawState();
        state.satellites = chosen;
        for (GravitySatelliteEntity e : chosen) {
            e.setMode(GravitySatelliteEntity.Mode.FLY_TO);
            e.setFormation(GravitySatelliteEntity.Formation.TRIANGLE);
        }
        TRIANGLE_STATE.put(player.getUUID(), state);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.7f, 0.9f);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.spiral(sl, player.position().add(0, 0.1, 0), 0.9, 1.4, 1.5, VfxUtil.dust(VFX_VOID, 1.0f));
        }
        return true;
    }

    private static void stopTriangleSaw(ServerPlayer player) {
        TriangleSawState state = TRIANGLE_STATE.remove(player.getUUID());
        if (state == null) return;
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            e.setMode(GravitySatelliteEntity.Mode.ORBIT);
            e.clearLinkTarget();
        }
    }

    private static void tickCircleTriangleMode(ServerPlayer player) {
        TriangleSawState state = TRIANGLE_STATE.get(player.getUUID());
        if (state == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        if (now >= state.nextManaTick) {
            state.nextManaTick = now + 20L; // 1 s
            // Multiplier 0.9: with 300 max mana the drain is (15 + 9) × 0.9 = 21.6, truncated to
            // 21 per second.
            if (!chargeHeldAbilityMana(player, 0.9f)) {
                stopTriangleSaw(player);
                return;
            }
        }

        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) { stopTriangleSaw(player); return; }
        }

        Vec3 look = player.getLookAngle();
        // The saw center follows the eyes on every tick, 6 blocks along the look, pitch included.
        Vec3 center = player.getEyePosition().add(look.scale(TRIANGLE_LEASH));
        // atan2(z, x) matches the cos-for-x, sin-for-z pairing below, so slot 0 starts on the look
        // direction before the spin is added.
        double facing = Math.atan2(look.z, look.x);
        int aliveCount = 0;
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            aliveCount++;
            // Positions follow the orbit index, not list order. Slots 0–2 sit 120° apart on the
            // 2.7-block circle and slot 3 sits at the center. A slot that was busy when the mode
            // started leaves its corner empty instead of the others being respaced.
            int idx = e.getOrbitIndex();
            Vec3 offset;
            if (idx == 3) {
                offset = Vec3.ZERO;
            } else {
                // At 0.1 rad per tick the triangle turns once about every 63 ticks.
                double ang = facing + idx * (Math.PI * 2 / 3) + now * 0.1;
                offset = new Vec3(Math.cos(ang), 0, Math.sin(ang)).scale(TRIANGLE_SAW_RADIUS);
            }
            e.setAnchor(center.add(offset));
        }

        // Corners form the linked triangle; the center satellite stays unlinked.
        List<GravitySatelliteEntity> corners = new ArrayList<>();
        GravitySatelliteEntity centerSat = null;
        for (GravitySatelliteEntity e : state.satellites) {
            if (e == null || !e.isAlive()) continue;
            if (e.getOrbitIndex() == 3) {
                centerSat = e;
                continue;
            }
            corners.add(e);
        }
        // Only the corners are chained, as 0→1→2→0. The center satellite's link is cleared on
        // every tick.
        linkChain(corners);
        if (centerSat != null) centerSat.clearLinkTarget();

        if (now >= state.nextDamageTick && aliveCount > 0) {
            // 1.5 damage every 5 ticks is 6 per second to each target.
            state.nextDamageTick = now + 5L; // 0.25 s
            // The damage box is a cube 8.1 blocks wide. It reaches 4.05 blocks from the center on
            // each axis, beyond the 2.7-block corner circle.
            AABB box = AABB.ofSize(center, TRIANGLE_SAW_RADIUS * 3, TRIANGLE_SAW_RADIUS * 3, TRIANGLE_SAW_RADIUS * 3);
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (t == player) continue;
                if (AttackTargetFilter.shouldSkip(player, t)) continue;
                t.hurt(AbilityDamage.magic(t, player), 1.5f);
                VfxUtil.burst(level, t.getBoundingBox().getCenter(), vfxStarFade(0.7f), 3, 0.1);
            }
        }
    }

    /** Per-second drain for held modes: (15 + 3% of max mana) × multiplier, at least 1. */
    private static boolean chargeHeldAbilityMana(ServerPlayer player, float multiplier) {
        int maxMana = PlayerStatsData.getMaxMana(player);
        // The cast truncates toward zero, and max keeps the cost at least 1. With 200 max mana and
        // multiplier 1.0 the cost is 15 + 6 = 21 per second.
        int cost = Math.max(1, (int) ((15f + maxMana * 0.03f) * multiplier));
        return PlayerStatsData.consumeMana(player, cost);
    }

    public static void tickCircle(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        tickCircleTargetMode(player);
        tickCircleSquareMode(player);
        tickCircleTriangleMode(player);
    }

    // ================================================================
    // ===== Сингулярность ============================================
    // ================================================================
    // A satellite flies to the aim point (up to 16 blocks). On touchdown it becomes
    // a gravity zone: 1 s pull, a compress hit with heavy slow, then an explosion
    // whose damage falls off with distance from the center.

    /**
     * Satellite flying toward the cast location. The zone does not materialize until
     * the satellite touches down. One flight per player at a time.
     */
    private static final class SingularityFlight {
        final GravitySatelliteEntity satellite;
        final Ability ability;
        SingularityFlight(GravitySatelliteEntity satellite, Ability ability) {
            this.satellite = satellite;
            this.ability = ability;
        }
    }

    private static final class SingularityZone {
        final Vec3 center;
        final long startTick;
        final Ability ability;
        final GravitySatelliteEntity satellite;
        // 0=telegraph/pull, 1=compress, 2=explode done.
        int stage = 0;
        SingularityZone(Vec3 center, long startTick, Ability ability, GravitySatelliteEntity satellite) {
            this.center = center; this.startTick = startTick; this.ability = ability; this.satellite = satellite;
        }
    }

    private static final Map<UUID, SingularityFlight> SINGULARITY_FLIGHTS = new ConcurrentHashMap<>();
    private static final Map<UUID, SingularityZone> SINGULARITIES = new ConcurrentHashMap<>();

    private static final double SINGULARITY_RANGE  = 16.0;
    private static final double SINGULARITY_RADIUS = 9.0;   // pull AoE
    /**
     * 20 + 8 + 10 = 38 ticks from touchdown to cleanup.
     */
    private static final long   TELEGRAPH_TICKS    = 20L;   // ~1s
    private static final long   COMPRESS_TICKS     = 8L;    // ~0.4s
    private static final long   EXPLODE_TICKS      = 10L;   // expanding shell
    private static final int  VOID_STEP_SILHOUETTE_LIFE              = 10;
    private static final int  VOID_STEP_HOOK_SILHOUETTE_EVERY        = 5;
    private static final int  VOID_STEP_DASH_SILHOUETTE_TICKS        = 8;
    private static final int  VOID_STEP_PULL_SILHOUETTE_TICKS        = 12;

    /**
     * Starts the sat flying; the zone proper materializes once the sat touches down
     * ({@link #tickSingularityFlight}).
     */
    private static boolean useSingularity(ServerPlayer player, Ability ability) {
        // Takes the lowest-index satellite in ORBIT. Without one the cast fails.
        GravitySatelliteEntity sat = pickIdleSatellite(player);
        if (sat == null) return false;

        // Target point — raycast along the look vector.
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(SINGULARITY_RANGE));
        HitResult hit = player.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The center sits 0.6 above the block hit, or at the ray end 16 blocks out when nothing is
        // hit.
        Vec3 center = (hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation() : end).add(0, 0.6, 0);

        // Send the sat toward the cast point. The zone starts only on touchdown.
        sat.setMode(GravitySatelliteEntity.Mode.FLY_TO);
        sat.setAnchor(center);
        SINGULARITY_FLIGHTS.put(player.getUUID(), new SingularityFlight(sat, ability));

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.8f, 0.9f);
        if (player.level() instanceof ServerLevel sl) VfxUtil.burst(sl, sat.position(), VfxUtil.dust(VFX_NEBULA,
                1.0f), 8, 0.08);
        return true;
    }

    /**
     * Per-tick: when a flying sat reaches its anchor, kick off the telegraph + zone.
     */
    public static void tickSingularityFlight(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        SingularityFlight flight = SINGULARITY_FLIGHTS.get(player.getUUID());
        if (flight == null) return;
        GravitySatelliteEntity sat = flight.satellite;
        // A satellite lost in flight ends the cast with no zone.
        if (sat == null || !sat.isAlive()) {
            SINGULARITY_FLIGHTS.remove(player.getUUID());
            return;
        }

        // The entity moves itself in FLY_TO; we just check arrival.
        Vec3 target = sat.getAnchor();
        // 0.09 is 0.3 blocks squared. The satellite moves itself in FLY_TO, so arrival is only
        // detected here.
        if (sat.position().distanceToSqr(target) > 0.09) return;

        // Touchdown — promote flight → zone (driven by {@link #tickSingularity}).
        SINGULARITY_FLIGHTS.remove(player.getUUID());
        sat.setMode(GravitySatelliteEntity.Mode.SINGULARITY);
        // The sphere starts at radius 0 and phase 0, and tickSingularity grows it from the next
        // tick on.
        sat.setSingularityRadius(0f);
        sat.setSingularityPhase(0);
        if (sat.level() instanceof ServerLevel level) {
            // The zone center is the anchor the satellite flew to, not its exact final position.
            SINGULARITIES.put(player.getUUID(), new SingularityZone(
                    target, level.getGameTime(), flight.ability, sat));
            VfxUtil.telegraph(level, vfxGround(target), SINGULARITY_RADIUS, (int) TELEGRAPH_TICKS,
                    VfxUtil.dust(VFX_VOID, 1.4f));
        }
        player.level().playSound(null, target.x, target.y, target.z,
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    /** Per-tick: advance the singularity through pull → compress → explode → done. */
    public static void tickSingularity(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        SingularityZone zone = SINGULARITIES.get(player.getUUID());
        if (zone == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // Timeline from touchdown: ticks 0–19 pull, 20–27 compress (hit on the first of them),
        // 28–37 explosion (hit on the first of them), and cleanup on tick 38.
        long elapsed = level.getGameTime() - zone.startTick;
        // The box is an 18-block cube, so its corners lie about 15.6 blocks from the center,
        // beyond SINGULARITY_RADIUS. The clamp on distance fraction covers them.
        AABB box = AABB.ofSize(zone.center, SINGULARITY_RADIUS * 2, SINGULARITY_RADIUS * 2, SINGULARITY_RADIUS * 2);

        if (elapsed < TELEGRAPH_TICKS) {
            // Phase A — telegraph + pull. Sphere radius ramps 0 → max, phase 0.
            float rampT = elapsed / (float) TELEGRAPH_TICKS;
            if (zone.satellite != null && zone.satellite.isAlive()) {
                zone.satellite.setSingularityRadius((float) (SINGULARITY_RADIUS * rampT));
                zone.satellite.setSingularityPhase(0);
            }
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (target == player) continue;
                if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, target)) continue;
                Vec3 dir = zone.center.subtract(target.position());
                // Targets within 0.2 blocks (0.04 squared) are too close to normalize a direction
                // and are skipped.
                if (dir.lengthSqr() < 0.04) continue;
                // Pull starts weak and ramps up.
                Vec3 singularityPull = dir.normalize().scale((0.1 + 0.2 * rampT) * StatGrowth.collapsarPullMult(player));
                // The pull grows from 0.1 to 0.3 × the growth multiplier over the 20 ticks (0.2 at
                // tick 10). When addVelocityTarget returns false, the pull is added to server-side
                // motion instead.
                if (!com.lanletix.sealedsouls.network.ClientMotionPacket.addVelocityTarget(target, singularityPull)) {
                    target.setDeltaMovement(target.getDeltaMovement().add(singularityPull));
                }
            }
            if (elapsed % 4 == 0) {
                // Every fourth tick. The spiral shrinks from 9 to 4.5 blocks as the pull ramps up.
                spawnSpiral(level, zone.center, SINGULARITY_RADIUS * (1 - rampT * 0.5));
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SCULK_SOUL,
                        zone.center.x, zone.center.y, zone.center.z, 2,
                        0.4, 0.4, 0.4, 0.01);
            }
            return;
        }
        if (elapsed < TELEGRAPH_TICKS + COMPRESS_TICKS) {
            // Phase B — compress. Phase flips to 1; one hit with a heavy slow.
            if (zone.stage == 0) {
                // The stage flip makes the compress hit fire once, although this branch runs for 8
                // ticks.
                zone.stage = 1;
                if (zone.satellite != null && zone.satellite.isAlive()) {
                    zone.satellite.setSingularityPhase(1);
                }
                // Half damage plus a near-total slow for everyone in range.
                float compressDmg = DamageCalculator.calculateDamage(player, zone.ability) * 0.5f;
                // The orb_frost signature doubles the crush duration.
                boolean frostFrozen =
                        com.lanletix.sealedsouls.accessory.AccessoryResonance.hasSignature(player, "orb_frost");
                // The compress hit is half of the DamageCalculator value. The crush lasts 10 ticks
                // (0.5 s), or 20 ticks (1 s) with the signature.
                int crushTicks = frostFrozen ? 20 : 10;
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    if (target == player) continue;
                    if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, target)) continue;
                    target.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(target, player), compressDmg);
                    // Both slow effects use amplifier 250 with ambient and visible off.
                    target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, crushTicks, 250, false, false));
                    target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN, crushTicks, 250, false, false));
                }
                // VFX — collapse-into-null visual (reverse portal).
                collapseInward(level, zone.center, SINGULARITY_RADIUS);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                        zone.center.x, zone.center.y, zone.center.z, 30, 0.1, 0.1, 0.1, 0.2);
                player.level().playSound(null, zone.center.x, zone.center.y, zone.center.z,
                        SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.7f, 0.6f);
                VfxUtil.burst(level, zone.center, VfxUtil.dust(VFX_NEBULA, 1.2f), 14, 0.05);
            }
            return;
        }
        long explodeElapsed = elapsed - TELEGRAPH_TICKS - COMPRESS_TICKS;
        if (explodeElapsed < EXPLODE_TICKS) {
            // Phase C — explosion. Phase flips to 2.
            if (zone.stage == 1) {
                // The explosion fires only from stage 1, so it needs the compress branch to have
                // run on an earlier tick. The flip to 2 keeps it to one hit across its 10-tick
                // window.
                zone.stage = 2;
                if (zone.satellite != null && zone.satellite.isAlive()) {
                    zone.satellite.setSingularityPhase(2);
                }
                // Damage scaled by distance: ×1.5 at the center down to ×0.6 at the edge.
                float baseDmg = DamageCalculator.calculateDamage(player, zone.ability);
                // The orb_void signature marks each wave hit as a true hit.
                boolean trueWave = com.lanletix.sealedsouls.accessory.AccessoryResonance
                        .hasSignature(player, "orb_void");
                // invulnerableTime is cleared for each target in this loop. The compress hit
                // landed 8 ticks earlier, still inside the vanilla hurt cooldown, and without the
                // reset that cooldown would reduce or block the explosion.
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                    if (target == player) continue;
                    if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, target)) continue;
                    double dist = target.position().distanceTo(zone.center);
                    // A target 4.5 blocks out has fraction 0.5 and takes ×1.05 damage. Anything 9
                    // blocks or more away, including the box corners, takes ×0.6.
                    float distFraction = (float) Mth.clamp(dist / SINGULARITY_RADIUS, 0.0, 1.0);
                    float dmgMul = Mth.lerp(distFraction, 1.5f, 0.6f);
                    // Reset i-frames so the wave always lands.
                    target.invulnerableTime = 0;
                    if (trueWave) {
                        FeelUtil.markTrueHit(target);
                    }
                    target.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(target, player), baseDmg * dmgMul);
                    // Outward push — violent spread.
                    Vec3 away = target.position().subtract(zone.center);
                    if (away.lengthSqr() > 0.04) {
                        // Knockback runs from 1.2 at the center to 0.4 at the edge. Targets within
                        // 0.2 blocks get none.
                        double pushMul = Mth.lerp(distFraction, 1.2, 0.4);
                        target.setDeltaMovement(target.getDeltaMovement().add(
                                away.normalize().scale(pushMul)));
                    }
                }
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                        zone.center.x, zone.center.y, zone.center.z, 1, 0, 0, 0, 0);
                player.level().playSound(null, zone.center.x, zone.center.y, zone.center.z,
                        net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.3f, 0.8f);
                VfxUtil.burst(level, zone.center, vfxStarFade(1.6f), 24, 0.35);
                VfxUtil.shockwave(level, vfxGround(zone.center), SINGULARITY_RADIUS, 10, VfxUtil.dustFade(VFX_NEBULA, VFX_VOID, 1.4f));
                // Camera shake for everyone within 16 blocks.
                com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(
                        level, zone.center, 16.0, 0.8f, 8);
            }
            // Expanding ring — reaches 1.4× the radius over EXPLODE_TICKS.
            double ringRadius = SINGULARITY_RADIUS * 1.4 * (explodeElapsed / (double) EXPLODE_TICKS);
            // On the last explosion tick (9 of 10) the ring is 12.6 × 0.9 ≈ 11.3 blocks. Tick 0
            // gives radius 0, which spawnRing skips.
            spawnRing(level, zone.center, ringRadius);
            return;
        }
        // Done — dismiss the pinned sat, clear zone.
        if (zone.satellite != null && zone.satellite.isAlive()) {
            // The pinned satellite is discarded, not returned to orbit. Its slot then goes through
            // the respawn queue in getOrSpawnAll.
            zone.satellite.discard();
        }
        SINGULARITIES.remove(player.getUUID());
    }

    /** Particle ring spiraling inward — sucks toward center visually. */
    private static void collapseInward(ServerLevel level, Vec3 center, double radius) {
        int points = 20;
        for (int i = 0; i < points; i++) {
            double a = i * (Math.PI * 2 / points);
            double px = center.x + Math.cos(a) * radius;
            double pz = center.z + Math.sin(a) * radius;
            // Heights vary by ±20% of the radius, which is ±1.8 blocks for radius 9.
            double py = center.y + (Math.random() - 0.5) * radius * 0.4;
            // Particle velocity points AT center.
            Vec3 toCenter = center.subtract(px, py, pz).normalize().scale(0.4);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL,
                    px, py, pz, 0, toCenter.x, toCenter.y, toCenter.z, 1.0);
        }
    }

    /** Sparse spiral pulse — visible during pull phase to imply direction of motion. */
    private static void spawnSpiral(ServerLevel level, Vec3 center, double radius) {
        int points = 6;
        double t = level.getGameTime();
        for (int i = 0; i < points; i++) {
            // The angle advances 0.3 rad per game tick, so the six points rotate between calls.
            double a = t * 0.3 + i * (Math.PI * 2 / points);
            double px = center.x + Math.cos(a) * radius;
            double pz = center.z + Math.sin(a) * radius;
            double py = center.y + Math.sin(a * 2) * 0.3;
            // Motion is 5% of the offset toward the center plus a small rise, scaled by 0.08 in
            // sendParticles.
            double vx = (center.x - px) * 0.05;
            double vz = (center.z - pz) * 0.05;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL,
                    px, py, pz, 0, vx, 0.01, vz, 0.08);
        }
    }

    /** Expanding ring — particle circle at given radius. */
    private static void spawnRing(ServerLevel level, Vec3 center, double radius) {
        // Radii under 0.1 would stack all 16 particles on the center.
        if (radius < 0.1) return;
        int points = 16;
        for (int i = 0; i < points; i++) {
            double a = i * (Math.PI * 2 / points);
            double px = center.x + Math.cos(a) * radius;
            double pz = center.z + Math.sin(a) * radius;
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    px, center.y, pz, 0, 0, 0, 0, 0);
        }
    }

    // ================================================================
    // ===== Спутниковый рывок ========================================
    // ================================================================
    // The selected flight formation decides the mode:
    //   CIRCLE   → 2.5 s steered flight riding an enlarged satellite.
    //   SQUARE   → instant dash along the look direction.
    //   TRIANGLE → throw a satellite up to 10 blocks, pull the player to it,
    //              then grant slow-fall.

    private static boolean useVoidStep(ServerPlayer player, Ability ability) {
        return switch (getFlightMode(player)) {
            case CIRCLE -> useVoidStepCircleMode(player, ability);
            case SQUARE -> useVoidStepSquareMode(player, ability);
            case TRIANGLE -> useVoidStepTriangleMode(player, ability);
        };
    }

    // ---- Circle: steered flight ----
    private static final class HookState {
        final long endTick;
        final GravitySatelliteEntity satellite;
        HookState(long endTick, GravitySatelliteEntity satellite) { this.endTick = endTick; this.satellite = satellite; }
    }
    private static final Map<UUID, HookState> HOOK_STATE = new ConcurrentHashMap<>();
    private static final long   HOOK_DURATION_TICKS = 50L; // ~2.5 s
    private static final double HOOK_FLIGHT_SPEED  = 0.75;
    private static final double DASH_SPEED = 1.3;

    private static boolean useVoidStepCircleMode(ServerPlayer player, Ability ability) {
        // An idle satellite is enlarged and switched to HOOK; the client steers the
        // player along the look direction for the hook duration.
        GravitySatelliteEntity sat = pickIdleSatellite(player);
        if (sat == null) return false;

        // HOOK mode and double scale mark the ridden satellite. Both are undone when the flight
        // ends.
        sat.setMode(GravitySatelliteEntity.Mode.HOOK);
        sat.setScaleMultiplier(2f);
        HOOK_STATE.put(player.getUUID(), new HookState(
                player.level().getGameTime() + HOOK_DURATION_TICKS, sat));

        // The client steers for 50 ticks at 0.75, the value of HOOK_FLIGHT_SPEED. The server only
        // tracks the end tick and the satellite.
        ClientMotionPacket.steer(player, (int) HOOK_DURATION_TICKS, 0.75f);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 0.8f, 0.7f);
        Vec3 from = player.position();
        FeelUtil.dash(player, from, from.add(player.getLookAngle().scale(3.0)), VFX_NEBULA);
        RibbonUtil.followTrail(player, (int) HOOK_DURATION_TICKS, 5, VFX_VOID, VFX_NEBULA, 10);
        return true;
    }

    /** Per-tick: keep the flight alive until {@code endTick} or until its satellite is lost;
     *  cancels fall damage and emits a trail meanwhile. */
    private static void tickHookCircleMode(ServerPlayer player) {
        HookState state = HOOK_STATE.get(player.getUUID());
        if (state == null) return;
        long now = player.level().getGameTime();
        GravitySatelliteEntity sat = state.satellite;
        // While the window is open and the satellite lives, fall distance is reset every tick, so
        // the flight itself builds no fall damage.
        if (now < state.endTick && sat != null && sat.isAlive()) {
            player.fallDistance = 0f;
            // Trail particles are spawned on even ticks only.
            if (now % 2 == 0 && player.level() instanceof ServerLevel sl) {
                sl.sendParticles(vfxStarFade(0.8f), player.getX(), player.getY() + 0.2, player.getZ(),
                        2, 0.15, 0.1, 0.15, 0);
            }
            return;
        }
        // Expired or sat died — finish.
        HOOK_STATE.remove(player.getUUID());
        // The client steer window expires by itself; stop it early only when the satellite was lost.
        if (now < state.endTick) ClientMotionPacket.stop(player);
        if (sat != null && sat.isAlive()) {
            sat.setMode(GravitySatelliteEntity.Mode.ORBIT);
            sat.setScaleMultiplier(1f);
        }
    }

    /** Square: instant dash along the look direction. */
    private static boolean useVoidStepSquareMode(ServerPlayer player, Ability ability) {
        Vec3 look = player.getLookAngle();
        // Velocity is set, not added, so any existing motion is replaced. hurtMarked sends the new
        // velocity to the player's client.
        player.setDeltaMovement(look.scale(DASH_SPEED * com.lanletix.sealedsouls.accessory.AccessoryMechanics.dashRange(player)));
        player.fallDistance = 0f;
        player.hurtMarked = true;
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8f, 1.4f);
        Vec3 from = player.position();
        // The dash visual spans 4 × the set speed: 5.2 blocks with a dashRange of 1.
        FeelUtil.dash(player, from, from.add(look.scale(DASH_SPEED * com.lanletix.sealedsouls.accessory.AccessoryMechanics.dashRange(player) * 4)), VFX_VOID);
        RibbonUtil.followTrail(player, 8, 2, VFX_VOID, VFX_STAR, 10);
        return true;
    }

    // ---- Triangle: throw a satellite, then pull the player to it ----

    private static final class ThrowState {
        GravitySatelliteEntity satellite;
        int     phase = 0;     // 0 = FLY_TO, 1 = PULL (player toward sat)
        long    pullEndTick;
    }
    /** Per-player throw state. */
    private static final Map<UUID, ThrowState> THROW_STATE = new ConcurrentHashMap<>();
    private static final double THROW_DISTANCE      = 10.0;
    private static final long   SLOW_FALL_TICKS     = 50L; // 2.5s
    private static final int    PULL_MAX_TICKS      = 40;  // hard ceiling — never trap the player
    private static final float  PULL_MAX_SPEED      = 1.1f;
    private static final double PULL_ARRIVE_DIST    = 1.5;

    private static boolean useVoidStepTriangleMode(ServerPlayer player, Ability ability) {
        // Throw a satellite along the look vector; the pull starts once it arrives.
        GravitySatelliteEntity sat = pickIdleSatellite(player);
        if (sat == null) return false;

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // On a clear ray the throw ends 10 blocks out, and the satellite stops in mid-air there.
        Vec3 end = eye.add(look.scale(THROW_DISTANCE));
        HitResult hit = player.level().clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // Don't aim inside the block — stop 0.4 short of it.
        Vec3 dest = (hit.getType() == HitResult.Type.BLOCK)
                ? hit.getLocation().subtract(look.scale(0.4))
                : end;

        sat.setMode(GravitySatelliteEntity.Mode.FLY_TO);
        sat.setAnchor(dest);

        ThrowState state = new ThrowState();
        state.satellite = sat;
        THROW_STATE.put(player.getUUID(), state);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.TRIDENT_THROW, SoundSource.PLAYERS, 0.8f, 1.1f);
        if (player.level() instanceof ServerLevel sl) {
            VfxUtil.line(sl, eye.add(look.scale(1.0)), dest, VfxUtil.dust(VFX_NEBULA, 0.6f));
        }
        return true;
    }

    private static void tickThrow(ServerPlayer player) {
        ThrowState state = THROW_STATE.get(player.getUUID());
        if (state == null) return;
        GravitySatelliteEntity sat = state.satellite;
        // A lost satellite drops the throw state, and no slow-fall is given.
        if (sat == null || !sat.isAlive()) { THROW_STATE.remove(player.getUUID()); return; }
        long now = player.level().getGameTime();

        if (state.phase == 0) {
            // FLY_TO — wait until the sat reaches its anchor, then start pulling the player to it.
            if (sat.position().distanceToSqr(sat.getAnchor()) > 0.09) return;
            // Pulling starts only once the satellite is within 0.3 blocks (0.09 squared) of its
            // anchor.
            state.phase = 1;
            // The pull is bounded at 40 ticks (2 s) even if the player never comes close.
            state.pullEndTick = now + PULL_MAX_TICKS;
            // The satellite's position at arrival is sent once as the pull target, with a top
            // speed of 1.1.
            ClientMotionPacket.pull(player, sat.position(), PULL_MAX_TICKS, PULL_MAX_SPEED);
            FeelUtil.dash(player, player.position(), sat.position(), VFX_VOID);
            RibbonUtil.followTrail(player, 12, 2, VFX_VOID, VFX_NEBULA, 10);
            return;
        }
        // PULL — no fall damage while pulled; finish on arrival or when the ceiling expires.
        player.fallDistance = 0f;
        // Arrival means the satellite is within 1.5 blocks of the player's feet position.
        if (sat.position().distanceTo(player.position()) <= PULL_ARRIVE_DIST
                || now >= state.pullEndTick) {
            // Sat returns to orbit, player gets slow-fall.
            THROW_STATE.remove(player.getUUID());
            sat.setMode(GravitySatelliteEntity.Mode.ORBIT);
            // Slow falling lasts 50 ticks (2.5 s) at amplifier 0, with particles hidden and the
            // icon shown.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.SLOW_FALLING, (int) SLOW_FALL_TICKS, 0, false, false, true));
        }
    }

    /** Per-tick for the circle flight and the triangle throw. */
    public static void tickHook(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        tickHookCircleMode(player);
        tickThrow(player);
    }

    // ================================================================
    // ===== Гравитационный спутник (buoy) ============================
    // ================================================================
    // One satellite leaves orbit as a leashed gravity zone. While active:
    //   * Scroll sets the force −1..+1 (push/pull).
    //   * Shift+scroll changes the leash length.
    //   * Holding shift freezes the satellite in place.
    // Enemies in the zone are pushed/pulled and take damage every 0.5 s;
    // mana drains every second.

    private static final class BuoyState {
        boolean active = false;
        float force = 0f;
        float leashLength = BUOY_LEASH_DEFAULT;
        GravitySatelliteEntity satellite;
        long nextManaTick = 0;
    }
    private static final Map<UUID, BuoyState> BUOY_STATE = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> BUOY_NEXT_DAMAGE_TICK = new ConcurrentHashMap<>();
    private static final float  BUOY_LEASH_MIN = 2f;
    private static final float  BUOY_LEASH_MAX = 10f;
    private static final float  BUOY_LEASH_DEFAULT = 6f;
    private static final float  BUOY_FORCE_STEP = 0.15f;
    private static final float  BUOY_LEASH_STEP = 1.5f;
    private static final double BUOY_ZONE_RADIUS = 3.0;
    /**
     * 10 ticks = 0.5 s between damage pulses.
     */
    private static final long   BUOY_DAMAGE_PERIOD_TICKS = 10L;
    // Base offset added to the scroll force, so at zero scroll the buoy repels slightly.
    private static final float  BUOY_BASE_REPEL = -0.35f;

    private static boolean useGravityBuoy(ServerPlayer player, Ability ability) {
        // Second cast while active = toggle off.
        BuoyState existing = BUOY_STATE.get(player.getUUID());
        // Only an active state toggles off. An inactive entry left behind by stopBuoy is reused
        // below.
        if (existing != null && existing.active) {
            stopBuoy(player);
            return true;
        }

        GravitySatelliteEntity sat = pickIdleSatellite(player);
        if (sat == null) return false;

        // The state object outlives stopBuoy, so every field is reset here. BUOY_NEXT_DAMAGE_TICK
        // is not reset, so the damage rhythm carries over between casts.
        BuoyState state = BUOY_STATE.computeIfAbsent(player.getUUID(), k -> new BuoyState());
        state.active = true;
        state.force = 0f;
        state.leashLength = BUOY_LEASH_DEFAULT;
        state.satellite = sat;

        sat.setMode(GravitySatelliteEntity.Mode.ZONE);
        // The satellite starts at force 0 and the default leash. tickBuoy overwrites the force
        // with the effective value on its first tick.
        sat.setForce(0f);
        sat.setLeashLength(BUOY_LEASH_DEFAULT);
        sat.setFrozen(false);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.6f, 1.4f);
        if (player.level() instanceof ServerLevel sl) VfxUtil.burst(sl, sat.position(), vfxStarFade(1.0f), 8, 0.1);
        return true;
    }

    public static void onBuoyScroll(ServerPlayer player, float delta, boolean shiftHeld) {
        if (!isCollapsar(player)) return;
        BuoyState state = BUOY_STATE.get(player.getUUID());
        if (state == null || !state.active) return;
        if (shiftHeld) {
            // The leash moves 1.5 per notch within 2..10: from 6 it goes to 7.5, then 9, then
            // clamps at 10.
            state.leashLength = Math.max(BUOY_LEASH_MIN, Math.min(BUOY_LEASH_MAX, state.leashLength + delta * BUOY_LEASH_STEP));
        } else {
            // Force moves 0.15 per notch within −1..+1. This is the player's share, before
            // BUOY_BASE_REPEL is added.
            state.force = Math.max(-1f, Math.min(1f, state.force + delta * BUOY_FORCE_STEP));
        }
    }

    public static void stopBuoy(ServerPlayer player) {
        BuoyState state = BUOY_STATE.get(player.getUUID());
        if (state == null) return;
        // The entry stays in BUOY_STATE with active false. Only onCharacterChanged,
        // onPlayerLoggedOut or clearPlayerState remove it.
        state.active = false;
        if (state.satellite != null && state.satellite.isAlive()) {
            state.satellite.setMode(GravitySatelliteEntity.Mode.ORBIT);
        }
        // Tells the client the buoy is off, with the default leash and not frozen.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                new com.lanletix.sealedsouls.network.SyncGravityBuoyPacket(false, 0f, BUOY_LEASH_DEFAULT, false));
    }

    public static void tickBuoy(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        BuoyState state = BUOY_STATE.get(player.getUUID());
        if (state == null || !state.active) return;
        GravitySatelliteEntity sat = state.satellite;
        if (sat == null || !sat.isAlive()) { stopBuoy(player); return; }

        long now = player.level().getGameTime();
        if (now >= state.nextManaTick) {
            state.nextManaTick = now + 20L;
            int maxMana = PlayerStatsData.getMaxMana(player);
            // The drain is 20 + 1% of max mana, truncated: with 500 max mana it is 25 per second.
            int cost = Math.max(1, (int) (20f + maxMana * 0.01f));
            if (!PlayerStatsData.consumeMana(player, cost)) {
                stopBuoy(player);
                return;
            }
        }

        final boolean shiftDown = player.isShiftKeyDown();
        // Effective force is −0.35 plus the scroll force, clamped to −1..+1. Scroll 0 gives −0.35,
        // scroll −1 gives −1 (the −1.35 sum is clamped), and scroll +1 gives +0.65.
        final float effectiveForce = Math.max(-1f, Math.min(1f, BUOY_BASE_REPEL + state.force));
        // Sync force, leash and freeze state to the satellite.
        sat.setForce(effectiveForce);
        sat.setLeashLength(state.leashLength);
        // Frozen follows the live shift key, read every tick.
        sat.setFrozen(shiftDown);

        // sat.position() is the zone center. Negative force pushes, positive pulls.
        AABB box = AABB.ofSize(sat.position(), 6, 6, 6);
        // The 6-block cube reaches ±3 blocks, matching BUOY_ZONE_RADIUS.
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (target == player) continue;
            if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, target)) continue;
            Vec3 dir = sat.position().subtract(target.position());
            if (dir.lengthSqr() > 0.04) {
                // Scales with the force, so zero force leaves targets alone.
                Vec3 push = dir.normalize().scale(0.075 * effectiveForce);
                if (!com.lanletix.sealedsouls.network.ClientMotionPacket.addVelocityTarget(target, push)) {
                    target.setDeltaMovement(target.getDeltaMovement().add(push));
                }
            }
        }

        // Periodic damage: 1.5 + 2.5 × |force| every 0.5 s.
        long next = BUOY_NEXT_DAMAGE_TICK.getOrDefault(player.getUUID(), 0L);
        if (now >= next) {
            BUOY_NEXT_DAMAGE_TICK.put(player.getUUID(), now + BUOY_DAMAGE_PERIOD_TICKS);
            // Damage runs from 1.5 at effective force 0 to 4.0 at ±1. At scroll 0 it is 1.5 + 2.5
            // × 0.35 = 2.375.
            float dmg = 1.5f + 2.5f * Math.abs(effectiveForce);
            for (LivingEntity t : player.level().getEntitiesOfClass(LivingEntity.class, box)) {
                if (t == player) continue;
                if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, t)) continue;
                t.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(t, player), dmg);
            }
            // The ring marker is drawn only when the leash is longer than 4 blocks.
            if (state.leashLength > 4 && player.level() instanceof ServerLevel sl) {
                VfxUtil.ring(sl, sat.position(), 3.0,
                        VfxUtil.dust(effectiveForce >= 0 ? VFX_NEBULA : VFX_STAR, 0.7f));
            }
        }

        // Periodic sync to client. Every 4 ticks.
        if (now % 4 == 0) {
            // Sync every fourth tick carries the effective force, the leash and the freeze state.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.lanletix.sealedsouls.network.SyncGravityBuoyPacket(true, effectiveForce, state.leashLength, shiftDown));
        }

        // Zone particles: inward from the ring when pulling, outward from the center when pushing.
        if (player.level() instanceof ServerLevel sl) {
            for (int i = 0; i < 6; i++) {
                double a = Math.random() * Math.PI * 2;
                net.minecraft.core.particles.ParticleOptions ptype;
                double px, py, pz;
                Vec3 dir;
                // Force 0 uses the pulling style, with reverse-portal particles moving inward.
                if (effectiveForce >= 0) {
                    ptype = net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL;
                    double r = BUOY_ZONE_RADIUS;
                    px = sat.getX() + Math.cos(a) * r;
                    pz = sat.getZ() + Math.sin(a) * r;
                    py = sat.getY() + (Math.random() - 0.5) * r * 0.6;
                    dir = new Vec3(sat.getX() - px, sat.getY() - py, sat.getZ() - pz).normalize();
                } else {
                    ptype = net.minecraft.core.particles.ParticleTypes.END_ROD;
                    px = sat.getX(); py = sat.getY(); pz = sat.getZ();
                    dir = new Vec3(Math.cos(a), Math.random() - 0.5, Math.sin(a)).normalize();
                }
                // Particle speed grows from 0.3 at force 0 to 0.6 at |force| 1.
                Vec3 vel = dir.scale(0.3 + 0.3 * Math.abs(effectiveForce));
                sl.sendParticles(ptype, px, py, pz, 0, vel.x, vel.y, vel.z, 1);
            }
        }
    }

    // ================================================================
    // ===== Коллапс звезды (ULT) =====================================
    // ================================================================
    // After a short windup, the area around the aim point is pulled in for 2 s,
    // then explodes with damage and a stun for everyone inside.

    private static final class CollapseZone {
        final Vec3 center;
        final long startTick;
        final Ability ability;
        boolean exploded = false;
        SingularityZoneEntity visual;
        CollapseZone(Vec3 center, long startTick, Ability ability) {
            this.center = center; this.startTick = startTick; this.ability = ability;
        }
    }
    private static final java.util.Map<UUID, CollapseZone> COLLAPSES = new ConcurrentHashMap<>();
    private static final double COLLAPSE_RANGE  = 16.0;
    private static final double COLLAPSE_RADIUS = 8.0;
    /**
     * 40 ticks = 2 s of pull.
     */
    private static final long   COLLAPSE_PULL_TICKS = 40L;
    private static final int    STUN_TICKS = 40;

    private static boolean useStellarCollapse(ServerPlayer player, Ability ability) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(COLLAPSE_RANGE));
        HitResult hit = player.level().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 center = (hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation() : end).add(0, 0.6, 0);

        // The center is fixed at cast time. The zone itself starts only when the windup callback
        // runs.
        player.level().playSound(null, center.x, center.y, center.z,
                net.minecraft.sounds.SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.2f, 0.6f);
        // Short windup, then the zone starts.
        FeelUtil.windup(player, 4, VFX_VOID,
                () -> startStellarCollapse(player, ability, center));
        return true;
    }

    private static void startStellarCollapse(ServerPlayer player, Ability ability, Vec3 center) {
        // The character and level are checked again because the windup callback can run after the
        // player has changed either.
        if (!isCollapsar(player) || !(player.level() instanceof ServerLevel level)) return;
        CollapseZone zone = new CollapseZone(center, level.getGameTime(), ability);
        COLLAPSES.put(player.getUUID(), zone);

        // Visual-only singularity entity; pull/damage/stun logic lives here.
        SingularityZoneEntity visual = new SingularityZoneEntity(ModEntities.SINGULARITY_ZONE.get(), level);
        visual.moveTo(center.x, center.y, center.z, 0, 0);
        visual.setRadius(0f);
        // 56 ticks = 40 pull + 10 ring + 6 spare. tickStellarCollapse never discards the visual,
        // so it ends through its own lifetime.
        visual.setLifetimeTicks(40 + 10 + 6); // PULL + explode-window + a few tail ticks
        level.addFreshEntity(visual);
        zone.visual = visual;

        VfxUtil.telegraph(level, vfxGround(center), COLLAPSE_RADIUS, (int) COLLAPSE_PULL_TICKS, VfxUtil.dust(VFX_VOID, 1.6f));
        VfxUtil.column(level, vfxGround(center), 4, vfxStarFade(1.2f));
    }

    public static void tickStellarCollapse(ServerPlayer player) {
        if (!isCollapsar(player)) return;
        CollapseZone zone = COLLAPSES.get(player.getUUID());
        if (zone == null) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // Timeline from the start of the zone: elapsed 0–39 pull, 40 explosion, 41–50 ring, then
        // cleanup on 51.
        long elapsed = level.getGameTime() - zone.startTick;
        AABB box = AABB.ofSize(zone.center, COLLAPSE_RADIUS * 2, COLLAPSE_RADIUS * 2, COLLAPSE_RADIUS * 2);

        if (elapsed < COLLAPSE_PULL_TICKS) {
            // Pull phase — sphere visual ramps up, phase 0.
            float rampT = elapsed / (float) COLLAPSE_PULL_TICKS;
            if (zone.visual != null && zone.visual.isAlive()) {
                zone.visual.setRadius((float) (COLLAPSE_RADIUS * rampT));
                zone.visual.setPhase(0);
            }
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (target == player) continue;
                if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, target)) continue;
                Vec3 dir = zone.center.subtract(target.position());
                if (dir.lengthSqr() < 0.04) continue;
                // The pull is a constant 0.2 × the growth multiplier per tick, without the ramp
                // used by the singularity.
                Vec3 collapsePull = dir.normalize().scale(0.2 * StatGrowth.collapsarPullMult(player));
                if (!com.lanletix.sealedsouls.network.ClientMotionPacket.addVelocityTarget(target, collapsePull)) {
                    target.setDeltaMovement(target.getDeltaMovement().add(collapsePull));
                }
            }
            // On every third tick a spiral shrinks from 8 to 4 blocks, and one white mote spawns
            // between 8 and 3.2 blocks out.
            if (elapsed % 3 == 0) {
                // Spiraling inward.
                spawnSpiral(level, zone.center, COLLAPSE_RADIUS * (1 - rampT * 0.5));
                // White dust at the edge moving inward.
                double a = level.random.nextDouble() * Math.PI * 2;
                double r = COLLAPSE_RADIUS * (1 - rampT * 0.6);
                double sx = zone.center.x + Math.cos(a) * r;
                double sz = zone.center.z + Math.sin(a) * r;
                // With count 0 the offset acts as motion, so the mote flies straight at the
                // center, scaled by 0.12.
                level.sendParticles(VfxUtil.dust(VFX_STAR, 1.0f),
                        sx, zone.center.y, sz, 0,
                        zone.center.x - sx, 0, zone.center.z - sz, 0.12);
            }
            return;
        }
        // exploded keeps the hit to a single tick, elapsed 40. That tick returns before any ring
        // is drawn.
        if (!zone.exploded) {
            zone.exploded = true;
            // Explode — visual phase 2.
            if (zone.visual != null && zone.visual.isAlive()) zone.visual.setPhase(2);
            // Damage + stun for everyone inside.
            float dmg = DamageCalculator.calculateDamage(player, zone.ability);
            // Full ability damage is dealt once, with no distance falloff and no hurt-cooldown
            // reset.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box)) {
                if (target == player) continue;
                if (com.lanletix.sealedsouls.combat.AttackTargetFilter.shouldSkip(player, target)) continue;
                target.hurt(com.lanletix.sealedsouls.util.AbilityDamage.magic(target, player), dmg);
                // Amplifier 250 slowness together with mining fatigue for 40 ticks (2 s) makes up
                // the stun.
                target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, STUN_TICKS, 250, false, false));
                target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN, STUN_TICKS, 250, false, false));
            }
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                    zone.center.x, zone.center.y, zone.center.z, 1, 0, 0, 0, 0);
            player.level().playSound(null, zone.center.x, zone.center.y, zone.center.z,
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.5f, 0.6f);
            VfxUtil.burst(level, zone.center, vfxStarFade(2.0f), 36, 0.45);
            VfxUtil.shockwave(level, vfxGround(zone.center), COLLAPSE_RADIUS, 10, VfxUtil.dustFade(VFX_NEBULA, VFX_VOID, 1.8f));
            // Camera shake for everyone within 20 blocks.
            com.lanletix.sealedsouls.network.CameraShakePacket.sendAround(
                    level, zone.center, 20.0, 1.2f, 12);
            return;
        }
        // Expanding ring for 10 ticks after the explosion, then the zone is cleared.
        long explodeElapsed = elapsed - COLLAPSE_PULL_TICKS;
        // The ring grows 1.12 blocks per tick up to 11.2 at explodeElapsed 10. The zone is removed
        // on the next tick.
        if (explodeElapsed <= 10) {
            double ringRadius = COLLAPSE_RADIUS * 1.4 * (explodeElapsed / 10.0);
            spawnRing(level, zone.center, ringRadius);
        } else {
            COLLAPSES.remove(player.getUUID());
        }
    }

    public static void onPlayerLoggedOut(java.util.UUID uuid) {
        // Works from the UUID alone and sends nothing to the client.
        GravitySatelliteEntity[] arr = SATELLITES.remove(uuid);
        if (arr != null) for (var e : arr) if (e != null && e.isAlive()) e.discard();

        RESPAWN_QUEUE.remove(uuid);
        NEXT_RESPAWN_TICK.remove(uuid);
        SATELLITE_INITIALIZED.remove(uuid);

        BUOY_STATE.remove(uuid);
        BUOY_NEXT_DAMAGE_TICK.remove(uuid);

        HOOK_STATE.remove(uuid);

        SINGULARITY_FLIGHTS.remove(uuid);
        SINGULARITIES.remove(uuid);

        CollapseZone collapse = COLLAPSES.remove(uuid);
        if (collapse != null && collapse.visual != null && collapse.visual.isAlive()) collapse.visual.discard();

        ECHO_NEXT_TICK.remove(uuid);

        CIRCLE_STATE.remove(uuid);
        SQUARE_STATE.remove(uuid);
        TRIANGLE_STATE.remove(uuid);

        THROW_STATE.remove(uuid);

        CONSTELLATION_STATE.remove(uuid);

        FLIGHT_MODE.remove(uuid);
    }

    /**
     * Full cleanup: resets all Collapsar state, discards the player's satellites and
     * gravity blobs in every level, and closes the client buoy overlay.
     */
    public static void clearPlayerState(ServerPlayer player) {
        java.util.UUID uuid = player.getUUID();

        // Read before cleanup, because onCharacterChanged removes the buoy entry. An inactive
        // entry also counts.
        boolean buoyWasActive = BUOY_STATE.containsKey(uuid);
        // onCharacterChanged clears most maps first. onPlayerLoggedOut then goes over the same
        // keys, and removing a missing key does nothing.
        onCharacterChanged(player);
        onPlayerLoggedOut(uuid);

        // Despawn any leftover blobs and satellites owned by this player.
        net.minecraft.server.MinecraftServer server = player.getServer();
        if (server != null) {
            // Scanning every level also catches owned entities no map refers to any more, such as
            // satellites left in another level.
            for (ServerLevel level : server.getAllLevels()) {
                for (GravityBlobEntity b : level.getEntities(ModEntities.GRAVITY_BLOB.get(),
                        b -> uuid.equals(b.getOwnerUuid()))) b.discard();
                for (GravitySatelliteEntity s : level.getEntities(ModEntities.GRAVITY_SATELLITE.get(),
                        s -> uuid.equals(s.getOwnerUuid()))) s.discard();
            }
        }

        // Tell client the buoy HUD + mode ended so the overlay disappears.
        if (buoyWasActive && player.connection != null) {
            // Closes the client buoy overlay with the default leash and not frozen.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.lanletix.sealedsouls.network.SyncGravityBuoyPacket(false, 0f, BUOY_LEASH_DEFAULT, false));
        }
    }
}
