/*
 * Holds the game state for one client view: timing, score and counters, inventory, the weapon,
 * messages, map objects, shapes, waypoints, player info and display settings such as colours, zoom
 * limits and update interval. Map objects arrive as a list, and buildMapObjectsHashMap copies them
 * into a map keyed by id, so it has to run after MapObjects is filled. getResource searches the
 * resources list by type and id. Most lists start empty, but resources starts null, and
 * getResource checks for that.
 */
package com.jalvenex.gamelibrary.connection.model;

import com.jalvenex.gamelibrary.connection.model.resources.Resource;

import java.util.ArrayList;
import java.util.HashMap;

public class GbClientState extends GsonMessage {

    private String startTime;
    private String endTime;
    /**
     * Unlike the other lists this one has no initial value, so callers of getResources must allow
     * for null.
     */
    private ArrayList<Resource> resources;
    private ArrayList<InventoryItem> inventory = new ArrayList<>();
    private int timePassed;
    private int duration;
    private Weapon weapon;
    private int gameState;
    private int Ectoplasm;
    private int NrTraps;
    private int NrTrapsEmpty;
    private int Score;
    /**
     * Default image name, used when no other name is assigned.
     */
    private String playerImage = "gbplayer";
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    private ArrayList<GameMessage> Messages = new ArrayList<>();
    private ArrayList<MapObject> MapObjects = new ArrayList<>();
    private ArrayList<PlayerInfo> playerInfos = new ArrayList<>();
    private int teamId;
    private int gameId;
    private ArrayList<Shape> shapes = new ArrayList<>();
    private ArrayList<MoShape> moShapes = new ArrayList<>();
    private String soundsBaseUrl;
    private String imagesBaseUrl;
    private int uiColor;
    private String fontName;
    private int minZoomLevel;
    private int maxZoomLevel;
    private boolean mode3DEnabled;
    private int updateInterval = 1000;
    private boolean showTime = true;
    /**
     * Filled only by buildMapObjectsHashMap or replaced through setMapObjectsHashMap; it is not
     * updated when MapObjects changes.
     */
    private HashMap<String, MapObject> mapObjectsHashMap = new HashMap<String, MapObject>();
    private float actionCircleSize = 0f;
    private ArrayList<Waypoint> waypoints = new ArrayList<>();

    public void temp() {
        weapon = null;
        updateInterval = 2000;
        actionCircleSize = 50f;
    }
    /**
     * Returns the live list, and this class has no setter for it, so callers change the inventory
     * through this reference.
     */
    public ArrayList<InventoryItem> getInventory() {
        return inventory;
    }
    public ArrayList<MapObject> getMapObjects() {
        return MapObjects;
    }
    /**
     * Replacing the list does not refresh mapObjectsHashMap; call buildMapObjectsHashMap
     * afterwards to index the new objects.
     */
    public void setMapObjects(ArrayList<MapObject> mapObjects) {
        MapObjects = mapObjects;
    }
    /**
     * Ectoplasm, NrTraps and NrTrapsEmpty have getters only; this class offers no setter for any
     * of them.
     */
    public int getEctoplasm() {
        return Ectoplasm;
    }
    public int getNrTraps() {
        return NrTraps;
    }
    public int getNrTrapsEmpty() {
        return NrTrapsEmpty;
    }

    public String getPlayerImage() {
        return playerImage;
    }

    public void setPlayerImage(String playerImage) {
        this.playerImage = playerImage;
    }

    public String getStartTime() {
        return startTime;
    }
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
    public String getEndTime() {
        return endTime;
    }
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }
    public int getTimePassed() {
        return timePassed;
    }
    public void setTimePassed(int timePassed) {
        this.timePassed = timePassed;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getGameState() {
        return gameState;
    }

    public void setGameState(int gameState) {
        this.gameState = gameState;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }


    public Weapon getWeapon() {
        return weapon;
    }

    public void setWeapon(Weapon weapon) {
        this.weapon = weapon;
    }

    public int getScore() {
        return Score;
    }

    public void setScore(int score) {
        Score = score;
    }

    /**
     * Returns the live list; setChatMessages swaps the reference instead of copying.
     */
    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    public void setChatMessages(ArrayList<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public ArrayList<GameMessage> getMessages() {
        return Messages;
    }

    public void setMessages(ArrayList<GameMessage> messages) {
        this.Messages = messages;
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }

    public void setResources(ArrayList<Resource> resources) {
        this.resources = resources;
    }

    public ArrayList<PlayerInfo> getPlayerInfos() {
        return playerInfos;
    }

    public void setPlayerInfos(ArrayList<PlayerInfo> playerInfos) {
        this.playerInfos = playerInfos;
    }

    public ArrayList<Shape> getShapes() {
        return shapes;
    }

    public void setShapes(ArrayList<Shape> shapes) {
        this.shapes = shapes;
    }

    public ArrayList<MoShape> getMoShapes() {
        return moShapes;
    }

    public void setMoShapes(ArrayList<MoShape> moShapes) {
        this.moShapes = moShapes;
    }

    public String getSoundsBaseUrl() {
        return soundsBaseUrl;
    }

    public void setSoundsBaseUrl(String soundsBaseUrl) {
        this.soundsBaseUrl = soundsBaseUrl;
    }

    public String getImagesBaseUrl() {
        return imagesBaseUrl;
    }

    public void setImagesBaseUrl(String imagesBaseUrl) {
        this.imagesBaseUrl = imagesBaseUrl;
    }

    public int getUiColor() {
        return uiColor;
    }

    public void setUiColor(int uiColor) {
        this.uiColor = uiColor;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public int getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(int minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(int maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public boolean isMode3DEnabled() {
        return mode3DEnabled;
    }

    public void setMode3DEnabled(boolean mode3DEnabled) {
        this.mode3DEnabled = mode3DEnabled;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    /**
     * Linear scan that returns the first resource whose type and id both match, or null when
     * resources or resourceId is null or nothing matches. For example, with resources of types 1
     * and 2 that both use id "a", asking for ("a", 2) returns the second one.
     */
    public Resource getResource(String resourceId, int resourceType) {
        if (resources == null || resourceId == null) {
            return null;
        }

        for (Resource resource : resources) {
            // Type is compared first, so the id comparison only runs for resources of the
            // requested type.
            if (resource.getType() == resourceType && resource.getId().equals(resourceId)) {
                return resource;
            }
        }

        return null;
    }

    public float getActionCircleSize() {
        return actionCircleSize;
    }

    public void setActionCircleSize(float actionCircleSize) {
        this.actionCircleSize = actionCircleSize;
    }

    /**
     * Returns the live map, which is shared with callers.
     */
    public HashMap<String, MapObject> getMapObjectsHashMap() {
        return mapObjectsHashMap;
    }

    public void setMapObjectsHashMap(HashMap<String, MapObject> mapObjectsHashMap) {
        this.mapObjectsHashMap = mapObjectsHashMap;
    }


    /**
     * Adds each map object under its id without clearing the map first, so entries from an earlier
     * build remain and a later object with the same id overwrites an earlier one. For example,
     * building from a and b, then rebuilding from only b and c, leaves a, b and c in the map.
     */
    public void buildMapObjectsHashMap() {

        for (MapObject mo : MapObjects) {
            mapObjectsHashMap.put(mo.getId(), mo);
        }
    }

    /**
     * Starts as an empty list, so the getter returns null only after setWaypoints(null).
     */
    public ArrayList<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(ArrayList<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

}
