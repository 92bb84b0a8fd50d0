package com.jalvenex.gamelibrary.connection.model;

/**
 * A chat message of the game state; no member of it is read yet.
 */
public class ChatMessage {
}
