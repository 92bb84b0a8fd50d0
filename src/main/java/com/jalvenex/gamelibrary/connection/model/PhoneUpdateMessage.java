/*
 * Carries one client update: game id, client id, nickname, location, device and GPS readings,
 * message bookkeeping and a list of commands. The commands list accepts any GsonMessage subclass,
 * such as InRange, so different command types can travel together in one message. addCommand and
 * addCommands append to the existing list, while setCommands swaps the whole list.
 */
package com.jalvenex.gamelibrary.connection.model;

import java.util.ArrayList;

public class PhoneUpdateMessage extends GsonMessage {
    private int gameId;
    private String id;
    private String nickName;
    private MapObjectLocation location;
    /**
     * Starts empty, so addCommand works without an earlier setCommands call.
     */
    private ArrayList<GsonMessage> commands = new ArrayList<>();
    private String code;
    private int lastLocUpdate;
    private int batteryLevel;
    private String clientType;
    private int hasGps;
    private int sattelites;
    private float accuracy;
    private int lastMessageId;
    private String msgType;
    private String nmeaSummary;

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String cType) {
        this.clientType = cType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getGameId() {
        return gameId;
    }

    public void setNmeaSummary(String nmea) {
        this.nmeaSummary = nmea;
    }

    public String getNmeaSummary() {
        return nmeaSummary;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getLastLocUpdate() {
        return lastLocUpdate;
    }

    public void setLastLocUpdate(int val) {
        this.lastLocUpdate = val;
    }

    public MapObjectLocation getLocation() {
        return location;
    }

    public void setLocation(MapObjectLocation location) {
        this.location = location;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getHasGps() {
        return hasGps;
    }

    public void setHasGps(int valHasGps) {
        this.hasGps = valHasGps;
    }

    public int getSattelites() {
        return sattelites;
    }

    public void setSattelites(int sattelites) {
        this.sattelites = sattelites;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float acc) {
        this.accuracy = acc;
    }

    /**
     * Appends every element of the given list in order; the argument list itself is not kept, but
     * its elements are shared.
     */
    public void addCommands(ArrayList<GsonMessage> commands) {
        this.commands.addAll(commands);
    }

    public void addCommand(GsonMessage command) {
        this.commands.add(command);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(int lastMessageId) {
        this.lastMessageId = lastMessageId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String mType) {
        this.msgType = mType;
    }

    /**
     * Returns the live list, so changes made by the caller show up in this message.
     */
    public ArrayList<GsonMessage> getCommands() {
        return commands;
    }

    /**
     * Replaces the list reference; later addCommand calls then append to the caller's list.
     */
    public void setCommands(ArrayList<GsonMessage> commands) {
        this.commands = commands;
    }
}
