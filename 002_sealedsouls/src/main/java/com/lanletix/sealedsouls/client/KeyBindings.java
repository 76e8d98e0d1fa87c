package com.lanletix.sealedsouls.client;

import com.lanletix.sealedsouls.character.Ability;
import com.lanletix.sealedsouls.character.AbilityForms;
import com.lanletix.sealedsouls.character.CharacterRegistry;
import com.lanletix.sealedsouls.client.gui.EquipmentScreen;
import com.lanletix.sealedsouls.client.gui.LevelUpScreen;
import com.lanletix.sealedsouls.client.gui.ModHubScreen;
import com.lanletix.sealedsouls.client.gui.SummonWheelMenu;
import com.lanletix.sealedsouls.network.GravityBuoyReleasePacket;
import com.lanletix.sealedsouls.network.GripReleasePacket;
import com.lanletix.sealedsouls.network.KatanaAbilityPacket;
import com.lanletix.sealedsouls.network.SwarmShardReleasePacket;
import com.lanletix.sealedsouls.network.SymbioteFormPacket;
import com.lanletix.sealedsouls.network.SyncTogglesPacket;
import com.lanletix.sealedsouls.network.UseAbilityPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "sealedsouls", value = Dist.CLIENT)
public class KeyBindings {

    public static final String KEY_CATEGORY = "key.sealedsouls.category";

    // ---- Ability hotbar keys (slots 0-6) ----
    public static KeyMapping KEY_ABILITY_1 = new KeyMapping("key.sealedsouls.ability_1", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, KEY_CATEGORY);

    public static KeyMapping KEY_ABILITY_2 = new KeyMapping("key.sealedsouls.ability_2", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, KEY_CATEGORY);

    public static KeyMapping KEY_ABILITY_3 = new KeyMapping("key.sealedsouls.ability_3", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, KEY_CATEGORY);

    public static KeyMapping KEY_ABILITY_4 = new KeyMapping("key.sealedsouls.ability_4", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, KEY_CATEGORY);

    public static KeyMapping KEY_ABILITY_5 = new KeyMapping("key.sealedsouls.ability_5", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, KEY_CATEGORY);

    public static KeyMapping KEY_ABILITY_6 = new KeyMapping("key.sealedsouls.ability_6", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, KEY_CATEGORY);

    public static KeyMapping KEY_ABILITY_ULTIMATE = new KeyMapping("key.sealedsouls.ability_ultimate", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, KEY_CATEGORY);

    // ---- Level-up & menus ----
    public static KeyMapping KEY_LEVEL_UP = new KeyMapping("key.sealedsouls.level_up", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KEY_CATEGORY);

