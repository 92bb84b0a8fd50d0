package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpChecksTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The shown alert whose message starts with the given text, or null. */
    static AlertDialog alert(String start) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(start)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void lowBatteryGpsOnlyWifiAndPlayServicesAreChecked() throws Exception {
        AppHost.setBattery(40);
        GameStartActivity activity = GameStartActivityTest.startUnregistered();

        assertNotNull(alert("The battery level of your phone is at 40."));
        AlertDialog wifiPrompt = alert("Your location mode is GPS only.");
        wifiPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        assertFalse(wifi.isWifiEnabled());
        // Play services are there, so nothing is installed and the screen stays.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog);
        }
        assertFalse(activity.isFinishing());

        // The battery alert shows once per process.
        ShadowDialog.reset();
        GameStartActivityTest.startUnregistered();
        assertNull(alert("The battery level"));
    }

    @Test
    public void disabledGpsPromptOpensLocationSettings() throws Exception {
        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GameStartActivity activity = Robolectric.buildActivity(GameStartActivity.class).setup().get();

        alert("Your GPS seems to be disabled.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
