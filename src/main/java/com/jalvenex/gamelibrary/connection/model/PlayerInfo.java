package com.jalvenex.gamelibrary.connection.model;

/**
 * A player's name and score; lists show the name.
 */
public class PlayerInfo {
    private String name;
    private int score;

    public PlayerInfo() {
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    @Override
    public String toString() {
        // Only the name is shown, so lists show no score. Returns null when the name is missing.
        return name;
    }
}
