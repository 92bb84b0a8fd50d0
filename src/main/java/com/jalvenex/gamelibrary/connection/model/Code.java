package com.jalvenex.gamelibrary.connection.model;

/**
 * A game code the player owns, as CodesListResponse lists it; two codes are equal by their code.
 */
public class Code {
    private String code;
    private String title;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object obj) {
        // The title is ignored. A Code whose code is null equals no Code.
        return obj instanceof Code && code != null && code.equals(((Code) obj).code);
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0, consistent with equals.
        return code == null ? 0 : code.hashCode();
    }
}
