package com.jalvenex.gamelibrary;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The location manager of a phone running an app that targets SDK 19: the GpsStatus APIs, blocked
 * only for apps targeting later than R, keep working (Robolectric blocks them for every app), the
 * old NMEA listeners get the sentences that simulateNmeaMessage sends, and a test provider is added
 * with the old arguments (power 0 and accuracy 5, out of SDK 35's ranges).
 */
@Implements(LocationManager.class)
public class ShadowTargetLocationManager extends ShadowLocationManager {
    /**
     * Reports success without keeping the listener, so no GpsStatus event ever reaches it.
     */
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return true;
    }

    @RealObject
    private LocationManager realManager;

    /**
     * Keyed by the old listener, so removeNmeaListener can find the wrapper registered for it.
     */
    private final Map<GpsStatus.NmeaListener, OnNmeaMessageListener> nmeaListeners = new HashMap<>();

    @Implementation
    protected boolean addNmeaListener(GpsStatus.NmeaListener listener) {
        // The old listener takes the timestamp first and the new one takes the message first, so
        // the arguments swap.
        OnNmeaMessageListener messages = (message, timestamp) -> listener.onNmeaReceived(timestamp, message);
        nmeaListeners.put(listener, messages);
        // Sentences arrive on the main looper, so a test sees them only after idling it.
        return realManager.addNmeaListener(messages, new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void removeNmeaListener(GpsStatus.NmeaListener listener) {
        OnNmeaMessageListener messages = nmeaListeners.remove(listener);
        if (messages != null) {
            realManager.removeNmeaListener(messages);
        }
    }

    @Implementation
    protected void addTestProvider(String name, boolean requiresNetwork, boolean requiresSatellite, boolean requiresCell,
            boolean hasMonetaryCost, boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        // The given power and accuracy are ignored. The provider always gets low power and fine
        // accuracy, which are valid values for the new builder.
        realManager.addTestProvider(name, new android.location.provider.ProviderProperties.Builder().setPowerUsage(android.location.provider.ProviderProperties.POWER_USAGE_LOW)
                .setAccuracy(android.location.provider.ProviderProperties.ACCURACY_FINE).build());
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
