package com.lanletix.sealedsouls.character;

import com.lanletix.sealedsouls.SealedSouls;
import com.lanletix.sealedsouls.accessory.AccessoryMechanics;
import com.lanletix.sealedsouls.accessory.AccessoryResonance;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public class AbilityManager {
    
    /**
     * Uses an ability for the player's selected character. Checks cooldown and mana unless the
     * cast is one of the free/toggle-off cases, and consumes them only on success.
     */
    public static boolean useAbility(Player player, String abilityId) {
        if (player.level().isClientSide()) {
            return false; // Server-side only
        }

        String characterId = getPlayerCharacter(player);
        if (characterId == null || characterId.isEmpty()) {
            SealedSouls.LOGGER.warn("No character selected!");
            return false;
        }

        Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            SealedSouls.LOGGER.warn("Character not found: {}", characterId);
            return false;
        }

        // Find ability from character's ability list
        final String requestedId = abilityId;
        Ability ability = character.getAbilities().stream()
                .filter(a -> a.getId().equals(requestedId))
                .findFirst()
                .orElse(null);

        if (ability == null) {
            SealedSouls.LOGGER.warn("Ability not found: {}", abilityId);
            return false;
        }

        // Hsin's illumining stance switches her abilities to their alt-forms.
        boolean altForm = switch (characterId.toLowerCase()) {
            case "hsin" -> HsinAbilities.isIllumining(player);
            default -> false;
        };
        // An alt-form ability can only be used while its form is active.
        if (AbilityForms.isAlt(ability.getId()) && !altForm) {
            return false;
        }
        ability = AbilityForms.resolve(character, ability, altForm);
        abilityId = ability.getId();

        // Can't use passive abilities
        if (ability.isPassive()) {
            return false;
        }

        // A stunned player can't cast.
        if (IronInquisitorAbilities.isStunned(player)) {
            return false;
        }

        // Hsin: casting any ability dismisses Fox Mode before the cast resolves.
        if ("hsin".equalsIgnoreCase(characterId) && player instanceof net.minecraft.server.level.ServerPlayer sp) {
            HsinAbilities.exitFox(sp);
        }

        // Special handling for Nightwhisper's Dream Eater ability - it's an exit ability while active
        boolean isDreamEaterActive = false;
        if (abilityId.equals("dream_eater") && characterId.equalsIgnoreCase("nightwhisper")) {
            isDreamEaterActive = NightwhisperAbilities.isDreamEaterActive(player);
            if (isDreamEaterActive) {
                // Skip cooldown check and mana cost for exiting Dream Eater form
                SealedSouls.LOGGER.debug("Dream Eater is active, skipping cooldown check for exit");
            }
        }

        // Special handling for Vulcan's Hellish Breath ability - also a toggle
        boolean isVulcanBreathToggleOff = false;
        if (abilityId.equals("hellish_breath") && characterId.equalsIgnoreCase("vulcan")) {
            isVulcanBreathToggleOff = VulcanAbilities.isHellishBreathActive(player);
        }

        // Collapsar's toggles: each cast checks its own active flag.
        boolean isCollapsarToggleOff = false;
        if (characterId.equalsIgnoreCase("collapsar")) {
            isCollapsarToggleOff = switch (abilityId) {
                case "constellation" -> CollapsarAbilities.isConstellationActive(player);
                case "constellation_strike" -> CollapsarAbilities.isCircleActive(player);
                case "gravity_buoy" -> CollapsarAbilities.isGravityBuoyActive(player);
                default -> false;
            };
        }

        // Kvakus's Toad Shield - switching it off is free.
        boolean isKvakusToggleOff = abilityId.equals("toad_shield") && characterId.equalsIgnoreCase("kvakus")
                && KvakusAbilities.isShieldActive(player);

        // Windwing's Updraft — switching it off is free.
        boolean isWindwingUpdraftToggleOff = abilityId.equals("updraft") && characterId.equalsIgnoreCase("windwing")
                && WindwingAbilities.isUpdraftActive(player);

        // Vulcan's Fireball — always free to cast
        boolean isVulcanFireball = abilityId.equals("fireball") && characterId.equalsIgnoreCase("vulcan");

        // Ironinquisitor's Sweeping Strike — always free to cast
        boolean isInquisitorSweep = abilityId.equals("sweeping_strike") && characterId.equalsIgnoreCase("ironinquisitor");

        // Thunderlord's Storm Step — always free to cast
        boolean isThunderlordStormStep = abilityId.equals("storm_step") && characterId.equalsIgnoreCase("thunderlord");

        // Ironinquisitor's Justice Spear is free while an anchored spear is standing.
        boolean isInquisitorSpearAnchor = abilityId.equals("justice_spear")
                && characterId.equalsIgnoreCase("ironinquisitor")
                && IronInquisitorAbilities.hasAnchoredSpear(player);

        // Ironinquisitor's Vengeance Blades are free during Judgment.
        boolean isInquisitorBladesJudgment = abilityId.equals("vengeance_blades")
                && characterId.equalsIgnoreCase("ironinquisitor")
                && IronInquisitorAbilities.isJudgment(player);

        // Blooming Blade's Petal Vortex - switching it off is free.
        boolean isPetalVortexToggleOff = abilityId.equals("petal_vortex")
                && characterId.equalsIgnoreCase("blooming_blade")
                && BloomingBladeAbilities.isPetalVortexActive(player);

        // Blooming Blade's Blade Flash — always free to cast
        boolean isBladeFlash = abilityId.equals("blade_flash") && characterId.equalsIgnoreCase("blooming_blade");

        // Swarm: Swarm Phantom — always free to cast
        boolean isSwarmPhantom = abilityId.equals("swarm_phantom") && characterId.equalsIgnoreCase("swarm");

        // Swarm: switching Swarm Delay off is free.
        boolean isSwarmDelayToggleOff = abilityId.equals("swarm_delay")
                && characterId.equalsIgnoreCase("swarm") && SwarmAbilities.isDelayActive(player);

        // Claret: Claret Stroke and Claret Evade are always free to cast
        boolean isClaretStroke = abilityId.equals("claret_stroke") && characterId.equalsIgnoreCase("claret");
        boolean isClaretEvade = abilityId.equals("claret_evade") && characterId.equalsIgnoreCase("claret");

        // Symbiote's ultimate dash is free.
        boolean isSymbioteUltDash = SymbioteAbilities.isUltDash(player, abilityId);

        // Corpse Lord's Raise Dead / Summon Skeleton skip the cooldown and mana gates here.
        boolean isCorpseLordSummon = (abilityId.equals("raise_dead") || abilityId.equals("summon_skeleton"))
                && characterId.equalsIgnoreCase("corpselord");

        // Hsin's Answer/Command/Heaven are always free to cast
        boolean isHsinFree = characterId.equalsIgnoreCase("hsin")
                && (abilityId.equals("hsin_answer") || abilityId.equals("hsin_command") || abilityId.equals("hsin_heaven"));
        // Collapsar's orb_stars signature makes Constellation free.
        boolean isCollapsarFreeFormation = characterId.equalsIgnoreCase("collapsar")
                && abilityId.equals("constellation") && AccessoryResonance.hasSignature(player, "orb_stars");

        boolean bypassCooldownAndCost = isDreamEaterActive || isVulcanBreathToggleOff
                || isCollapsarToggleOff || isCorpseLordSummon
                || isClaretStroke || isClaretEvade
                || isSymbioteUltDash
                || isKvakusToggleOff || isWindwingUpdraftToggleOff
                || isVulcanFireball || isPetalVortexToggleOff || isBladeFlash || isSwarmPhantom || isSwarmDelayToggleOff
                || isInquisitorSweep || isThunderlordStormStep
                || isInquisitorBladesJudgment || isInquisitorSpearAnchor
                || isHsinFree || isCollapsarFreeFormation;

        // Check cooldown
        if (!bypassCooldownAndCost && PlayerSessionData.isOnCooldown(player, abilityId)) {
            return false;
        }

        // Apply the mana-reduction stat
        int finalManaCost = getFinalManaCost(player, ability);

        // Hsin: a free cast zeroes the mana cost; the free cast is only consumed on success.
        boolean hsinFreeCast = "hsin".equalsIgnoreCase(characterId)
                && com.lanletix.sealedsouls.character.HsinAbilities.hasFreeCast(player, ability);
        if (hsinFreeCast) {
            finalManaCost = 0;
        }

        // Check mana
        if (finalManaCost > 0 && !bypassCooldownAndCost) {
            int currentMana = PlayerStatsData.getCurrentMana(player);
            if (currentMana < finalManaCost) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable(
                                "message.sealedsouls.ability.not_enough_mana",
                                finalManaCost,
                                currentMana
                        ),
                        true
                );
                return false;
            }
        }

        // Execute ability
        boolean success;
        try {
            success = switch (characterId.toLowerCase()) {
                case "moonpriest" -> MoonpriestAbilities.useAbility(player, ability);
                case "frostfury" -> FrostfuryAbilities.useAbility(player, ability);
                case "corpselord" -> CorpseLordAbilities.useAbility(player, ability);
                case "nightwhisper" -> NightwhisperAbilities.useAbility(player, ability);
                case "windwing" -> WindwingAbilities.useAbility(player, ability);
                case "dreadknight" -> DreadknightAbilities.useAbility(player, ability);
                case "lifebloom" -> LifebloomAbilities.useAbility(player, ability);
                case "vulcan" -> VulcanAbilities.useAbility(player, ability);
                case "blooming_blade" -> com.lanletix.sealedsouls.character.BloomingBladeAbilities.useAbility(player, ability);
                case "swarm" -> SwarmAbilities.useAbility(player, ability);
                case "claret" -> ClaretAbilities.useAbility(player, ability);
                case "hsin" -> HsinAbilities.useAbility(player, ability);
                case "symbiote" -> SymbioteAbilities.useAbility(player, ability);
                case "thunderlord" -> ThunderlordAbilities.useAbility(player, ability);
                case "ironinquisitor" -> IronInquisitorAbilities.useAbility(player, ability);
                case "kvakus" -> KvakusAbilities.useAbility(player, ability);
                case "collapsar" -> CollapsarAbilities.useAbility(player, ability);
                default -> {
                    SealedSouls.LOGGER.warn("Unknown character: {}", characterId);
                    yield false;
                }
            };
        } catch (Exception e) {
            // An exception in an ability is treated as a refused cast — no mana/cooldown is consumed.
            SealedSouls.LOGGER.error("Ability '{}' of character '{}' threw an exception for player {}",
                    abilityId, characterId, player.getName().getString(), e);
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("message.sealedsouls.ability.error"), true);
            return false;
        }

        // Only consume the free cast, mana and cooldown on success
        if (success && hsinFreeCast) {
            com.lanletix.sealedsouls.character.HsinAbilities.consumeFreeCast(player);
        }
        if (success && !bypassCooldownAndCost) {
            if (finalManaCost > 0) {
                PlayerStatsData.consumeMana(player, finalManaCost);
            }
            startCooldown(player, ability);
        }

        if (success) AccessoryMechanics.onAbilityUsed(player, ability);

        return success;
    }

    /** Returns the real mana cost after stat and accessory reduction. */
    public static int getFinalManaCost(Player player, Ability ability) {
        double manaCostMultiplier = 1.0 - PlayerStatsData.getManaCost(player);
        manaCostMultiplier *= AccessoryMechanics.manaCostMultiplier(player);
        return Math.max(0, (int) (ability.getManaCost() * manaCostMultiplier));
    }
    
    /**
     * Starts the cooldown for an ability with cooldown reduction applied
     */
    public static void startCooldown(Player player, Ability ability) {
        String abilityId = ability.getId();
        int baseCooldown = ability.getCooldown();
        
        // Apply cooldown reduction
        long finalCooldownTicks = Math.max(20L, AbilityChargeUtil.applyCooldownReduction(player, baseCooldown * 20L));
        
        long endTick = player.level().getGameTime() + finalCooldownTicks;
        PlayerSessionData.setCooldown(player, abilityId, endTick);
        
        // Sync cooldown to client
        syncCooldownToPlayer(player, abilityId, endTick);
    }
    
    /**
     * Clears all cooldowns for a player
     */
    public static void clearCooldowns(Player player) {
        PlayerSessionData.clearCooldowns(player);
    }
    
    /**
     * Synchronizes cooldown to client
     */
    public static void syncCooldownToPlayer(Player player, String abilityId, long endGameTick) {
        if (player instanceof ServerPlayer serverPlayer) {
            com.lanletix.sealedsouls.network.SyncCooldownPacket packet =
                    new com.lanletix.sealedsouls.network.SyncCooldownPacket(abilityId, endGameTick);

            PacketDistributor.sendToPlayer(serverPlayer, packet);
        }
    }

    private static String getPlayerCharacter(Player player) {
        // Use the server-side data system to get the character
        String characterId = PlayerCharacterData.getCharacterForPlayer(player);
        
        if (characterId != null && !characterId.isEmpty()) {
            return characterId;
        }
        
        // No character selected
        SealedSouls.LOGGER.warn("No character selected for player: {}", player.getName().getString());
        return null;
    }
}
