package com.lanletix.sealedsouls;

import com.lanletix.sealedsouls.accessory.AccessoryCommandManager;
import com.lanletix.sealedsouls.accessory.AccessoryManager;
import com.lanletix.sealedsouls.accessory.ModCreativeTabs;
import com.lanletix.sealedsouls.accessory.ModItems;
import com.lanletix.sealedsouls.accessory.ModLootModifiers;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.character.ModCharacterItems;
import com.lanletix.sealedsouls.character.WindwingAbilities;
import com.lanletix.sealedsouls.character.handlers.WindwingFallHandler;
import com.lanletix.sealedsouls.clan.ClanCommandManager;
import com.lanletix.sealedsouls.clan.ClanDamageHandler;
import com.lanletix.sealedsouls.data.PlayerCharacterData;
import com.lanletix.sealedsouls.data.PlayerLevelData;
import com.lanletix.sealedsouls.data.PlayerSessionData;
import com.lanletix.sealedsouls.effects.SummonEffectHandler;
import com.lanletix.sealedsouls.entity.IllusionEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.entity.SummonedHusk;
import com.lanletix.sealedsouls.entity.SummonedSkeleton;
import com.lanletix.sealedsouls.entity.SummonedZombie;
import com.lanletix.sealedsouls.entity.TraderNpcEntity;
import com.lanletix.sealedsouls.entity.trader.TraderNpcItems;
import com.lanletix.sealedsouls.level.LevelManager;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.level.PlayerStatsTickHandler;
import com.lanletix.sealedsouls.level.StarEssenceHandler;
import com.lanletix.sealedsouls.level.StatApplier;
import com.lanletix.sealedsouls.menu.ModMenuTypes;
import com.lanletix.sealedsouls.network.SyncCharacterPacket;
import com.lanletix.sealedsouls.network.SyncCooldownPacket;
import com.lanletix.sealedsouls.network.SyncLevelDataPacket;
import com.lanletix.sealedsouls.shield.ShieldDamageHandler;
import com.lanletix.sealedsouls.summon.SummonCommandManager;
import com.lanletix.sealedsouls.summon.SummonEventHandler;
import com.lanletix.sealedsouls.summon.SummonManager;
import com.lanletix.sealedsouls.team.TeamCommandManager;
import com.lanletix.sealedsouls.team.TeamManager;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@Mod(SealedSouls.MOD_ID)
public class SealedSouls {
    // Define mod id in a common place for everything to reference
    public static final String MOD_ID = "sealedsouls";
    // Directly reference a slf4j logger
    public static final Logger LOGGER = LogUtils.getLogger();

    public SealedSouls(IEventBus modEventBus, ModContainer modContainer) {
        // Register the commonSetup method for modloading
        modEventBus.addListener(this::commonSetup);

        // Register entities
        ModEntities.register(modEventBus);

        // Регистрируем команды через NeoForge.EVENT_BUS
        NeoForge.EVENT_BUS.addListener(CommandManager::register);
        NeoForge.EVENT_BUS.addListener(AccessoryCommandManager::register);
        NeoForge.EVENT_BUS.addListener(TeamCommandManager::register);
        NeoForge.EVENT_BUS.addListener(ClanCommandManager::register);

        // Регистрируем команды для системы уровней
        NeoForge.EVENT_BUS.addListener(LevelManager::register);

        // Регистрируем команды и обработчики событий для системы призывателя
        NeoForge.EVENT_BUS.addListener(SummonCommandManager::register);
        NeoForge.EVENT_BUS.register(SummonEventHandler.class);
        NeoForge.EVENT_BUS.register(SummonEffectHandler.class);

        // Регистрируем частицы
        ModParticles.register(modEventBus);

        // Регистрируем звуки
        ModSounds.register(modEventBus);

        // Регистрируем attachments
        ModAttachments.register(modEventBus);

        // Регистрируем предметы аксессуаров
        ModItems.register(modEventBus);

        // Регистрируем таб для Creative Mode
        ModCreativeTabs.register(modEventBus);

        // Регистрируем предметы персонажей
        ModCharacterItems.register(modEventBus);

        // Регистрируем Global Loot Modifiers
        ModLootModifiers.register(modEventBus);

        // Регистрируем предметы для торговцев
        TraderNpcItems.register(modEventBus);

        // Регистрируем Menu Types (для GUI)
        ModMenuTypes.register(modEventBus);

        // Регистрируем обработчик ударов по игроку со щитом
        NeoForge.EVENT_BUS.register(ShieldDamageHandler.class);

        // Регистрируем обработчик урона сокланов
        NeoForge.EVENT_BUS.register(ClanDamageHandler.class);

        // Регистрируем обработчик серверных тиков
        NeoForge.EVENT_BUS.register(ServerTickHandler.class);

        // Регистрируем обработчик Звёздной Эссенции
        NeoForge.EVENT_BUS.register(StarEssenceHandler.class);

        // Регистрируем обработчик тиков для статистики
        NeoForge.EVENT_BUS.register(PlayerStatsTickHandler.class);

        // Регистрируем обработчик приземления Ветрокрыла
        NeoForge.EVENT_BUS.register(WindwingFallHandler.class);

        // Регистрируем обработчики редкости предметов (крафт/лут)
        NeoForge.EVENT_BUS.register(com.lanletix.sealedsouls.gear.GearEventHandler.class);

        // Регистрируем обработчик входа/выхода игроков
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLoggedOut);

