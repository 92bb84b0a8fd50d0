/*
 * Drives the map screen under Robolectric against a local GameServer: fake rotation-vector
 * readings aim the weapon, and hits are judged by counting the shoot commands the server logged
 * for game party. setUp gives each test a fresh server and map. Private state such as the
 * crosshair overlays and the sensor listener is read reflectively through AppHost.field, and
 * AppHost.waitFor is used wherever a command must first cross the connection.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.jalvenex.gamelibrary.connection.controller.GameConnectionManager;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import gameserver.GameServer;

/** Aiming with the phone's sensors places the crosshair; the shoot button or a media button fires. */
@RunWith(RobolectricTestRunner.class)
public class AimAndShootTest {
    private GameServer server;
    private GameMapActivity activity;
    private MapFragment map;
    private SensorManager sensors;
    private Sensor rotation;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // Added to the shadow sensor manager before the map opens, so the rotation sensor is
        // already listed when the screen starts.
        shadowOf(sensors).addSensor(rotation);
        activity = AppHost.enterMap();
        map = GameMapActivity.mapFragment;
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start a fresh one.
        server.stop();
    }

    /** A rotation vector reading: the phone turned by angle radians about the axis (0 x, 2 z). */
    private void turn(int axis, double angle) {
        float[] values = new float[3];
        // A rotation of angle θ about one axis has that axis component sin(θ/2) and the others 0;
        // θ = -π/2 about z gives z ≈ -0.707. Each call replaces the whole reading, so the previous
        // turn is undone.
        values[axis] = (float) Math.sin(angle / 2);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, values).build());
        // Runs the work the reading queued on the main thread before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long shots(String mapObject) {
        // Counts only shoot commands whose mapObject is the given id, among all commands the
        // server logged for game party.
        return server.getGame("party").commands.stream().filter(command -> command.get("MessageType").getAsString()
                .equals("shoot") && command.get("mapObject").getAsString().equals(mapObject)).count();
    }

    private GroundOverlay crosshair(int which) throws Exception {
        // Reads the private overlay pair reflectively; in these tests index 0 shows when aimed at
        // the chest and index 1 when aimed away.
        return ((GroundOverlay[]) AppHost.field(map, "crossHair"))[which];
    }

    @Test
    public void tiltingThePhoneAimsAndTheShootButtonHits() throws Exception {
        // Pitch p puts the crosshair sin(2p) of the way from the weapon's 10 m to its 100 m: 60 m, on the chest.
        turn(0, Math.asin(50.0 / 90) / 2);
        Location player = activity.gameService.locationManager.getLocation();
        float[] distance = new float[1];
        Location.distanceBetween(player.getLatitude(), player.getLongitude(),
                crosshair(0).getPosition().latitude, crosshair(0).getPosition().longitude, distance);
        // Within half a metre of 60 m: asin(50/90) ≈ 0.589 rad, so the pitch sent is about 0.295
        // rad.
        assertEquals(60, distance[0], 0.5);
        assertTrue(crosshair(0).isVisible());
        assertFalse(crosshair(1).isVisible());

        map.getView().findViewById(R.id.buttonShoot).performClick();
        // Polls, since the shot reaches the server over the connection rather than at once.
        AppHost.waitFor(() -> shots("chest") == 1);
        // Within the weapon's cool-off a second press does nothing.
        map.getView().findViewById(R.id.buttonShoot).performClick();
        AppHost.step();
        // Still one after a step, so the second press sent nothing.
        assertEquals(1, shots("chest"));
        assertEquals(4, activity.gameService.getClientState().getWeapon().getCharges());
        assertTrue(activity.gameService.getClientState().getMessages().stream()
                .anyMatch(message -> "ann hit Treasure chest.".equals(message.getText())));

        // Without charges nothing is fired.
        GameConnectionManager connection = AppHost.field(activity.gameService, "connectionManager");
        // Hands the service a client state for this game with zero charges directly, parsed with
        // the connection's own Gson.
        activity.gameService.onClientMessage(connection.getGson().fromJson("{MessageType:GbClientState,gameId:"
                + GameService.gameId + ",weapon:{charges:0}}", GsonMessage.class));
        map.getView().findViewById(R.id.buttonShoot).performClick();
        AppHost.step();
        assertEquals(1, shots("chest"));
    }

    @Test
    public void aimingAwayTurnsTheCrosshairBlackAndIn3DTheCameraFollowsTheBearing() throws Exception {
        // A pitch of 0.05 rad aims at 10 + 90 × sin(0.1) ≈ 19 m, short of the chest at 60 m.
        turn(0, 0.05);
        assertTrue(crosshair(1).isVisible());
        assertFalse(crosshair(0).isVisible());

        map.getView().findViewById(R.id.button2D3D).performClick();
        // This reading also sets the pitch back to 0; a turn of -π/2 about z shows as bearing 90
        // in the 3D camera.
        turn(2, -Math.PI / 2);
        CameraPosition camera = map.getMap().getCameraPosition();
        assertEquals(90, camera.bearing, 0.5);
        assertEquals(60, camera.tilt, 0.01);
        assertEquals(18, camera.zoom, 0.01);
    }

    private void pressMediaButton(Intent press) {
        // Calls the receiver directly with the activity as context, then runs the main-thread work
        // it queued.
        new MediaButtonBroadcastReceiver().onReceive(activity, press);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aMediaButtonPressShootsUntilTheSensorModeIsController() throws Exception {
        turn(0, Math.asin(50.0 / 90) / 2);
        // The system hands a media button press to the receiver that the trigger registered with the AudioManager.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        pressMediaButton(press);
        AppHost.waitFor(() -> shots("chest") == 1);

        // In controller mode the phone's sensors and trigger stop; back in phone mode they start.
        Object phoneSensors = AppHost.field(activity.gameService, "sensorManager");
        // Uses commit, not apply, so the preference is written before the next check.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sensorMode", "1").commit();
        // Checked against the listener object read before the switch.
        assertFalse(shadowOf(sensors).hasListener((android.hardware.SensorEventListener) phoneSensors));
        AppHost.step();
        pressMediaButton(press);
        AppHost.step();
        assertEquals(1, shots("chest"));

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("sensorMode", "0").commit();
        // The field is read anew, so the check holds even if the service made another listener.
        assertTrue(shadowOf(sensors).hasListener(AppHost.field(activity.gameService, "sensorManager")));
        pressMediaButton(press);
        // A second shot at the chest reaches the server once phone mode is back.
        AppHost.waitFor(() -> shots("chest") == 2);
    }
}