    public static KeyMapping KEY_SUMMON_MENU = new KeyMapping("key.sealedsouls.summon_menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Y, KEY_CATEGORY);

    public static KeyMapping KEY_EQUIPMENT = new KeyMapping("key.sealedsouls.equipment", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, KEY_CATEGORY);

    public static KeyMapping KEY_HUB = new KeyMapping("key.sealedsouls.hub", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, KEY_CATEGORY);

    // ---- Katana (Yasei) ----
    // Mouse button 5: hold for Wind Petal Form, release to end it.
    public static KeyMapping KEY_KATANA_PETAL_FORM = new KeyMapping("key.sealedsouls.katana_petal_form",
            KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_5, KEY_CATEGORY);

    public static KeyMapping KEY_KATANA_PARRY = new KeyMapping("key.sealedsouls.katana_parry",
            KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_4, KEY_CATEGORY);

    public static KeyMapping KEY_KATANA_ULTIMATE = new KeyMapping("key.sealedsouls.katana_ultimate",
            KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, KEY_CATEGORY);

    /**
     * Static fields initialise in source order. These arrays must stay below the mappings they
     * list, or they would hold nulls.
     */
    private static final KeyMapping[] KATANA_KEYS = {
            KEY_KATANA_PETAL_FORM, KEY_KATANA_PARRY, KEY_KATANA_ULTIMATE
    };

    // All 7 mana ability keys
    private static final KeyMapping[] KEY_MAPPINGS = {
            KEY_ABILITY_1, KEY_ABILITY_2, KEY_ABILITY_3, KEY_ABILITY_4,
            KEY_ABILITY_5, KEY_ABILITY_6, KEY_ABILITY_ULTIMATE
    };

    /**
     * All per-slot arrays are indexed like KEY_MAPPINGS: 0-5 for the ability keys and 6 for the
     * ultimate key.
     */
    private static boolean[] keyStates = new boolean[7];
    /**
     * So we don't snap toggles back over a local toggle while the server's state
     * is still catching up. Holds the local game-time tick at which the toggle was
     * last flipped, per slot.
     */
    private static final long[] localToggleTick = new long[7];
    /**
     * Grace window in game ticks, about 1.5 seconds at 20 ticks per second. For example, a slot
     * flipped locally at tick 1000 ignores server masks until tick 1030, when now minus 1000 is no
     * longer below 30.
     */
    private static final long TOGGLE_CONFIRM_GRACE = 30L;
    private static String[] currentAbilityIds = new String[7];
    // Client-side toggle state: true = toggle ability is active
    private static boolean[] toggledOn = new boolean[7];
    // Track last character id to detect changes
    private static String lastCharacterId = null;
    // Local edge-detection for the Yasei petal-form hold.
    private static boolean katanaPetalHeld = false;

    /**
     * Every mapping declared above has to be registered here to receive input; KEY_MAPPINGS and
     * KATANA_KEYS cover the ability keys.
     */
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : KEY_MAPPINGS) {
            event.register(key);
        }
        for (KeyMapping key : KATANA_KEYS) {
            event.register(key);
        }
        event.register(KEY_LEVEL_UP);
        event.register(KEY_SUMMON_MENU);
        event.register(KEY_EQUIPMENT);
        event.register(KEY_HUB);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a player nothing runs, not even the click draining below.
        if (mc.player == null) return;

        // During the Isolde cinematic, drain every key consumer so presses made while
        // it is on screen don't pile up and fire the moment it ends.
        if (IsoldeCinematic.isActive()) {
            // Hotbar slots fire on isDown edges, not queued clicks. A key pressed during the
            // cinematic and still held when it ends fires then, because keyStates was not updated
            // meanwhile.
            for (KeyMapping key : KEY_MAPPINGS) {
                while (key.consumeClick()) { }
            }
            for (KeyMapping key : KATANA_KEYS) {
                while (key.consumeClick()) { }
            }
            return;
        }

        // ---- Katana Yasei petal-form hold (Wind Petal Form) ----
        // Send the press and release edges to the server.
        boolean petalHeld = KEY_KATANA_PETAL_FORM.isDown();
        // Sends exactly one packet per edge. The cinematic return skips this block, so a release
        // made during the cinematic is sent once it ends.
        if (petalHeld != katanaPetalHeld) {
            katanaPetalHeld = petalHeld;
            PacketDistributor.sendToServer(new KatanaAbilityPacket(petalHeld ? "petal_press" : "petal_release"));
        }
        // Parry (Guard Divine) — fire on press, server resolves the rest.
        while (KEY_KATANA_PARRY.consumeClick()) {
            PacketDistributor.sendToServer(new KatanaAbilityPacket("parry"));
        }
        // Ultimate (Turn of the Wheel) — fire on press.
        while (KEY_KATANA_ULTIMATE.consumeClick()) {
            PacketDistributor.sendToServer(new KatanaAbilityPacket("ultimate"));
        }