        // Register character abilities
        CharacterRegistry.register();

        // Register the configuration so it's automatically loaded
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);


        // Register ourselves for server and other game events we are interested in
        NeoForge.EVENT_BUS.register(this);

        // Регистрируем создание атрибутов для сущностей (через EntityAttributeCreationEvent)
        modEventBus.addListener((EntityAttributeCreationEvent event) -> {
            event.put(ModEntities.SUMMONED_ZOMBIE.get(), SummonedZombie.createAttributes().build());
            event.put(ModEntities.SUMMONED_SKELETON.get(), SummonedSkeleton.createAttributes().build());
            event.put(ModEntities.SUMMONED_HUSK.get(), SummonedHusk.createAttributes().build());
            event.put(ModEntities.ILLUSION_ENTITY.get(), IllusionEntity.createAttributes().build());
            event.put(ModEntities.TRADER_NPC.get(), TraderNpcEntity.createAttributes().build());
        });
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
        });
    }
    
    /**
     * Обработчик входа игрока на сервер.
     * Отправляет выбранного персонажа игрока всем игрокам, а самому игроку — его кулдауны и данные уровня.
     */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Применяем статы (очки выносливости) к атрибутам
            StatApplier.applyStats(player);

            // Disable updraft if it was active before logout
            WindwingAbilities.deactivateUpdraftOnLogin(player);

            // Используем PlayerCharacterData для получения выбранного характера
            PlayerCharacterData charData = PlayerCharacterData.get(player);
            String characterId = charData != null ? charData.getSelectedCharacter() : null;

            if (characterId != null && !characterId.isEmpty() && CharacterRegistry.hasCharacter(characterId)) {
                SyncCharacterPacket packet = new SyncCharacterPacket(player.getUUID(), characterId);

                // Отправляем всем игрокам
                for (ServerPlayer onlinePlayer : player.server.getPlayerList().getPlayers()) {
                    PacketDistributor.sendToPlayer(onlinePlayer, packet);
                }

                // Отправляем данные о кулдаунах для всех способностей персонажа
                com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
                if (character != null) {
                    for (com.lanletix.sealedsouls.character.Ability ability : character.getAbilities()) {
                        if (!ability.isPassive() && PlayerSessionData.isOnCooldown(player, ability.getId())) {
                            long endTick = PlayerSessionData.getCooldown(player, ability.getId());
                            PacketDistributor.sendToPlayer(player,
                                    new SyncCooldownPacket(ability.getId(), endTick));
                        }
                    }
                }
            }

            // Отправляем данные об уровне/статах игроку
            PlayerLevelData levelData = PlayerLevelData.get(player);
            if (levelData != null) {
                SyncLevelDataPacket syncPacket = new SyncLevelDataPacket(
                        player.getUUID(),
                        levelData.getStarEssence(),
                        levelData.getLevel(),
                        levelData.getAvailablePoints(),
                        levelData.getStats()
                );

                PacketDistributor.sendToPlayer(player, syncPacket);
            }

            // Синхронизируем аксессуары игрока
            AccessoryManager.sync(player);

            // Досинхронизируем редкость брони/оружия игрока при входе
            com.lanletix.sealedsouls.gear.GearEventHandler.backfillPlayer(player);

        }
    }

    /**
     * Обработчик выхода игрока с сервера.
     * Удаляет призванных существ, сохраняет данные игрока и очищает его состояние.
     */
    @SubscribeEvent
    public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Полностью удаляем всех призванных существ владельца
            removeAllSummons(player);

            // Disable updraft to prevent unwanted state on login
            WindwingAbilities.deactivateUpdraftOnLogin(player);

            PlayerCharacterData charData = PlayerCharacterData.get(player);
            if (charData != null) {
                charData.save();
            }

            PlayerLevelData levelData = PlayerLevelData.get(player);
            if (levelData != null) {
                levelData.save();
            }

            PlayerStatsTickHandler.resetPlayerData(player);

            // Очищаем данные игрока в системе команд
            TeamManager.onPlayerLoggedOut(player.getUUID());

        // Очищаем данные способностей Рыцаря Кошмаров
        com.lanletix.sealedsouls.character.DreadknightAbilities.onPlayerLoggedOut(player.getUUID());
        
        // Очищаем данные способностей Вечной Весны
        com.lanletix.sealedsouls.character.LifebloomAbilities.onPlayerLoggedOut(player.getUUID());
        }
    }

    /**
     * Восстанавливает HP и ману игрока после респавна.
     * Вызывается из события PlayerRespawnEvent.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Переприменяем статы после возвращения
            StatApplier.applyStats(player);
            // Восстанавливаем ману и HP до максимума
            player.setHealth(player.getMaxHealth());
            PlayerStatsData.setCurrentMana(player, PlayerStatsData.getMaxMana(player));

            LOGGER.info("Player {} respawned, stats reapplied", player.getName().getString());
        }
    }

    /**
     * Полностью удаляет всех призванных существ игрока из мира.
     * Используется при выходе игрока из игры.
     * 
     * @param player Игрок, чьи призывники нужно удалить
     */
    private void removeAllSummons(ServerPlayer player) {
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        net.minecraft.world.phys.Vec3 center = player.position();
        double range = 128.0; // Радиус поиска
        
        // Удаляем призывников из SummonManager
        SummonManager.clearSummons(player);
        
        // Находим и удаляем все сущности-призывники в радиусе
        net.minecraft.world.phys.AABB bounds = net.minecraft.world.phys.AABB.ofSize(
            center, range * 2, range * 2, range * 2);
        
        List<net.minecraft.world.entity.LivingEntity> allSummons = new ArrayList<>();
        allSummons.addAll(level.getEntitiesOfClass(com.lanletix.sealedsouls.entity.SummonedZombie.class, bounds));
        allSummons.addAll(level.getEntitiesOfClass(com.lanletix.sealedsouls.entity.SummonedSkeleton.class, bounds));
        allSummons.addAll(level.getEntitiesOfClass(com.lanletix.sealedsouls.entity.SummonedHusk.class, bounds));
        allSummons.addAll(level.getEntitiesOfClass(com.lanletix.sealedsouls.entity.IllusionEntity.class, bounds));
        
        int removed = 0;
        for (net.minecraft.world.entity.LivingEntity entity : allSummons) {
            if (!entity.isAlive()) continue;
            
            java.util.UUID ownerUUID = null;
            
            if (entity instanceof com.lanletix.sealedsouls.entity.SummonedZombie zombie) {
                ownerUUID = zombie.getOwnerUUID();
            } else if (entity instanceof com.lanletix.sealedsouls.entity.SummonedSkeleton skeleton) {
                ownerUUID = skeleton.getOwnerUUID();
            } else if (entity instanceof com.lanletix.sealedsouls.entity.SummonedHusk husk) {
                ownerUUID = husk.getOwnerUUID();
            } else if (entity instanceof com.lanletix.sealedsouls.entity.IllusionEntity illusion) {
                ownerUUID = illusion.getOwnerUUID();
            }
            
            // Если это призывник нашего владельца - удаляем полностью
            if (ownerUUID != null && ownerUUID.equals(player.getUUID())) {
                entity.remove(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                removed++;
            }
        }
        
        if (removed > 0) {
            LOGGER.info("🗑️ Removed {} summons from world for player {}", removed, player.getName().getString());
        }
    }
}
