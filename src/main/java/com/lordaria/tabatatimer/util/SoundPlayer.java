/*
 * Plays the cue sounds of a Tabata timer: a start sound, a sound for each step and a work sound,
 * using sound sets from preferences and the current Tabata. start() stores the Tabata, interrupts
 * any earlier load, then queues a background load on a single-thread executor: it builds the
 * entry-to-raw-resource map, creates a two-stream SoundPool and loads the preset samples. The play
 * methods use the pool once it is ready, and otherwise fall back to a Ringtone built from the raw
 * resource URI; entries that are not presets are treated as file names and played through
 * MediaPlayer, with a custom Ringtone or the default preset as fallbacks. Loading, releasing and
 * pooled stopping all run on the same executor, so a release queued by interruptLoading always
 * runs before the load queued right after it. Playback volume is volumeScale, multiplied by the
 * per-Tabata multiplier only when that multiplier is below 1.
 */
package com.lordaria.tabatatimer.util;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Process;
import android.util.SparseIntArray;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.Logger;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class SoundPlayer {

	private static volatile SoundPool soundPool;
	/**
	 * Maps a raw resource id to the sample id that SoundPool.load returned; a missing key reads as
	 * 0.
	 */
	private static volatile SparseIntArray soundPoolMap;
	/**
	 * Maps a pool sample id to 4242 once its load has completed; a sample without that mark is
	 * never played from the pool.
	 */
	private static volatile SparseIntArray soundLoadedStatusMap;

	private static Map<String, Integer> prefSoundsMap;

	private static final ExecutorService soundExecutor = Executors.newSingleThreadExecutor();

	private static final AtomicBoolean soundsReady = new AtomicBoolean();
	private static final AtomicBoolean isCurrentSoundsLoading = new AtomicBoolean();
	private static final AtomicBoolean interrupted = new AtomicBoolean();

	private static Ringtone ringtone; // for generic ringtones
	private static Ringtone customSoundRingtone;
	private static MediaPlayer mediaPlayer;
	private static MediaPlayer spareMediaPlayer;

	private static float volumeScale = 1;
	private static volatile float volumeMultiplier = 1;

	private static final String presetSoundPrefix = ResourceUtils.getString(R.string.entry_value_sound_starts_with);

	/**
	 * Stays -1 for no resolved preset; workSoundEntry then holds a file name, or stays null, in
	 * which case the play method reads the preference again.
	 */
	private static volatile int workSoundId = -1;
	private static volatile String workSoundEntry = null;

	private static volatile int eachSoundId = -1;
	private static volatile String eachSoundEntry = null;

	private static volatile int startSoundId = -1;

	/**
	 * Holds only the most recent stream returned by SoundPool.play, so stopPlayingSounds can stop
	 * only that one.
	 */
	private static volatile int playingStreamId = -1;

	private static Tabata tabata;

	/**
	 * Read and written only inside loadSoundsInBackground, which always runs on the single
	 * executor thread.
	 */
	private static boolean threadPriorityPending = true;

	protected static void start(Tabata aTabata) {
		tabata = aTabata;

		// A pool left from an earlier start or a load still running is torn down first, so samples
		// from the previous Tabata are not reused.
		if (soundPool != null || isCurrentSoundsLoading.get()) {
			interruptLoading();
		}
		isCurrentSoundsLoading.set(true);
		soundsReady.set(false);

		try {
			// Runs after the release queued by interruptLoading, because the executor has one
			// thread and takes tasks in order.
			soundExecutor.execute(() -> loadSoundsInBackground());
		} catch (Throwable e) {
			Analytics.logException("246", e);

			isCurrentSoundsLoading.set(false);
			soundsReady.set(false);
		}
	}

	private static void loadSoundsInBackground() {
		// Clears the flag set by interruptLoading; the release queued before this task has already
		// run.
		interrupted.set(false);
		try {
			fillSoundIdMap();
			createSoundPool();
			loadSoundsFromPrefs();

			isCurrentSoundsLoading.set(false);
			// If a new start interrupts while this task runs, the pool is not marked ready even
			// though loading finished.
			soundsReady.set(!interrupted.get());

		} catch (Throwable e) {
			Analytics.logException("502", e);

			isCurrentSoundsLoading.set(false);
			soundsReady.set(false);
		}

		// A failed attempt also clears the flag, so the priority change is tried at most once for
		// the life of the executor thread.
		if (threadPriorityPending) {
			try {
				// raise the sound thread to urgent audio priority once
				int priority = Process.getThreadPriority(Process.myTid());
				if (priority > Process.THREAD_PRIORITY_URGENT_AUDIO) {
					Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				}

				threadPriorityPending = false;
			} catch (Throwable e) {
				Analytics.logException("245", e);

				threadPriorityPending = false;
			}
		}
	}

	private static void createSoundPool() {
		try {
			// Two streams let a new cue overlap one that is still sounding; the legacy stream type
			// follows the sound stream preference.
			soundPool = new SoundPool.Builder()
					.setMaxStreams(2)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setLegacyStreamType(getAudioStreamType())
							.build())
					.build();

			if (soundPool != null) {
				// The listener is set before loadSoundsFromPrefs queues any load, so every
				// completion gets recorded.
				soundPool.setOnLoadCompleteListener((soundPool, soundId, status) -> onSoundLoaded(soundPool, soundId, status));
			}

			// Refreshes volumeScale so pool playback reflects the stream preference in force when
			// the pool was built.
			updateVolumeScale();

		} catch (Throwable e) {
			Analytics.logException("248", e);
		}
	}

	private static void onSoundLoaded(SoundPool soundPool, int soundId, int status) {
		try {
			if (soundLoadedStatusMap != null) {
				// Status 0 is a successful load; completions that arrive after an interrupt are
				// ignored, so those samples stay unplayable.
				if (status == 0 && !interrupted.get()) {
					// 4242 marks a successfully loaded sample
					soundLoadedStatusMap.put(soundId, 4242);
				}
			}
		} catch (Throwable e) {
			Analytics.logException("247", e);
		}
	}

	private static void loadSoundsFromPrefs() {
		int numSounds = 3;
		// Sized for the three cues; a new map per load drops entries that belong to an earlier
		// pool.
		soundPoolMap = new SparseIntArray(numSounds);
		soundLoadedStatusMap = new SparseIntArray(numSounds);

		// The start sound is always resolved as a preset id and has no file fallback.
		startSoundId = getSoundIdForEntry(AppPreferences.getMetronomeFast(tabata));
		loadSound(startSoundId, "1");

		String metronomeEach = AppPreferences.getMetronomeEach(tabata);
		// A preset entry is preloaded into the pool; anything else is kept as a file name for
		// playSoundFile.
		if (isKnownSoundEntry(metronomeEach)) {
			eachSoundId = getSoundIdForEntry(metronomeEach);
			loadSound(eachSoundId, "1");
		} else {
			eachSoundEntry = metronomeEach;
		}

		String metronomeWork = AppPreferences.getSoundMetronomeWork(tabata);
		if (isKnownSoundEntry(metronomeWork)) {
			workSoundId = getSoundIdForEntry(metronomeWork);
			loadSound(workSoundId, "1");
		} else {
			workSoundEntry = metronomeWork;
		}

		// For example, a volume preference of "50" gives 0.5, which the play methods multiply into
		// volumeScale.
		volumeMultiplier = getTabataVolume(tabata);
	}

	private static void fillSoundIdMap() {
		// Built once for the process; later starts reuse the same map.
		if (prefSoundsMap != null) return;

		prefSoundsMap = new HashMap<>(22);
		// The silent entry maps to 0, which loadSound skips and playSoundId reports without
		// playing anything.
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_silent), 0);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_beep), R.raw.sound_beep);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_bell), R.raw.sound_bell);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_claps), R.raw.sound_claps);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_click), R.raw.sound_click);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_electronic_stab), R.raw.sound_electronic_stab);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_finger_snap), R.raw.sound_finger_snap);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_glass), R.raw.sound_glass);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_hah), R.raw.sound_hah);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_huh), R.raw.sound_huh);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_kick), R.raw.sound_kick);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_laser), R.raw.sound_laser);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_punch), R.raw.sound_punch);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_water_drop), R.raw.sound_water_drop);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_xylophone), R.raw.sound_xylophone);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_1), R.raw.sound_wood_01);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_2), R.raw.sound_wood_02);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_3), R.raw.sound_wood_03);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_4), R.raw.sound_wood_04);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_5), R.raw.sound_wood_05);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_6), R.raw.sound_wood_06);
		prefSoundsMap.put(ResourceUtils.getString(R.string.entry_value_sound_wood_7), R.raw.sound_wood_07);
	}

	private static void loadSound(int soundId, String mn) {
		try {
			// Ids of 0 or -1 (silent or unresolved) are skipped, and so is any load after an
			// interrupt. The mn argument only tags the analytics report.
			if (soundId > 0 && soundPool != null && soundPoolMap != null && !interrupted.get()) {
				// Priority 1 is the value passed for every sample; the returned pool id is stored
				// under the raw resource id.
				soundPoolMap.put(soundId, soundPool.load(AppUtils.getContext(), soundId, 1));
			}
		} catch (Throwable e) {
			Analytics.logException("249." + mn, e);
		}
	}

	private static void interruptLoading() {
		try {
			// The flags change at once, so play calls stop using the pool before the queued
			// release actually frees it.
			interrupted.set(true);
			soundsReady.set(false);
			isCurrentSoundsLoading.set(false);

			// Queued on the executor rather than run here, so a load in progress finishes before
			// its pool is released.
			soundExecutor.execute(() -> releaseSoundPool());

		} catch (Throwable e) {
			Analytics.logException("1643", e);
		}
	}

	private static void releaseSoundPool() {
		try {
			if (soundPool != null) {
				// The listener is removed first so late completions cannot write into maps that
				// are being cleared.
				soundPool.setOnLoadCompleteListener(null);
				soundPool.release();
				soundPool = null;
			}

			soundPoolMap = null;
			soundLoadedStatusMap = null;
			// Resetting the cached ids and entries makes the play methods read the preferences
			// again until the next load finishes.
			workSoundId = -1;
			workSoundEntry = null;
			eachSoundId = -1;
			eachSoundEntry = null;
			startSoundId = -1;
			volumeMultiplier = 1;
			playingStreamId = -1;
		} catch (Throwable e) {
			Analytics.logException("1193", e);
		}
	}

	public static void playWorkSound() {
		// Uses the cached preset id first, then the cached file name, and otherwise resolves the
		// preference on the spot (for example, after releaseSoundPool).
		if (workSoundId != -1) {
			playSoundId(workSoundId, true);

		} else if (workSoundEntry != null) {
			// The default work sound entry is the fallback when the file cannot be read.
			playSoundFile(workSoundEntry, R.string.default_sound_metronome_work, true);

		} else {
			String metronomeWork = AppPreferences.getSoundMetronomeWork(tabata);
			if (isKnownSoundEntry(metronomeWork)) {
				playSoundId(getSoundIdForEntry(metronomeWork), true);
			} else {
				playSoundFile(metronomeWork, R.string.default_sound_metronome_work, true);
			}
		}
	}

	public static void playEachSound() {
		if (eachSoundId != -1) {
			playSoundId(eachSoundId, true);

		} else if (eachSoundEntry != null) {
			playSoundFile(eachSoundEntry, R.string.default_sound_metronome_each, true);

		} else {
			String metronomeEach = AppPreferences.getMetronomeEach(tabata);
			if (isKnownSoundEntry(metronomeEach)) {
				playSoundId(getSoundIdForEntry(metronomeEach), true);
			} else {
				playSoundFile(metronomeEach, R.string.default_sound_metronome_each, true);
			}
		}
	}

	public static void playStartSound() {
		// Passes false, so the start sound never asks for focus or lowers other audio.
		playSoundId(startSoundId != -1 ? startSoundId
				: getSoundIdForEntry(AppPreferences.getMetronomeFast(tabata)), false);
	}

	private static void playSoundId(int soundId, boolean shouldLowerVolume) {
		// 0 comes from the silent entry or an unmapped entry, and -1 from an unbuilt map or a null
		// entry; neither can be played.
		if (soundId == 0) {
			reportZeroSoundId("1");
			return;
		} else if (soundId == -1) {
			reportMissingSoundId("1");
			return;
		}

		try {
			if (shouldLowerVolume) {
				// Asks for timed audio focus and lowers other audio for the same length of time
				// before the cue sounds.
				SoundPlayer2.requestFocusTimed(SoundPlayer2.lowerMusicVolumeMillis, false, false);
				SoundPlayer2.lowerVolumeAsync(SoundPlayer2.lowerMusicVolumeMillis, false);
			}

			if (isSoundPoolReady()) {
				int sound = soundPoolMap.get(soundId);
				// A sample that was never loaded reads as 0 from soundPoolMap; one still loading
				// lacks the 4242 mark, so both fall through to the ringtone path.
				if (sound != 0 && soundLoadedStatusMap.get(sound) == 4242) {
					// Example: volumeScale 0.8 and multiplier 0.5 give 0.4; a multiplier of 1 or
					// more leaves 0.8.
					float leftVolume = volumeMultiplier < 1 ? volumeScale * volumeMultiplier : volumeScale;
					// Priority 1, no loop and rate 1; the stream id is kept so stopPlayingSounds
					// can stop it.
					playingStreamId = soundPool.play(sound, leftVolume, leftVolume, 1, 0, 1);

				} else if (!playRingtone(soundId, "1, sound == 0 " + (sound == 0))) {
					String msg = "sound == 0 || soundLoadedStatusMap.get(sound) != SOUND_LOADED_SUCCESSFULLY && can't play ringtone. "
							+ "sound = " + sound + ", soundLoadedStatusMap.get(sound) = " + soundLoadedStatusMap.get(sound);
					Logger.log(msg);
					Analytics.logException("1644", new Exception(msg));
				}
			} else {
				// While the pool is loading or has been interrupted, the raw resource still plays
				// through a Ringtone.
				if (!playRingtone(soundId, "2")) {
					Logger.log("areSoundsReady() false && can't play ringtone");
					Analytics.logException("1645", new Exception("areSoundsReady() false && can't play ringtone"));
				}
			}
		} catch (Throwable e) {
			Analytics.logException("1646", e);
			ToastUtils.show(R.string.message_sound_error);
		}
	}

	private static boolean isSoundPoolReady() {
		// Requires the pool and both maps to exist, no interrupt and a finished load.
		return soundPool != null && soundPoolMap != null && soundLoadedStatusMap != null
				&& !interrupted.get() && !isCurrentSoundsLoading.get();
	}

	private static void playSoundFile(String soundFileName, int defaultSoundPrefId, boolean shouldLowerMusic) {
		if (AppUtils.isEmpty(soundFileName)) {
			reportEmptySound("1");
			return;
		}

		File soundFile;
		// The file name is resolved by TabataStorage; a null result is reported like an empty
		// name.
		if ((soundFile = TabataStorage.getFileInDir(soundFileName, "2")) == null) {
			reportEmptySound("2");
			return;
		}

		MediaPlayer mediaPlayer = null;
		try {
			if (shouldLowerMusic) {
				SoundPlayer2.requestFocusTimed(SoundPlayer2.lowerMusicVolumeMillis, false, false);
				SoundPlayer2.lowerVolumeAsync(SoundPlayer2.lowerMusicVolumeMillis, false);
			}

			// Depending on what is playing, the player returned is either the primary or the
			// spare, and it is cleared only in the failure path below.
			mediaPlayer = obtainMediaPlayer();
			mediaPlayer.setOnErrorListener((mp, what, extra) -> onMediaError(mp, what, extra));

			mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
					.setLegacyStreamType(getAudioStreamType())
					.build());
			mediaPlayer.setDataSource(soundFile.getAbsolutePath());
			// Synchronous prepare runs on the caller's thread before start.
			mediaPlayer.prepare();
			// A failure to set the volume is logged and playback goes on at the player's own
			// volume.
			try {
				float leftVolume = volumeMultiplier < 1 ? volumeScale * volumeMultiplier : volumeScale;
				mediaPlayer.setVolume(leftVolume, leftVolume);

			} catch (Throwable e) {
				Analytics.logException("1865", e);
			}
			mediaPlayer.setLooping(false);
			mediaPlayer.start();

		} catch (Throwable e) {
			Analytics.logException("1866", e);
			if (mediaPlayer != null) {
				releaseMediaPlayer(mediaPlayer);
				// Clears whichever static field held the failed player so obtainMediaPlayer does
				// not call isPlaying on a released instance.
				if (SoundPlayer.mediaPlayer == mediaPlayer) SoundPlayer.mediaPlayer = null;
				if (spareMediaPlayer == mediaPlayer) spareMediaPlayer = null;
			}

			boolean canReadFile = false;
			try {
				canReadFile = soundFile.canRead();
			} catch (Throwable e2) {
				Analytics.logException("1867", e2);
			}

			// A readable file gets a second try as a Ringtone; an unreadable one falls back to the
			// default preset sound for this cue.
			if (canReadFile) {
				if (!playCustomRingtone(soundFile)) {
					Logger.log("!playCustomRingtone");
					Analytics.logException("1868", new Exception("!playCustomRingtone"));
					ToastUtils.show(R.string.message_sound_error);
				}
			} else {
				String entry = ResourceUtils.getString(defaultSoundPrefId);
				// A silent default plays nothing, and it is not reported as a zero id.
				if (!SoundPlayer2.isSilentEntry(entry)) {
					playSoundId(getSoundIdForEntry(entry), shouldLowerMusic); // play default sound
				}
			}
		}
	}

	private static boolean onMediaError(MediaPlayer mp, int what, int extra) {
		String msg = "what = " + what + ", extra = " + extra;
		Logger.log(msg);
		Analytics.logException("1864", new Exception(msg));

		// Returning false lets MediaPlayer report completion after the error; both players are
		// already released here.
		releaseMediaPlayers();
		return false;
	}

	private static MediaPlayer obtainMediaPlayer() {
		// a second player is used while the first one is still playing
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			if (mediaPlayer != null) {
				releaseMediaPlayer(mediaPlayer);
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			return mediaPlayer;
		} else if (spareMediaPlayer == null || !spareMediaPlayer.isPlaying()) {
			if (spareMediaPlayer != null) {
				releaseMediaPlayer(spareMediaPlayer);
				spareMediaPlayer = null;
			}
			spareMediaPlayer = new MediaPlayer();
			return spareMediaPlayer;
		} else {
			if (mediaPlayer != null) {
				releaseMediaPlayer(mediaPlayer);
				mediaPlayer = null;
			}
			mediaPlayer = new MediaPlayer();
			return mediaPlayer;
		}
	}

	private static void releaseMediaPlayer(MediaPlayer player) {
		if (player == null) return;

		try {
			// If stop or reset throws, release is still tried on its own so native resources are
			// not kept.
			player.stop();
			player.reset();
			player.release();
		} catch (Throwable e) {
			try {
				player.release();
			} catch (Throwable e2) {
				Analytics.logException("1869", e2);
			}
		}
	}

	private static void releaseMediaPlayers() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (spareMediaPlayer != null) {
				spareMediaPlayer.stop();
				spareMediaPlayer.reset();
				spareMediaPlayer.release();
				spareMediaPlayer = null;
			}
		} catch (Throwable e) {
			// If the full stop fails, each player that is still set is released and cleared.
			try {
				if (mediaPlayer != null) {
					mediaPlayer.release();
					mediaPlayer = null;
				}
				if (spareMediaPlayer != null) {
					spareMediaPlayer.release();
					spareMediaPlayer = null;
				}
			} catch (Throwable e2) {
				Analytics.logException("1870", e2);
			}
		}
	}

	private static boolean playCustomRingtone(File file) {
		try {
			// Also releases both MediaPlayers, since this runs only after file playback through
			// them has failed.
			stopCustomRingtone();
			customSoundRingtone = RingtoneManager.getRingtone(AppUtils.getContext(), Uri.fromFile(file));
			if (customSoundRingtone != null) {
				customSoundRingtone.setAudioAttributes(new AudioAttributes.Builder()
						.setLegacyStreamType(getAudioStreamType())
						.build());
				float leftVolume = volumeMultiplier < 1 ? volumeScale * volumeMultiplier : volumeScale;
				// Volume is set through reflection only when it differs from 1; if the lookup or
				// call fails, the error is logged and the ringtone plays at its default volume.
				if (Float.compare(leftVolume, 1) != 0) {
					try {
						Method setVolume = customSoundRingtone.getClass().getMethod("setVolume", new Class[]{Float.TYPE});
						if (setVolume != null) {
							setVolume.setAccessible(true);
							setVolume.invoke(customSoundRingtone, leftVolume);
						}
					} catch (Throwable e) {
						Logger.error(e);
					}
				}
				customSoundRingtone.play();
				return true;
			} else {
				Logger.log("customSoundRingtone == null");
				Analytics.logException("1871", new Exception("customSoundRingtone == null"));
			}
		} catch (Throwable e) {
			Analytics.logException("1872", e);
		}
		return false;
	}

	private static void stopCustomRingtone() {
		try {
			releaseMediaPlayers();

			if (customSoundRingtone != null) {
				customSoundRingtone.stop();
				customSoundRingtone = null;
			}
		} catch (Throwable e) {
			Analytics.logException("1873", e);
		}
	}

	/**
	 * Anything starting with the preset prefix counts as known, even when it is not a key in the
	 * map.
	 */
	private static boolean isKnownSoundEntry(String entry) {
		return entry != null
				&& ((prefSoundsMap != null && !prefSoundsMap.isEmpty() && prefSoundsMap.containsKey(entry))
				|| entry.startsWith(presetSoundPrefix));
	}

	protected static void updateVolumeScale() {
		// Only the media stream uses the global percentage; the system and alarm streams play at
		// full scale.
		if (AppPreferences.VALUE_SOUND_STREAM_MEDIA.equals(AppPreferences.getSoundStream())) {
			volumeScale = 1 * getGlobalVolume();
		} else {
			volumeScale = 1;
		}
	}

	private static float getGlobalVolume() {
		float volume;
		try {
			// For example, "80" gives 0.8; a value that does not parse logs and gives 1.0.
			volume = Integer.parseInt(AppPreferences.getMediaStreamPercent()) / 100f;
		} catch (Throwable e) {
			Analytics.logException("1647", e);
			volume = 1.0f;
		}
		return volume;
	}

	private static float getTabataVolume(Tabata tabata) {
		float volume;
		try {
			// Same parse as getGlobalVolume, but reads the per-Tabata metronome volume percent.
			volume = Integer.parseInt(AppPreferences.getMetronomeVolumePercent(tabata)) / 100f;
		} catch (Throwable e) {
			Analytics.logException("1389", e);
			volume = 1.0f;
		}
		return volume;
	}

	public static void updateVolumeMultiplier() {
		// Lets a volume change take effect without reloading the pool.
		volumeMultiplier = getTabataVolume(tabata);
	}

	private static boolean playRingtone(int soundId, String mn) {
		float leftVolume;
		try {
			// Debug builds report every fallback with the pool state that caused it.
			if (AppUtils.isDebug()) {
				String msg = "playRingtone in method " + mn + ", soundPool == null " + (soundPool == null)
						+ ", soundPoolMap == null " + (soundPoolMap == null)
						+ ", soundLoadedStatusMap == null " + (soundLoadedStatusMap == null)
						+ ", interrupted " + interrupted.get()
						+ ", isCurrentSoundsLoading " + isCurrentSoundsLoading.get();
				Logger.log(msg);
				Analytics.logException("1648", new Exception(msg));
			}

			// Stops the last pool stream and any earlier generic ringtone so two fallback cues do
			// not overlap.
			stopPlayingSounds();

			// Builds an android.resource URI from the package name and the raw resource id, so the
			// same id used for the pool plays without it.
			Uri uri = Uri.parse("android.resource://" + AppUtils.getPackageName() + "/" + soundId);
			if (uri != null && uri.toString().length() > 0) {
				ringtone = RingtoneManager.getRingtone(AppUtils.getContext(), uri);
				if (ringtone != null) {
					ringtone.setAudioAttributes(new AudioAttributes.Builder()
							.setLegacyStreamType(getAudioStreamType())
							.build());
					leftVolume = volumeMultiplier < 1 ? volumeScale * volumeMultiplier : volumeScale;
					// As with the custom ringtone, a volume of 1 skips the reflective setVolume
					// call.
					if (Float.compare(leftVolume, 1) != 0) {
						try {
							Method setVolume = ringtone.getClass().getMethod("setVolume", new Class[]{Float.TYPE});
							if (setVolume != null) {
								setVolume.setAccessible(true);
								setVolume.invoke(ringtone, leftVolume);
							}
						} catch (Throwable e) {
							Logger.error(e);
						}
					}
					ringtone.play();
					return true;

				} else {
					Logger.log("ringtone == null");
					Analytics.logException("1649", new Exception("ringtone == null"));
				}
			}
		} catch (Throwable e) {
			Analytics.logException("1650", e);
		}
		return false;
	}

	protected static void stopAllSounds() {
		try {
			// Returns early when there is neither a tracked pool stream nor any ringtone or player
			// to stop.
			if ((soundPool == null || playingStreamId == -1)
					&& ringtone == null && mediaPlayer == null && spareMediaPlayer == null && customSoundRingtone == null) {
				return;
			}

			if (isSoundPoolReady()) {
				// With the pool ready, stopping is queued on the executor so it stays ordered with
				// loads and releases.
				soundExecutor.execute(() -> stopAllSoundsInBackground());

			} else {
				// Without a ready pool, stopping runs at once on the caller's thread.
				stopPlayingSounds();
				stopCustomRingtone();
			}
		} catch (Throwable e) {
			Analytics.logException("1651", e);
		}
	}

	private static void stopAllSoundsInBackground() {
		stopPlayingSounds();
		stopCustomRingtone();
	}

	private static void stopPlayingSounds() {
		try {
			// Resets the id after stopping so a second call does not stop a stream id that is
			// stale.
			if (soundPool != null && playingStreamId != -1) {
				soundPool.stop(playingStreamId);
				playingStreamId = -1;
			}

			if (ringtone != null) {
				ringtone.stop();
				ringtone = null;
			}

		} catch (Throwable e) {
			Analytics.logException("1652", e);
		}
	}

	private static int getAudioStreamType() {
		String soundStream = AppPreferences.getSoundStream();
		if (AppPreferences.VALUE_SOUND_STREAM_MEDIA.equals(soundStream)) {
			return AudioManager.STREAM_MUSIC;

		} else if (AppPreferences.VALUE_SOUND_STREAM_SYSTEM.equals(soundStream)) {
			return AudioManager.STREAM_SYSTEM;

		} else if (AppPreferences.VALUE_SOUND_STREAM_ALARM.equals(soundStream)) {
			return AudioManager.STREAM_ALARM;
		}

		// An unknown preference value is logged and falls back to the music stream.
		Logger.log("soundStream value " + soundStream + " is not defined");
		return AudioManager.STREAM_MUSIC;
	}

	private static int getSoundIdForEntry(String prefVal) {
		// A null entry, or a map that is absent or empty, makes this method log the case and
		// return -1.
		if (prefSoundsMap != null && !prefSoundsMap.isEmpty() && prefVal != null) {
			Integer soundId = prefSoundsMap.get(prefVal);
			// Entries missing from the map, preset-prefixed ones included, give 0. A null entry or
			// an unbuilt map gives -1.
			return soundId != null ? soundId : 0;

		} else {
			String msg = "prefSoundsMap == null || prefSoundsMap.isEmpty() || entryValue == null. prefSoundsMap = "
					+ prefSoundsMap + ", entryValue == " + prefVal;
			Logger.log(msg);
			Analytics.logException("1653", new Exception(msg));

			return -1;
		}
	}

	private static void reportZeroSoundId(String mn) {
		String msg = "soundId == 0 in method " + mn;
		Logger.log(msg);
		Analytics.logException("1641", new Exception(msg));
	}

	private static void reportMissingSoundId(String mn) {
		String msg = "soundId == -1 in method " + mn;
		Logger.log(msg);
		Analytics.logException("1642", new Exception(msg));
	}

	private static void reportEmptySound(String mn) {
		String msg = "sound is empty in method " + mn;
		Logger.log(msg);
		Analytics.logException("1874", new Exception(msg));
	}
}
