/*
 * Runs world-wide anomalies on the overworld from the level tick. Each tick it reads the persisted
 * Data and does one of three things: ends the active event once its window has passed, ticks the
 * event while it lasts, or rolls at most once per night and once per morning for a new one. start
 * and stop are the transitions: each runs the anomaly's onStart/onEnd hook, marks Data dirty and
 * broadcasts the new id to every player, and a login sends the current id to the joining player.
 * The admin command uses the same start/stop, but first moves the day time so the tick loop does
 * not end the forced event at once.
 */
package com.lanletix.sealedsouls.worldevent;

import com.lanletix.sealedsouls.Config;
import com.lanletix.sealedsouls.network.SyncWorldEventPacket;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * World-wide timed anomalies rolled each night and each morning (Overworld only).
 * One active at a time (exclusive), controlled per-module via {@link Config}. The active event
 * is persisted in {@link Data} and synced to clients on login and on change. Admin override:
 * {@code /sealedsouls event start|stop|status}.
 */
@EventBusSubscriber(modid = "sealedsouls")
public final class WorldEvents {

	/**
	 * Event ids stored in Data.active and sent in SyncWorldEventPacket; NONE is 0, which is also
	 * what CompoundTag.getByte returns when the key is absent.
	 */
	public static final byte NONE = 0;
	public static final byte CRIMSON_MOON = 1;
	public static final byte STARFALL = 2;
	public static final byte HUNT = 3;
	public static final byte FOG = 4;

	/** Night spans 13000..23000 ticks in a 24000-tick day. */
	static final long NIGHT_START = 13000L;
	/**
	 * Exclusive bound: isNight treats 13000..22999 as night, so time 23000 is already day.
	 */
	static final long NIGHT_END = 23000L;

	// Tunables.
	private static final double MOON_CHANCE = 0.09;
	/**
	 * Cooldowns are checked with a strict greater-than: a moon on day 10 blocks days 11 to 15, and
	 * day 16 is the first eligible day.
	 */
	private static final long MOON_COOLDOWN_NIGHTS = 5;
	private static final double STARFALL_CHANCE = 0.07;
	private static final long STARFALL_COOLDOWN_NIGHTS = 3;
	// Daytime anomalies roll when the day starts.
	private static final double HUNT_CHANCE = 0.08;
	/**
	 * Hunt is tested before fog in the same morning roll, so fog only gets a chance when the hunt
	 * branch fails.
	 */
	private static final long HUNT_COOLDOWN_DAYS = 4;
	private static final double FOG_CHANCE = 0.08;
	private static final long FOG_COOLDOWN_DAYS = 4;

	private WorldEvents() {}

	/** Persisted active-event state on the overworld. */
	public static final class Data extends SavedData {

		private static final String NAME = "sealedsouls_world_events";

		byte active = NONE;
		/**
		 * Day number the event started on; a change of day number ends any event, even if the time
		 * still looks in-window.
		 */
		long activeDay = -1;
		long rolledDay = -1;          // last night we rolled on
		/**
		 * The -100 defaults let the cooldown checks pass on a new world: on day 0, 0 - (-100) =
		 * 100 is greater than any cooldown here.
		 */
		long lastMoonDay = -100;
		long lastStarfallDay = -100;
		long huntRolledDay = -1;      // last daybreak we rolled the day anomalies on
		long lastHuntDay = -100;
		long lastFogDay = -100;
		/**
		 * Added to MOON_CHANCE in roll and reset to zero whenever a moon starts.
		 */
		double moonBonus = 0.0;
		boolean heraldSpawned = false;
		/**
		 * Parallel with meteorDays: index i of both lists describes the same site, and save
		 * assumes both lists have the same length.
		 */
		final List<Long> meteorSites = new ArrayList<>();
		final List<Long> meteorDays = new ArrayList<>();  // day it was placed (aligned with meteorSites)

