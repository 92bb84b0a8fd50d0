/*
 * Covers the game map's settings screens, the help page, the socket connection and the compass
 * screen. Each test runs against a GameServer started before it and stopped after it. Most tests
 * first enter the map through AppHost.enterMap, so that the game service and the map fragment
 * exist when the screens under test open. Private fields such as the tutorial window and the
 * connection manager are read through AppHost.field.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvenex.gamelibrary.connection.controller.SocketConnectionManager;
import com.jalvenex.gamelibrary.controller.GameLocationManager;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.LowPassFilter;
import com.jalvenex.gamelibrary.util.PositionMath;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpSocketAndCompassTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Goes through AppHost.behindPassword. A wrong or null password gives back an activity that is
     * already finishing.
     */
    private GamePreferenceActivity developerPreferences(String password) {
        return AppHost.behindPassword(GamePreferenceActivity.class, password);
    }

    @Test
    public void developerPreferencesNeedThePasswordAndSwitchTheRunningService() throws Exception {
        GameMapActivity activity = AppHost.enterMap();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings menu item must start the developer preferences directly.
        assertEquals(GamePreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(developerPreferences("abc").isFinishing());
        assertTrue(developerPreferences(null).isFinishing());
        File icon = new File(InfoHelper.getMainDirectory(activity), "images/chest.png");
        assertTrue(icon.exists());
        GamePreferenceActivity preferences = developerPreferences("ghm");
        assertFalse(preferences.isFinishing());
        // The chest icon exists after entering the map, and it must be gone once the preferences
        // have been opened with the right password.
        assertFalse(icon.exists());

        @SuppressWarnings("deprecation")
        ListPreference locationMode = (ListPreference) preferences.findPreference("locationMode");
        locationMode.setValue("2");
        // Setting the location mode to "2" must switch the running service's location manager to
        // mock mode straight away.
        assertEquals(GameLocationManager.MODE_MOCK, activity.gameService.locationManager.getMode());
    }

    @Test
    public void publicSettingsOpenHelpAndDeveloperSettingsAndSwitchTheTutorial() throws Exception {
        GameMapActivity activity = AppHost.enterMap();
        PopupWindow tutorial = AppHost.field(GameMapActivity.mapFragment, "tutorialWindow");
        tutorial.getContentView().findViewById(R.id.tutorialCloseImageView).performClick();
        // The tutorial popup shows on entering the map, and its close icon hides it.
        assertFalse(tutorial.isShowing());

        GameSettingsActivity settings = Robolectric.buildActivity(GameSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference help = fragment.findPreference("helpButton");
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        assertEquals(HelpActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        Preference developer = fragment.findPreference("developerButton");
        developer.getOnPreferenceClickListener().onPreferenceClick(developer);
        assertEquals(GamePreferenceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        ((CheckBoxPreference) fragment.findPreference("tutorialActive")).setChecked(true);
        // Checking tutorialActive must show the popup again on the map fragment that is still
        // open.
        assertTrue(((PopupWindow) AppHost.field(GameMapActivity.mapFragment, "tutorialWindow")).isShowing());
    }

    @Test
    public void helpLoadsItsPageInTheLanguageAndCloses() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = help.findViewById(R.id.helpWebView);
        // The URL is the gamehelpurl string plus the default locale's three-letter ISO language,
        // for example "eng" for English.
        assertEquals(help.getString(R.string.gamehelpurl) + "&lang=" + Locale.getDefault().getISO3Language(),
                shadowOf(web).getLastLoadedUrl());
        help.findViewById(R.id.helpCloseButton).performClick();
        // Closing must mark the help as seen in the default shared preferences and then finish the
        // activity.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(help).getBoolean("help_first_use", false));
        assertTrue(help.isFinishing());
    }

    @Test
    public void inSocketModeTheGameRunsOverTheSocket() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connectionMode", "1").commit();
        GameMapActivity activity = AppHost.enterMap();
        assertEquals(server.getGame("party").gameId, GameService.gameId);
        // The update count of the party game must rise after a step, which proves that the step
        // went over the socket.
        int updates = server.getGame("party").updates;
        AppHost.step();
        AppHost.waitFor(() -> server.getGame("party").updates > updates);
        assertTrue(activity.gameService.getClientState().getMapObjects().size() > 0);

        // A connection that the network drops is made again and the game goes on over it.
        server.dropSockets();
        AppHost.waitFor(() -> server.sockets.size() == 2);
        int dropped = server.getGame("party").updates;
        // Two steps after the server has recorded two sockets must again reach it as new updates.
        AppHost.step();
        AppHost.step();
        assertTrue(server.getGame("party").updates > dropped);

        // Once destroyed, the connection stays down.
        SocketConnectionManager connection = AppHost.field(activity.gameService, "connectionManager");
        connection.destroy();
        // A real half-second wait gives a destroyed manager time to reconnect. The server's socket
        // count must still stay at two.
        Thread.sleep(500);
        assertFalse(connection.isConnected());
        assertEquals(2, server.sockets.size());
        // A connect that was still under way when the manager was destroyed is closed.
        Socket late = new Socket(InetAddress.getLoopbackAddress(), GameServer.SOCKET_PORT);
        // A socket that is already open is handed to onConnected by hand, acting as a connect that
        // finishes after destroy.
        connection.onConnected(late);
        assertTrue(late.isClosed());
        assertFalse(connection.isConnected());
    }

    @Test
    public void compassShowsTheWaypointsDistanceAndBearingAndTurns() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The rotation vector sensor is added before the compass screen is built, so the screen
        // can register for it.
        shadowOf(sensors).addSensor(rotation);
        AppHost.enterMap();
        SimpleGPSActivity compass = Robolectric.buildActivity(SimpleGPSActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Name: Plek 1", ((TextView) compass.findViewById(R.id.waypointNameTextView)).getText());
        // The expected distance uses the same PositionMath.distanceTo from the player's position
        // to the waypoint's coordinates, rounded to whole metres as the screen shows it.
        double distance = PositionMath.distanceTo(new LatLng(AppHost.LATITUDE, AppHost.LONGITUDE),
                new LatLng(53.22119264115286, 6.567804529806391));
        assertEquals("Distance: " + Math.round(distance) + " m ",
                ((TextView) compass.findViewById(R.id.waypointDistanceTextView)).getText());
        assertTrue(((TextView) compass.findViewById(R.id.waypointBearingTextView)).getText().toString().startsWith("Bearing to Target: "));

        // Facing east: the phone's own bearing is 90 and the arrow turns by the target's bearing less 90.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation,
                new float[] {0, 0, (float) Math.sin(-Math.PI / 4)}).build());
        // The event's z value is sin(-π/4), which is a rotation of -90 degrees about the vertical
        // axis. The screen must read that as a bearing of 90.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("User Bearing: 90", ((TextView) compass.findViewById(R.id.userBearingTextView)).getText());
        String target = ((TextView) compass.findViewById(R.id.waypointBearingTextView)).getText().toString();
        // A target bearing of 30, for example, gives an arrow of -60, and (-60 + 360) % 360 = 300.
        // The check below allows one degree either way.
        float arrow = Integer.parseInt(target.substring("Bearing to Target: ".length())) - 90;
        assertEquals((arrow + 360) % 360, ((ImageView) compass.findViewById(R.id.compassArrowImageView)).getRotation(), 1);

        // At the point itself the distance is 0, also where rounding puts the cosine above 1.
        LatLng here = new LatLng(50.00029, 6.0);
        // For equal points, rounding can push the cosine above 1 at some latitudes, yet the
        // distance must still come out as exactly 0.
        assertEquals(0, PositionMath.distanceTo(here, here), 0);
        // The compass readings are smoothed: each moves a fifth of the way to the new one.
        float[] smoothed = {0, 10};
        // From {0, 10} toward {10, 10}, the first value moves 0 + (10 - 0) / 5 = 2. The second
        // value already matches its input, so it stays at 10.
        LowPassFilter.filter(smoothed, new float[] {10, 10});
        assertArrayEquals(new float[] {2, 10}, smoothed, 0.0001f);
    }
}
