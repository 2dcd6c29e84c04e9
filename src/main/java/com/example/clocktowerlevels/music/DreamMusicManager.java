/*
 * Plays a shuffled queue of audio files from the config folder to voice chat users while players
 * are in the Dream at night, and keeps per-player music volumes and skip votes. Server events
 * drive it: startup scans the folder and loads saved volumes, each tick decides whether to
 * auto-start, pause or advance, and commands and join or disconnect hooks adjust targets and
 * votes. Starting a track either reuses cached PCM or hands the file to a single decoder thread
 * running FFmpeg, whose result comes back to the server thread through server.execute. LOCK guards
 * all mutable playback state, and loadGeneration is bumped on every pause or skip so late decode
 * results are discarded.
 */
package com.example.clocktowerlevels.music;

import com.example.clocktowerlevels.ClocktowerLevelsMod;
import com.example.clocktowerlevels.dream.DreamTeleportManager;
import com.example.clocktowerlevels.dream.api.DreamBotcAdapter;
import com.example.clocktowerlevels.integration.LuckPermsPermissionBridge;
import com.example.clocktowerlevels.net.ClocktowerLevelsNetworking;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VolumeCategory;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Built-in Dream World music for Blood on the Clocktower.
 *
 * <p>The mod scans its own folder, converts a shuffled queue with FFmpeg to 48 kHz mono
 * PCM, and plays it through one static Simple Voice Chat channel addressed to the
 * connections of online players whose music volume is above zero.</p>
 */
public final class DreamMusicManager {
	/**
	 * Used both as the id of the registered volume category and as the category set on each music
	 * channel, which ties the two together.
	 */
	public static final String CATEGORY_ID = "botc_music";

