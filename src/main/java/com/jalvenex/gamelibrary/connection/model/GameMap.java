package com.jalvenex.gamelibrary.connection.model;

/**
 * A game map in GameMapsResponse; no member of it is read by the compiled code yet.
 */
public class GameMap {
}
