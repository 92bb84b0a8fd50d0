package com.jalvenex.gamelibrary.model;

/**
 * A sound loaded into the SoundPool, known by its sound id.
 */
public class Sound {
	/**
	 * Set once in the constructor; there is no setter.
	 */
	private int soundId;

	public Sound(int soundId) {
		this.soundId = soundId;
	}

	public int getSoundId() {
		return soundId;
	}
}
