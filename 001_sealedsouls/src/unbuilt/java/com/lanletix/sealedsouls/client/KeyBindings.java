/*
 * Registers the mod's key mappings and turns key presses into client actions on every tick. Three
 * keys open or toggle screens. Seven ability keys map to slots whose ability ids are rebuilt
 * whenever the player's character id changes, and a rising-edge check sends one use-ability packet
 * to the server per press. The keyStates and currentAbilityIds arrays are indexed in the same
 * order as KEY_MAPPINGS.
 */
package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.client.gui.EquipmentScreen;
import com.lanletix.sealedsouls.client.gui.LevelUpScreen;
import com.lanletix.sealedsouls.client.gui.SummonWheelMenu;
import com.lanletix.sealedsouls.network.UseAbilityPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class KeyBindings {

  /**
   * A shared category groups all of these mappings together in the controls list.
   */
  public static final String KEY_CATEGORY = "key.sealedsouls.category";

  /**
   * The IN_GAME context means the mapping is active only while no GUI screen is open. Each mapping
   * starts on a default keyboard key that the player can rebind.
   */
  public static KeyMapping KEY_ABILITY_1 = new KeyMapping(
      "key.sealedsouls.ability_1",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_X,
      KEY_CATEGORY);

  public static KeyMapping KEY_ABILITY_2 = new KeyMapping(
      "key.sealedsouls.ability_2",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_C,
      KEY_CATEGORY);

  public static KeyMapping KEY_ABILITY_3 = new KeyMapping(
      "key.sealedsouls.ability_3",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_V,
      KEY_CATEGORY);

  public static KeyMapping KEY_ABILITY_4 = new KeyMapping(
      "key.sealedsouls.ability_4",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_G,
      KEY_CATEGORY);

  public static KeyMapping KEY_ABILITY_5 = new KeyMapping(
      "key.sealedsouls.ability_5",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_B,
      KEY_CATEGORY);

  public static KeyMapping KEY_ABILITY_6 = new KeyMapping(
      "key.sealedsouls.ability_6",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_R,
      KEY_CATEGORY);

  public static KeyMapping KEY_ABILITY_ULTIMATE = new KeyMapping(
      "key.sealedsouls.ability_ultimate",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_Z,
      KEY_CATEGORY);

  public static KeyMapping KEY_LEVEL_UP = new KeyMapping(
      "key.sealedsouls.level_up",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_K,
      KEY_CATEGORY);

  public static KeyMapping KEY_SUMMON_MENU = new KeyMapping(
      "key.sealedsouls.summon_menu",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_Y,
      KEY_CATEGORY);

  public static KeyMapping KEY_EQUIPMENT = new KeyMapping(
      "key.sealedsouls.equipment",
      KeyConflictContext.IN_GAME,
      InputConstants.Type.KEYSYM,
      GLFW.GLFW_KEY_N,
      KEY_CATEGORY);

  /**
   * This order defines the slot indices: entries 0 to 5 are the regular ability keys and entry 6
   * is the ultimate. The array must stay at length 7 to match the two arrays below.
   */
  private static final KeyMapping[] KEY_MAPPINGS = {
      KEY_ABILITY_1, KEY_ABILITY_2, KEY_ABILITY_3,
      KEY_ABILITY_4, KEY_ABILITY_5, KEY_ABILITY_6,
      KEY_ABILITY_ULTIMATE
  };

  /**
   * Holds the down state of each slot from the previous tick, which is used to detect a new press.
   */
  private static boolean[] keyStates = new boolean[7];

  /**
   * Holds the ability id for each slot of the current character; a null entry means that key does
   * nothing.
   */
  private static String[] currentAbilityIds = new String[7];

  /**
   * Stores the character id the slot table was last built for; it is compared every tick to detect
   * a change.
   */
  private static String lastCharacterId = null;

  @SubscribeEvent
  public static void registerKeys(RegisterKeyMappingsEvent event) {
    // KEY_MAPPINGS holds only the seven ability keys, so the three screen keys are registered
    // separately below.
    for (KeyMapping key : KEY_MAPPINGS) {
      event.register(key);
    }
    event.register(KEY_LEVEL_UP);
    event.register(KEY_SUMMON_MENU);
    event.register(KEY_EQUIPMENT);
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Pre event) {
    Minecraft mc = Minecraft.getInstance();
    // Without a player nothing is processed, and clicks made during that time stay queued.
    if (mc.player == null)
      return;

    if (KEY_LEVEL_UP.consumeClick()) {
      // Pressing the key while the level-up screen is already open does nothing; it does not close
      // the screen.
      if (!(mc.screen instanceof LevelUpScreen)) {
        mc.setScreen(new LevelUpScreen());
      }
    }

    if (KEY_EQUIPMENT.consumeClick()) {
      // Closes the equipment screen if it is open, and opens it only when no other screen is
      // showing.
      if (mc.screen instanceof EquipmentScreen) {
        mc.setScreen(null);
      } else if (mc.screen == null) {
        mc.setScreen(new EquipmentScreen());
      }
    }

    if (KEY_SUMMON_MENU.consumeClick()) {
      // Unlike the equipment key, this key opens the summon wheel in place of any other open
      // screen.
      if (mc.screen instanceof SummonWheelMenu) {
        mc.setScreen(null);
      } else {
        mc.setScreen(new SummonWheelMenu());
      }
    }

    String currentCharacterId = ClientCharacterData.getCharacter(mc.player.getUUID());
    // Slots are rebuilt only when the id changes, such as on a character switch, not on every
    // tick.
    if (currentCharacterId != null && !currentCharacterId.equals(lastCharacterId)) {
      updateAbilityIds(mc, currentCharacterId);
      lastCharacterId = currentCharacterId;
    }

    // Losing the character clears every slot, so old ability ids can no longer be sent.
    if (currentCharacterId == null && lastCharacterId != null) {
      for (int i = 0; i < currentAbilityIds.length; i++) {
        currentAbilityIds[i] = null;
      }
      lastCharacterId = null;
    }

    // Runs even with no character. Null slots still update their key state, so no press edge is
    // lost.
    for (int i = 0; i < KEY_MAPPINGS.length; i++) {
      checkAndSendAbility(mc, KEY_MAPPINGS[i], i);
    }
  }

  /**
   * Passive abilities get no slot. The first six non-ultimate active abilities fill slots 0 to 5
   * in the character's listed order, and any extra ones are dropped. For example, actives A and B,
   * a passive P and an ultimate U give the slots A, B, null, null, null, null, U.
   */
  private static void updateAbilityIds(Minecraft mc, String characterId) {
    // Also covers an empty-string id, which the tick handler passes through because it checks only
    // for null.
    if (characterId == null || characterId.isEmpty()) {
      for (int i = 0; i < currentAbilityIds.length; i++) {
        currentAbilityIds[i] = null;
      }
      return;
    }

    com.lanletix.sealedsouls.character.Character character = CharacterRegistry
        .getCharacter(characterId);

    // An id the registry does not know leaves all slots empty.
    if (character == null) {
      for (int i = 0; i < currentAbilityIds.length; i++) {
        currentAbilityIds[i] = null;
      }
      return;
    }

    List<Ability> activeAbilities = new ArrayList<>();
    Ability ultimateAbility = null;

    for (Ability ability : character.getAbilities()) {
      if (ability.isPassive())
        continue;

      if (ability.isUltimate()) {
        // If several abilities are marked ultimate, the last one in the list wins.
        ultimateAbility = ability;
      } else {
        activeAbilities.add(ability);
      }
    }

    for (int i = 0; i < 6; i++) {
      if (i < activeAbilities.size()) {
        currentAbilityIds[i] = activeAbilities.get(i).getId();
      } else {
        currentAbilityIds[i] = null;
      }
    }

    // Without an ultimate, the ultimate key falls back to the last active ability
    if (ultimateAbility != null) {
      currentAbilityIds[6] = ultimateAbility.getId();
    } else {
      if (!activeAbilities.isEmpty()) {
        currentAbilityIds[6] = activeAbilities.get(activeAbilities.size() - 1).getId();
      } else {
        currentAbilityIds[6] = null;
      }
    }
  }

  private static void checkAndSendAbility(Minecraft mc, KeyMapping key, int slotIndex) {
    // Acts only on the change from up to down, so holding a key sends a single packet. The state
    // is stored even when no packet is sent, so a release is always recorded.
    boolean isPressed = key.isDown();
    boolean wasPressed = keyStates[slotIndex];

    if (isPressed && !wasPressed) {
      String abilityId = currentAbilityIds[slotIndex];
      if (abilityId != null && !abilityId.isEmpty()) {
        // The server receives only the ability id.
        PacketDistributor.sendToServer(new UseAbilityPacket(abilityId));
      }
    }

    keyStates[slotIndex] = isPressed;
  }
}
