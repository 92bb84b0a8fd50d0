/*
 * Holds a list of GameMap entries that starts empty; its setter replaces the list reference rather
 * than merging into it.
 */
package com.jalvenex.gamelibrary.connection.model;

import java.util.ArrayList;

public class GameMapsResponse extends GsonMessage {
    private ArrayList<GameMap> gameMapsList = new ArrayList<>();

    public ArrayList<GameMap> getGameMapsList() {
        return gameMapsList;
    }

    public void setProductsList(ArrayList<GameMap> gameMapsList) {
        this.gameMapsList = gameMapsList;
    }
}
