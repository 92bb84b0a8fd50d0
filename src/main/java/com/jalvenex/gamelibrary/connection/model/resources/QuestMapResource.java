package com.jalvenex.gamelibrary.connection.model.resources;

/**
 * One quest map listed in settings.json: its name and its kml file name.
 */
public class QuestMapResource {
    private String name;
    /**
     * Nothing here sets or checks these fields. They hold what was read.
     */
    private String filename;

    public String getName() {
        return name;
    }

    public String getFilename() {
        return filename;
    }
}
