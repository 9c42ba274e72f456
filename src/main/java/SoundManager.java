/*
 * Plays sounds from 12 Sound slots built from game resources, one sound at a time. The constructor
 * loads every slot through HostGame.gameCanvas.readResource, so the canvas must already exist with
 * its resources initialised. playWithLoop stops the current sound and starts the new one at a gain
 * derived from the volume. Nothing plays while sound is disabled.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

class SoundManager implements SoundListener {

	public static int loadedCount;

	public static boolean startPending;

	public static int lastSoundId;

	public static boolean lastLoop;

	private static int volume;

	private static boolean enabled;

	private static Sound[] sounds;

	public static int playingId;

	public static int pendingId;

	public static boolean looping;

	public static SoundManager instance;

	static {
		SoundManager.loadedCount = 0;
		SoundManager.startPending = false;
		SoundManager.volume = 4;
		SoundManager.enabled = true;
		SoundManager.playingId = -1;
		SoundManager.pendingId = -1;
		SoundManager.looping = false;
	}

	/**
	 * Slots 0 to 7 come from resources 63 to 70 in mixed order, and slots 8 to 11 come from
	 * resources 70 to 73.
	 */
	public void loadSounds() {
		try {
			final byte soundFlag = 1;
			this.loadSound(0, soundFlag, 63);
			this.loadSound(1, soundFlag, 64);
			this.loadSound(2, soundFlag, 65);
			this.loadSound(3, soundFlag, 68);
			this.loadSound(4, soundFlag, 69);
			this.loadSound(5, soundFlag, 70);
			this.loadSound(6, soundFlag, 66);
			this.loadSound(7, soundFlag, 67);
			for (int i = 0; i < 4; ++i) {
				this.loadSound(8 + i, soundFlag, 70 + i);
			}
		} catch (Exception ex) {
			System.out.println("Exception loading sounds");
			System.out.println(ex.toString());
		}
		if (SoundManager.loadedCount != 12) {
			GameCanvas.errorLog = GameCanvas.errorLog + "Not all sounds loaded: " + SoundManager.loadedCount + " / "
					+ 12 + ", ";
		}
	}

	public SoundManager() {
		SoundManager.instance = this;
		this.initSounds();
		this.loadSounds();
	}

	public static int getVolume() {
		return SoundManager.volume;
	}

	/**
	 * Values outside 1 to 5 are ignored, so the volume keeps to that range.
	 */
	public static void setVolume(final int volume) {
		if ((volume > 0) && (volume <= 5)) {
			SoundManager.volume = volume;
		}
	}

	public static boolean isEnabled() {
		return SoundManager.enabled;
	}

	public static void setEnabled(final boolean enabled) {
		SoundManager.enabled = enabled;
	}

	public static void toggleEnabled() {
		SoundManager.enabled = !SoundManager.enabled;
	}

	@Override
	public void soundStateChanged(final Sound sound, final int event) {
		// When a sound with this listener reports event 1, any queued pendingId is played, and a
		// looping sound is started again. This is what repeats a sound that is played once per
		// call.
		if (event == 1) {
			if (SoundManager.pendingId != -1) {
				this.playSound(SoundManager.pendingId);
				SoundManager.pendingId = -1;
			}
			if (SoundManager.looping) {
				this.startPlayback(SoundManager.playingId, SoundManager.looping);
			}
		}
	}

	public void initSounds() {
		SoundManager.sounds = new Sound[12];
	}

	/**
	 * The soundId argument is unused. This always returns false, so playWithLoop always goes on to
	 * start the new sound.
	 */
	public boolean stopCurrent(final int soundId) {
		SoundManager.looping = false;
		if (SoundManager.playingId != -1) {
			SoundManager.looping = false;
			SoundManager.sounds[SoundManager.playingId].stop();
		}
		return false;
	}

	public void playSound(final int soundId) {
		this.playWithLoop(soundId, false);
	}

	public void playWithLoop(final int lastSoundId, final boolean lastLoop) {
		// The request is recorded before the enabled and volume checks, so getLastSoundId and
		// isLastLoop report it even while sound is off. Passing -1 stops the current sound and
		// starts nothing.
		SoundManager.lastSoundId = lastSoundId;
		SoundManager.lastLoop = lastLoop;
		System.out.println("Play(" + lastSoundId + ");");
		boolean stopCurrent = false;
		if (!SoundManager.enabled) {
			return;
		}
		if (SoundManager.volume == 0) {
			return;
		}
		SoundManager.looping = lastLoop;
		SoundManager.pendingId = -1;
		try {
			stopCurrent = this.stopCurrent(lastSoundId);
		} catch (Exception ex) {
			System.out.println("Exception in stopping sound");
		}
		if ((!stopCurrent) && (lastSoundId != -1)) {
			this.startPlayback(lastSoundId, lastLoop);
		}
	}

	public void startPlayback(final int soundId, final boolean looping) {
		SoundManager.startPending = false;
		if (looping) {
			SoundManager.looping = true;
		} else {
			SoundManager.looping = false;
		}
		// Volume 1 to 5 maps onto gain 51 to 255. For example, volume 4 gives 4 * 255 / 5 = 204.
		final int gain = SoundManager.volume * 255 / 5;
		// soundId must be a slot whose Sound was created.
		SoundManager.sounds[soundId].setGain(gain);
		SoundManager.sounds[soundId].play(1);
		SoundManager.playingId = soundId;
	}

	/**
	 * Type 1 registers this object as the listener, so only those sounds reach soundStateChanged.
	 * Type 2 sets no listener.
	 */
	public void loadSound(final int slot, final int type, final int resourceId) {
		if (slot == -1) {
			return;
		}
		try {
			final byte[] readResource = HostGame.gameCanvas.readResource(resourceId);
			if (readResource == null) {
				System.out.println("CreateSound(); LOAD FAILED!");
				return;
			}
			if (type == 1) {
				SoundManager.sounds[slot] = new Sound(readResource, 1);
				SoundManager.sounds[slot].setSoundListener(this);
			} else if (type == 2) {
				SoundManager.sounds[slot] = new Sound(readResource, 5);
			}
		} catch (Exception ex) {
			System.out.println("Error in CreateSound(" + slot + ", " + type + ", " + resourceId + ");");
			ex.printStackTrace();
		}
		++SoundManager.loadedCount;
	}

	public static int getLastSoundId() {
		return SoundManager.lastSoundId;
	}

	public static boolean isLastLoop() {
		return SoundManager.lastLoop;
	}
}
