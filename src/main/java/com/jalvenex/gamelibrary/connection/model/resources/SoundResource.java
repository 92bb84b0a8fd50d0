package com.jalvenex.gamelibrary.connection.model.resources;

/**
 * A sound file, downloaded from the game's sounds base url.
 */
public class SoundResource extends Resource {
    /**
     * A name relative to the sounds base url, not a full address.
     */
    private String fileName;

    public SoundResource() {
    }

    public String getFileName() {
        return fileName;
    }
}
