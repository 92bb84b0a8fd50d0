package com.jalvenex.gamelibrary.connection.model;

/**
 * A game map of a city, as GameMapsResponse lists it; two maps are equal by city and map name.
 */
public class GameMap {
    private String cityName;
    private String mapName;

    public String getCityName() {
        return cityName;
    }

    public String getMapName() {
        return mapName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GameMap)) {
            return false;
        }
        GameMap other = (GameMap) obj;
        // String.valueOf turns a null name into "null", so two maps with null city names are
        // equal. hashCode below treats null the same way.
        return String.valueOf(cityName).equals(String.valueOf(other.cityName))
                && String.valueOf(mapName).equals(String.valueOf(other.mapName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(cityName).hashCode() * 31 + String.valueOf(mapName).hashCode();
    }
}
