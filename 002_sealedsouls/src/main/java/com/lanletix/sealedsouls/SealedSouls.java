/*
 * Entry point that NeoForge builds when the mod loads. The constructor puts registries and setup
 * listeners on the mod event bus, adds command and gameplay listeners to the NeoForge game bus,
 * and registers the COMMON and CLIENT configs. At login a server player's character state is reset
 * and stats reapplied. The player then receives the chosen character of everyone online, their own
 * ability cooldowns and per-character charges, and level, accessory and gear data. At logout their
 * summons are removed, state reset, data saved and per-player caches cleared. On respawn stats are
 * reapplied and health and mana refilled to the new maxima.
 */
package com.lanletix.sealedsouls;

import com.lanletix.sealedsouls.accessory.AccessoryCommandManager;
import com.lanletix.sealedsouls.accessory.AccessoryManager;
import com.lanletix.sealedsouls.accessory.AccessoryMaterials;
import com.lanletix.sealedsouls.accessory.ModCreativeTabs;
import com.lanletix.sealedsouls.accessory.ModItems;
import com.lanletix.sealedsouls.accessory.ModLootModifiers;
import com.lanletix.sealedsouls.boss.BossItems;
import com.lanletix.sealedsouls.boss.FrostWispEntity;
import com.lanletix.sealedsouls.boss.GuardianOrbEntity;
import com.lanletix.sealedsouls.boss.IceServantEntity;
import com.lanletix.sealedsouls.boss.IsoldeCloneEntity;
import com.lanletix.sealedsouls.boss.IsoldeEntity;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.character.CharacterStateReset;
import com.lanletix.sealedsouls.character.ModCharacterItems;
import com.lanletix.sealedsouls.character.handlers.WindwingFallHandler;
import com.lanletix.sealedsouls.clan.ClanCommandManager;
import com.lanletix.sealedsouls.clan.ClanDamageHandler;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.effects.SummonEffectHandler;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.trader.TraderNpcItems;
import com.lanletix.sealedsouls.gear.GearEventHandler;
import com.lanletix.sealedsouls.gear.ItemCommandManager;
import com.lanletix.sealedsouls.level.LevelManager;
import com.lanletix.sealedsouls.level.PlayerStatsTickHandler;
import com.lanletix.sealedsouls.level.StarEssenceHandler;
import com.lanletix.sealedsouls.menu.ModMenuTypes;
import com.lanletix.sealedsouls.shield.ShieldDamageHandler;
import com.lanletix.sealedsouls.summon.SummonCommandManager;
import com.lanletix.sealedsouls.summon.SummonEventHandler;
import com.lanletix.sealedsouls.team.TeamCommandManager;
import com.lanletix.sealedsouls.weapon.ModWeaponItems;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * ╔═══════════════════════════════════════════════════════════════════╗
 * ║                        SEALED SOULS                                ║
 * ║                     Main Mod Class                                 ║
 * ╚═══════════════════════════════════════════════════════════════════╝
 */
@Mod(SealedSouls.MOD_ID)
public class SealedSouls {
    
    // Mod identifier
    public static final String MOD_ID = "sealedsouls";
    
