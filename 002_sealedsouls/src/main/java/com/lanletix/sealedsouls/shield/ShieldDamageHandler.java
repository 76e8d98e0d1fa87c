/*
 * Reduces every incoming damage event on a player, subscribing at HIGH priority so it runs ahead
 * of NORMAL and lower listeners. Damage is first scaled by physical or magic resistance plus any
 * temporary Symbiote bonus. It is then absorbed by the `ShieldManager` item shield, which can
 * trigger character reactions, and finally by the whole-point stat shield in `PlayerStatsData`.
 * Each stage writes the reduced amount back with `setAmount` or cancels the event once nothing is
 * left. True-piercing sources skip both shields after resistance.
 */
package com.lanletix.sealedsouls.shield;

import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.character.DreadknightAbilities;
import com.lanletix.sealedsouls.character.FrostfuryAbilities;
import com.lanletix.sealedsouls.character.LifebloomAbilities;
import com.lanletix.sealedsouls.character.SymbioteAbilities;
import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.character.VulcanAbilities;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.level.PlayerStatsTickHandler;
import com.lanletix.sealedsouls.vfx.FeelUtil;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class ShieldDamageHandler {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof Player player)) return;

        float damage = event.getAmount();
        // Zero or negative hits are left untouched, so no shield or stats handler sees them.
        if (damage <= 0) return;

        // Apply character resistance reduction first
        boolean isMagicDamage = event.getSource().is(DamageTypes.MAGIC);
        // Only the MAGIC damage type uses magic resistance; every other source uses physical
        // resistance.
        double resistance = isMagicDamage
            ? PlayerStatsData.getMagicResistance(player)
            : PlayerStatsData.getPhysicalResistance(player);

        // Temporary Symbiote resistance adds to the base resistance, capped at 90 %.
        double tempResist = SymbioteAbilities.tempResistance(player);
        if (tempResist > 0) {
            // The cap applies only when a temporary bonus exists: base 0.7 plus 0.3 gives 0.9, so
            // a 20 damage hit becomes 2. Base resistance alone is not capped here.
            resistance = Math.min(0.9, resistance + tempResist);
        }

        if (resistance > 0) {
            damage = (float) (damage * (1.0 - resistance));
            // This is only reached when resistance is 1.0 or more, where the product is zero or
            // negative. The event is canceled instead of being given a non-positive amount.
            if (damage <= 0) {
                event.setCanceled(true);
                return;
            }
            event.setAmount(damage);
        }

        // Check item shield first (ShieldManager)
        if (AccessoryMechanics.truePiercesShields(event.getSource(), player)) {
            // true_pierce: damage skips both shields and goes to HP directly
            PlayerStatsTickHandler.onPlayerDamaged(player);
            // Returning here also skips the stat-shield branch, so `onPlayerDamaged` is reported
            // once for this hit.
            return;
        }
        if (ShieldManager.hasShield(player)) {
            // The amount is read before absorbing so the hit that empties the shield can be told
            // apart from hits on a shield that was already empty.
            int shieldBefore = ShieldManager.getShieldAmount(player);
            // `remaining` is the part of `damage` the shield could not absorb, so `damage -
            // remaining` is what it took.
            float remaining = ShieldManager.applyDamageToShield(player, damage);

            // Character-specific reactions; most fire only on the hit that breaks the shield
            boolean brokenThisHit = shieldBefore > 0 && ShieldManager.getShieldAmount(player) <= 0;
            String characterId = PlayerCharacterData.getCharacterForPlayer(player);
            LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity le ? le : null;

            // Character ids are compared ignoring case, and a null id skips every reaction.
            if (characterId != null) {
                if (brokenThisHit && characterId.equalsIgnoreCase("lifebloom")) {
                    LifebloomAbilities.onVinesShieldBroken(player);
                }
                // Dreadknight reacts on every shielded hit from a living attacker, not only the
                // breaking one, and receives the absorbed amount. For example, 10 damage with 4
                // remaining passes 6.
                if (characterId.equalsIgnoreCase("dreadknight") && attacker != null
                        && player instanceof ServerPlayer dreadPlayer) {
                    float absorbedByShield = damage - remaining;
                    DreadknightAbilities.onVampiricShieldHit(dreadPlayer, attacker, absorbedByShield);
                }
                if (brokenThisHit && characterId.equalsIgnoreCase("frostfury")
                        && player instanceof ServerPlayer frostPlayer) {
                    FrostfuryAbilities.onGlacierShieldDestroyed(frostPlayer);
                }
                if (brokenThisHit && characterId.equalsIgnoreCase("vulcan")
                        && player instanceof ServerPlayer vulcanPlayer) {
                    // Vulcan and Thunderlord receive the attacker even when it is null, as for
                    // damage with no living source.
                    VulcanAbilities.onFireShieldBroken(vulcanPlayer, attacker);
                }
                if (brokenThisHit && characterId.equalsIgnoreCase("thunderlord")
                        && player instanceof ServerPlayer thunderPlayer) {
                    ThunderlordAbilities.onStormShieldBroken(thunderPlayer, attacker);
                }
            }

            float absorbed = damage - remaining;
            FeelUtil.shieldNumber(player, absorbed, event.getSource());
            damage = remaining;
            // This reports the hit even when the shield took all of it. If damage is left over,
            // the stat-shield branch below reports it again.
            PlayerStatsTickHandler.onPlayerDamaged(player);
            // Fully absorbed hits are canceled here and never reach the stat shield. Any remainder
            // continues to it as the new event amount.
            if (damage <= 0) {
                event.setCanceled(true);
                return;
            }
            event.setAmount(damage);
        }

        // Then check stat shield (PlayerStatsData)
        int shield = com.lanletix.sealedsouls.level.PlayerStatsData.getCurrentShield(player);
        if (shield > 0) {
            // The stat shield works in whole points, so the fraction is cut off here and added
            // back afterwards. For example, 7.6 damage sends 7 to the shield, and if 2 comes back,
            // `leftover` is 2.6.
            int intDamage = (int) damage;
            int remainingDamage = com.lanletix.sealedsouls.level.PlayerStatsData.applyDamageToShield(player, intDamage);
            // `absorbed` counts whole points only, so the floating number shown never includes the
            // fraction.
            int absorbed = intDamage - remainingDamage;
            FeelUtil.shieldNumber(player, absorbed, event.getSource());
            PlayerStatsTickHandler.onPlayerDamaged(player);
            float leftover = remainingDamage + (damage - intDamage);
            // `leftover` can be a bare fraction such as 0.6 when the shield took every whole
            // point, and that fraction still lands as damage.
            if (leftover <= 0) {
                event.setCanceled(true);
            } else {
                event.setAmount(leftover);
            }
        } else {
            // Even with no shield, still report the hit to the stats tick handler
            PlayerStatsTickHandler.onPlayerDamaged(player);
        }
    }
}
