/*
 * Holds a list of Code entries that starts empty; its setter replaces the whole list reference.
 */
package com.jalvenex.gamelibrary.connection.model;

import java.util.ArrayList;

public class CodesListResponse extends GsonMessage {
    private ArrayList<Code> codesList = new ArrayList<>();

    public ArrayList<Code> getCodesList() {
        return codesList;
    }

    public void setProductsList(ArrayList<Code> codesList) {
        this.codesList = codesList;
    }
}
