package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvenex.gamelibrary.connection.model.MapObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameMapActivityTest {
    static final double LATITUDE = 52.0, LONGITUDE = 5.0;
    private GameServer server;
    private GameMapActivity activity;
    private MapFragment map;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Joins the game "party" from the start screen and opens the map that it starts, with a GPS fix. */
    private void enterMap() throws Exception {
        GameStartActivity start = GameStartActivityTest.startUnregistered();
        ((EditText) start.findViewById(R.id.editTextCode)).setText("party");
        ((EditText) start.findViewById(R.id.editTextNickName)).setText("ann");
        ((Button) start.findViewById(R.id.buttonStart)).performClick();
        AppHost.waitFor(() -> start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        activity = Robolectric.buildActivity(GameMapActivity.class, next).setup().get();
        map = GameMapActivity.mapFragment;
        walkTo(0, 0);
        step();
        walkTo(0, 0);
        step();
    }

    /** A GPS fix the given metres north and east of the start. */
    static void walkTo(double north, double east) {
        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE + north / 111320.0);
        location.setLongitude(LONGITUDE + east / (111320.0 * Math.cos(Math.toRadians(LATITUDE))));
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets one update interval pass, with the server's reply and the downloads it starts. */
    static void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameServer.UPDATE_INTERVAL + 100));
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private Marker marker(String id) throws Exception {
        Map<MapObject, Marker> markers = field(map, "markers");
        for (Map.Entry<MapObject, Marker> entry : markers.entrySet()) {
            if (entry.getKey().getId().equals(id)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private void tap(LatLng point) {
        View mapView = map.getView().findViewById(R.id.map);
        Point p = map.getMap().toScreenLocation(point);
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int resourceOf(android.graphics.drawable.Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void mapFollowsTheServersState() throws Exception {
        enterMap();
        step();
        View view = map.getView();

        assertEquals("A friendly ghost guards the cake.", marker("ghost").getSnippet());
        assertEquals("Ghost", marker("ghost").getTitle());
        assertEquals("Treasure chest is here.", marker("chest").getSnippet());
        assertTrue(marker("chest").isVisible());
        assertEquals(1, ((Map<?, ?>) field(map, "polygons")).size());
        assertEquals(1, ((Map<?, ?>) field(map, "shapes")).size());
        Marker player = field(map, "playerMarker");
        assertTrue(player.isVisible());
        // The camera frames the objects.
        LatLng target = map.getMap().getCameraPosition().target;
        assertEquals(LATITUDE, target.latitude, 0.001);
        assertEquals(LONGITUDE, target.longitude, 0.001);

        LinearLayout inventory = view.findViewById(R.id.inventory);
        assertEquals(2, inventory.getChildCount());
        assertEquals("Map", ((TextView) inventory.getChildAt(0).findViewById(R.id.inventoryItemTextView)).getText());
        assertEquals("5/5", ((TextView) view.findViewById(R.id.textCharges)).getText());
        assertEquals(100, ((ProgressBar) view.findViewById(R.id.barGunEnergyLevel)).getProgress());
        assertTrue(((TextView) view.findViewById(R.id.textTime)).getText().toString().startsWith("00:59:"));
        assertEquals("GPS:10", ((TextView) view.findViewById(R.id.gpsStatusTextView)).getText());
        assertEquals(R.drawable.border_small_high, resourceOf(view.findViewById(R.id.dataConnectionStatusLayout).getBackground()));
        assertEquals("Welcome ann!", ((TextView) view.findViewById(R.id.eventTextTextView)).getText());
        assertEquals(R.drawable.chat_new, resourceOf(((ImageButton) view.findViewById(R.id.buttonImgChat)).getDrawable()));
        // Icons, font and the message's sound came from the server.
        File main = com.jalvenex.gamelibrary.helper.InfoHelper.getMainDirectory(activity);
        assertTrue(new File(main, "images/ghost.png").exists());
        assertTrue(new File(main, "fonts/" + GameServer.FONT).exists());
        assertTrue(new File(main, "sounds/" + GameServer.SOUND).exists());
    }
}
