package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalvenex.gamelibrary.connection.model.MapObject;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import gameserver.GameServer;

/**
 * Sets Robolectric up as the phone the app targets, with the game server stand-in on this machine.
 */
public class AppHost {
    /** Where the phone is when a run or test walks it. */
    public static final double LATITUDE = 52.0, LONGITUDE = 5.0;

    /** Starts the game server stand-in; the phone has a device id and a full battery. */
    public static GameServer start() throws Exception {
        // InfoHelper keeps the first service's class and resource URL that it found.
        setInfo("gameService", null);
        setInfo("resourceUrl", null);
        // The font manager keeps its font; each test's files start empty.
        Field font = FontManager.class.getDeclaredField("instance");
        font.setAccessible(true);
        font.set(null, null);
        // The static game id would otherwise carry a game over from an earlier test.
        GameService.gameId = -1;
        Application application = RuntimeEnvironment.getApplication();
        // The manual URL and the server's location map both key this phone as "phone-1";
        // otherPhone sends as "phone-2".
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        // Level 90 on a scale of 100 is read as 90 percent.
        setBattery(90);
        // Registered under the media store's authority, so the app's resolver calls for media
        // reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The server binds the fixed GameServer.PORT, which otherPhone also dials; each test must
        // stop it before the next start binds again.
        GameServer server = new GameServer(GameServer.PORT);
        server.start();
        return server;
    }

    /**
     * The phone's media provider, as far as a capture intent needs it: SDK 35 has a file:// output
     * scanned when the intent goes out, and the camera writes to the content uri that the scan gives.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * A file's content id is its index here plus one, so ids start at 1.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any other method returns null, so only scans hand out uris.
            if (!"scan_file".equals(method)) {
                return null;
            }
            files.add(new File(arg));
            Bundle out = new Bundle();
            // The id is the list size after adding: the first scanned file gets id 1, the third
            // gets id 3.
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), files.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Maps the id back to its file; an id not handed out by call makes the list lookup
            // throw.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries, types, inserts, deletes and updates are not served: they give null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Sent sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED gets this level at once;
     * with a scale of 100 the level equals the percent.
     */
    public static void setBattery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Stands in for an app whose manifest sets meta-data GAMEMODE ("public" or "public_extra"): the
     * installed package's meta-data, which InfoHelper reads on every call.
     */
    public static void setGameMode(String mode) {
        Application application = RuntimeEnvironment.getApplication();
        // Changes the installed package's info in place, so every later read of the meta-data sees
        // the mode.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.putString("com.jalvenex.gamelibrary.GAMEMODE", mode);
    }

