package com.lanletix.sealedsouls.boss;

import com.lanletix.sealedsouls.network.SyncColdPacket;
import com.lanletix.sealedsouls.vfx.VfxUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A cold meter per player. Exposure (e.g. Frost Wisp hits) fills it; time,
 * sprinting and nearby fire drain it. At full it "freezes": brief immobility,
 * then the gauge drops back to a partial chill. The value is synced to the
 * client with a small packet.
 */
public final class ColdGauge {
	private ColdGauge() {}

	public static final float MAX = 100f;
	/** Baseline passive thaw per tick: a full gauge clears in about 33s idle. */
	private static final float DECAY = 0.15f;
	/** Extra thaw per tick while sprinting. */
	private static final float SPRINT_DECAY = 0.1f;
	/** Thaw per tick while near fire. */
	private static final float FIRE_DECAY = 1.5f;
	private static final int FIRE_RADIUS = 3;
	/** Cold effects ladder: Slowness I past 40, Slowness II past 70. */
	private static final float SLOW_1_AT = 40f, SLOW_2_AT = 70f;
	/** Duration of the full-gauge freeze (Slowness VI + Mining Fatigue III). */
	private static final int FROZEN_TICKS = 40;
	/** The freeze leaves the player partially chilled, not clean. */
	private static final float AFTER_FREEZE = 45f;

	private static final Map<UUID, Float> COLD = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> SENT = new ConcurrentHashMap<>();

	public static float get(ServerPlayer player) {
		return COLD.getOrDefault(player.getUUID(), 0f);
	}

	/** Add exposure (server-side). Fires the freeze payoff at 100. */
	public static void add(ServerPlayer player, float amount) {
		if (amount <= 0 || player.isCreative() || player.isSpectator()) return;
		float v = Math.min(MAX, get(player) + amount);
		COLD.put(player.getUUID(), v);
		if (v >= MAX) freeze(player);
	}

	/** Instant full. */
	public static void fill(ServerPlayer player) {
		add(player, MAX);
	}

	public static void clear(ServerPlayer player) {
		COLD.remove(player.getUUID());
		if (SENT.remove(player.getUUID()) != null)
			PacketDistributor.sendToPlayer(player, new SyncColdPacket(0));
		player.setTicksFrozen(0);
	}

	private static void freeze(ServerPlayer player) {
		player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, FROZEN_TICKS, 5, false, false, true));
		player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, FROZEN_TICKS, 2, false, false, true));
		COLD.put(player.getUUID(), AFTER_FREEZE);
		if (player.level() instanceof ServerLevel sl) {
			VfxUtil.burst(sl, player.position().add(0, 1, 0), VfxUtil.dust(0xCFEFFF, 1.4f), 24, 0.25);
			VfxUtil.column(sl, player.position(), 2.2, VfxUtil.dust(0x9BE7FF, 1.1f));
			sl.playSound(null, player.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.9f, 0.6f);
		}
	}

	/** Called every server tick per player. */
	public static void tickPlayer(ServerPlayer player) {
		Float cur = COLD.get(player.getUUID());
		if (cur == null) return; // global map only holds players with a live gauge
		if (!player.isAlive()) {
			clear(player);
			return;
		}
		float v = cur - DECAY;
		if (player.isSprinting()) v -= SPRINT_DECAY;
		// Proximity is a handful of block reads: sample it every 5th tick and
		// apply five ticks' worth at once.
		if (player.tickCount % 5 == 0 && nearFire(player)) v -= FIRE_DECAY * 5;
		if (v <= 0) {
			clear(player);
			return;
		}
		COLD.put(player.getUUID(), v);

		// Purely-effects ladder (no forced motion): slowness at thresholds.
		if (player.tickCount % 10 == 0) {
			if (v >= SLOW_2_AT)
				player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 1, false, false, true));
			else if (v >= SLOW_1_AT)
				player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 0, false, false, true));
		}

		int required = player.getTicksRequiredToFreeze();
		player.setTicksFrozen(Math.min(required - 1, (int) (required * v / MAX)));

		int shown = (int) v;
		Integer last = SENT.get(player.getUUID());
		if (last == null || last != shown) {
			SENT.put(player.getUUID(), shown);
			PacketDistributor.sendToPlayer(player, new SyncColdPacket(shown));
		}
	}

	private static boolean nearFire(ServerPlayer player) {
		BlockPos c = player.blockPosition();
		for (BlockPos p : BlockPos.betweenClosed(
				c.offset(-FIRE_RADIUS, -1, -FIRE_RADIUS), c.offset(FIRE_RADIUS, 2, FIRE_RADIUS))) {
			BlockState s = player.level().getBlockState(p);
			if (s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE) || s.is(Blocks.LAVA) || s.is(Blocks.MAGMA_BLOCK)
					|| (s.getBlock() instanceof CampfireBlock && s.getValue(CampfireBlock.LIT))) return true;
		}
		return false;
	}
}
