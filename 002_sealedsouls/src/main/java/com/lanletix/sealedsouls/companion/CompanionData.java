package com.lanletix.sealedsouls.companion;

import com.lanletix.sealedsouls.ModAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player companion roster, backed by a {@link ModAttachments#COMPANIONS} {@link CompoundTag} with this shape:
 * <pre>{@code
 * {
 *   active:  "fox_spirit",        // first granted type if none was active
 *   respawnAt: <gameTick>,        // respawn time after a companion death (0 = none)
 *   hidden:  false,               // hidden flag
 *   owned: {
 *     fox_spirit: { xp: 0, lvl: 3, name: "Ember" },
 *   }
 * }
 * }</pre>
 * One progression system covers every companion: a flat XP curve with {@link #xpToNext} XP per level and a hard
 * {@link #MAX_LEVEL}. Stats scale linearly per level by each type's {@link CompanionType} curve.
 */
public final class CompanionData {

    /** Hard level ceiling for all companions. */
    public static final int MAX_LEVEL = 30;

    private CompanionData() {}

    /** XP required to advance from {@code level} to {@code level + 1} — identical across all types. */
    public static int xpToNext(int level) {
        return 20 * level;
    }

    // --- attachment accessors ----------------------------------------------------------------

    private static CompoundTag root(Player p) {
        return p.getData(ModAttachments.COMPANIONS.get());
    }

    private static CompoundTag owned(Player p) {
        CompoundTag root = root(p);
        if (!root.contains("owned")) root.put("owned", new CompoundTag());
        return root.getCompound("owned");
    }

    // --- ownership ---------------------------------------------------------------------------

    public static boolean owns(Player p, CompanionType type) {
        return owned(p).contains(type.id);
    }

    public static List<CompanionType> ownedList(Player p) {
        List<CompanionType> out = new ArrayList<>();
        for (CompanionType t : CompanionType.values()) if (owns(p, t)) out.add(t);
        return out;
    }

    public static boolean hasAny(Player p) {
        return !owned(p).isEmpty();
    }

    /** Grants a companion at level 1 (no-op if already owned). Also makes it active if none. */
    public static void give(Player p, CompanionType type) {
        CompoundTag owned = owned(p);
        if (!owned.contains(type.id)) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("lvl", 1);
            entry.putInt("xp", 0);
            owned.put(type.id, entry);
        }
        if (getActive(p) == null) setActive(p, type);
    }

    // --- active companion --------------------------------------------------------------------

    public static CompanionType getActive(Player p) {
        CompanionType t = CompanionType.byId(root(p).getString("active"));
        return (t != null && owns(p, t)) ? t : null;
    }

    public static void setActive(Player p, CompanionType type) {
        root(p).putString("active", type == null ? "" : type.id);
    }

    // --- per-companion progression -----------------------------------------------------------

    private static CompoundTag entry(Player p, CompanionType type) {
        return owned(p).getCompound(type.id);
    }

    public static int level(Player p, CompanionType type) {
        return Math.max(1, entry(p, type).getInt("lvl"));
    }

    public static int xp(Player p, CompanionType type) {
        return entry(p, type).getInt("xp");
    }

    /** Player-chosen name, or empty for the type's default. */
    public static String name(Player p, CompanionType type) {
        return entry(p, type).getString("name");
    }

    public static void setName(Player p, CompanionType type, String name) {
        if (owns(p, type)) entry(p, type).putString("name", name == null ? "" : name);
    }

    /**
     * Adds companion XP, leveling up (possibly several times) at the flat {@link #xpToNext} curve, clamped at
     * {@link #MAX_LEVEL} — XP earned at max level is discarded so the bar sits empty at the cap.
     *
     * @return {@code true} if the companion leveled up
     */
    public static boolean addXp(Player p, CompanionType type, int amount) {
        if (!owns(p, type) || amount <= 0) return false;
        CompoundTag e = entry(p, type);
        int level = Math.max(1, e.getInt("lvl"));
        if (level >= MAX_LEVEL) return false;
        int xp = e.getInt("xp") + amount;
        boolean leveled = false;
        while (level < MAX_LEVEL && xp >= xpToNext(level)) {
            xp -= xpToNext(level);
            level++;
            leveled = true;
        }
        if (level >= MAX_LEVEL) xp = 0;
        e.putInt("lvl", level);
        e.putInt("xp", xp);
        return leveled;
    }

    // --- hidden state ------------------------------------------------------------------------

    public static boolean hidden(Player p) {
        return root(p).getBoolean("hidden");
    }

    public static void setHidden(Player p, boolean hidden) {
        root(p).putBoolean("hidden", hidden);
    }

    // --- respawn timer after a companion death -----------------------------------------------

    public static long respawnAt(Player p) {
        return root(p).getLong("respawnAt");
    }

    public static void setRespawnAt(Player p, long gameTime) {
        root(p).putLong("respawnAt", gameTime);
    }
}