    /** Stands in for an app that lists QuestGameService as its first service, as the quest screens need. */
    public static void questApp() {
        Application application = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).services;
        // The key is false only for QuestGameService, and false sorts first; the sort is stable,
        // so the other services keep their order.
        Arrays.sort(services, Comparator.comparing((ServiceInfo service) -> !service.name.endsWith(".QuestGameService")));
    }

    /**
     * Stands in for an app that declares no service: nothing is bound, and the phone refuses to
     * unbind a connection, as it does for one that was never bound.
     */
    public static void noService() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .services = new ServiceInfo[0];
        // InfoHelper would otherwise keep the service class it found before the list was emptied.
        setInfo("gameService", null);
        // Unbinding then throws IllegalArgumentException.
        shadowOf(application).setUnbindServiceShouldThrowIllegalArgument(true);
    }

    /** Opens a screen that asks for the password and answers its dialog: cancel when null. */
    public static <T extends Activity> T behindPassword(Class<T> screen, String password) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Runs what the screen posted while starting, so the password dialog is showing before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (password == null) {
            dialog.findViewById(R.id.cancelButton).performClick();
        } else {
            ((EditText) dialog.findViewById(R.id.passwordEditText)).setText(password);
            dialog.findViewById(R.id.okButton).performClick();
        }
        return activity;
    }

    /** Sets one of the values that InfoHelper caches. */
    public static void setInfo(String name, Object value) throws Exception {
        Field field = InfoHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A server on this machine that answers each request with the start of a body and then sends
     * nothing more, as a stalled network does; returns its URL.
     */
    public static String stalledServer() throws IOException {
        // Port 0 takes any free port; bound to loopback only, with a backlog of 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Holding every accepted socket keeps each connection open, so clients wait instead of
            // seeing it close.
            List<Socket> open = new ArrayList<>();
            try {
                while (true) {
                    Socket socket = server.accept();
                    open.add(socket);
                    // The header promises 1000 bytes and only 4 follow, so a reader blocks until
                    // its own timeout.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nRIFF".getBytes());
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread does not keep the JVM alive; the loop ends only when accept throws.
        accept.setDaemon(true);
        accept.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /** Another phone, a plain HTTP client, sends one update to the game server. */
    public static void otherPhone(String update) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + GameServer.PORT
                + "/communication.aspx").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{id:phone-2," + update + "}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the reply makes the call return only after the server has answered the update.
        connection.getInputStream().readAllBytes();
    }

    /** Runs the main looper until the condition holds; network replies come from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Drains pending work first, so a condition that already holds returns without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            // The condition is checked at least once; after the deadline the next false result
            // fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Joins the game "party" as "ann" from the start screen and opens the map that it starts, with a GPS fix. */
    public static GameMapActivity enterMap() throws Exception {
        GameStartActivity start = GameStartActivityTest.startUnregistered();
        ((EditText) start.findViewById(R.id.editTextCode)).setText("party");
        ((EditText) start.findViewById(R.id.editTextNickName)).setText("ann");
        start.findViewById(R.id.buttonStart).performClick();
        waitFor(() -> start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        GameMapActivity activity = Robolectric.buildActivity(GameMapActivity.class, next).setup().get();
        walkTo(0, 0);
        step();
        walkTo(0, 0);
        step();
        return activity;
    }

    /** A GPS fix the given metres north and east of the start; the app takes one each 3 s. */
    public static void walkTo(double north, double east) {
        fix(north, east, 5);
    }

    public static void fix(double north, double east, float accuracy) {
        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111320 m to a degree of latitude: 60 m north adds 60 / 111320 ≈ 0.000539°.
        location.setLatitude(LATITUDE + north / 111320.0);
        // A degree of longitude shrinks by cos(latitude): at 52° it is about 68540 m, so 10 m east
        // adds about 0.000146°.
        location.setLongitude(LONGITUDE + east / (111320.0 * Math.cos(Math.toRadians(LATITUDE))));
        location.setAccuracy(accuracy);
        // Wall time and elapsed realtime are both now, so the fix reads as fresh by either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets one update interval pass, with the server's reply and the downloads it starts. */
    public static void step() throws Exception {
        // Advances the looper's clock 100 ms past one update interval, so a timer due at the
        // interval fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameServer.UPDATE_INTERVAL + 100));
        // Ten rounds of 100 ms real time, about a second, let replies from network threads post to
        // the main looper, which each round drains.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField sees only the object's own class, so an inherited field throws
        // NoSuchFieldException.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked: a wrong T fails with ClassCastException where the caller uses the
        // value.
        return (T) field.get(object);
    }


    /** The marker of a map object. */
    public static Marker marker(MapFragment map, String id) throws Exception {
        Map<MapObject, Marker> markers = field(map, "markers");
        for (Map.Entry<MapObject, Marker> entry : markers.entrySet()) {
            if (entry.getKey().getId().equals(id)) {
                return entry.getValue();
            }
        }
        // Null when no object has this id.
        return null;
    }

    /** A finger tap on the map at a point. */
    public static void tap(MapFragment map, LatLng point) {
        tap(map.getMap(), point, map.getView().findViewById(R.id.map));
    }

    /** A finger tap at a point of a map shown in a map view. */
    public static void tap(GoogleMap map, LatLng point, View mapView) {
        Point p = map.toScreenLocation(point);
        // A down and an up at the same point with no time between them is read as a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Runs the click handling that the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
