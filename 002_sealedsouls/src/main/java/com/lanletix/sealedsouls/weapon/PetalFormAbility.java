package com.lanletix.sealedsouls.weapon;

import com.lanletix.sealedsouls.ModParticles;
import com.lanletix.sealedsouls.level.PlayerStatsData;
import com.lanletix.sealedsouls.network.PetalFormStatePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Forma di petali di ciliegio.
 *
 * Effetti gestiti qui:
 *  - la mana si consuma col tempo (flat + percentuale della mana massima). Quando la
 *    mana non basta più, o quando la forma viene annullata, la forma termina.
 *  - al termine si attiva un cooldown e, se richiesto, si apre una breve finestra
 *    durante la quale è possibile eseguire un'altra abilità.
 *  - il client viene notificato via payload custom dell'ingresso/uscita dalla forma.
 */
public final class PetalFormAbility {
    /** Cooldown dopo l'uscita dalla forma (ticks). */
    private static final long COOLDOWN_TICKS = 8L * 20L;
    /** Consumo di mana al secondo: quota fissa più percentuale della mana massima. */
    private static final int MANA_PER_SECOND_FLAT = 20;
    private static final double MANA_PER_SECOND_PERCENT = 0.02;
    /** Finestra (in tick), dopo l'uscita, in cui è permessa un'altra abilità. */
    public static final long EXIT_WINDOW_TICKS = 20L;

    private static final Set<UUID> ACTIVE = new HashSet<>();
    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> EXIT_WINDOW_UNTIL = new HashMap<>();
    /** Accumulo sub-unità: si consuma la parte intera, il resto passa al tick successivo. */
    private static final Map<UUID, Double> MANA_DEBT = new HashMap<>();
    /** Posizione dell'anchor "precedente" per spawnare petali lungo il trail. */
    private static final Map<UUID, Vec3> LAST_TRAIL_POS = new HashMap<>();
    /** Quanti steps di interpolazione spawniamo tra il prev e il current ogni tick. */
    private static final int TRAIL_STEPS = 5;

    private PetalFormAbility() {}

    public static boolean isActive(Player player) { return ACTIVE.contains(player.getUUID()); }

    public static boolean isExitWindowOpen(Player player) {
        Long until = EXIT_WINDOW_UNTIL.get(player.getUUID());
        return until != null && player.level().getGameTime() <= until;
    }

    public static void consumeExitWindow(Player player) { EXIT_WINDOW_UNTIL.remove(player.getUUID()); }

    /** Attiva la forma se la katana è in mano, non c'è cooldown e la mana basta. */
    public static void start(ServerPlayer player) {
        if (isActive(player)) return;
        UUID id = player.getUUID();
        long now = player.level().getGameTime();
        if (!isHoldingKatana(player)) return;
        Long until = COOLDOWN_UNTIL.get(id);
        if (until != null && now < until) {
            long left = (until - now + 19L) / 20L;
            player.displayClientMessage(Component.translatable("message.sealedsouls.katana.petal_form_cooldown", left), true);
            return;
        }
        if (PlayerStatsData.getCurrentMana(player) < manaPerSecond(player)) {
            player.displayClientMessage(Component.translatable("message.sealedsouls.katana.petal_form_no_mana"), true);
            return;
        }
        ACTIVE.add(id);
        MANA_DEBT.put(id, 0.0);
        PacketDistributor.sendToPlayer(player, new PetalFormStatePacket(true, KatanaPower.scale(player)));
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.7F, 1.4F);
        // Initial burst of petals.
        burst(player, 40);
    }

    /** Disattiva la forma. Se non attiva, no-op. */
    public static void stop(ServerPlayer player, boolean openWindow) {
        UUID id = player.getUUID();
        if (!ACTIVE.remove(id)) return;
        PacketDistributor.sendToPlayer(player, new PetalFormStatePacket(false, 1.0f));
        long now = player.level().getGameTime();
        // Cooldown sempre scatta all'uscita.
        COOLDOWN_UNTIL.put(id, now + COOLDOWN_TICKS);
        MANA_DEBT.remove(id);
        LAST_TRAIL_POS.remove(id);
        if (openWindow) EXIT_WINDOW_UNTIL.put(id, now + EXIT_WINDOW_TICKS);
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.PLAYERS, 0.6F, 1.2F);
        burst(player, 25);
    }

    /** Server tick: consuma mana, scia di petali dietro al movimento, termina se necessario. */
    public static void tick(ServerLevel level, Player raw) {
        if (!(raw instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        if (!ACTIVE.contains(id)) return;
        if (!isHoldingKatana(player) || !player.isAlive()) {
            stop(player, false);
            return;
        }
        double perTick = manaPerSecond(player) / 20.0;
        double debt = MANA_DEBT.getOrDefault(id, 0.0) + perTick;
        int whole = (int) debt;
        MANA_DEBT.put(id, debt - whole);
        if (whole > 0) {
            if (!PlayerStatsData.consumeMana(player, whole)) {
                // Mana finita: esci dalla forma e apri l'exit-window.
                stop(player, true);
                return;
            }
        }
        // Trail di petali tra la posizione del tick precedente e la corrente.
        trail(player);
    }

    /**
     * Spawna {@link #TRAIL_STEPS} petali per tick lungo il segmento tra la posizione
     * attuale del player e quella salvata al tick precedente.
     */
    private static void trail(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        UUID id = player.getUUID();
        Vec3 now = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        Vec3 prev = LAST_TRAIL_POS.getOrDefault(id, now);
        LAST_TRAIL_POS.put(id, now);
        for (int i = 0; i < TRAIL_STEPS; i++) {
            double t = (i + 1.0) / (double) TRAIL_STEPS;
            Vec3 p = prev.add(now.subtract(prev).scale(t));
            // dx=dy=dz=0.45: i petali restano vicini alla linea del trail.
            // speed=0: nessuna spinta iniziale alle particelle.
            level.sendParticles(ModParticles.SAKURA_PETAL.get(), p.x, p.y, p.z,
                    1, 0.45, 0.45, 0.45, 0.0);
        }
    }

    /** Burst di particelle petali attorno al player: usato all'on/off. */
    private static void burst(ServerPlayer player, int count) {
        ServerLevel level = (ServerLevel) player.level();
        Vec3 pos = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        level.sendParticles(ModParticles.SAKURA_PETAL.get(), pos.x, pos.y, pos.z,
                count, 0.6, 0.8, 0.6, 0.12);
    }

    private static int manaPerSecond(Player player) {
        int max = PlayerStatsData.getMaxMana(player);
        return MANA_PER_SECOND_FLAT + (int) Math.round(max * MANA_PER_SECOND_PERCENT);
    }

    private static boolean isHoldingKatana(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.getItem() instanceof SakuraKatanaItem || off.getItem() instanceof SakuraKatanaItem;
    }
}