	private static final int SAMPLE_RATE = 48_000;
	/**
	 * Fixed attenuation applied by applyServerGain to every outgoing frame; at 0.5 a sample of
	 * 1000 is sent as 500.
	 */
	private static final double SERVER_MUSIC_GAIN = 0.5D;
	/** Default/fallback playback volume percentage for the client-side BOTC music mix. */
	private static final int DEFAULT_CLIENT_VOLUME_PERCENT = 20;
	/**
	 * Samples per frame: 48000 / 50 = 960 samples, which is 20 ms of mono audio at 48 kHz.
	 */
	private static final int FRAME_SIZE = SAMPLE_RATE / 50;
	private static final int MUSIC_TOAST_TICKS = 8 * 20;
	/**
	 * Share of online players whose votes pass a skip; votesNeeded rounds the product up.
	 */
	private static final double VOTE_SKIP_FRACTION = 1.0D / 3.0D;
	/**
	 * One daemon thread decodes tracks one at a time, so overlapping start requests queue behind
	 * each other, and the thread does not keep the JVM alive at shutdown.
	 */
	private static final ExecutorService DECODER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "clocktower-dream-music-decoder");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Guards every static field below that changes during playback; the server thread, the decoder
	 * task and the frame supplier given to createAudioPlayer all take it.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Set when voice chat reports ready; volatile so the decoder and server threads can read it
	 * without LOCK, and null means playback cannot start.
	 */
	private static volatile VoicechatServerApi voicechatApi;
	private static Path musicDirectory;
	private static Path volumeSettingsFile;
	/**
	 * Replaced as a whole list on each reload rather than edited in place.
	 */
	private static List<Track> tracks = new ArrayList<>();
	private static List<Track> shuffledQueue = new ArrayList<>();
	/**
	 * Decoded PCM per track, so a paused or replayed track restarts without another FFmpeg run;
	 * reload drops entries for tracks no longer listed.
	 */
	private static final java.util.Map<Track, TrackPcm> pcmCache = new java.util.HashMap<>();
	/**
	 * Tracks that failed to decode since the last successful start; once it covers every listed
	 * track, handleDecodeFailure stops retrying.
	 */
	private static final java.util.Set<Track> failedTracks = new HashSet<>();
	/**
	 * Players who voted to skip the current track; being a set, repeat votes from one player count
	 * once. Cleared on every start, skip and pause.
	 */
	private static final java.util.Set<UUID> skipVotes = new HashSet<>();
	/** Server-side per-player BOTC music volume settings. Key is the player UUID. */
	private static final java.util.Map<UUID, Integer> reportedClientVolumes = new java.util.HashMap<>();
	/**
	 * Position in shuffledQueue; -1 means nothing chosen yet, which chooseFirstTrackLocked clamps
	 * to 0.
	 */
	private static int queueIndex = -1;
	private static Track currentTrack;
	private static TrackPcm currentPcm;
	/**
	 * Next sample index to send from currentPcm; kept across a pause so the same track resumes
	 * where it stopped.
	 */
	private static int sampleCursor;
	private static boolean shuffleNeeded = true;
	private static boolean playing;
	private static boolean loading;
	/**
	 * Incremented by every pause, skip, server stop and uncached load; a decode result carrying an
	 * older number is ignored.
	 */
	private static int loadGeneration;
	/**
	 * Starts far negative so the first 40-count refresh check in tick passes at once.
	 */
	private static long lastTargetRefreshTick = -1_000L;
	/**
	 * method_3780 value when the Dream was first seen empty during playback, or -1 while no empty
	 * period is running.
	 */
	private static long lastNoDreamerTick = -1L;
	/**
	 * Starts at -200 so the first auto-start attempt is not held back by the 40-count throttle.
	 */
	private static long lastAutoStartAttemptTick = -200L;
	/**
	 * Set by /music pause or after every track failed; blocks both auto-start in tick and
	 * onPlayerEnteredDream until /music resume or the end of night clears it.
	 */
	private static boolean adminPaused;

	/**
	 * The live voice chat objects for the current track; startDecoded replaces them and
	 * stopWireOnly releases them.
	 */
	private static StaticAudioChannel currentChannel;
	private static AudioPlayer currentPlayer;
	private static OpusEncoder currentEncoder;

	private DreamMusicManager() {
	}

	/**
	 * Hooks every server event this class relies on; registering twice would attach every handler
	 * twice.
	 */
	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> registerCommands(dispatcher));

		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			ensureMusicDirectory();
			loadVolumeSettings();
			reloadTracks(server, false);
		});
		// Volumes are saved before the map is cleared, and the generation bump makes any decode
		// still running on DECODER drop its result.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			saveVolumeSettings();
			stopWireOnly();
			synchronized (LOCK) {
				playing = false;
				loading = false;
				loadGeneration++;
				currentTrack = null;
				currentPcm = null;
				sampleCursor = 0;
				skipVotes.clear();
				reportedClientVolumes.clear();
				failedTracks.clear();
				adminPaused = false;
				lastAutoStartAttemptTick = -200L;
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(DreamMusicManager::tick);
		// A joining player first receives their stored volume; targets are then rebuilt if music
		// is already active, so they hear it straight away.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			syncClientVolume(handler.method_32311());
			if (isActive()) {
				refreshTargets(server);
			}
		});
		// A leaving player's skip vote is removed so the vote count and votesNeeded shrink
		// together.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			synchronized (LOCK) {
				skipVotes.remove(handler.method_32311().method_5667());
			}
			if (isActive()) {
				refreshTargets(server);
			}
		});
	}

	/**
	 * The API is stored before the category is registered, so playback can still work if
	 * registration throws; that failure is only logged at debug level.
	 */
	public static void onVoicechatReady(VoicechatServerApi api) {
		voicechatApi = api;
		try {
			VolumeCategory category = api.volumeCategoryBuilder()
					.setId(CATEGORY_ID)
					.setName("BOTC Music")
					.setDescription("Blood on the Clocktower Dream World music")
					.build();
			api.registerVolumeCategory(category);
		} catch (Throwable throwable) {
			ClocktowerLevelsMod.LOGGER.debug("[{}] could not register voice category {}: {}", "clocktower_levels", CATEGORY_ID, throwable.toString());
		}
	}

	/** Starts or resumes music when a player enters the Dream at night, unless an admin paused it. */
	public static void onPlayerEnteredDream(MinecraftServer server) {
		if (server == null) {
			return;
		}
		synchronized (LOCK) {
			if (adminPaused) {
				return;
			}
		}
		if (!DreamBotcAdapter.isNight(server)) {
			return;
		}
		if (countDreamPlayers(server) <= 0) {
			return;
		}
		startOrResume(server);
	}

	/** Ends the night: clears the admin pause and pauses playback. */
	public static void onDreamNightEnded(MinecraftServer server) {
		if (server == null) {
			return;
		}
		synchronized (LOCK) {
			adminPaused = false;
		}
		pausePlayback(server, false);
	}

	public static int defaultClientVolumePercent() {
		return DEFAULT_CLIENT_VOLUME_PERCENT;
	}

	/**
	 * Players who never set a volume get the default of 20; stored values are already clamped to
	 * 0..100.
	 */
	public static int clientVolumePercent(class_3222 player) {
		if (player == null) {
			return DEFAULT_CLIENT_VOLUME_PERCENT;
		}
		synchronized (LOCK) {
			return reportedClientVolumes.getOrDefault(player.method_5667(), DEFAULT_CLIENT_VOLUME_PERCENT);
		}
	}

	/**
	 * Clamps to 0..100 (150 becomes 100, -5 becomes 0), rewrites the whole settings file, echoes
	 * the value back to the player, and rebuilds targets so a change to or from 0 takes effect
	 * without waiting for the periodic refresh.
	 */
	public static void setReportedClientVolume(class_3222 player, int percent) {
		if (player == null) {
			return;
		}
		percent = Math.max(0, Math.min(100, percent));
		synchronized (LOCK) {
			reportedClientVolumes.put(player.method_5667(), percent);
		}
		saveVolumeSettings();
		syncClientVolume(player);
		if (isActive()) {
			refreshTargets(player.method_5682());
		}
	}

	public static void syncClientVolume(class_3222 player) {
		if (player == null) {
			return;
		}
		ClocktowerLevelsNetworking.sendMusicVolumeUpdate(player, clientVolumePercent(player));
	}

	/**
	 * Builds /music with skip and status open to every source, and reload, pause, resume and
	 * forceskip gated by canAdminMusic.
	 */
	private static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("music")
				.then(class_2170.method_9247("skip")
						.executes(DreamMusicManager::voteSkipCommand))
				.then(class_2170.method_9247("status")
						.executes(DreamMusicManager::statusCommand))
				.then(class_2170.method_9247("reload")
						.requires(DreamMusicManager::canAdminMusic)
						.executes(DreamMusicManager::reloadCommand))
				.then(class_2170.method_9247("pause")
						.requires(DreamMusicManager::canAdminMusic)
						.executes(DreamMusicManager::pauseCommand))
				.then(class_2170.method_9247("resume")
						.requires(DreamMusicManager::canAdminMusic)
						.executes(DreamMusicManager::resumeCommand))
				.then(class_2170.method_9247("forceskip")
						.requires(DreamMusicManager::canAdminMusic)
						.executes(DreamMusicManager::forceSkipCommand)));
	}

	/**
	 * Either of the two permission nodes grants the admin subcommands.
	 */
	private static boolean canAdminMusic(class_2168 source) {
		return LuckPermsPermissionBridge.has(source, "clocktower_levels.command.music", 2)
				|| LuckPermsPermissionBridge.has(source, "clocktower_levels.command.clevel", 2);
	}

	/**
	 * A source with no player (method_44023 returns null) skips at once instead of voting.
	 */
	private static int voteSkipCommand(CommandContext<class_2168> context) {
		MinecraftServer server = context.getSource().method_9211();
		class_3222 player = context.getSource().method_44023();
		if (player == null) {
			skipNow(server, true);
			context.getSource().method_9226(() -> class_2561.method_43470("Skipped the Dream music track."), false);
			return 1;
		}
		voteSkip(server, player);
		return 1;
	}

	/**
	 * Copies the fields under LOCK so the message reflects one consistent state; votesNeeded is
	 * read afterwards because it only needs the player list.
	 */
	private static int statusCommand(CommandContext<class_2168> context) {
		String title;
		boolean active;
		int available;
		int votes;
		synchronized (LOCK) {
			title = currentTrack == null ? "none" : currentTrack.title();
			active = playing || loading;
			available = tracks.size();
			votes = skipVotes.size();
		}
		int needed = votesNeeded(context.getSource().method_9211());
		context.getSource().method_9226(() -> class_2561.method_43470("Dream music: " + (active ? "active" : "paused")
				+ ", track=" + title + ", songs=" + available + ", skip=" + votes + "/" + needed), false);
		return 1;
	}

	private static int reloadCommand(CommandContext<class_2168> context) {
		int count = reloadTracks(context.getSource().method_9211(), true);
		context.getSource().method_9226(() -> class_2561.method_43470("Reloaded " + count + " Dream music track(s)."), true);
		return 1;
	}

	/**
	 * adminPaused is set before pausing so the next tick cannot auto-start the music again.
	 */
	private static int pauseCommand(CommandContext<class_2168> context) {
		synchronized (LOCK) {
			adminPaused = true;
		}
		pausePlayback(context.getSource().method_9211(), true);
		context.getSource().method_9226(() -> class_2561.method_43470("Paused Dream music. Use /music resume to allow auto-start again."), true);
		return 1;
	}

	/**
	 * Clears the pause flag first; startOrResume still does nothing by day or with nobody in the
	 * Dream, and tick may start the music later.
	 */
	private static int resumeCommand(CommandContext<class_2168> context) {
		synchronized (LOCK) {
			adminPaused = false;
		}
		startOrResume(context.getSource().method_9211());
		context.getSource().method_9226(() -> class_2561.method_43470("Resuming Dream music if someone is in Dream World."), false);
		return 1;
	}

	private static int forceSkipCommand(CommandContext<class_2168> context) {
		skipNow(context.getSource().method_9211(), true);
		context.getSource().method_9226(() -> class_2561.method_43470("Force-skipped Dream music."), true);
		return 1;
	}

	/**
	 * Runs at the end of every server tick. Decisions are made under LOCK, but the chosen action
	 * runs after releasing it, because those actions take LOCK themselves and call out to voice
	 * chat and chat broadcasts; at most one action runs per tick.
	 */
	private static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}

		boolean shouldAutoStart = false;
		boolean shouldPause = false;
		boolean shouldAdvance = false;
		synchronized (LOCK) {
			if (!playing && !loading && !adminPaused) {
				// Auto-start is throttled to one attempt per 40 counts of method_3780, so a failed
				// attempt at 1000 allows the next at 1040.
				if (!tracks.isEmpty() && DreamBotcAdapter.isNight(server) && countDreamPlayers(server) > 0 && server.method_3780() - lastAutoStartAttemptTick >= 40L) {
					lastAutoStartAttemptTick = server.method_3780();
					shouldAutoStart = true;
				}
			}
			if (playing) {
				if (!DreamBotcAdapter.isNight(server)) {
					shouldPause = true;
				}

			// Grace period for an empty Dream: if it is first seen empty at 1000, playback pauses
			// at 1020 unless someone enters before then, which resets the mark to -1.
			int dreamers = countDreamPlayers(server);
			if (!shouldPause && dreamers <= 0) {
				if (lastNoDreamerTick < 0L) {
					lastNoDreamerTick = server.method_3780();
				}
				if (server.method_3780() - lastNoDreamerTick >= 20L) {
						shouldPause = true;
					}
				} else {
					lastNoDreamerTick = -1L;
				}

				// Every sample has been handed out, so the queue moves on to the next track.
				if (!shouldPause && currentPcm != null && sampleCursor >= currentPcm.samples().length) {
					shouldAdvance = true;
				}
			}
		}

		if (shouldAutoStart) {
			startOrResume(server);
		} else if (shouldPause) {
			pausePlayback(server, false);
		} else if (shouldAdvance) {
			skipNow(server, false);
		} else if (isActive() && server.method_3780() - lastTargetRefreshTick >= 40L) {
			refreshTargets(server);
		}
	}

	/**
	 * Checks night, voice chat and dreamers first, and rescans the folder if no tracks are known.
	 * If music is already playing or loading it only refreshes targets. Otherwise it takes the
	 * current or first queued track and either starts it from cache on this thread, or marks
	 * loading, takes a new generation and submits the decode; the decoder posts success or failure
	 * back with server.execute, so both handlers run on the server thread.
	 */
	private static void startOrResume(MinecraftServer server) {
		if (server == null) {
			return;
		}
		if (!DreamBotcAdapter.isNight(server)) {
			return;
		}
		VoicechatServerApi api = voicechatApi;
		if (api == null) {
			ClocktowerLevelsMod.LOGGER.warn("[{}] Dream music cannot start: Simple Voice Chat API is not available.", "clocktower_levels");
			return;
		}
		if (countDreamPlayers(server) <= 0) {
			return;
		}

		if (tracks.isEmpty()) {
			reloadTracks(server, false);
		}

		Track trackToDecode;
		int cursorToResume;
		TrackPcm cached;
		int generation;
		synchronized (LOCK) {
			if (playing || loading) {
				refreshTargets(server);
				return;
			}
			if (tracks.isEmpty()) {
				warnNoTracks(server);
				return;
			}
			if (currentTrack == null && !chooseFirstTrackLocked()) {
				warnNoTracks(server);
				return;
			}
			trackToDecode = currentTrack;
			// The cursor survives pausePlayback, so a resumed track continues from the same
			// sample.
			cursorToResume = Math.max(0, sampleCursor);
			cached = pcmCache.get(trackToDecode);
			if (cached == null) {
				loading = true;
				generation = ++loadGeneration;
			} else {
				// A cached start reuses the current generation because nothing runs asynchronously
				// in between that could go stale.
				generation = loadGeneration;
			}
		}

		if (cached != null) {
			startDecoded(server, trackToDecode, cached, cursorToResume, generation);
			return;
		}

		DECODER.submit(() -> {
			try {
				TrackPcm decoded = decodeTrack(trackToDecode);
				synchronized (LOCK) {
					pcmCache.put(trackToDecode, decoded);
				}
				server.execute(() -> startDecoded(server, trackToDecode, decoded, cursorToResume, generation));
			} catch (Throwable throwable) {
				server.execute(() -> handleDecodeFailure(server, trackToDecode, generation, throwable));
			}
		});
	}

	/**
	 * Gives up if the request is stale (generation changed, something already playing, or the
	 * current track moved on) and treats empty PCM as a decode failure. Otherwise it replaces any
	 * old channel with a new static channel, encoder and player that pulls frames from this PCM.
	 * Targets are set before startPlaying so the first frames reach listeners.
	 */
	private static void startDecoded(MinecraftServer server, Track track, TrackPcm pcm, int requestedCursor, int generation) {
		if (server == null || track == null || pcm == null) {
			return;
		}
		VoicechatServerApi api = voicechatApi;
		if (api == null) {
			synchronized (LOCK) {
				loading = false;
			}
			return;
		}
		if (countDreamPlayers(server) <= 0) {
			synchronized (LOCK) {
				loading = false;
			}
			return;
		}

		final AudioPlayer player;
		synchronized (LOCK) {
			if (generation != loadGeneration || playing || currentTrack == null || !currentTrack.equals(track)) {
				return;
			}
			if (pcm.samples().length <= 0) {
				loading = false;
				failedTracks.add(track);
				// Java monitors are reentrant, so handleDecodeFailure can take LOCK again while it
				// is held here; the generation still matches, so the failure is counted.
				handleDecodeFailure(server, track, generation, new IOException("Decoded audio was empty"));
				return;
			}

			stopWireOnly();
			StaticAudioChannel channel = api.createStaticAudioChannel(PcmVolume.newMusicChannelId());
			if (channel == null) {
				loading = false;
				ClocktowerLevelsMod.LOGGER.warn("[{}] Dream music cannot start: could not create static audio channel.", "clocktower_levels");
				return;
			}
			channel.setCategory(CATEGORY_ID);
			// Music reaches its targets regardless of voice chat group isolation.
			channel.setBypassGroupIsolation(true);
			OpusEncoder encoder = api.createEncoder();
			currentChannel = channel;
			currentEncoder = encoder;
			currentPcm = pcm;
			// Clamps to the last sample, so a cursor of 50000 on a 48000-sample track resumes at
			// 47999 rather than past the end.
			sampleCursor = Math.min(Math.max(0, requestedCursor), Math.max(0, pcm.samples().length - 1));
			loading = false;
			playing = true;
			// A successful start ends the failure streak and drops the votes cast against the
			// previous track.
			failedTracks.clear();
			skipVotes.clear();
			lastNoDreamerTick = -1L;
			player = api.createAudioPlayer(channel, encoder, () -> nextAudioFrame(pcm));
			currentPlayer = player;
		}

		refreshTargets(server);
		try {
			player.startPlaying();
		} catch (Throwable throwable) {
			ClocktowerLevelsMod.LOGGER.warn("[{}] failed to start Dream music: {}", "clocktower_levels", throwable.toString());
			pausePlayback(server, false);
			return;
		}
		sendNowPlaying(server, track);
		ClocktowerLevelsMod.LOGGER.info("[{}] Dream music started: {}", "clocktower_levels", track.path());
	}

	/**
	 * Frame supplier for the audio player. It returns null once playback stopped or another PCM
	 * became current, so a replaced player gets no more audio. Each frame has FRAME_SIZE samples
	 * and the last partial frame is zero-padded: 500 samples left gives 500 copied and 460 zeros,
	 * and the cursor moves by the copied count so tick can detect the end.
	 */
	private static short[] nextAudioFrame(TrackPcm pcm) {
		synchronized (LOCK) {
			if (!playing || currentPcm != pcm || pcm == null) {
				return null;
			}
			int remaining = pcm.samples().length - sampleCursor;
			if (remaining <= 0) {
				return null;
			}
			short[] frame = new short[FRAME_SIZE];
			int copied = Math.min(FRAME_SIZE, remaining);
			System.arraycopy(pcm.samples(), sampleCursor, frame, 0, copied);
			applyServerGain(frame, copied);
			sampleCursor += copied;
			return frame;
		}
	}

	/**
	 * Scales only the copied samples in place, rounding and clamping to the 16-bit range, and
	 * returns untouched when the clamped gain is 0.999 or more; at 0.5, -32768 becomes -16384.
	 */
	private static void applyServerGain(short[] frame, int samples) {
		if (frame == null || samples <= 0) {
			return;
		}
		double gain = Math.max(0.0D, Math.min(1.0D, SERVER_MUSIC_GAIN));
		if (gain >= 0.999D) {
			return;
		}
		int limit = Math.min(samples, frame.length);
		for (int i = 0; i < limit; i++) {
			int scaled = (int) Math.round(frame[i] * gain);
			if (scaled > Short.MAX_VALUE) {
				scaled = Short.MAX_VALUE;
			}
			if (scaled < Short.MIN_VALUE) {
				scaled = Short.MIN_VALUE;
			}
			frame[i] = (short) scaled;
		}
	}

	/**
	 * Ignores failures from stale requests. Otherwise it records the failed track; if every listed
	 * track has now failed it announces this, pauses and sets adminPaused so tick stops retrying
	 * until /music resume, else it skips to the next track.
	 */
	private static void handleDecodeFailure(MinecraftServer server, Track track, int generation, Throwable throwable) {
		ClocktowerLevelsMod.LOGGER.warn("[{}] failed to decode Dream music track {}: {}", "clocktower_levels", track == null ? "<unknown>" : track.path(), throwable.toString());
		boolean exhausted;
		synchronized (LOCK) {
			if (generation != loadGeneration || currentTrack == null || !currentTrack.equals(track)) {
				return;
			}
			loading = false;
			if (track != null) {
				failedTracks.add(track);
			}
			exhausted = !tracks.isEmpty() && failedTracks.containsAll(tracks);
		}
		if (exhausted) {
			broadcast(server, class_2561.method_43470("Dream music could not play any configured track. Check FFmpeg and the song files.")
					.method_27692(class_124.field_1061));
			pausePlayback(server, false);
			synchronized (LOCK) {
				failedTracks.clear();
				adminPaused = true;
			}
		} else {
			skipNow(server, false);
		}
	}

	/**
	 * Each player can vote once per track; the vote that reaches votesNeeded announces the result
	 * and skips, while earlier votes only announce the count.
	 */
	private static void voteSkip(MinecraftServer server, class_3222 player) {
		if (server == null || player == null) {
			return;
		}
		if (!isActive()) {
			player.method_7353(class_2561.method_43470("There is no Dream music playing right now.").method_27692(class_124.field_1080), false);
			return;
		}
		// Computed before taking LOCK because it reads only the player list.
		int needed = votesNeeded(server);
		int votes;
		synchronized (LOCK) {
			if (!skipVotes.add(player.method_5667())) {
				player.method_7353(class_2561.method_43470("You have already voted to skip this track. ")
						.method_10852(class_2561.method_43470(skipVotes.size() + "/" + needed).method_27692(class_124.field_1076)), false);
				return;
			}
			votes = skipVotes.size();
		}
		if (votes >= needed) {
			broadcast(server, class_2561.method_43470("Dream music skip vote passed (" + votes + "/" + needed + ").")
					.method_27692(class_124.field_1076));
			skipNow(server, true);
		} else {
			broadcast(server, class_2561.method_43470(player.method_5477().getString() + " voted to skip Dream music (" + votes + "/" + needed + ").")
					.method_27692(class_124.field_1076));
		}
	}

	/**
	 * Rounds up a third of the online players, with a minimum of 1: 5 players need ceil(1.67) = 2
	 * votes, 7 need 3, and an empty list counts as 1 player and needs 1.
	 */
	private static int votesNeeded(MinecraftServer server) {
		if (server == null) {
			return 1;
		}
		int onlinePlayers = Math.max(1, server.method_3760().method_14571().size());
		return Math.max(1, (int) Math.ceil(onlinePlayers * VOTE_SKIP_FRACTION));
	}

	/**
	 * Stops current output, invalidates any pending decode, moves the queue forward and starts the
	 * next track, which may be decoded asynchronously; announceSkip only controls the chat
	 * message.
	 */
	private static void skipNow(MinecraftServer server, boolean announceSkip) {
		if (server == null) {
			return;
		}
		Track oldTrack;
		synchronized (LOCK) {
			oldTrack = currentTrack;
			playing = false;
			loading = false;
			loadGeneration++;
			skipVotes.clear();
			currentPcm = null;
			sampleCursor = 0;
			stopWireOnly();
			chooseNextTrackLocked();
		}
		if (announceSkip && oldTrack != null) {
			broadcast(server, class_2561.method_43470("Skipping Dream music: " + oldTrack.title()).method_27692(class_124.field_1080));
		}
		startOrResume(server);
	}

	/**
	 * Unlike skipNow, keeps currentTrack, currentPcm and sampleCursor so startOrResume continues
	 * the same track; the message is sent only if something was playing or loading.
	 */
	private static void pausePlayback(MinecraftServer server, boolean announce) {
		boolean wasActive;
		synchronized (LOCK) {
			wasActive = playing || loading;
			playing = false;
			loading = false;
			loadGeneration++;
			skipVotes.clear();
			stopWireOnly();
		}
		if (announce && wasActive) {
			broadcast(server, class_2561.method_43470("Dream music paused.").method_27692(class_124.field_1080));
		}
	}

	/**
	 * Clears the fields before releasing the objects, and tries each release on its own with
	 * errors ignored, so one failing call cannot stop the others.
	 */
	private static void stopWireOnly() {
		AudioPlayer player = currentPlayer;
		OpusEncoder encoder = currentEncoder;
		StaticAudioChannel channel = currentChannel;
		currentPlayer = null;
		currentEncoder = null;
		currentChannel = null;
		if (channel != null) {
			try {
				channel.clearTargets();
			} catch (Throwable ignored) {
			}
		}
		if (player != null) {
			try {
				player.stopPlaying();
			} catch (Throwable ignored) {
			}
		}
		if (encoder != null) {
			try {
				encoder.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Rebuilds the target list from scratch: each player with a volume above 0 and a voice chat
	 * connection is added, and players without a connection are skipped. It records method_3780 so
	 * tick waits 40 counts before the next periodic refresh. currentChannel is read under LOCK,
	 * but voice chat is called outside it.
	 */
	private static void refreshTargets(MinecraftServer server) {
		if (server == null) {
			return;
		}
		VoicechatServerApi api = voicechatApi;
		StaticAudioChannel channel;
		synchronized (LOCK) {
			channel = currentChannel;
		}
		if (api == null || channel == null) {
			return;
		}
		try {
			channel.clearTargets();
			for (class_3222 player : server.method_3760().method_14571()) {
				// Players who set their BOTC music volume to 0 are not sent any music.
				if (clientVolumePercent(player) <= 0) {
					continue;
				}
				VoicechatConnection connection = api.getConnectionOf(player.method_5667());
				if (connection != null) {
					channel.addTarget(connection);
				}
			}
			lastTargetRefreshTick = server.method_3780();
		} catch (Throwable throwable) {
			ClocktowerLevelsMod.LOGGER.debug("[{}] failed to refresh Dream music targets: {}", "clocktower_levels", throwable.toString());
		}
	}

	/**
	 * Counts players for whom DreamTeleportManager.isInDream is true; 0 for a null server.
	 */
	private static int countDreamPlayers(MinecraftServer server) {
		if (server == null) {
			return 0;
		}
		int count = 0;
		for (class_3222 player : server.method_3760().method_14571()) {
			if (DreamTeleportManager.isInDream(player)) {
				count++;
			}
		}
		return count;
	}

	private static boolean isActive() {
		synchronized (LOCK) {
			return playing || loading;
		}
	}

	/**
	 * Shuffles if needed, clamps queueIndex into range (-1 becomes 0), and makes that entry
	 * current with a fresh cursor. Caller must hold LOCK.
	 */
	private static boolean chooseFirstTrackLocked() {
		if (tracks.isEmpty()) {
			return false;
		}
		if (shuffleNeeded || shuffledQueue.isEmpty()) {
			shuffleTracksLocked();
		}
		queueIndex = Math.max(0, Math.min(queueIndex, shuffledQueue.size() - 1));
		currentTrack = shuffledQueue.get(queueIndex);
		currentPcm = null;
		sampleCursor = 0;
		return true;
	}

	/**
	 * Advances queueIndex and reshuffles when it runs past the end, so each queue entry plays once
	 * per shuffled round; an empty queue is rebuilt from tracks. Caller must hold LOCK.
	 */
	private static boolean chooseNextTrackLocked() {
		if (tracks.isEmpty()) {
			currentTrack = null;
			return false;
		}
		if (shuffledQueue.isEmpty()) {
			shuffleTracksLocked();
		} else {
			queueIndex++;
			if (queueIndex >= shuffledQueue.size()) {
				shuffleTracksLocked();
			}
		}
		if (shuffledQueue.isEmpty()) {
			currentTrack = null;
			return false;
		}
		currentTrack = shuffledQueue.get(queueIndex);
		currentPcm = null;
		sampleCursor = 0;
		return true;
	}

	/**
	 * Builds a new queue from the current tracks, so a reload changes the play order at the next
	 * reshuffle.
	 */
	private static void shuffleTracksLocked() {
		shuffledQueue = new ArrayList<>(tracks);
		Collections.shuffle(shuffledQueue);
		queueIndex = 0;
		shuffleNeeded = false;
	}

	/**
	 * Lists regular files with a supported extension, sorted case-insensitively by name, skipping
	 * files whose size or time cannot be read. Under LOCK it swaps in the list, drops cached PCM
	 * for tracks no longer present and clears failures. When resetIfIdle is set and nothing is
	 * active, the queue and current track are reset; otherwise an active track keeps playing.
	 * Returns the count found, 0 if the scan failed.
	 */
	private static int reloadTracks(MinecraftServer server, boolean resetIfIdle) {
		ensureMusicDirectory();
		List<Track> next = new ArrayList<>();
		try (Stream<Path> stream = Files.list(musicDirectory)) {
			stream.filter(Files::isRegularFile)
					.filter(DreamMusicManager::isSupportedAudioFile)
					.sorted((first, second) -> first.getFileName().toString().compareToIgnoreCase(second.getFileName().toString()))
					.forEach(path -> {
						try {
							next.add(Track.from(path));
						} catch (IOException exception) {
							ClocktowerLevelsMod.LOGGER.warn("[{}] could not read Dream music file {}: {}", "clocktower_levels", path, exception.toString());
						}
					});
		} catch (IOException exception) {
			ClocktowerLevelsMod.LOGGER.warn("[{}] could not scan Dream music directory {}: {}", "clocktower_levels", musicDirectory, exception.toString());
		}

		synchronized (LOCK) {
			tracks = next;
			pcmCache.keySet().removeIf(track -> !tracks.contains(track));
			failedTracks.clear();
			boolean idle = !playing && !loading;
			if (idle && resetIfIdle) {
				shuffledQueue.clear();
				queueIndex = -1;
				currentTrack = null;
				currentPcm = null;
				sampleCursor = 0;
				shuffleNeeded = true;
			} else if (shuffledQueue.isEmpty()) {
				shuffleNeeded = true;
			}
		}
		ClocktowerLevelsMod.LOGGER.info("[{}] loaded {} Dream music track(s) from {}", "clocktower_levels", next.size(), musicDirectory);
		return next.size();
	}

	/**
	 * Paths are resolved once under the Fabric config folder; the directory and a README are
	 * created if absent, and failures are logged rather than thrown.
	 */
	private static void ensureMusicDirectory() {
		if (musicDirectory == null) {
			Path configRoot = FabricLoader.getInstance().getConfigDir().resolve("clocktower_levels");
			musicDirectory = configRoot.resolve("dream_music");
			volumeSettingsFile = configRoot.resolve("botc_music_volumes.properties");
		}
		try {
			Files.createDirectories(musicDirectory);
			Path readme = musicDirectory.resolve("README_DREAM_MUSIC.txt");
			if (Files.notExists(readme)) {
				Files.writeString(readme, "Clocktower Dream music folder\n\n"
						+ "Drop .ogg, .mp3 or .wav files in this folder.\n"
						+ "Restart the server or run /music reload.\n"
						+ "The first player entering Dream World starts a shuffled queue.\n"
						+ "Morning or an empty Dream World pauses the current song; the next Dream entry resumes it.\n"
						+ "Playback requires Simple Voice Chat and FFmpeg available as the 'ffmpeg' command.\n", StandardCharsets.UTF_8);
			}
		} catch (IOException exception) {
			ClocktowerLevelsMod.LOGGER.warn("[{}] could not create Dream music directory {}: {}", "clocktower_levels", musicDirectory, exception.toString());
		}
	}

	/**
	 * Reads UUID=percent pairs, skipping entries whose key is not a UUID or whose value is not an
	 * integer, and clamping values into 0..100; the in-memory map is replaced only after the whole
	 * file parsed.
	 */
	private static void loadVolumeSettings() {
		ensureMusicDirectory();
		Path file = volumeSettingsFile;
		if (file == null || Files.notExists(file)) {
			return;
		}
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(file)) {
			properties.load(input);
		} catch (IOException exception) {
			ClocktowerLevelsMod.LOGGER.warn("[{}] could not read BOTC music volume settings {}: {}", "clocktower_levels", file, exception.toString());
			return;
		}

		java.util.Map<UUID, Integer> loaded = new java.util.HashMap<>();
		for (String key : properties.stringPropertyNames()) {
			try {
				UUID uuid = UUID.fromString(key);
				int percent = Integer.parseInt(properties.getProperty(key, String.valueOf(DEFAULT_CLIENT_VOLUME_PERCENT)).trim());
				loaded.put(uuid, Math.max(0, Math.min(100, percent)));
			} catch (RuntimeException ignored) {
			}
		}
		synchronized (LOCK) {
			reportedClientVolumes.clear();
			reportedClientVolumes.putAll(loaded);
		}
	}

	/**
	 * Snapshots the map under LOCK and writes the file outside it, overwriting the previous file.
	 */
	private static void saveVolumeSettings() {
		ensureMusicDirectory();
		Path file = volumeSettingsFile;
		if (file == null) {
			return;
		}
		Properties properties = new Properties();
		synchronized (LOCK) {
			for (java.util.Map.Entry<UUID, Integer> entry : reportedClientVolumes.entrySet()) {
				properties.setProperty(entry.getKey().toString(), String.valueOf(Math.max(0, Math.min(100, entry.getValue()))));
			}
		}
		try {
			Files.createDirectories(file.getParent());
			try (OutputStream output = Files.newOutputStream(file)) {
				properties.store(output, "Clocktower BOTC Music per-player volume percentages");
			}
		} catch (IOException exception) {
			ClocktowerLevelsMod.LOGGER.warn("[{}] could not save BOTC music volume settings {}: {}", "clocktower_levels", file, exception.toString());
		}
	}

	/**
	 * Case-insensitive, so "Song.OGG" is accepted.
	 */
	private static boolean isSupportedAudioFile(Path path) {
		String file = path.getFileName().toString().toLowerCase(Locale.ROOT);
		return file.endsWith(".ogg") || file.endsWith(".mp3") || file.endsWith(".wav");
	}

	/**
	 * Runs FFmpeg, or the binary named by the clocktower.music.ffmpeg system property, to write
	 * raw signed 16-bit little-endian mono PCM at 48 kHz to stdout. stderr is drained on its own
	 * thread so a full error pipe cannot block FFmpeg while stdout is read here; a nonzero exit
	 * throws with the captured error text.
	 */
	private static TrackPcm decodeTrack(Track track) throws IOException, InterruptedException {
		String ffmpeg = System.getProperty("clocktower.music.ffmpeg", "ffmpeg");
		ProcessBuilder builder = new ProcessBuilder(
				ffmpeg,
				"-hide_banner", "-loglevel", "error",
				"-i", track.path().toAbsolutePath().toString(),
				"-vn", "-f", "s16le", "-acodec", "pcm_s16le",
				"-ar", String.valueOf(SAMPLE_RATE), "-ac", "1",
				"pipe:1"
		);
		Process process = builder.start();
		ByteArrayOutputStream audioBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errorBytes = new ByteArrayOutputStream();
		Thread errorReader = new Thread(() -> copyStream(process.getErrorStream(), errorBytes), "clocktower-dream-music-ffmpeg-stderr");
		errorReader.setDaemon(true);
		errorReader.start();
		copyStream(process.getInputStream(), audioBytes);
		int exit = process.waitFor();
		errorReader.join(1_000L);
		if (exit != 0) {
			String error = errorBytes.toString(StandardCharsets.UTF_8).trim();
			throw new IOException("FFmpeg exited with code " + exit + (error.isBlank() ? "" : ": " + error));
		}

		byte[] raw = audioBytes.toByteArray();
		if (raw.length < Short.BYTES) {
			throw new IOException("FFmpeg produced no PCM audio");
		}
		// A trailing half sample is dropped so the bytes pair up exactly.
		if ((raw.length & 1) == 1) {
			raw = Arrays.copyOf(raw, raw.length - 1);
		}
		short[] samples = new short[raw.length / 2];
		// Little-endian pairs: bytes 0x34, 0x12 give 0x1234 = 4660; the high byte keeps its sign,
		// so 0xFF, 0xFF give -1.
		for (int i = 0, s = 0; i + 1 < raw.length; i += 2, s++) {
			int lo = raw[i] & 0xFF;
			int hi = raw[i + 1];
			samples[s] = (short) (lo | (hi << 8));
		}
		return new TrackPcm(samples);
	}

	/**
	 * Reads until end of stream and closes the input; a read error ends the copy silently, keeping
	 * what was already read.
	 */
	private static void copyStream(InputStream input, ByteArrayOutputStream output) {
		byte[] buffer = new byte[8192];
		try (InputStream in = input) {
			int read;
			while ((read = in.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Every online player gets the toast, not only those in the Dream or with a volume above 0.
	 */
	private static void sendNowPlaying(MinecraftServer server, Track track) {
		if (server == null || track == null) {
			return;
		}
		String title = track.title();
		for (class_3222 player : server.method_3760().method_14571()) {
			ClocktowerLevelsNetworking.sendMusicToast(player, title, MUSIC_TOAST_TICKS);
		}
	}

	private static void warnNoTracks(MinecraftServer server) {
		broadcast(server, class_2561.method_43470("No Dream music files found in config/clocktower_levels/dream_music.")
				.method_27692(class_124.field_1054));
	}

	private static void broadcast(MinecraftServer server, class_2561 message) {
		if (server == null || message == null) {
			return;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			player.method_7353(message, false);
		}
	}

	/**
	 * Record equality covers path, title, extension, modification time and size, so a file changed
	 * on disk becomes a new key in pcmCache and failedTracks after a reload.
	 */
	private record Track(Path path, String title, String extension, long modifiedMillis, long size) {
		/**
		 * The title is the file name without its extension, with underscores and hyphens turned
		 * into spaces: "night_theme-2.ogg" gives "night theme 2". If that leaves only blanks, as
		 * for "_.mp3", the raw base name "_" is kept.
		 */
		static Track from(Path path) throws IOException {
			String fileName = path.getFileName().toString();
			int dot = fileName.lastIndexOf('.');
			String extension = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
			String baseName = dot >= 0 ? fileName.substring(0, dot) : fileName;
			String title = baseName.replace('_', ' ').replace('-', ' ').trim();
			if (title.isBlank()) {
				title = baseName;
			}
			return new Track(path.toAbsolutePath().normalize(), title, extension, Files.getLastModifiedTime(path).toMillis(), Files.size(path));
		}
	}

	/**
	 * Holds the whole decoded track in memory as mono samples at SAMPLE_RATE.
	 */
	private record TrackPcm(short[] samples) {
	}
}
