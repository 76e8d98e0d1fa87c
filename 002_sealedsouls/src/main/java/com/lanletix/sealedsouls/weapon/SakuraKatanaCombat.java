package com.lanletix.sealedsouls.weapon;

import com.lanletix.sealedsouls.entity.KatanaSlashEntity;
import com.lanletix.sealedsouls.entity.ModEntities;
import com.lanletix.sealedsouls.level.PlayerStatsData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Hooks server-side del fendente della katana (ciclo dei 5 fendenti) e del
 * blocco dei colpi frontali mentre si blocca con la katana.
 *
 * Block = katana in uso, riduce il danno frontale in entrata del 50%.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class SakuraKatanaCombat {
    /** Costo mana del fendente. */
    private static final int MANA_COST = 10;
    /** Cooldown del fendente, in ticks (4 = 0.2 secondi). */
    private static final long COOLDOWN_TICKS = 4L;

    /** Frazione del danno player dell'attacco mischia usata come danno del fendente. */
    public static final float DAMAGE_PART = 0.25F;
    /** Reset della sequenza di slash se non si colpisce per questo periodo. */
    private static final long CYCLE_RESET_TICKS = 30L;
    /** Numero di fendenti prima del reset (1..5). */
    private static final int CYCLE_STAGES = 5;
    /**
     * Anti-doppio-fendente: dopo che il fendente è stato accettato, i swing
     * successivi entro questo numero di ticks vengono ignorati.
     */
    private static final long MIN_TICKS_BETWEEN_HITS = 5L;

    /** Ritardo (in tick) passato all'entità del fendente prima dell'hit. */
    private static final int HIT_DELAY_TICKS = 1;

    private SakuraKatanaCombat() {}

    private static final Map<UUID, Long> COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> CYCLE_STAGE = new HashMap<>();
    private static final Map<UUID, Long> LAST_SLASH_TICK = new HashMap<>();
    /** Stato swing precedente, per rilevare lo start di un nuovo swing. */
    private static final Map<UUID, Boolean> WAS_SWINGING = new HashMap<>();
    /** Ultimo valore visto di {@code swingTime}. */
    private static final Map<UUID, Integer> PREV_SWING_TIME = new HashMap<>();
    /** Ultimo valore di {@code getAttackStrengthScale(0)}, usato per rilevare il reset della carica. */
    private static final Map<UUID, Float> PREV_ATTACK_SCALE = new HashMap<>();
    /** Tick dell'ultimo swing accettato (per dedup). */
    private static final Map<UUID, Long> LAST_ACCEPTED_SWING = new HashMap<>();

    /** Quanto riduce il blocco il danno in entrata (0.5 = -50%). */
    private static final float BLOCK_REDUCTION = 0.5f;
    /**
     * Soglia del dot product tra look del player e direzione verso la sorgente per
     * considerare un colpo "frontale". {@code 0.0} = davanti (±90°): block protegge
     * front, hit da fianchi/retro passano.
     */
    private static final double BLOCK_ANGLE_DOT = 0.0;

    /**
     * Detection HYBRID di un nuovo swing:
     * - flip di {@code swinging} da false a true.
     * - {@code swingTime} regression/reset → primo tick del nuovo swing.
     * - {@code getAttackStrengthScale(0)} regression → carica ripartita.
     * - dedup con {@link #LAST_ACCEPTED_SWING} per evitare doppi fendenti.
     */
    public static void tick(ServerLevel level, Player player) {
        UUID id = player.getUUID();
        long now = level.getGameTime();
        boolean swinging = player.swinging;
        boolean wasSwinging = WAS_SWINGING.getOrDefault(id, false);
        WAS_SWINGING.put(id, swinging);
        int swingTime = player.swingTime;
        int prevSwingTime = PREV_SWING_TIME.getOrDefault(id, Integer.MAX_VALUE);
        PREV_SWING_TIME.put(id, swingTime);
        float attackScale = player.getAttackStrengthScale(0.0F);
        float prevAttackScale = PREV_ATTACK_SCALE.getOrDefault(id, Float.MAX_VALUE);
        PREV_ATTACK_SCALE.put(id, attackScale);

        // True se questo tick è il PRIMO tick di un nuovo swing server-side. Copre anche
        // il caso in cui swinging resta true ma swingTime riparte da un valore più basso.
        boolean attackRestarted = attackScale < prevAttackScale - 0.01F;
        boolean newSwing = swinging && (!wasSwinging || swingTime < prevSwingTime || attackRestarted);
        if (!newSwing) return;

        if (!isHoldingKatana(player)) return;
        if (!(player instanceof ServerPlayer sp)) return;

        // Bail-out: durante parry, forma di petali o blocco lo swing non genera un fendente.
        if (ParryAbility.isParrying(player)) return;
        if (PetalFormAbility.isActive(player)) return;
        if (isBlocking(player)) return;

        // Anti-doppio-fendente: swing troppo ravvicinati vengono ignorati.
        Long lastAccepted = LAST_ACCEPTED_SWING.get(id);
        if (lastAccepted != null && now - lastAccepted < MIN_TICKS_BETWEEN_HITS) return;
        LAST_ACCEPTED_SWING.put(id, now);

        slash(level, sp, now);
    }

    private static void slash(ServerLevel level, ServerPlayer player, long now) {
        UUID id = player.getUUID();
        Long until = COOLDOWN_UNTIL.get(id);
        if (until != null && now < until) return;
        if (!PlayerStatsData.consumeMana(player, MANA_COST)) return;
        COOLDOWN_UNTIL.put(id, now + COOLDOWN_TICKS);
        KatanaSlashStage stage = KatanaSlashStage.byRightClickCycle(nextCycleStage(id, now));
        KatanaSlashEntity slashEntity = ModEntities.KATANA_SLASH.get().create(level);
        if (slashEntity == null) return;
        slashEntity.placeFor(player, stage, HIT_DELAY_TICKS);
        slashEntity.setFlatDamage(computeDamage(player));
        level.addFreshEntity(slashEntity);
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.7F, 1.6F);
    }

    /** Avanza il ciclo (1→2→3...): reset se è passata troppa inattività. */
    private static int nextCycleStage(UUID id, long now) {
        Integer prevStage = CYCLE_STAGE.get(id);
        Long lastSlash = LAST_SLASH_TICK.get(id);
        int nextStage;
        if (prevStage == null || lastSlash == null || now - lastSlash > CYCLE_RESET_TICKS) {
            nextStage = 1;
        } else {
            nextStage = (prevStage % CYCLE_STAGES) + 1;
        }
        CYCLE_STAGE.put(id, nextStage);
        LAST_SLASH_TICK.put(id, now);
        return nextStage;
    }

    private static float computeDamage(ServerPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
        double attack = attribute == null ? 1.0 : attribute.getValue();
        return (float) (attack * DAMAGE_PART) * KatanaPower.scale(player);
    }

    /** True se il player sta bloccando con la katana in quel momento. */
    public static boolean isBlocking(Player player) {
        return player.isUsingItem() && player.getUseItem().getItem() instanceof SakuraKatanaItem;
    }

    /**
     * Riduce del 50% il danno dei colpi frontali in arrivo quando si è in guardia.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isBlocking(player)) return;
        if (!isFromFront(player, event)) return;
        event.setAmount(event.getAmount() * BLOCK_REDUCTION);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK,
                SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    /**
     * Determina se il colpo arriva davanti al player (block scatta solo in quei casi).
     * Confronto vettoriale {@code toSource · lookAngle} vs {@link #BLOCK_ANGLE_DOT}.
     * Se non si conosce la posizione della sorgente, il colpo non è considerato frontale.
     */
    private static boolean isFromFront(ServerPlayer player, LivingIncomingDamageEvent event) {
        Vec3 sourcePos = event.getSource().getSourcePosition();
        if (sourcePos == null) return false;
        Vec3 toSource = sourcePos.subtract(player.position());
        if (toSource.lengthSqr() < 1.0e-6) return true; // colpo a bruciapelo
        Vec3 lookH = player.getLookAngle().normalize();
        Vec3 dirH = toSource.normalize();
        return dirH.dot(lookH) > BLOCK_ANGLE_DOT;
    }

    /**
     * Aggiorna lo stato di swing-detection ai valori correnti del player, così che un
     * attacco interno non venga rilevato come nuovo swing al tick successivo.
     */
    public static void notifyInternalAttack(Player player) {
        UUID id = player.getUUID();
        PREV_ATTACK_SCALE.put(id, player.getAttackStrengthScale(0.0F));
        PREV_SWING_TIME.put(id, player.swingTime);
    }

    /** Vero se almeno una mano tiene la katana. */
    private static boolean isHoldingKatana(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.getItem() instanceof SakuraKatanaItem || off.getItem() instanceof SakuraKatanaItem;
    }
}
