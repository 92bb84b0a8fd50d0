/*
 * Holds a weapon's range limits, impact radius, charge counter, cool-off period, shootable flag
 * and button images. decreaseCharges counts down one charge per call and stops at zero, while
 * setCharges can set any value.
 */
package com.jalvenex.gamelibrary.connection.model;

public class Weapon {
    private float minDistance;
    private float maxDistance = 100;
    private float impactRadius = 10;
    private int maxCharges = 10;
    /**
     * Initialised from maxCharges' default of 10 at construction; a later setMaxCharges does not
     * refill or change charges.
     */
    private int charges = maxCharges;
    private int coolOffPeriod = 30;

    /**
     * Stored as a float but returned widened to a double.
     */
    public double getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public double getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
    }

    public float getImpactRadius() {
        return impactRadius;
    }

    public void setImpactRadius(float impactRadius) {
        this.impactRadius = impactRadius;
    }

    public int getCharges() {
        return charges;
    }

    public void setCharges(int charges) {
        this.charges = charges;
    }

    public int getMaxCharges() {
        return maxCharges;
    }

    public void setMaxCharges(int maxCharges) {
        this.maxCharges = maxCharges;
    }

    public int getCoolOffPeriod() {
        return coolOffPeriod;
    }

    public void setCoolOffPeriod(int coolOffPeriod) {
        this.coolOffPeriod = coolOffPeriod;
    }

    /**
     * Has no effect at zero, so this method never takes the counter below zero; for example, two
     * calls starting from 1 charge leave 0.
     */
    public void decreaseCharges() {
        if (charges > 0) {
            charges--;
        }
    }
    /**
     * Defaults to false, unlike MapObject's shootable flag.
     */
    private boolean shootable = false;

    public boolean isShootable() {
        return shootable;
    }

    public void setShootable(boolean shootable) {
        this.shootable = shootable;
    }

    private String buttonImage;
    private String enabledImage;
    private String disabledImage;

    public String getButtonImage() {
        return buttonImage;
    }

    public void setButtonImage(String buttonImage) {
        this.buttonImage = buttonImage;
    }

    public String getEnabledImage() {
        return enabledImage;
    }

    public void setEnabledImage(String enabledImage) {
        this.enabledImage = enabledImage;
    }

    public String getDisabledImage() {
        return disabledImage;
    }

    public void setDisabledImage(String disabledImage) {
        this.disabledImage = disabledImage;
    }
}