    // Logger for debugging
    public static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Constructor - called when the mod is loaded.
     * Here we register our game objects (entities, blocks, items, etc.)
     */
    public SealedSouls(IEventBus modEventBus, ModContainer modContainer) {
        // Event registered for common setup (after registrations)
        modEventBus.addListener(this::commonSetup);
        
        // Register entities
        ModEntities.register(modEventBus);
        
        // Register console commands
        NeoForge.EVENT_BUS.addListener(CommandManager::register);
        
        // Register Accessory System commands
        NeoForge.EVENT_BUS.addListener(AccessoryCommandManager::register);
        
        // Register Team commands
        NeoForge.EVENT_BUS.addListener(TeamCommandManager::register);
        
        // addListener with a method reference picks the event type from the referenced method's
        // parameter, so each command manager is called whenever the game bus posts that event.
        NeoForge.EVENT_BUS.addListener(ClanCommandManager::register);
        
        // Register Item/Gear commands
        NeoForge.EVENT_BUS.addListener(ItemCommandManager::register);
        
        // Register Level/RPG Stats System
        NeoForge.EVENT_BUS.addListener(LevelManager::register);
        
        // Register Summon System
        NeoForge.EVENT_BUS.addListener(SummonCommandManager::register);
        // register with a Class subscribes that class's static @SubscribeEvent methods; the
        // handler classes are never instantiated here.
        NeoForge.EVENT_BUS.register(SummonEventHandler.class);
        NeoForge.EVENT_BUS.register(SummonEffectHandler.class);
        
        // Register Character System
        ModParticles.register(modEventBus);  // Particles before sounds
        // Only attaches the deferred sound register; the SoundEvent objects are created later,
        // when the registry event fires on the mod bus.
        ModSounds.register(modEventBus);     // Sounds
        ModAttachments.register(modEventBus); // Data Attachments
        // Each of these calls attaches another deferred register or registry-backed helper to the
        // mod bus. Their entries are created during the registry events, not at this point in the
        // constructor.
        ModItems.register(modEventBus);      // Accessory items
        ModCreativeTabs.register(modEventBus); // Creative tabs
        ModCharacterItems.register(modEventBus); // Character items
        ModWeaponItems.register(modEventBus); // Weapon items
        BossItems.register(modEventBus);     // Boss items
        ModLootModifiers.register(modEventBus); // Loot modifiers
        TraderNpcItems.register(modEventBus); // Trader NPC items
        // The menu types are registered on the mod bus like the item registers above it.
        ModMenuTypes.register(modEventBus);  // Menu types for containers
        
        // Register Shield Damage Handler
        NeoForge.EVENT_BUS.register(ShieldDamageHandler.class);
        
        // Register Clan Damage Handler
        NeoForge.EVENT_BUS.register(ClanDamageHandler.class);
        
        // Register Server Tick Handler
        NeoForge.EVENT_BUS.register(ServerTickHandler.class);
        
        // Register Star Essence Handler
        NeoForge.EVENT_BUS.register(StarEssenceHandler.class);
        // Its per-player state is cleared at logout through resetPlayerData, so the two stay
        // paired.
        NeoForge.EVENT_BUS.register(PlayerStatsTickHandler.class);
        // Windwing fall handling
        NeoForge.EVENT_BUS.register(WindwingFallHandler.class);
        // Equipment system
        NeoForge.EVENT_BUS.register(GearEventHandler.class);
        
        // Register login event to sync characters
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        // These two handlers are attached by method reference here, on the instance created by
        // NeoForge.
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);
        
        // Initialize Character Registry
        CharacterRegistry.register();
        
        // Register config
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // The CLIENT spec is registered on every side, but NeoForge loads CLIENT-type configs only
        // on the physical client. The COMMON spec is loaded on both.
        modContainer.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        
        // Register ourselves for server and other game events we are interested in
        NeoForge.EVENT_BUS.register(this);
        