        // Level-up keybind
        if (KEY_LEVEL_UP.consumeClick()) {
            // The second argument true shows the message on the action bar instead of in chat.
            if (!ClientRules.playerLeveling()) {
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.translatable("message.sealedsouls.leveling_disabled"), true);
                }
            } else if (!(mc.screen instanceof LevelUpScreen)) {
                mc.setScreen(new LevelUpScreen());
            }
        }

        // Equipment screen toggle
        if (KEY_EQUIPMENT.consumeClick()) {
            // Equipment and hub open only when no other screen is up. The summon wheel below
            // replaces whatever screen is open.
            if (mc.screen instanceof EquipmentScreen) {
                mc.setScreen(null);
            } else if (mc.screen == null) {
                mc.setScreen(new EquipmentScreen());
            }
        }
        if (KEY_HUB.consumeClick()) {
            if (mc.screen instanceof ModHubScreen) {
                mc.setScreen(null);
            } else if (mc.screen == null) {
                mc.setScreen(new ModHubScreen());
            }
        }

        // Summon wheel menu
        if (KEY_SUMMON_MENU.consumeClick()) {
            if (mc.screen instanceof SummonWheelMenu) {
                mc.setScreen(null);
            } else {
                mc.setScreen(new SummonWheelMenu());
            }
        }

        // Detect character change and update ability slots + reset hold states + toggle states
        String currentCharacterId = ClientCharacterData.getCharacter(mc.player.getUUID());
        if (currentCharacterId != null && !currentCharacterId.equals(lastCharacterId)) {
            // Toggles are reset before slots are remapped, so flags from the old character never
            // attach to the new ability ids.
            resetToggles();
            updateAbilityIds(mc, currentCharacterId);
            lastCharacterId = currentCharacterId;
        }
        // Losing the character empties every slot, so no key sends an ability until a character is
        // set again.
        if (currentCharacterId == null && lastCharacterId != null) {
            for (int i = 0; i < currentAbilityIds.length; i++) currentAbilityIds[i] = null;
            resetToggles();
            lastCharacterId = null;
        }

        // Runs after the character check, so a press in the same tick as a character change uses
        // the new slot ids.
        for (int i = 0; i < KEY_MAPPINGS.length; i++) {
            checkAndSendAbility(mc, KEY_MAPPINGS[i], i);
        }
    }

    /** Clears every per-slot toggle flag and key state (used on character change and logout). */
    private static void resetToggles() {
        Arrays.fill(toggledOn, false);
        // Clearing keyStates means a key held across a character change sends no release packet
        // for the old ability. If the key is still down, it fires a fresh press for the new slot
        // on the next check.
        Arrays.fill(keyStates, false);
    }

    /**
     * Drop the per-session toggle state when the local player leaves the world,
     * so a returning player doesn't start with stale toggles.
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        resetToggles();
        lastCharacterId = null;
        Arrays.fill(currentAbilityIds, null);
    }

    private static void updateAbilityIds(Minecraft mc, String characterId) {
        // Null, empty or unregistered character ids leave all seven slots empty.
        if (characterId == null || characterId.isEmpty()) {
            for (int i = 0; i < currentAbilityIds.length; i++) currentAbilityIds[i] = null;
            return;
        }
        com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) {
            for (int i = 0; i < currentAbilityIds.length; i++) currentAbilityIds[i] = null;
            return;
        }

        List<Ability> activeAbilities = new ArrayList<>();
        Ability ultimateAbility = null;
        for (Ability ability : character.getAbilities()) {
            // Alt-form abilities never go on a hotbar key
            if (AbilityForms.isAlt(ability.getId())) continue;
            if (ability.isPassive()) continue;
            if (ability.isUltimate()) {
                ultimateAbility = ability;
                continue;
            }
            activeAbilities.add(ability);
        }

        // Slots 0-5 take the first six non-alt, non-passive, non-ultimate abilities in
        // getAbilities order. Any extras get no key of their own.
        for (int i = 0; i < 6; i++) {
            if (i < activeAbilities.size()) {
                currentAbilityIds[i] = activeAbilities.get(i).getId();
            } else {
                currentAbilityIds[i] = null;
            }
        }

        // With no ultimate, slot 6 repeats the last active ability. For example, actives A, B, C
        // give slots 0-2 = A, B, C and slot 6 = C. With eight actives, slot 6 gets the eighth,
        // which no other key holds. If several abilities are ultimate, the last one wins.
        if (ultimateAbility != null) {
            currentAbilityIds[6] = ultimateAbility.getId();
        } else if (!activeAbilities.isEmpty()) {
            currentAbilityIds[6] = activeAbilities.get(activeAbilities.size() - 1).getId();
        } else {
            currentAbilityIds[6] = null;
        }
    }

    private static void checkAndSendAbility(Minecraft mc, KeyMapping key, int index) {
        boolean isPressed = key.isDown();
        boolean wasPressed = keyStates[index];

        if (isPressed && !wasPressed) {
            String abilityId = currentAbilityIds[index];
            // Shift turns a Symbiote Sweep press into a form packet. abilityId is nulled, so no
            // UseAbilityPacket is sent for the same press.
            if ("symbiote_sweep".equals(abilityId) && mc.player != null && mc.player.input.shiftKeyDown) {
                PacketDistributor.sendToServer(new SymbioteFormPacket(1)); // DASH
                abilityId = null;
            }
            if (abilityId != null && !abilityId.isEmpty()) {
                // While in an alt form, check the form's resolved ability id
                // instead of the base one.
                String effectiveId = mc.player == null ? abilityId :
                        AbilityForms.resolveId(abilityId,
                                ClientCharacterData.isAltForm(mc.player.getUUID()));

                // A press that can't activate (on cooldown or short on mana)
                // shakes the HUD icon. Toggling off bypasses this check.
                if (!toggledOn[index] && !canActivateToggleAbility(mc, effectiveId)) {
                    AbilityHud.shake(abilityId);
                }
                // Carry the held direction along, normalised to -1/0/+1.
                Input in = mc.player != null ? mc.player.input : null;
                // Opposite keys held together cancel to 0. Up gives +1 forward, right gives +1
                // right.
                byte fwd = in == null ? 0 : (byte) (in.up == in.down ? 0 : (in.up ? 1 : -1));
                byte right = in == null ? 0 : (byte) (in.left == in.right ? 0 : (in.right ? 1 : -1));
                PacketDistributor.sendToServer(new UseAbilityPacket(abilityId, fwd, right));
            }
        }

        // Release edge, matched against the slot's current id. keyStates is written only at the
        // end, so both edge blocks in one call see the same transition.
        if (!isPressed && wasPressed) {
            String abilityId = currentAbilityIds[index];
            // Release packets for abilities that act on key release.
            if ("raise_dead".equals(abilityId) || "summon_skeleton".equals(abilityId)) {
                PacketDistributor.sendToServer(new GravityBuoyReleasePacket());
            }
            if ("sakura_grip".equals(abilityId)) {
                PacketDistributor.sendToServer(new GripReleasePacket());
            }
            if ("symbiote_grab".equals(abilityId)) {
                PacketDistributor.sendToServer(new SymbioteFormPacket(2)); // GRAB
            }
            if ("swarm_shard".equals(abilityId)) {
                PacketDistributor.sendToServer(new SwarmShardReleasePacket());
            }
        }

        // Toggle keys: press once to start, press again to cancel. The local flag
        // flips so the HUD is accurate immediately.
        if (isPressed && !wasPressed) {
            String abilityId = currentAbilityIds[index];
            if ("gravity_buoy".equals(abilityId) || "constellation_strike".equals(abilityId)
                    || "constellation".equals(abilityId) || "toad_shield".equals(abilityId)
                    || "updraft".equals(abilityId) || "hellish_breath".equals(abilityId)
                    || "petal_vortex".equals(abilityId) || "swarm_delay".equals(abilityId)) {
                // Turning on only flips the local flag when the ability can activate
                // (mana / cooldown); cancelling always goes through.
                if (toggledOn[index]) {
                    toggledOn[index] = false;
                } else if (canActivateToggleAbility(mc, abilityId)) {
                    toggledOn[index] = true;
                }
                localToggleTick[index] = mc.level != null ? mc.level.getGameTime() : 0L;
            }
        }

        keyStates[index] = isPressed;
    }

    /**
     * Accept the server's authoritative toggle mask, one bit per entry of
     * {@link SyncTogglesPacket#IDS}. Slots toggled locally within
     * {@link #TOGGLE_CONFIRM_GRACE} ticks are skipped to avoid flicker over the
     * local flip.
     */
    public static void applyServerToggles(int mask) {
        Minecraft mc = Minecraft.getInstance();
        long now = mc.level != null ? mc.level.getGameTime() : 0L;
        String[] ids = SyncTogglesPacket.IDS;
        for (int slot = 0; slot < currentAbilityIds.length; slot++) {
            // localToggleTick starts at 0, so while game time (or 0 with no level) is under 30,
            // every slot is skipped. A slot is also skipped after any local press of a toggle key,
            // including one refused for mana or cooldown.
            if (now - localToggleTick[slot] < TOGGLE_CONFIRM_GRACE) continue;
            for (int bit = 0; bit < ids.length; bit++) {
                if (ids[bit].equals(currentAbilityIds[slot])) {
                    // Bit n of the mask belongs to IDS[n]. An int mask has room for only 32
                    // entries, so IDS must stay within that to map one to one. Slots whose id is
                    // not in IDS keep their local flag.
                    toggledOn[slot] = (mask & (1 << bit)) != 0;
                }
            }
        }
    }

    /**
     * Whether pressing an ability right now should actually fire it: not on
     * cooldown, and able to cover the final mana cost. Anything we can't resolve
     * locally is allowed through.
     */
    private static boolean canActivateToggleAbility(Minecraft mc, String abilityId) {
        // Unresolvable cases (no player, character or ability) return true. Cooldown is checked
        // first, before any character lookup. A final cost of 0 or less always passes, and the
        // first ability with a matching id decides.
        if (mc.player == null) return true;
        UUID uuid = mc.player.getUUID();
        long gameTime = mc.level != null ? mc.level.getGameTime() : 0L;
        if (ClientCharacterData.isOnCooldown(uuid, abilityId, gameTime)) return false;
        String characterId = ClientCharacterData.getCharacter(uuid);
        if (characterId == null) return true;
        com.lanletix.sealedsouls.character.Character character = CharacterRegistry.getCharacter(characterId);
        if (character == null) return true;
        for (Ability ability : character.getAbilities()) {
            if (ability.getId().equals(abilityId)) {
                int cost = ClientCharacterData.finalManaCost(ability.getManaCost());
                return cost <= 0 || ClientCharacterData.getCurrentMana(uuid) >= cost;
            }
        }
        return true;
    }

    /** Check if the Gravity Buoy toggle is active. */
    public static boolean isGravityBuoyKeyHeld() {
        // Returns the flag of the lowest slot holding the id. When slot 6 duplicates an earlier
        // slot, a toggle flipped through slot 6 is not what this reports. The getters below follow
        // the same rule.
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("gravity_buoy".equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Check if the Constellation Strike circle is summoned (toggle). */
    public static boolean isCircleKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("constellation_strike".equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Check if the Constellation toggle is active. */
    public static boolean isConstellationKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("constellation".equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Check if the Toad Shield key toggle is active. */
    public static boolean isToadShieldKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("toad_shield".equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Check if the Windwing Updraft toggle is active. */
    public static boolean isWindwingUpdraftKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("updraft".equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Whether {@code abilityId} is currently toggled on in the local hotbar. */
    public static boolean isAbilityToggledOn(String abilityId) {
        if (abilityId == null) return false;
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if (abilityId.equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Check if the Vulcan Breath toggle is active. */
    public static boolean isVulcanBreathKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("hellish_breath".equals(currentAbilityIds[i])) return toggledOn[i];
        }
        return false;
    }

    /** Check if the Swarm Shard key is held. */
    public static boolean isSwarmShardKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            // Hold abilities read the live key state, not toggledOn, so the answer follows the
            // physical key.
            if ("swarm_shard".equals(currentAbilityIds[i]) && KEY_MAPPINGS[i].isDown()) {
                return true;
            }
        }
        return false;
    }

    /** Check if the Sakura Grip key is held. */
    public static boolean isSakuraGripKeyHeld() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if ("sakura_grip".equals(currentAbilityIds[i]) && KEY_MAPPINGS[i].isDown()) {
                return true;
            }
        }
        return false;
    }

    /** True while a Raise Dead / Summon Skeleton key is held down. */
    public static boolean isCorpseLordSummonAiming() {
        for (int i = 0; i < currentAbilityIds.length; i++) {
            if (("raise_dead".equals(currentAbilityIds[i]) || "summon_skeleton".equals(currentAbilityIds[i]))
                    && KEY_MAPPINGS[i].isDown()) {
                return true;
            }
        }
        return false;
    }
}
