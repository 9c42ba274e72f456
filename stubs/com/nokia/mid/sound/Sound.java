// Stand-in for the Nokia UI API of the phone, which no registry serves. The phone's tone player is
// a device this host lacks: this Sound plays nothing and so reports no state changes.
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