		/**
		 * Absent numeric keys read as 0, so the three contains checks keep the field defaults for
		 * saves without them; for example, lastHuntDay stays -100 instead of 0, which would block
		 * hunts until day 5.
		 */
		static Data load(CompoundTag t, HolderLookup.Provider p) {
			Data d = new Data();
			d.active = t.getByte("active");
			d.activeDay = t.getLong("activeDay");
			d.rolledDay = t.getLong("rolledDay");
			d.lastMoonDay = t.getLong("lastMoonDay");
			d.lastStarfallDay = t.getLong("lastStarfallDay");
			d.huntRolledDay = t.contains("huntRolledDay") ? t.getLong("huntRolledDay") : -1;
			d.lastHuntDay = t.contains("lastHuntDay") ? t.getLong("lastHuntDay") : -100;
			d.lastFogDay = t.contains("lastFogDay") ? t.getLong("lastFogDay") : -100;
			d.moonBonus = t.getDouble("moonBonus");
			d.heraldSpawned = t.getBoolean("heraldSpawned");
			ListTag sites = t.getList("sites", Tag.TAG_LONG);
			ListTag days = t.getList("siteDays", Tag.TAG_LONG);
			// Loads only as many pairs as the shorter list holds, so sites and days stay aligned.
			int count = Math.min(sites.size(), days.size());
			for (int i = 0; i < count; i++) {
				// The casts hold because getList with TAG_LONG yields only long elements, or an
				// empty list if the stored type differs.
				d.meteorSites.add(((LongTag) sites.get(i)).getAsLong());
				d.meteorDays.add(((LongTag) days.get(i)).getAsLong());
			}
			return d;
		}

