/*
 * Plain stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), a device that is
 * not rebuilt here: it takes the tone data and the calls, and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}

	public void stop() {
	}
}
