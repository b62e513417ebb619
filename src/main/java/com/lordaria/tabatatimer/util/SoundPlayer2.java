package com.lordaria.tabatatimer.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.lordaria.tabatatimer.R;
import com.lordaria.tabatatimer.data.TabataStorage;
import com.lordaria.tabatatimer.model.Tabata;
import com.lordaria.tabatatimer.util.core.AppUtils;
import com.lordaria.tabatatimer.util.core.PreferenceHelper;
import com.lordaria.tabatatimer.util.core.ResourceUtils;
import com.lordaria.tabatatimer.util.core.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's sound player. Preset sounds and voice clips (R.raw) play through a SoundPool on the
 * sound stream of the settings, loaded for the current workout and on demand; custom sound files
 * play through a MediaPlayer. Interval music loops in its own MediaPlayer on the media stream and
 * is lowered (with audio focus for other apps' music) while sounds and speech play. The metronome
 * (SoundPlayer) is loaded, stopped and rescaled from here.
 */
public class SoundPlayer2 {

	/**
	 * How long music stays lowered around a sound.
	 */
	public static final long lowerMusicVolumeMillis = 3000L;

	public static final String SILENT_ENTRY_VALUE = ResourceUtils.getString(R.string.entry_value_sound_silent);

	private static final String presetPrefix = ResourceUtils.getString(R.string.entry_value_sound_starts_with);

	private static final int[][] presets = {
			{R.string.entry_value_sound_beep, R.raw.sound_beep},
			{R.string.entry_value_sound_bell, R.raw.sound_bell},
			{R.string.entry_value_sound_claps, R.raw.sound_claps},
			{R.string.entry_value_sound_click, R.raw.sound_click},
			{R.string.entry_value_sound_electronic_stab, R.raw.sound_electronic_stab},
			{R.string.entry_value_sound_finger_snap, R.raw.sound_finger_snap},
			{R.string.entry_value_sound_glass, R.raw.sound_glass},
			{R.string.entry_value_sound_hah, R.raw.sound_hah},
			{R.string.entry_value_sound_huh, R.raw.sound_huh},
			{R.string.entry_value_sound_kick, R.raw.sound_kick},
			{R.string.entry_value_sound_laser, R.raw.sound_laser},
			{R.string.entry_value_sound_punch, R.raw.sound_punch},
			{R.string.entry_value_sound_water_drop, R.raw.sound_water_drop},
			{R.string.entry_value_sound_xylophone, R.raw.sound_xylophone},
			{R.string.entry_value_sound_wood_1, R.raw.sound_wood_01},
			{R.string.entry_value_sound_wood_2, R.raw.sound_wood_02},
			{R.string.entry_value_sound_wood_3, R.raw.sound_wood_03},
			{R.string.entry_value_sound_wood_4, R.raw.sound_wood_04},
			{R.string.entry_value_sound_wood_5, R.raw.sound_wood_05},
			{R.string.entry_value_sound_wood_6, R.raw.sound_wood_06},
			{R.string.entry_value_sound_wood_7, R.raw.sound_wood_07},
	};

	private static final String savedVolumeKey = "sound_saved_stream_volume";
	private static final String savedStreamKey = "sound_saved_stream_type";

	private static final float loweredMusicVolume = 0.2f;

	private static Map<String, Integer> presetIds;

	private static Tabata currentTabata;

	private static SoundPool soundPool;
	private static int soundPoolStream = -1;
	/**
	 * Raw resource id to pool sample id, and the samples whose load has finished.
	 */
	private static final SparseIntArray samples = new SparseIntArray();
	private static final Set<Integer> loadedSamples = new HashSet<>();
	/**
	 * Samples asked to play before their load finished; they play when it does.
	 */
	private static final Set<Integer> pendingSamples = new HashSet<>();
	private static final List<Integer> playingStreams = new ArrayList<>();

	private static MediaPlayer filePlayer;

	private static final String[] musicEntries = new String[5];
	private static MediaPlayer musicPlayer;
	private static String musicEntry;
	private static int musicPosition;
	private static boolean musicMuted;
	private static boolean musicLowered;

	private static float volume = 1;

	private static AudioManager.OnAudioFocusChangeListener focusListener;
	private static boolean hasFocus;
	private static final Runnable abandonFocusTask = SoundPlayer2::abandonFocus;
	private static final Runnable restoreMusicTask = SoundPlayer2::restoreLoweredMusic;
	private static final Runnable restoreVolumeTask = SoundPlayer2::restoreVolumeIfNeeded;

	/*
	 * Entries
	 */

	/**
	 * Presets, the silent entry and the spoken interval name, as opposed to custom sound files.
	 */
	public static boolean isKnownSoundEntry(String entry) {
		return entry != null && (SILENT_ENTRY_VALUE.equals(entry) || AppPreferences.SOUND_TTS.equals(entry)
				|| entry.startsWith(presetPrefix));
	}

	/**
	 * An empty or silent entry, or a custom sound whose file is gone.
	 */
	public static boolean isSilentEntry(String entry) {
		if (AppUtils.isEmpty(entry) || SILENT_ENTRY_VALUE.equals(entry)) {
			return true;
		}
		if (isKnownSoundEntry(entry)) {
			return false;
		}
		File file = TabataStorage.getFileInDir(entry, "20");
		return file == null || !file.exists();
	}

	private static int getRawId(String entry) {
		if (presetIds == null) {
			Map<String, Integer> ids = new HashMap<>(presets.length);
			for (int[] preset : presets) {
				ids.put(ResourceUtils.getString(preset[0]), preset[1]);
			}
			presetIds = ids;
		}
		Integer id = presetIds.get(entry);
		return id != null ? id : 0;
	}

	/*
	 * Current workout
	 */

	public static Tabata getCurrentTabata() {
		return currentTabata;
	}

	/**
	 * Loads the sounds of the workout (null: the global settings), the metronome's too.
	 */
	public static synchronized void loadCurrentSounds(Tabata tabata) {
		currentTabata = tabata;
		volume = readVolume();
		ensureSoundPool();
		String[] entries = {
				AppPreferences.getSoundPrepare(tabata), AppPreferences.getSoundWork(tabata),
				AppPreferences.getSoundRest(tabata), AppPreferences.getSoundRestBetweenTabatas(tabata),
				AppPreferences.getSoundCoolDown(tabata), AppPreferences.getSoundFinish(tabata),
				AppPreferences.getSoundPause(tabata),
				AppPreferences.getSoundLastSecondsWork(tabata), AppPreferences.getSoundLastSecondsEach(tabata),
				AppPreferences.getSoundHalfwayWork(tabata), AppPreferences.getSoundHalfwayEach(tabata),
				AppPreferences.getSoundTimeLeftWork(tabata), AppPreferences.getSoundTimeLeftEach(tabata),
				AppPreferences.getSoundTimeEveryWork(tabata), AppPreferences.getSoundTimeEveryEach(tabata),
				AppPreferences.getSoundRandomWork(tabata), AppPreferences.getSoundRandomEach(tabata),
				AppPreferences.getSoundEverySecondWork(tabata), AppPreferences.getSoundEverySecondEach(tabata)};
		for (String entry : entries) {
			int rawId = getRawId(entry);
			if (rawId != 0) {
				loadSample(rawId);
			}
		}
		SoundPlayer.start(tabata);
	}

	/**
	 * Switches to the workout that is about to start: its sounds and its music.
	 */
	public static void updateSounds(Tabata tabata) {
		loadCurrentSounds(tabata);
		loadMusicIds();
	}

	public static void reloadSounds() {
		loadCurrentSounds(currentTabata);
	}

	/**
	 * Loads the global sounds for the sound settings screens, unless a workout is running.
	 */
	public static void loadSetupSoundsIfIdle() {
		if (!WorkoutManager.isProcessing()) {
			loadCurrentSounds(null);
		}
	}

	/*
	 * Sound pool
	 */

	private static void ensureSoundPool() {
		int stream = getSoundStreamType();
		if (soundPool != null && soundPoolStream == stream) {
			return;
		}
		releaseSoundPool();
		try {
			soundPool = new SoundPool.Builder()
					.setMaxStreams(4)
					.setAudioAttributes(new AudioAttributes.Builder()
							.setLegacyStreamType(stream)
							.build())
					.build();
			soundPool.setOnLoadCompleteListener(SoundPlayer2::onSampleLoaded);
			soundPoolStream = stream;
		} catch (Throwable e) {
			Analytics.logException("2001", e);
			soundPool = null;
		}
	}

	private static void releaseSoundPool() {
		if (soundPool != null) {
			soundPool.setOnLoadCompleteListener(null);
			soundPool.release();
			soundPool = null;
		}
		samples.clear();
		loadedSamples.clear();
		pendingSamples.clear();
		playingStreams.clear();
	}

	private static int loadSample(int rawId) {
		int sample = samples.get(rawId);
		if (sample == 0 && soundPool != null) {
			sample = soundPool.load(AppUtils.getContext(), rawId, 1);
			samples.put(rawId, sample);
		}
		return sample;
	}

	private static synchronized void onSampleLoaded(SoundPool pool, int sample, int status) {
		if (pool != soundPool || status != 0) {
			return;
		}
		loadedSamples.add(sample);
		if (pendingSamples.remove(sample)) {
			startSample(pool, sample);
		}
	}

	/**
	 * Plays a raw sound, such as a voice clip, loading it first if needed.
	 */
	public static void playSoundId(int rawId) {
		duckMusic();
		playRaw(rawId);
	}

	private static synchronized void playRaw(int rawId) {
		if (rawId == 0) {
			return;
		}
		try {
			ensureSoundPool();
			int sample = loadSample(rawId);
			if (sample == 0) {
				return;
			}
			if (loadedSamples.contains(sample)) {
				startSample(soundPool, sample);
			} else {
				pendingSamples.add(sample);
			}
		} catch (Throwable e) {
			Analytics.logException("2002", e);
		}
	}

	private static void startSample(SoundPool pool, int sample) {
		int stream = pool.play(sample, volume, volume, 1, 0, 1);
		if (stream != 0) {
			playingStreams.add(stream);
			if (playingStreams.size() > 8) {
				playingStreams.remove(0);
			}
		}
	}

	/*
	 * Playing entries
	 */

	/**
	 * Plays an entry as chosen in the settings: a preset or a custom sound file.
	 */
	public static synchronized void playEntrySound(String entry) {
		if (isSilentEntry(entry)) {
			return;
		}
		int rawId = getRawId(entry);
		if (rawId != 0) {
			playRaw(rawId);
		} else if (!isKnownSoundEntry(entry)) {
			playFile(entry);
		}
	}

	private static void playIntervalSound(String entry, int intervalType) {
		if (AppPreferences.SOUND_TTS.equals(entry)) {
			TextToSpeechManager.getInstance().speakInterrupting(
					ResourceUtils.getString(WorkoutManager.getTitleStringRes(intervalType)));
		} else {
			playSound(entry);
		}
	}

	private static void playSound(String entry) {
		if (!isSilentEntry(entry)) {
			duckMusic();
			playEntrySound(entry);
		}
	}

	private static void playFile(String entry) {
		File file = TabataStorage.getFileInDir(entry, "21");
		if (file == null || !file.exists()) {
			return;
		}
		releaseFilePlayer();
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setLegacyStreamType(getSoundStreamType())
					.build());
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.setVolume(volume, volume);
			player.start();
			filePlayer = player;
		} catch (Throwable e) {
			Analytics.logException("2003", e);
			player.release();
			ToastUtils.show(R.string.message_sound_error);
		}
	}

	private static void releaseFilePlayer() {
		if (filePlayer != null) {
			try {
				filePlayer.stop();
			} catch (Throwable ignored) {
				// not started yet
			}
			filePlayer.release();
			filePlayer = null;
		}
	}

	/**
	 * The work sound of the current workout, or a beep when it has none, so the user hears that
	 * sound is on.
	 */
	public static void playSample() {
		String entry = AppPreferences.getSoundWork(currentTabata);
		playSound(isSilentEntry(entry) || AppPreferences.SOUND_TTS.equals(entry)
				? ResourceUtils.getString(R.string.entry_value_sound_beep) : entry);
	}

	public static void playPrepareSound() {
		playIntervalSound(AppPreferences.getSoundPrepare(currentTabata), 0);
	}

	public static void playWorkSound() {
		playIntervalSound(AppPreferences.getSoundWork(currentTabata), 1);
	}

	public static void playRestSound() {
		playIntervalSound(AppPreferences.getSoundRest(currentTabata), 2);
	}

	public static void playRestBetweenSound() {
		playIntervalSound(AppPreferences.getSoundRestBetweenTabatas(currentTabata), 3);
	}

	public static void playCoolDownSound() {
		playIntervalSound(AppPreferences.getSoundCoolDown(currentTabata), 4);
	}

	public static void playFinishSound() {
		playSound(AppPreferences.getSoundFinish(currentTabata));
	}

	public static void playPauseSound() {
		playSound(AppPreferences.getSoundPause(currentTabata));
	}

	public static void playLastSecondsWorkSound() {
		playSound(AppPreferences.getSoundLastSecondsWork(currentTabata));
	}

	public static void playLastSecondsEachSound() {
		playSound(AppPreferences.getSoundLastSecondsEach(currentTabata));
	}

	public static void playHalfwayWorkSound() {
		playSound(AppPreferences.getSoundHalfwayWork(currentTabata));
	}

	public static void playHalfwayEachSound() {
		playSound(AppPreferences.getSoundHalfwayEach(currentTabata));
	}

	public static void playTimeLeftWorkSound() {
		playSound(AppPreferences.getSoundTimeLeftWork(currentTabata));
	}

	public static void playTimeLeftEachSound() {
		playSound(AppPreferences.getSoundTimeLeftEach(currentTabata));
	}

	public static void playTimeEveryWorkSound() {
		playSound(AppPreferences.getSoundTimeEveryWork(currentTabata));
	}

	public static void playTimeEveryEachSound() {
		playSound(AppPreferences.getSoundTimeEveryEach(currentTabata));
	}

	public static void playRandomWorkSound() {
		playSound(AppPreferences.getSoundRandomWork(currentTabata));
	}

	public static void playRandomEachSound() {
		playSound(AppPreferences.getSoundRandomEach(currentTabata));
	}

	public static void playEverySecondWorkSound() {
		playSound(AppPreferences.getSoundEverySecondWork(currentTabata));
	}

	public static void playEverySecondEachSound() {
		playSound(AppPreferences.getSoundEverySecondEach(currentTabata));
	}

	/**
	 * Stops the sounds, custom files and the metronome; music plays on.
	 */
	public static synchronized void stopAllSounds() {
		try {
			pendingSamples.clear();
			if (soundPool != null) {
				for (int stream : playingStreams) {
					soundPool.stop(stream);
				}
			}
			playingStreams.clear();
			releaseFilePlayer();
			SoundPlayer.stopAllSounds();
		} catch (Throwable e) {
			Analytics.logException("2004", e);
		}
	}

	/*
	 * Music
	 */

	/**
	 * Reads the music of each interval type for the current workout.
	 */
	public static synchronized void loadMusicIds() {
		musicEntries[0] = AppPreferences.getMusicPrepare(currentTabata);
		musicEntries[1] = AppPreferences.getMusicWork(currentTabata);
		musicEntries[2] = AppPreferences.getMusicRest(currentTabata);
		musicEntries[3] = AppPreferences.getMusicRestBetweenTabatas(currentTabata);
		musicEntries[4] = AppPreferences.getMusicCoolDown(currentTabata);
	}

	public static void playPrepareMusic() {
		playMusic(0);
	}

	public static void playWorkMusic() {
		playMusic(1);
	}

	public static void playRestMusic() {
		playMusic(2);
	}

	public static void playRestBetweenTabatasMusic() {
		playMusic(3);
	}

	public static void playCoolDownMusic() {
		playMusic(4);
	}

	/**
	 * Loops the music of the interval type. The same music carries on from one interval into the
	 * next; silence stops it.
	 */
	private static synchronized void playMusic(int intervalType) {
		String entry = musicEntries[intervalType];
		if (isSilentEntry(entry)) {
			stopMusic();
			return;
		}
		if (musicPlayer != null && entry.equals(musicEntry)) {
			if (!musicPlayer.isPlaying()) {
				resumeMusic();
			}
			return;
		}
		stopMusic();
		MediaPlayer player = null;
		try {
			int rawId = getRawId(entry);
			if (rawId != 0) {
				player = MediaPlayer.create(AppUtils.getContext(), rawId);
			} else {
				File file = TabataStorage.getFileInDir(entry, "22");
				player = new MediaPlayer();
				player.setAudioAttributes(new AudioAttributes.Builder()
						.setLegacyStreamType(AudioManager.STREAM_MUSIC)
						.build());
				player.setDataSource(file.getAbsolutePath());
				player.prepare();
			}
			player.setLooping(true);
			musicPlayer = player;
			musicEntry = entry;
			applyMusicVolume();
			player.start();
		} catch (Throwable e) {
			Analytics.logException("2005", e);
			if (player != null) {
				player.release();
			}
			musicPlayer = null;
			musicEntry = null;
		}
	}

	public static synchronized void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
			} catch (Throwable ignored) {
				// not started
			}
			musicPlayer.release();
			musicPlayer = null;
		}
		musicEntry = null;
		musicPosition = 0;
	}

	public static synchronized void pauseMusic() {
		if (musicPlayer != null && musicPlayer.isPlaying()) {
			musicPlayer.pause();
			musicPosition = Math.max(1, musicPlayer.getCurrentPosition());
		}
	}

	/**
	 * Where paused music stops, 0 when none is paused.
	 */
	public static int getMusicPosition() {
		return musicPosition;
	}

	public static synchronized boolean resumeMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.start();
				musicPosition = 0;
				return true;
			}
		} catch (Throwable e) {
			Analytics.logException("2006", e);
		}
		return false;
	}

	public static void muteMusicAsync() {
		AppUtils.post(() -> setMusicMuted(true));
	}

	public static void restoreMusicVolumeAsync() {
		AppUtils.post(() -> setMusicMuted(false));
	}

	private static synchronized void setMusicMuted(boolean muted) {
		musicMuted = muted;
		applyMusicVolume();
	}

	private static synchronized void applyMusicVolume() {
		if (musicPlayer != null) {
			float musicVolume = musicMuted ? 0 : musicLowered ? volume * loweredMusicVolume : volume;
			musicPlayer.setVolume(musicVolume, musicVolume);
		}
	}

	/*
	 * Lowering the music
	 */

	private static void duckMusic() {
		requestFocusTimed(lowerMusicVolumeMillis, false, false);
		lowerVolumeAsync(lowerMusicVolumeMillis, false);
	}

	/**
	 * Lowers the interval music for the given time (silences it when exclusive), if the settings
	 * lower the music.
	 */
	public static void lowerVolumeAsync(long millis, boolean exclusive) {
		if (!AppPreferences.isLowerMusicVolume()) {
			return;
		}
		AppUtils.post(() -> {
			synchronized (SoundPlayer2.class) {
				musicLowered = true;
				if (exclusive && musicPlayer != null) {
					musicPlayer.setVolume(0, 0);
				} else {
					applyMusicVolume();
				}
			}
			AppUtils.removeCallbacks(restoreMusicTask);
			AppUtils.postDelayed(restoreMusicTask, millis);
		});
	}

	private static synchronized void restoreLoweredMusic() {
		musicLowered = false;
		applyMusicVolume();
	}

	/**
	 * Holds audio focus for the given time, so other apps lower their music (or pause it, when
	 * exclusive). The settings decide unless forced.
	 */
	public static void requestFocusTimed(long millis, boolean exclusive, boolean force) {
		if (!force && !AppPreferences.isLowerMusicVolume()) {
			return;
		}
		AppUtils.post(() -> {
			AudioManager audioManager = getAudioManager();
			if (audioManager != null && !hasFocus) {
				if (focusListener == null) {
					focusListener = focusChange -> { };
				}
				hasFocus = audioManager.requestAudioFocus(focusListener, getSoundStreamType(), exclusive
						? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
						== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}
			AppUtils.removeCallbacks(abandonFocusTask);
			AppUtils.postDelayed(abandonFocusTask, millis);
		});
	}

	private static void abandonFocus() {
		AudioManager audioManager = getAudioManager();
		if (audioManager != null && hasFocus) {
			audioManager.abandonAudioFocus(focusListener);
		}
		hasFocus = false;
	}

	/*
	 * Volume and stream
	 */

	private static AudioManager getAudioManager() {
		return (AudioManager) AppUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public static int getSoundStreamType() {
		String soundStream = AppPreferences.getSoundStream();
		if (AppPreferences.VALUE_SOUND_STREAM_SYSTEM.equals(soundStream)) {
			return AudioManager.STREAM_SYSTEM;
		} else if (AppPreferences.VALUE_SOUND_STREAM_ALARM.equals(soundStream)) {
			return AudioManager.STREAM_ALARM;
		}
		return AudioManager.STREAM_MUSIC;
	}

	public static void setVolumeControlStream(Activity activity) {
		if (activity != null) {
			activity.setVolumeControlStream(getSoundStreamType());
		}
	}

	public static boolean isVolumeFixed() {
		AudioManager audioManager = getAudioManager();
		return audioManager != null && audioManager.isVolumeFixed();
	}

	/**
	 * The app's own volume: the media stream percent of the settings, full on the other streams.
	 */
	public static float getVolume() {
		return volume;
	}

	private static float readVolume() {
		if (!AppPreferences.VALUE_SOUND_STREAM_MEDIA.equals(AppPreferences.getSoundStream())) {
			return 1;
		}
		try {
			return Integer.parseInt(AppPreferences.getMediaStreamPercent()) / 100f;
		} catch (Throwable e) {
			return 1;
		}
	}

	public static synchronized void updateVolumeFromSettings() {
		volume = readVolume();
		applyMusicVolume();
		SoundPlayer.updateVolumeScale();
	}

	/**
	 * The device volume of the sound stream, from 0 to 1.
	 */
	public static float getVolumeLevel() {
		AudioManager audioManager = getAudioManager();
		if (audioManager == null) {
			return 1;
		}
		int stream = getSoundStreamType();
		int max = audioManager.getStreamMaxVolume(stream);
		return max > 0 ? audioManager.getStreamVolume(stream) / (float) max : 1;
	}

	/**
	 * Raises the sound stream one step, showing the volume bar, while it is below 20%.
	 */
	public static void adjustVolumeUp() {
		AudioManager audioManager = getAudioManager();
		if (audioManager != null && getVolumeLevel() < 0.2f) {
			audioManager.adjustStreamVolume(getSoundStreamType(), AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
	}

	/**
	 * Warns when the sound stream is muted, naming the stream. Returns whether it can be heard.
	 */
	public static boolean checkVolumeLevel() {
		if (Float.compare(getVolumeLevel(), 0) != 0) {
			return true;
		}
		String soundStream = AppPreferences.getSoundStream();
		if (AppPreferences.VALUE_SOUND_STREAM_SYSTEM.equals(soundStream)) {
			ToastUtils.show(R.string.volume_system_warning_no_sound);
		} else if (AppPreferences.VALUE_SOUND_STREAM_ALARM.equals(soundStream)) {
			ToastUtils.show(R.string.volume_alarm_warning_no_sound);
		} else {
			ToastUtils.show(R.string.volume_media_warning_no_sound);
		}
		return false;
	}

	/**
	 * At the start of a workout: turns the sound stream up to full when the settings ask for it
	 * (keeping the volume to restore), otherwise warns about a muted stream.
	 */
	public static boolean checkVolume() {
		AudioManager audioManager = getAudioManager();
		if (audioManager != null && AppPreferences.isSoundSetMaxVolume()) {
			int stream = getSoundStreamType();
			int current = audioManager.getStreamVolume(stream);
			int max = audioManager.getStreamMaxVolume(stream);
			if (current < max) {
				if (PreferenceHelper.getInt(savedVolumeKey, -1) < 0) {
					PreferenceHelper.putInt(savedStreamKey, stream);
					PreferenceHelper.putInt(savedVolumeKey, current);
				}
				try {
					audioManager.setStreamVolume(stream, max, 0);
				} catch (Throwable e) {
					Analytics.logException("2008", e);
				}
			}
			return true;
		}
		return !AppPreferences.isShowLowVolumeWarning(currentTabata) || checkVolumeLevel();
	}

	/**
	 * Puts back the volume that checkVolume turned up, if it did.
	 */
	public static void restoreVolumeIfNeeded() {
		AppUtils.removeCallbacks(restoreVolumeTask);
		int saved = PreferenceHelper.getInt(savedVolumeKey, -1);
		if (saved < 0) {
			return;
		}
		AudioManager audioManager = getAudioManager();
		if (audioManager != null) {
			try {
				audioManager.setStreamVolume(PreferenceHelper.getInt(savedStreamKey, AudioManager.STREAM_MUSIC), saved, 0);
			} catch (Throwable e) {
				Analytics.logException("2007", e);
			}
		}
		PreferenceHelper.putInt(savedVolumeKey, -1);
	}

	/**
	 * The same after the given time, so a finish sound can play out first.
	 */
	public static void restoreVolumeLater(long millis) {
		AppUtils.removeCallbacks(restoreVolumeTask);
		AppUtils.postDelayed(restoreVolumeTask, millis);
	}
}
