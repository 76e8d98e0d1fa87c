/*
 * Casts a katana ultimate on the server: if the player holds the katana in either hand, is off
 * cooldown and can pay the mana, it sets a per-player cooldown, spawns nine slash entities at once
 * with staggered delays, and plays a sound and a petal burst. The static cooldown map is keyed by
 * player UUID and holds absolute deadlines, which are compared against the level's game time.
 */
package com.lanletix.sealedsouls.weapon;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.entity.KatanaSlashEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Ultimate: fires 9 katana slashes, cycling through stages 3/4/5, staggered a few ticks apart.
 * Requires holding the katana and is gated by a mana cost and a long cooldown.
 */
public final class ExecutionUltimate {

    private static final int MANA_COST = 250;
    /** 60s. */
    private static final long COOLDOWN_TICKS = 1200L;

    /** Slashes launched, cycling through stages 3 → 4 → 5. */
    private static final int SLASH_COUNT = 9;
    /** Ticks between launches. */
    private static final int SLASH_INTERVAL = 4;

    private ExecutionUltimate() {}

    /** Player UUID → server tick at which the ultimate is available again. */
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();

    /**
     * The checks run in a fixed order: katana held, then cooldown, then mana. A rejected cast
     * therefore never spends mana, and the cooldown starts only after mana has actually been
     * consumed.
     */
    public static void use(ServerPlayer player) {
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        if (!isHoldingKatana(player)) return;

        Long until = COOLDOWN_UNTIL.get(id);
        if (until != null && now < until) {
            // Remaining ticks are rounded up to whole seconds: with 21 ticks left, (21 + 19) / 20
            // = 2.
            player.displayClientMessage(Component.translatable("message.sealedsouls.katana.ultimate_cooldown",
                    (until - now + 19) / 20), true);
            return;
        }
        if (!PlayerStatsData.consumeMana(player, MANA_COST)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.katana.ultimate_no_mana",
                    MANA_COST), true);
            return;
        }
        COOLDOWN_UNTIL.put(id, now + COOLDOWN_TICKS);

        ServerLevel level = (ServerLevel) player.level();
        // All slashes are created in this same tick, and the delay given to each spreads their
        // launches from tick 0 to tick 32.
        for (int i = 0; i < SLASH_COUNT; i++) {
            spawnSlash(level, player, i);
        }

        player.level().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THUNDER.value(),
                SoundSource.PLAYERS, 1.0F, 1.5F);
        Vec3 pos = player.position().add(0, player.getBbHeight() * 0.5, 0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(), pos.x, pos.y, pos.z,
                80, 1.2D, 1.2D, 1.2D, 0.25D);
    }

    private static void spawnSlash(ServerLevel level, ServerPlayer player, int index) {
        KatanaSlashEntity slash = ModEntities.KATANA_SLASH.get().create(level);
        // If creation fails, that slash is skipped, but the mana and cooldown are already spent.
        if (slash == null) return;
        // Cycles 3 → 4 → 5; each slash is delayed by its index times the interval.
        KatanaSlashStage stage = KatanaSlashStage.byStage(3 + (index % 3));
        slash.placeFor(player, stage, index * SLASH_INTERVAL);
        level.addFreshEntity(slash);
    }

    private static boolean isHoldingKatana(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.getItem() instanceof SakuraKatanaItem || off.getItem() instanceof SakuraKatanaItem;
    }
}