        // Event to register entity attributes
        modEventBus.addListener((net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent event) -> {
            // Living entity types need default attributes, which this event collects after
            // registration. That ordering is why ModEntities' .get() calls are valid inside this
            // lambda and not in the constructor body.
            event.put(ModEntities.SUMMONED_ZOMBIE.get(), com.lanletix.sealedsouls.entity.SummonedZombie.createAttributes().build());
            event.put(ModEntities.SUMMONED_SKELETON.get(), com.lanletix.sealedsouls.entity.SummonedSkeleton.createAttributes().build());
            event.put(ModEntities.SUMMONED_HUSK.get(), com.lanletix.sealedsouls.entity.SummonedHusk.createAttributes().build());
            event.put(ModEntities.ILLUSION_ENTITY.get(), com.lanletix.sealedsouls.entity.IllusionEntity.createAttributes().build());
            event.put(ModEntities.TRADER_NPC.get(), com.lanletix.sealedsouls.entity.TraderNpcEntity.createAttributes().build());
            event.put(ModEntities.COMPANION.get(), com.lanletix.sealedsouls.entity.CompanionEntity.createAttributes().build());
            event.put(ModEntities.SWARM_DRONE.get(), com.lanletix.sealedsouls.entity.SwarmDroneEntity.createAttributes().build());
            event.put(ModEntities.SWARM_HOLOGRAM.get(), com.lanletix.sealedsouls.entity.SwarmHologramEntity.createAttributes().build());
            // The boss-related types get their attributes from the classes imported at the top,
            // the same way as the summon and NPC types above.
            event.put(ModEntities.ISOLDE.get(), IsoldeEntity.createAttributes().build());
            event.put(ModEntities.ICE_SERVANT.get(), IceServantEntity.createAttributes().build());
            event.put(ModEntities.GUARDIAN_ORB.get(), GuardianOrbEntity.createAttributes().build());
            event.put(ModEntities.ISOLDE_CLONE.get(), IsoldeCloneEntity.createAttributes().build());
            event.put(ModEntities.FROST_WISP.get(), FrostWispEntity.createAttributes().build());
        });
    }
    
    /**
     * Common setup - runs after both the client and server have registered objects
     */
    private void commonSetup(net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent event) {
        // FMLCommonSetupEvent listeners may run in parallel. enqueueWork defers
        // AttributeCapFix.apply to the main thread, while AccessoryMaterials.load below runs
        // directly on the setup thread.
        event.enqueueWork(() -> {
            // Apply the attribute cap fix
            AttributeCapFix.apply();
        });

        AccessoryMaterials.load();
    }
    
    /**
     * When a player logs in, sync all selected characters to them.
     * This ensures the client knows about all players using characters.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled, so everything below runs on the logical server.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // State is reset and stats are reapplied before any packet is built, so the data
            // synced below reflects the freshly applied values.
            CharacterStateReset.resetAll(player);
            com.lanletix.sealedsouls.level.StatApplier.applyStats(player);
            // Get this player's selected character
            PlayerCharacterData charData = PlayerCharacterData.get(player);
            // A null charData leaves characterId null, which skips the whole character block. The
            // level, accessory and gear sync further down still run.
            String characterId = charData != null ? charData.getSelectedCharacter() : null;
            
            // If they have a character selected, broadcast it to all online players
            if (characterId != null && !characterId.isEmpty() && CharacterRegistry.hasCharacter(characterId)) {
                com.lanletix.sealedsouls.network.SyncCharacterPacket packet = 
                        new com.lanletix.sealedsouls.network.SyncCharacterPacket(player.getUUID(), characterId);
                
                // Send to all online players (including the new one)
                for (net.minecraft.server.level.ServerPlayer onlinePlayer : player.server.getPlayerList().getPlayers()) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(onlinePlayer, packet);
                }
                
                // Also send existing characters to the new player
                for (net.minecraft.server.level.ServerPlayer otherPlayer : player.server.getPlayerList().getPlayers()) {
                    // The joining player's own character was already sent in the loop above, so it
                    // is skipped here.
                    if (otherPlayer == player) continue;
                    
                    // This looks up the other player's character through the static helper and
                    // applies the same non-empty and registry checks before sending.
                    String otherCharId = PlayerCharacterData.getCharacterForPlayer(otherPlayer);
                    if (otherCharId != null && !otherCharId.isEmpty() && CharacterRegistry.hasCharacter(otherCharId)) {
                        com.lanletix.sealedsouls.network.SyncCharacterPacket existingPacket = 
                                new com.lanletix.sealedsouls.network.SyncCharacterPacket(otherPlayer.getUUID(), otherCharId);
                        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, existingPacket);
                    }
                }
                
                // Sync all character ability cooldowns to the player
                com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
                if (character != null) {
                    for (com.lanletix.sealedsouls.character.Ability ability : character.getAbilities()) {
                        if (!ability.isPassive() && PlayerSessionData.isOnCooldown(player, ability.getId())) {
                            // The value from getCooldown is sent unchanged as the end tick, so the
                            // client receives the same stored cooldown end.
                            long endTick = PlayerSessionData.getCooldown(player, ability.getId());
                            com.lanletix.sealedsouls.network.SyncCooldownPacket cooldownPacket = 
                                    new com.lanletix.sealedsouls.network.SyncCooldownPacket(ability.getId(), endTick);
                            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, cooldownPacket);
                        }
                    }
                }
                
                // Send charge counts / state for characters that have them
                switch (characterId) {
                    case "ironinquisitor" -> com.lanletix.sealedsouls.character.IronInquisitorAbilities.sendSweepChargesSync(player);
                    case "vulcan" -> com.lanletix.sealedsouls.character.VulcanAbilities.sendFireballChargesSync(player);
                    case "thunderlord" -> com.lanletix.sealedsouls.character.ThunderlordAbilities.sendStormStepChargesSync(player);
                    case "blooming_blade" -> com.lanletix.sealedsouls.character.BloomingBladeAbilities.sendBladeFlashChargesSync(player);
                    case "swarm" -> {
                        com.lanletix.sealedsouls.character.SwarmAbilities.sendStateSync(player);
                    }
                    case "claret" -> {
                        com.lanletix.sealedsouls.character.ClaretAbilities.sendStateSync(player);
                    }
                    case "hsin" -> {
                        com.lanletix.sealedsouls.character.HsinAbilities.sendStateSync(player);
                    }
                    case "symbiote" -> {
                        com.lanletix.sealedsouls.character.SymbioteAbilities.sendStateSync(player);
                    }
                    default -> {
                    }
                }
            }
            
            // Sync level/RPG stats data to the player
            PlayerLevelData levelData = PlayerLevelData.get(player);
            // If no level data exists, no level packet is sent and the client keeps whatever it
            // had.
            if (levelData != null) {
                com.lanletix.sealedsouls.network.SyncLevelDataPacket syncPacket = 
                        new com.lanletix.sealedsouls.network.SyncLevelDataPacket(
                                player.getUUID(),
                                levelData.getStarEssence(),
                                levelData.getLevel(),
                                levelData.getAvailablePoints(),
                                levelData.getStats()
                        );
                // The packet carries the player's UUID, star essence, level, unspent points and
                // stats, and is sent only to that player.
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, syncPacket);
            }
            
            // Sync accessory data to the player
            AccessoryManager.sync(player);
            
            // Backfill equipment system
            com.lanletix.sealedsouls.gear.GearEventHandler.backfillPlayer(player);
        }
    }
    
    /**
     * When a player logs out, remove all their summons and save data.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onPlayerLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // The same ServerPlayer guard as login applies, so cleanup runs only on the server.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Remove all summons owned by this player from the world
            removeAllSummons(player);
            // Summons are removed before the state reset and before saving. Removal uses
            // SummonManager and the player's current position, both of which the later steps may
            // clear or change.
            CharacterStateReset.resetAll(player);
            
            // Save player data
            PlayerCharacterData charData = PlayerCharacterData.get(player);
            if (charData != null) {
                // Character and level data are saved separately, and each save is skipped when its
                // data object is null.
                charData.save();
            }
            
            PlayerLevelData levelData = PlayerLevelData.get(player);
            if (levelData != null) {
                levelData.save();
            }
            
            // This clears the stat tick handler's per-player data so a later login starts from
            // fresh values.
            com.lanletix.sealedsouls.level.PlayerStatsTickHandler.resetPlayerData(player);
            
            // Team cleanup
            com.lanletix.sealedsouls.team.TeamManager.onPlayerLoggedOut(player.getUUID());
            
            // Clean up per-player character data
            com.lanletix.sealedsouls.character.DreadknightAbilities.onPlayerLoggedOut(player.getUUID());
            // Only these three ability classes keep per-player data that is dropped here, keyed by
            // the player's UUID.
            com.lanletix.sealedsouls.character.LifebloomAbilities.onPlayerLoggedOut(player.getUUID());
            com.lanletix.sealedsouls.character.CollapsarAbilities.onPlayerLoggedOut(player.getUUID());
        }
    }
    
    /**
     * When a player respawns, reapply their stats (health, mana, etc.)
     */
    @net.neoforged.bus.api.SubscribeEvent
    public void onPlayerRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        // This handler has no addListener call. It is reached through the constructor's
        // NeoForge.EVENT_BUS.register(this), which subscribes the instance's @SubscribeEvent
        // methods.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            // Stats are applied first so that getMaxHealth and getMaxMana below already return the
            // recalculated maxima. Refilling first would cap health and mana at the old values.
            com.lanletix.sealedsouls.level.StatApplier.applyStats(player);
            // Restore full health
            player.setHealth(player.getMaxHealth());
            // Reset mana to the new max after reapplying stats
            com.lanletix.sealedsouls.level.PlayerStatsData.setCurrentMana(player,
                    com.lanletix.sealedsouls.level.PlayerStatsData.getMaxMana(player));
            // Logged at info level on every respawn of a server player.
            LOGGER.info("Player {} respawned, stats reapplied", player.getName().getString());
        }
    }
    
    /**
     * Remove all summons owned by a player from the world when they log out.
     * This prevents orphaned summons that can't be tracked.
     */
    private void removeAllSummons(net.minecraft.server.level.ServerPlayer player) {
        // Only the player's current dimension is searched, so summons left in another level are
        // not found by this scan.
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.world.phys.Vec3 center = player.position();
        // AABB.ofSize takes full side lengths, so radius * 2 gives a 256-block cube centred on the
        // player. For a player at x = 0 this spans x = -128 to 128, and likewise on y and z; the
        // area is a cube, not a sphere.
        double radius = 128; // Search within 128 blocks
        
        // Clear SummonManager tracking first
        com.lanletix.sealedsouls.summon.SummonManager.clearSummons(player);
        
        // Find and remove all summon entities owned by this player
        net.minecraft.world.phys.AABB searchArea = net.minecraft.world.phys.AABB.ofSize(
                center, radius * 2, radius * 2, radius * 2);
        
        // Only these four summon classes are collected; other mod entity types such as companions
        // or swarm drones are left alone by this scan.
        java.util.List<net.minecraft.world.entity.LivingEntity> allSummons = new java.util.ArrayList<>();
        allSummons.addAll(level.getEntitiesOfClass(
                com.lanletix.sealedsouls.entity.SummonedZombie.class, searchArea));
        allSummons.addAll(level.getEntitiesOfClass(
                com.lanletix.sealedsouls.entity.SummonedSkeleton.class, searchArea));
        allSummons.addAll(level.getEntitiesOfClass(
                com.lanletix.sealedsouls.entity.SummonedHusk.class, searchArea));
        allSummons.addAll(level.getEntitiesOfClass(
                com.lanletix.sealedsouls.entity.IllusionEntity.class, searchArea));
        
        int removed = 0;
        for (net.minecraft.world.entity.LivingEntity summon : allSummons) {
            // Dead entities are skipped, so they are neither removed again nor counted.
            if (!summon.isAlive()) continue;
            
            // Check ownership
            java.util.UUID ownerUUID = null;
            // Each summon class has its own getOwnerUUID, hence the instanceof chain. An entity
            // matching none of the branches keeps a null owner.
            if (summon instanceof com.lanletix.sealedsouls.entity.SummonedZombie zombie) {
                ownerUUID = zombie.getOwnerUUID();
            } else if (summon instanceof com.lanletix.sealedsouls.entity.SummonedSkeleton skeleton) {
                ownerUUID = skeleton.getOwnerUUID();
            } else if (summon instanceof com.lanletix.sealedsouls.entity.SummonedHusk husk) {
                ownerUUID = husk.getOwnerUUID();
            } else if (summon instanceof com.lanletix.sealedsouls.entity.IllusionEntity illusion) {
                ownerUUID = illusion.getOwnerUUID();
            }
            
            // A null owner never matches, so ownerless summons stay in the world; only summons
            // whose owner UUID equals this player's are removed.
            if (ownerUUID != null && ownerUUID.equals(player.getUUID())) {
                // The entity is removed directly with reason KILLED instead of being damaged to
                // death, and each removal adds one to the count.
                summon.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                removed++;
            }
        }
        
        // Nothing is logged when no owned summons were found in range.
        if (removed > 0) {
            LOGGER.info("🗑️ Removed {} summons from world for player {}", removed, player.getName().getString());
        }
    }
}
