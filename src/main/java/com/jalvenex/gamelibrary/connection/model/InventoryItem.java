/*
 * Carries one inventory entry's id, resource id, icon and text; the class has no setters, and
 * equality and hashing use the id alone.
 */
package com.jalvenex.gamelibrary.connection.model;

/**
 * An item in the player's inventory; equality is by id.
 */
public class InventoryItem {
    private String id;
    private String resourceId;
    private String icon;
    private String text;

    public InventoryItem() {
    }

    public String getId() {
        return id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object object) {
        // An item with a null id equals nothing, not even itself.
        return object instanceof InventoryItem && id != null && id.equals(((InventoryItem) object).id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which agrees with equals.
        return id == null ? 0 : id.hashCode();
    }
}
