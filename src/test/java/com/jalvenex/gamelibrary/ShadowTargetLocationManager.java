package com.jalvenex.gamelibrary;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The location manager of a phone running an app that targets SDK 19: the GpsStatus APIs, blocked
 * only for apps targeting later than R, keep working (Robolectric blocks them for every app).
 */
@Implements(LocationManager.class)
public class ShadowTargetLocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
