package com.jalvenex.gamelibrary.connection.model.resources;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvenex.gamelibrary.GameService;

import java.util.ArrayList;

/**
 * A resource shown as a dialog; each kind opens its own dialog fragment in create.
 */
public abstract class ViewResource extends Resource {
    private String title;
    private String text;
    /**
     * Labels of the two fixed buttons. MessageResponse reports the left one as 0 and the right one
     * as 1.
     */
    private String buttonLeftText;
    private String buttonRightText;
    /**
     * Extra buttons beyond left and right. The list starts empty, so callers can iterate it
     * without a null check.
     */
    private ArrayList<ButtonView> buttons = new ArrayList<>();
    /**
     * Null unless the server sends one. It is separate from the sourceId passed to create.
     */
    private String mapObjectId;

    /**
     * Shows the dialog of this resource; sourceId is the map object or item it was opened for.
     */
    public abstract void create(FragmentActivity activity, GameService gameService,
                                FragmentManager fragmentManager, String sourceId);

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getButtonLeftText() {
        return buttonLeftText;
    }

    public String getButtonRightText() {
        return buttonRightText;
    }

    public ArrayList<ButtonView> getButtons() {
        return buttons;
    }

    public String getMapObjectId() {
        return mapObjectId;
    }
}
