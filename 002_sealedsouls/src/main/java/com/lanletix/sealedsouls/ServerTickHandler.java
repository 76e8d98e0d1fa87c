/*
 * Runs the mod's server-side per-tick updates from one hook on the level tick. Each post-tick of a
 * server level makes a first batch of level-wide calls, then loops over that level's players, then
 * makes a second level-wide batch, so a tick's player updates fall between the two batches. Some
 * calls run only when the level's game time is a multiple of 4, 5, 20 or 40, which spaces them
 * that many ticks apart. Calls that take a ServerPlayer sit behind a pattern check, while the rest
 * accept any Player.
 */
package com.lanletix.sealedsouls;

import com.lanletix.sealedsouls.boss.ColdGauge;
import com.lanletix.sealedsouls.character.BloomingBladeAbilities;
import com.lanletix.sealedsouls.character.ClaretAbilities;
import com.lanletix.sealedsouls.character.CollapsarAbilities;
import com.lanletix.sealedsouls.character.CorpseLordAbilities;
import com.lanletix.sealedsouls.character.DreadknightAbilities;
import com.lanletix.sealedsouls.character.FrostfuryAbilities;
import com.lanletix.sealedsouls.character.HsinAbilities;
import com.lanletix.sealedsouls.character.IronInquisitorAbilities;
import com.lanletix.sealedsouls.character.KvakusAbilities;
import com.lanletix.sealedsouls.character.LifebloomAbilities;
import com.lanletix.sealedsouls.character.NightwhisperAbilities;
import com.lanletix.sealedsouls.character.SwarmAbilities;
import com.lanletix.sealedsouls.character.SymbioteAbilities;
import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.character.VulcanAbilities;
import com.lanletix.sealedsouls.character.WindwingAbilities;
import com.lanletix.sealedsouls.companion.CompanionManager;
import com.lanletix.sealedsouls.gear.GearEventHandler;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.vfx.VfxUtil;
import com.lanletix.sealedsouls.weapon.PetalFormAbility;
import com.lanletix.sealedsouls.weapon.SakuraKatanaCombat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class ServerTickHandler {

    /**
     * Post fires after the level has finished its own tick, and it fires for each loaded level.
     * level.players() below covers only that level's players, so each player gets one pass per
     * tick.
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The event also fires for client levels; returning here keeps every call below on the
        // server and binds level for the rest of the method.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        // These calls run before the player loop, so anything they change this tick is already in
        // place when the per-player updates run.
        BloomingBladeAbilities.tickDecay(level);
        BloomingBladeAbilities.tickPetalReturn(level);
        SwarmAbilities.tickLevel(level);
        ClaretAbilities.tickLevel(level);
        HsinAbilities.tickLevel(level);
        VfxUtil.tickLevel(level);
        BloomingBladeAbilities.tickPetalsOfLife(level);
        BloomingBladeAbilities.tickThousandCuts(level);

        // Tick per-player effects
        for (Player p : level.players()) {
            // Re-apply stats every 4 ticks
            if (level.getGameTime() % 4 == 0L) {
                // getGameTime is the level's running tick count, so this block runs on ticks 0, 4,
                // 8 and so on, five times a second at the normal 20 ticks per second. Each time
                // the gate opens, backfillPlayer is called before applyStats.
                GearEventHandler.backfillPlayer(p);
                StatApplier.applyStats(p);
            }
            ShieldManager.tickShields(p);
            SakuraKatanaCombat.tick(level, p);
            PetalFormAbility.tick(level, p);
            // The gripper binding lives only for this one statement; the block below repeats the
            // same check under the name sp.
            if (p instanceof ServerPlayer gripper) BloomingBladeAbilities.tickGrip(level, gripper);
            if (p instanceof ServerPlayer sp) {
                BloomingBladeAbilities.tickWillToLive(sp);
                SwarmAbilities.tickPlayer(sp);
                ClaretAbilities.tickPlayer(sp);
                HsinAbilities.tickPlayer(sp);
                SymbioteAbilities.tickPlayer(sp);
                CompanionManager.tickPlayer(sp);
                ColdGauge.tickPlayer(sp);
                // Game time 1200 passes this check and 1201 through 1219 do not, so charges are
                // handled once per second.
                if (level.getGameTime() % 20L == 0L) BloomingBladeAbilities.tickBladeFlashCharges(sp);
                BloomingBladeAbilities.tickPetalVortex(level, sp);
            }
            // These calls accept any Player and run between the two ServerPlayer blocks, after the
            // first block's updates for the same player.
            SummonManager.tickSummons(p);
            NightwhisperAbilities.tickAll(p);
            WindwingAbilities.tickUpdraft(p);
            WindwingAbilities.tickHeavensJudgment(p);
            WindwingAbilities.tickTailwind(p);
            LifebloomAbilities.tickPassive(p);
            if (p instanceof ServerPlayer sp) {
                FrostfuryAbilities.checkAndRemoveFuryBuffs(sp);
                FrostfuryAbilities.tickFuryParticles(sp);
                VulcanAbilities.tickFireShield(sp);
                VulcanAbilities.tickHellishBreath(sp);
                // A modulus of 5 runs this four times a second, on ticks 0, 5, 10 and so on.
                if (level.getGameTime() % 5L == 0L) {
                    VulcanAbilities.tickAshenFury(sp);
                }
                // Tick Fireball charge regen every 20 ticks (1 second)
                if (level.getGameTime() % 20L == 0L) {
                    VulcanAbilities.tickFireballCharges(sp);
                }
                // Thunderlord ticks
                ThunderlordAbilities.tickStormShield(sp);
                ThunderlordAbilities.tickStormDome(sp);
                // Every modulus-20 check in this method opens on the same ticks, so all the
                // once-per-second calls land in the same tick.
                if (level.getGameTime() % 20L == 0L) {
                    ThunderlordAbilities.tickStormStepCharges(sp);
                }
                // Iron Inquisitor ticks
                IronInquisitorAbilities.tickBloodlust(sp);
                IronInquisitorAbilities.tickBlock(sp);
                IronInquisitorAbilities.tickJudgment(sp);
                if (level.getGameTime() % 20L == 0L) {
                    IronInquisitorAbilities.tickSweepCharges(sp);
                }
                // Kvakus ticks
                KvakusAbilities.tickSwampSkin(sp);
                KvakusAbilities.tickInfiniteBreath(sp);
                KvakusAbilities.tickBogLeapLanding(sp);
                KvakusAbilities.tickToadShield(sp);
                CorpseLordAbilities.tickPlayer(sp);
                CollapsarAbilities.tickSatelliteOrbit(sp);
                CollapsarAbilities.tickEchoField(sp);
                CollapsarAbilities.tickConstellation(sp);
                CollapsarAbilities.tickBuoy(sp);
                CollapsarAbilities.tickHook(sp);
                CollapsarAbilities.tickCircle(sp);
                CollapsarAbilities.tickSingularityFlight(sp);
                CollapsarAbilities.tickSingularity(sp);
                CollapsarAbilities.tickStellarCollapse(sp);
            }
        }

        // Dreadknight, Lifebloom and Vulcan level ticks
        DreadknightAbilities.tickGlobal(level);
        LifebloomAbilities.tickGlobal(level);
        VulcanAbilities.tickMeteors(level);
        VulcanAbilities.tickFireballDistance(level);
        VulcanAbilities.tickVolcanoRocks(level);
        // The three calls share one gate, so they always run in the same tick as each other.
        if (level.getGameTime() % 20L == 0L) {
            VulcanAbilities.tickBurning(level);
            VulcanAbilities.tickFireZones(level);
            VulcanAbilities.tickVolcanoes(level);
        }

        // Thunderlord level ticks
        ThunderlordAbilities.tickStormOrbs(level);
        ThunderlordAbilities.tickWrathOfHeavens(level);
        if (level.getGameTime() % 20L == 0L) {
            ThunderlordAbilities.tickCharges(level);
        }

        // Kvakus level ticks
        KvakusAbilities.tickGiantFeasts(level);
        KvakusAbilities.tickTongueLinks(level);
        KvakusAbilities.tickTadpoleSwarm(level);
        // Kvakus poison damage every 40 ticks (2 seconds)
        if (level.getGameTime() % 40L == 0L) {
            // Game times 0, 40 and 80 pass; any tick that passes here also passes every modulus-20
            // gate in this method.
            KvakusAbilities.tickPoisonDamage(level);
        }

        // Iron Inquisitor level ticks
        IronInquisitorAbilities.tickJusticeSpears(level);
        IronInquisitorAbilities.tickVengeanceBlades(level);
        IronInquisitorAbilities.tickChainPulls(level);
        // Curses and stuns update once per second, after the spear, blade and chain updates of the
        // same tick.
        if (level.getGameTime() % 20L == 0L) {
            IronInquisitorAbilities.tickCurses(level);
            IronInquisitorAbilities.tickStuns(level);
        }
    }
}
