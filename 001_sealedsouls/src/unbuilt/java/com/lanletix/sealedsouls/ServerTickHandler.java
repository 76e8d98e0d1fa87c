/*
 * Runs once per level tick, after the level's own update, and drives the mod's per-player and
 * level-wide stat, gear and class-ability routines. It acts on server levels only. For each
 * player, gear backfill and stat application run every fourth game tick, while shields, summons
 * and several class ticks run every tick. A further group runs only for ServerPlayer instances,
 * with some routines gated to every 5 or 20 game ticks. After the player loop, level-wide trackers
 * for the Dreadknight, Lifebloom, Vulcan, Thunderlord and Iron Inquisitor classes run once per
 * tick, some of them also on a one-second cadence.
 */
package com.lanletix.sealedsouls;

import com.lanletix.sealedsouls.character.DreadknightAbilities;
import com.lanletix.sealedsouls.character.FrostfuryAbilities;
import com.lanletix.sealedsouls.character.IronInquisitorAbilities;
import com.lanletix.sealedsouls.character.LifebloomAbilities;
import com.lanletix.sealedsouls.character.NightwhisperAbilities;
import com.lanletix.sealedsouls.character.ThunderlordAbilities;
import com.lanletix.sealedsouls.character.VulcanAbilities;
import com.lanletix.sealedsouls.character.WindwingAbilities;
import com.lanletix.sealedsouls.gear.GearEventHandler;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.shield.ShieldManager;
import com.lanletix.sealedsouls.summon.SummonManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "sealedsouls")
public class ServerTickHandler {

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // This event also fires for client levels, so the early return keeps all of this logic on
        // the server side, and the pattern binding gives the ServerLevel needed below.
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        for (Player p : level.players()) {
            // Gear backfill and base stats are refreshed every 4 ticks (0.2s)
            if (level.getGameTime() % 4 == 0) {
                // Gating is on level game time rather than per player, so every player in the
                // level refreshes on the same ticks (0, 4, 8 and so on). Backfill is called before
                // applyStats within the same pass.
                GearEventHandler.backfillPlayer(p);
                StatApplier.applyStats(p);
            }

            ShieldManager.tickShields(p);
            SummonManager.tickSummons(p);

            // Class ability ticks
            NightwhisperAbilities.tickAll(p);
            WindwingAbilities.tickUpdraft(p);
            WindwingAbilities.tickHeavensJudgment(p);
            WindwingAbilities.tickTailwind(p);
            LifebloomAbilities.tickPassive(p);

            // The calls below take a ServerPlayer; a player that is not one skips them but still
            // receives the shield, summon and class ticks above.
            if (p instanceof ServerPlayer sp) {
                // Class ability ticks
                FrostfuryAbilities.checkAndRemoveFuryBuffs(sp);
                FrostfuryAbilities.tickFuryParticles(sp);
                VulcanAbilities.tickFireShield(sp);
                VulcanAbilities.tickHellishBreath(sp);
                // With 20 ticks per second, a modulo of 5 runs Ashen Fury four times a second, for
                // example at game times 100, 105 and 110.
                if (level.getGameTime() % 5 == 0) VulcanAbilities.tickAshenFury(sp);
                // A modulo of 20 means once per second: for example, game time 40 runs it and 41
                // does not.
                if (level.getGameTime() % 20 == 0) VulcanAbilities.tickFireballCharges(sp);
                ThunderlordAbilities.tickStormShield(sp);
                ThunderlordAbilities.tickStormDome(sp);
                if (level.getGameTime() % 20 == 0) ThunderlordAbilities.tickStormStepCharges(sp);
                // Iron Inquisitor per-player ticks
                IronInquisitorAbilities.tickBloodlust(sp);
                IronInquisitorAbilities.tickBlock(sp);
                IronInquisitorAbilities.tickJudgment(sp);
                if (level.getGameTime() % 20 == 0) IronInquisitorAbilities.tickSweepCharges(sp);
            }
        }

        // Level-wide tracking
        DreadknightAbilities.tickGlobal(level);
        LifebloomAbilities.tickGlobal(level);
        
        // Vulcan Global Tracking
        VulcanAbilities.tickMeteors(level);
        VulcanAbilities.tickFireballDistance(level);
        // Burning, fire zones and volcanoes share one once-per-second check, while meteors and
        // fireball distance update every tick.
        if (level.getGameTime() % 20 == 0) {
            VulcanAbilities.tickBurning(level);
            VulcanAbilities.tickFireZones(level);
            VulcanAbilities.tickVolcanoes(level);
        }
        
        // Thunderlord Global Tracking
        ThunderlordAbilities.tickStormOrbs(level);
        ThunderlordAbilities.tickWrathOfHeavens(level);
        if (level.getGameTime() % 20 == 0) ThunderlordAbilities.tickCharges(level);
        
        // Iron Inquisitor Global Tracking
        IronInquisitorAbilities.tickJusticeSpears(level);
        IronInquisitorAbilities.tickVengeanceBlades(level);
        IronInquisitorAbilities.tickChainPulls(level);
        // Curses and stuns advance on the same once-per-second cadence as the other timed effects.
        if (level.getGameTime() % 20 == 0) {
            IronInquisitorAbilities.tickCurses(level);
            IronInquisitorAbilities.tickStuns(level);
        }
    }
}
