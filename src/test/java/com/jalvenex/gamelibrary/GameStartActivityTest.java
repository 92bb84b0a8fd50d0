/*
 * Robolectric tests of the launcher screen against a local game server that setUp starts and
 * tearDown stops around every test. Most tests build the launcher with startUnregistered, which
 * waits until the start button is enabled, and then fill in a code and nickname, tap a button or
 * answer an alert found with alert. Results are checked on both sides: in the app through the next
 * started activity, toasts, dialogs and the static GameService.gameId, and on the server through
 * the games and players it recorded. Both helpers are static and package-visible, so other tests
 * in the package can reuse them.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameStartActivityTest {
    /**
     * Started before and stopped after each test; assertions read its games to see what the app
     * registered.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // The server runs before any activity is built, so the launcher's automatic registration
        // has something to contact.
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is stopped in every case.
        server.stop();
    }

    /** Starts the launcher and waits until the automatic registration has failed. */
    static GameStartActivity startUnregistered() throws Exception {
        // setup() drives the activity through create, start and resume, which is where the
        // registration attempt begins.
        ActivityController<GameStartActivity> controller = Robolectric.buildActivity(GameStartActivity.class).setup();
        final GameStartActivity activity = controller.get();
        // Registration runs in the background, so the test polls until the start button is enabled
        // rather than checking right away.
        AppHost.waitFor(() -> activity.findViewById(R.id.buttonStart).isEnabled());
        return activity;
    }

    @Test
    public void withNoServiceDeclaredTheScreensCloseWithoutUnbinding() throws Exception {
        // With no service declared, the map screen, the scores dialog and the preference screen
        // are built and torn down. The test passes as long as none of these steps throws.
        AppHost.noService();
        ActivityController<GameMapActivity> map = Robolectric.buildActivity(GameMapActivity.class).setup();
        ScoresDialogFragment.getInstance().show(map.get().getSupportFragmentManager(), "ScoresDialog");
        // DialogFragment.show only commits a transaction, so idling the main looper actually
        // attaches the dialog before the screens are destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        map.pause().stop().destroy();
        Robolectric.buildActivity(GamePreferenceActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void nmeaSentencesGiveThePositionItsSpeedAndBearing() throws Exception {
        GameStartActivity start = startUnregistered();
        LocationManager locationManager = (LocationManager) start.getSystemService(Context.LOCATION_SERVICE);
        // NMEA time fields are hhmmss.ss in UTC, so the formatter is pinned to UTC and Locale.US
        // to keep the digits and the decimal point fixed.
        SimpleDateFormat utc = new SimpleDateFormat("HHmmss.SS", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = utc.format(new Date());
        // Positions use NMEA's ddmm.mmmm form, so 5200.0000,N is 52 degrees 0 minutes, the
        // latitude 52.0 asserted below.
        String gga = "$GPGGA," + time + ",5200.0000,N,00500.0000,E,1,08,0.9,10.0,M,,,,*47";
        String rmc = "$GPRMC," + time + ",A,5200.0000,N,00500.0000,E,10.0,84.4,131226,,*6A";
        // Both sentences are handed to the shadow location manager. The looper idle afterwards
        // delivers them to listeners on the main thread.
        shadowOf(locationManager).simulateNmeaMessage(gga, System.currentTimeMillis());
        shadowOf(locationManager).simulateNmeaMessage(rmc, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        // The fix comes from the game service's own location manager, so the assertions cover what
        // that code built from the two sentences.
        Location fix = start.gameService.locationManager.getLocation();
        assertEquals(52.0, fix.getLatitude(), 1e-6);
        // The expected accuracy of 9 is checked against a GGA sentence whose dilution field is
        // 0.9.
        assertEquals(9, fix.getAccuracy(), 0.01);
        // 10 knots
        assertEquals(5.144, fix.getSpeed(), 0.001);
        // Bearing comes from RMC's track field of 84.4. The speed above is its 10.0-knot field
        // converted at 0.5144 m/s per knot: 10 × 0.5144 = 5.144.
        assertEquals(84.4, fix.getBearing(), 0.01);
    }

    @Test
    public void startWithCodeAndNicknameJoinsTheGame() throws Exception {
        final GameStartActivity activity = startUnregistered();
        // The latest toast is the no-game message left by the failed registration, and the entry
        // fields and test button are usable afterwards.
        assertEquals(activity.getString(R.string.start_nogame), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.editTextCode).isEnabled());
        assertTrue(activity.findViewById(R.id.editTextNickName).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonTest).isEnabled());

        ((EditText) activity.findViewById(R.id.editTextCode)).setText("party");
        ((EditText) activity.findViewById(R.id.editTextNickName)).setText("ann");
        ((Button) activity.findViewById(R.id.buttonStart)).performClick();
        // Joining happens in the background; the launcher finishing is the sign that it succeeded
        // and handed over to the map.
        AppHost.waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameMapActivity.class.getName(), next.getComponent().getClassName());
        GameServer.Game game = server.getGame("party");
        // The static GameService.gameId must hold the id the server gave the game named by the
        // typed code.
        assertEquals(game.gameId, GameService.gameId);
        // players is a map, and the nickname is found among its values.
        assertTrue(game.players.containsValue("ann"));
    }

    @Test
    public void startWithAnEmptyNicknameDoesNothing() throws Exception {
        GameStartActivity activity = startUnregistered();
        ((EditText) activity.findViewById(R.id.editTextCode)).setText("party");
        ((Button) activity.findViewById(R.id.buttonStart)).performClick();
        // With nothing positive to wait for, a fixed pause followed by an idle gives any
        // background work time to run before checking that nothing happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.buttonStart).isEnabled());
        assertTrue(activity.findViewById(R.id.editTextCode).isEnabled());
        // No game named "party" exists on the server, so no join request was sent for the empty
        // nickname.
        assertEquals(null, server.getGame("party"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void testButtonJoinsTheTestGameOfTheLanguage() throws Exception {
        final GameStartActivity activity = startUnregistered();
        ((Button) activity.findViewById(R.id.buttonTest)).performClick();
        AppHost.waitFor(() -> activity.isFinishing());

        assertEquals(GameMapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The test game's name is "test|" plus the default locale's three-letter language code,
        // for example "test|eng" in English.
        GameServer.Game game = server.getGame("test|" + java.util.Locale.getDefault().getISO3Language());
        assertNotNull(game);
        assertTrue(game.players.containsValue("test"));
    }

    /** The shown alert whose message starts with the given text, or null. */
    static AlertDialog alert(String start) {
        // getShownDialogs can still hold dialogs that were closed, so isShowing filters them out.
        // String.valueOf turns a null message into "null" instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(start)) {
                return (AlertDialog) dialog;
            }
        }
        // Callers either assert on the null or call a method on the result, which then throws.
        return null;
    }

    @Test
    public void lowBatteryGpsOnlyWifiAndPlayServicesAreChecked() throws Exception {
        // The battery level is set before the launcher is built, so its startup checks see 40.
        AppHost.setBattery(40);
        GameStartActivity activity = startUnregistered();

        assertNotNull(alert("The battery level of your phone is at 40."));
        AlertDialog wifiPrompt = alert("Your location mode is GPS only.");
        // Accepting the GPS-only prompt is followed by a check that wifi is still disabled.
        wifiPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        assertFalse(wifi.isWifiEnabled());
        // Play services are there, so nothing is installed and the screen stays.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // No progress dialog was shown at any point, which is how the test sees that no
            // installation began.
            assertFalse(dialog instanceof ProgressDialog);
        }
        assertFalse(activity.isFinishing());

        // The battery alert shows once per process.
        ShadowDialog.reset();
        startUnregistered();
        assertNull(alert("The battery level"));
    }

    @Test
    public void disabledGpsPromptOpensLocationSettings() throws Exception {
        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is disabled on the application's location manager before the launcher
        // exists, so its startup check finds it off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        GameStartActivity activity = Robolectric.buildActivity(GameStartActivity.class).setup().get();

        alert("Your GPS seems to be disabled.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must start the system location settings screen, identified by its
        // intent action.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