		@Override
		public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
			t.putByte("active", active);
			t.putLong("activeDay", activeDay);
			t.putLong("rolledDay", rolledDay);
			t.putLong("lastMoonDay", lastMoonDay);
			t.putLong("lastStarfallDay", lastStarfallDay);
			t.putLong("huntRolledDay", huntRolledDay);
			t.putLong("lastHuntDay", lastHuntDay);
			t.putLong("lastFogDay", lastFogDay);
			t.putDouble("moonBonus", moonBonus);
			t.putBoolean("heraldSpawned", heraldSpawned);
			ListTag sites = new ListTag();
			ListTag days = new ListTag();
			for (int i = 0; i < meteorSites.size(); i++) {
				sites.add(LongTag.valueOf(meteorSites.get(i)));
				days.add(LongTag.valueOf(meteorDays.get(i)));
			}
			t.put("sites", sites);
			t.put("siteDays", days);
			return t;
		}
	}

	/**
	 * Always backed by the overworld's data storage, whichever level asks; the first call creates
	 * a default Data.
	 */
	public static Data data(MinecraftServer server) {
		return server.overworld().getDataStorage()
				.computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), Data.NAME);
	}

	/** Whether {@code event} is the active world anomaly. Always false on the client. */
	public static boolean isActive(Level level, byte event) {
		// Clients have no saved data, and other dimensions are reported as inactive even while an
		// event runs.
		if (level.isClientSide() || level.dimension() != Level.OVERWORLD || level.getServer() == null) {
			return false;
		}
		return data(level.getServer()).active == event;
	}

	public static boolean isCrimsonMoon(Level level) {
		return isActive(level, CRIMSON_MOON);
	}

	/**
	 * Integer division: dayTime 37000 gives day 1, and timeOfDay gives 13000, the start of that
	 * day's night.
	 */
	static long day(ServerLevel level) {
		return level.getDayTime() / 24000L;
	}

	static long timeOfDay(ServerLevel level) {
		return level.getDayTime() % 24000L;
	}

	static boolean isNight(ServerLevel level) {
		long t = level.getDayTime() % 24000L;
		return t >= NIGHT_START && t < NIGHT_END;
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		// Only the overworld drives the schedule, so it advances once per server tick.
		if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
			return;
		}
		Data d = data(level.getServer());
		long day = day(level);

		// Daytime-only anomalies end at dusk; night anomalies end at daybreak.
		if (d.active == HUNT || d.active == FOG) {
			// The day check also catches time jumps that skip a whole day while the clock reads
			// daytime.
			if (isNight(level) || day != d.activeDay) {
				stop(level, d);
			} else if (d.active == HUNT) {
				GreatHunt.tick(level);
			} else {
				MemoryFog.tick(level);
			}
		} else if (d.active != NONE && (!isNight(level) || day != d.activeDay)) {
			stop(level, d); // a night event crossed into day
		} else if (d.active != NONE) {
			if (d.active == CRIMSON_MOON) {
				CrimsonMoon.tick(level, d);
			} else if (d.active == STARFALL) {
				Starfall.tick(level, d);
			}
		} else if (d.active == NONE && isNight(level) && d.rolledDay != day) {
			d.rolledDay = day; // one roll per night
			d.setDirty();
			roll(level, d, day);
		} else if (d.active == NONE && !isNight(level) && level.getDayTime() % 24000L < NIGHT_START
				&& d.huntRolledDay != day) {
			d.huntRolledDay = day; // one roll per morning for the day anomalies
			d.setDirty();
			// The random draw runs only when the toggle and cooldown checks pass, and each branch
			// takes its own draw.
			if (Config.on(Config.EVENT_HUNT) && day - d.lastHuntDay > HUNT_COOLDOWN_DAYS
					&& level.random.nextDouble() < HUNT_CHANCE) {
				start(level, d, HUNT);
			} else if (Config.on(Config.EVENT_MEMORY_FOG) && day - d.lastFogDay > FOG_COOLDOWN_DAYS
					&& level.random.nextDouble() < FOG_CHANCE) {
				start(level, d, FOG);
			}
		}

		// Keyed to game time, not day time, so setDayTime jumps do not change the once-per-second
		// cadence.
		if (level.getGameTime() % 20L == 0L) {
			Starfall.tickSites(level, d); // meteor sites tick regardless of the active event
		}
	}

	/**
	 * Moon is tried first, so at most one night event starts per roll.
	 */
	private static void roll(ServerLevel level, Data d, long day) {
		if (Config.on(Config.EVENT_CRIMSON_MOON)
				&& day - d.lastMoonDay > MOON_COOLDOWN_NIGHTS
				&& level.random.nextDouble() < MOON_CHANCE + d.moonBonus) {
			start(level, d, CRIMSON_MOON);
		} else if (Config.on(Config.EVENT_STARFALL)
				&& day - d.lastStarfallDay > STARFALL_COOLDOWN_NIGHTS
				&& level.random.nextDouble() < STARFALL_CHANCE) {
			start(level, d, STARFALL);
		}
	}

	/**
	 * Stamps activeDay and rolledDay (and huntRolledDay for daytime events) with the current day,
	 * so the tick loop will not roll again that same period after this event ends.
	 */
	static void start(ServerLevel level, Data d, byte event) {
		long day = day(level);
		d.active = event;
		d.activeDay = day;
		d.rolledDay = day;
		if (event == CRIMSON_MOON) {
			d.lastMoonDay = day;
			d.moonBonus = 0.0;
			d.heraldSpawned = false;
			CrimsonMoon.onStart(level);
		} else if (event == STARFALL) {
			d.lastStarfallDay = day;
			Starfall.onStart(level);
		} else if (event == HUNT) {
			d.lastHuntDay = day;
			d.huntRolledDay = day;
			GreatHunt.onStart(level);
		} else if (event == FOG) {
			d.lastFogDay = day;
			d.huntRolledDay = day;
			MemoryFog.onStart(level);
		}
		// Marking dirty makes SavedData write the changes at the next save.
		d.setDirty();
		broadcast(level.getServer(), event);
	}

	static void stop(ServerLevel level, Data d) {
		// active is cleared before the end hooks run; activeDay is left as-is and is unused while
		// active is NONE.
		byte was = d.active;
		d.active = NONE;
		d.setDirty();
		if (was == CRIMSON_MOON) CrimsonMoon.onEnd(level, d);
		if (was == STARFALL) Starfall.onEnd(level);
		if (was == HUNT) GreatHunt.onEnd(level);
		if (was == FOG) MemoryFog.onEnd(level);
		broadcast(level.getServer(), NONE);
	}

	static void broadcast(MinecraftServer server, byte event) {
		// Sends the id to every connected player, who keeps it as the client-side view of the
		// active event.
		PacketDistributor.sendToAllPlayers(new SyncWorldEventPacket(event));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp && sp.getServer() != null) {
			Data d = data(sp.getServer());
			// New players get the stored id, because broadcasts sent before they joined never
			// reached them.
			PacketDistributor.sendToPlayer(sp, new SyncWorldEventPacket(d.active));
		}
	}

	// ---- Admin override ----

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event) {
		// Registers /sealedsouls event start|stop|status, and every subcommand requires permission
		// level 2.
		event.getDispatcher().register(Commands.literal("sealedsouls")
				.then(Commands.literal("event").requires(s -> s.hasPermission(2))
						.then(Commands.literal("start")
								.then(Commands.argument("id", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.suggest(
												Stream.of("crimson_moon", "starfall", "hunt", "fog"), b))
										.executes(c -> {
											String id = StringArgumentType.getString(c, "id");
											// Any unrecognized id maps to NONE and is rejected
											// below.
											byte ev = "crimson_moon".equals(id) ? CRIMSON_MOON
													: "starfall".equals(id) ? STARFALL
															: "hunt".equals(id) ? HUNT
																	: "fog".equals(id) ? FOG : NONE;
											if (ev == NONE) {
												c.getSource().sendFailure(
														Component.translatable("commands.sealedsouls.event.unknown"));
												return 0;
											}
											ServerLevel ow = c.getSource().getServer().overworld();
											Data d = data(c.getSource().getServer());
											// Stopping first runs the previous event's end hook
											// before the new one starts.
											if (d.active != NONE) {
												stop(ow, d);
											}
											// Jump to the right part of the cycle: a fresh
											// night for night anomalies, early morning for
											// daytime ones.
											if (ev == HUNT || ev == FOG) {
												// Daytime events need a time before 13000 on their
												// start day; from dayTime 40000 (day 1, time 16000)
												// this jumps to 49000, which is time 1000 of day 2.
												if (isNight(ow) || ow.getDayTime() % 24000L >= NIGHT_START) {
													ow.setDayTime((day(ow) + 1) * 24000L + 1000L);
												}
											} else if (!isNight(ow)) {
												// Moves to 13000 of the current day number: dayTime
												// 30000 becomes 37000, and from time 23500 this
												// moves the clock back within the same day.
												ow.setDayTime(day(ow) * 24000L + NIGHT_START);
											}
											start(ow, d, ev);
											c.getSource().sendSuccess(() -> Component.translatable(
													"commands.sealedsouls.event.started", id), true);
											return 1;
										})))
						.then(Commands.literal("stop").executes(c -> {
							Data d = data(c.getSource().getServer());
							if (d.active == NONE) {
								c.getSource().sendFailure(
										Component.translatable("commands.sealedsouls.event.none"));
								return 0;
							}
							stop(c.getSource().getServer().overworld(), d);
							c.getSource().sendSuccess(() -> Component.translatable(
									"commands.sealedsouls.event.stopped"), true);
							return 1;
						}))
						.then(Commands.literal("status").executes(c -> {
							Data d = data(c.getSource().getServer());
							long day = day(c.getSource().getServer().overworld());
							// Shows the active event name, or a dash when none is active, along
							// with the days elapsed since each event last started.
							String act = d.active == CRIMSON_MOON ? "crimson_moon"
									: d.active == STARFALL ? "starfall"
											: d.active == HUNT ? "hunt"
													: d.active == FOG ? "fog" : "—";
							c.getSource().sendSuccess(() -> Component.translatable(
									"commands.sealedsouls.event.status", act,
									day - d.lastMoonDay, day - d.lastStarfallDay, d.meteorSites.size(),
									day - d.lastHuntDay, day - d.lastFogDay), false);
							return 1;
						}))));
	}
}
