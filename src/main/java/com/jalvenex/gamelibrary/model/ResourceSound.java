package com.jalvenex.gamelibrary.model;

/**
 * A sound backed by a raw resource, on top of Sound's sound id.
 */
public class ResourceSound extends Sound {
	private int resourceId;

	/**
	 * resourceId names the raw resource; soundId is its id in the pool.
	 */
	public ResourceSound(int resourceId, int soundId) {
		super(soundId);
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}
}
