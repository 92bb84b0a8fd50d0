package com.jalvenex.gamelibrary.connection.model;

/**
 * A game code in CodesListResponse; no member of it is read by the compiled code yet.
 */
public class Code {
}
