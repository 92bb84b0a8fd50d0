package com.jalvenex.gamelibrary.connection.model.resources;

/**
 * A game resource sent by the server (2 text, 3 view, 4 sound); equality is by id. A dialog keeps
 * its resource in its saved state.
 */
public abstract class Resource implements java.io.Serializable {
    private String id;
    private int type;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object object) {
        // A resource with a null id equals nothing, itself included. Every subclass inherits this
        // id-only equality.
        return object instanceof Resource && id != null && id.equals(((Resource) object).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
