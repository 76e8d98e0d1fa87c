// Stand-in for Minecraft 1.21.1: game options with the vanilla key mappings
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping keyDown = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping keyRight = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341, "key.categories.movement");
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping keyDrop = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping keyTogglePerspective = new KeyMapping("key.togglePerspective", 294, "key.categories.misc");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /**
     * Only these 23 mappings; vanilla's array also holds screenshot, fullscreen and more.
     */
    public final KeyMapping[] keyMappings;

    public boolean hideGui;
    /**
     * A plain field, not tied to guiScale(); vanilla keeps the scale only in that option.
     */
    public int guiScale = 4;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    /**
     * Starts at 4; vanilla's default is 0, meaning automatic.
     */
    private final OptionInstance<Integer> guiScaleOption = new OptionInstance<>(4);

    /**
     * Loads no saved options file, unlike vanilla.
     */
    public Options() {
        for (int i = 0; i < 9; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
        java.util.List<KeyMapping> all = new java.util.ArrayList<>(java.util.List.of(keyUp, keyLeft, keyDown, keyRight,
                keyJump, keyShift, keySprint, keyInventory, keyDrop, keyChat, keyAttack, keyUse, keyPickItem,
                keyTogglePerspective));
        all.addAll(java.util.Arrays.asList(keyHotbarSlots));
        keyMappings = all.toArray(new KeyMapping[0]);
    }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { this.cameraType = type; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }

    public OptionInstance<Double> sensitivity() { return sensitivity; }

    public OptionInstance<Integer> guiScale() { return guiScaleOption; }
}
