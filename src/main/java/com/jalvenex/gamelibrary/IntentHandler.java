/*
 * Base for handlers that start an activity from a dialog and process its result. Subclasses build
 * the intent and interpret the result, while the code field is the request code used to match the
 * result back to the dialog.
 */
package com.jalvenex.gamelibrary;

import android.content.Context;
import android.content.Intent;

public abstract class IntentHandler {
    private int code;
    private GameService gameService;
    private Context context;
    private String id;

    public IntentHandler(Context context, GameService gameService, String id){
        this.context = context;
        this.gameService = gameService;
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    /**
     * The code stays 0 until a subclass or caller sets it.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public GameService getGameService() {
        return gameService;
    }

    public void setGameService(GameService gameService) {
        this.gameService = gameService;
    }

    public abstract Intent getIntent();

    /**
     * Returning true tells ImageDialogFragment to dismiss the dialog that started the intent.
     */
    public abstract boolean handleIntent(int resultCode, Intent data);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
