/*
 * Robolectric tests that drive the game's map screen against the local game server from AppHost
 * and check what the player sees and what the server records. Each test gets a fresh server in
 * setUp and stops it in tearDown. Most tests enter the map through AppHost.enterMap, which joins
 * game "party" as "ann". They then move time on with AppHost.step or waitFor and read private
 * fields of the map fragment by reflection. They also read the server's record of the game: its
 * update count, the commands it received and the locations sent. The static
 * GameMapActivity.mapFragment, chatFragment and ActivityInstance and GameService.gameId are read
 * directly, so they only hold this test's screen after enterMap has run.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.jalvenex.gamelibrary.connection.controller.GameConnectionManager;
import com.jalvenex.gamelibrary.connection.model.GameMessage;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.resources.TextResource;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameMapActivityTest {
    /**
     * Started by AppHost.start before every test and stopped after it, so its games, commands and
     * update counts start over each test.
     */
    private GameServer server;
    /**
     * Set only by enterMap; stays null in tests that never open the map.
     */
    private GameMapActivity activity;
    /**
     * Copied from the static GameMapActivity.mapFragment, so after a recreate it must be read
     * again or it keeps the old screen's fragment.
     */
    private MapFragment map;

    @Before
    public void setUp() throws Exception {
        // AppHost.start clears InfoHelper's cached service and resource URL, the font manager and
        // GameService.gameId before the server starts. No game or download from an earlier test
        // leaks in, and the phone's id is "phone-1".
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        // Each setUp starts a new server on the same GameServer.PORT.
        server.stop();
    }

    private void enterMap() throws Exception {
        activity = AppHost.enterMap();
        // Read from the static field rather than from the activity, so it is the fragment of
        // whichever map screen was created last.
        map = GameMapActivity.mapFragment;
    }

    private Marker marker(String id) throws Exception {
        return AppHost.marker(map, id);
    }

    private void tap(LatLng point) {
        AppHost.tap(map, point);
    }

    private int resourceOf(Drawable drawable) {
        // The resource id the drawable was inflated from, so backgrounds and icons can be compared
        // with R.drawable ids instead of drawable objects.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void mapFollowsTheServersState() throws Exception {
        enterMap();
        // enterMap already ran two update intervals; one more lets the state with the map objects
        // reach the fragment before the markers are read.
        AppHost.step();
        View view = map.getView();

        assertEquals("A friendly ghost guards the cake.", marker("ghost").getSnippet());
        assertEquals("Ghost", marker("ghost").getTitle());
        assertEquals("Treasure chest is here.", marker("chest").getSnippet());
        assertTrue(marker("chest").isVisible());
        assertEquals(1, ((Map<?, ?>) AppHost.field(map, "polygons")).size());
        assertEquals(1, ((Map<?, ?>) AppHost.field(map, "shapes")).size());
        Marker player = AppHost.field(map, "playerMarker");
        assertTrue(player.isVisible());
        // The camera frames the objects.
        LatLng target = map.getMap().getCameraPosition().target;
        // A tolerance of 0.001 degrees is about 111 m of latitude, enough for a camera that frames
        // objects near the start.
        assertEquals(AppHost.LATITUDE, target.latitude, 0.001);
        assertEquals(AppHost.LONGITUDE, target.longitude, 0.001);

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
        File main = InfoHelper.getMainDirectory(activity);
        assertTrue(new File(main, "images/ghost.png").exists());
        assertTrue(new File(main, "fonts/" + GameServer.FONT).exists());
        assertTrue(new File(main, "sounds/" + GameServer.SOUND).exists());
        // The message's sound plays once it is loaded.
        SoundPool sounds = AppHost.field(AppHost.field(activity.gameService, "audioManager"), "soundPool");
        String bell = new File(main, "sounds/" + GameServer.SOUND).getAbsolutePath();
        // The sound pool only plays a path once it reports that path loaded, so the load is
        // simulated before checking that it was played.
        shadowOf(sounds).notifyPathLoaded(bell, true);
        assertTrue(shadowOf(sounds).wasPathPlayed(bell));
        // Later states have no new events (a null list), and the updates go on.
        int updates = server.getGame("party").updates;
        AppHost.step();
        AppHost.step();
        assertTrue(server.getGame("party").updates >= updates + 2);
    }

    /**
     * Counts the ground overlays among all shapes on the map object, a list kept on map.getMap().
     * This is separate from the fragment's "shapes" map checked in the first test.
     */
    private int groundOverlays() throws Exception {
        int count = 0;
        for (Object shape : (List<?>) AppHost.field(map.getMap(), "shapes")) {
            if (shape instanceof GroundOverlay) {
                count++;
            }
        }
        return count;
    }

    private int inRangeCommands(String mapObject) {
        int count = 0;
        // The server keeps every command it received as JSON. Only "InRange" commands for the
        // named object count, so several tests can compare counts before and after a move.
        for (JsonObject command : server.getGame("party").commands) {
            if (command.get("MessageType").getAsString().equals("InRange")
                    && command.get("mapObject").getAsString().equals(mapObject)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void walkingIntoAnObjectTellsTheServerAndTheEventsListShowsIt() throws Exception {
        enterMap();
        // One metre north adds 1 / 111320 degrees of latitude, about 0.000009, so the player
        // stands on the start point. The reply comes from a network thread, hence waitFor rather
        // than a fixed step.
        AppHost.walkTo(1, 0);
        AppHost.waitFor(() -> inRangeCommands("meetingpoint") == 1);
        AppHost.step();
        assertEquals(1, groundOverlays());
        AppHost.walkTo(60, 0);
        AppHost.waitFor(() -> inRangeCommands("chest") == 1);
        // The step lets the state that answers the InRange command reach the map before the
        // overlays and event text are read.
        AppHost.step();
        assertEquals("ann reached Treasure chest.", ((TextView) map.getView().findViewById(R.id.eventTextTextView)).getText());
        // The balloons, a ground overlay, left the state and so the map.
        assertEquals(0, groundOverlays());
        // Out of range again, the object is no longer sent.
        AppHost.walkTo(-100, 0);
        // The first step lets commands already on their way arrive; only after it is the baseline
        // taken, and a second step must add no InRange command for either object.
        AppHost.step();
        int chest = inRangeCommands("chest"), meetingPoint = inRangeCommands("meetingpoint");
        AppHost.step();
        assertEquals(chest, inRangeCommands("chest"));
        assertEquals(meetingPoint, inRangeCommands("meetingpoint"));

        map.getView().findViewById(R.id.buttonImgChat).performClick();
        // The click switches fragments through a transaction posted to the main looper, so the
        // looper is idled before checking which fragment is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.isHidden());
        assertFalse(GameMapActivity.chatFragment.isHidden());
        ListView list = GameMapActivity.chatFragment.getView().findViewById(R.id.message_list);
        // The events list shows the newest message first, with the welcome from joining last.
        String[] expected = {"ann reached Treasure chest.", "ann reached Meeting point.", "Welcome ann!"};
        assertEquals(expected.length, list.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((GameMessage) list.getAdapter().getItem(i)).getText());
        }
        GameMapActivity.chatFragment.getView().findViewById(R.id.buttonMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.isHidden());
    }

    @Test
    public void aRecreatedMapScreenKeepsOneMapAndOneEventsListAndFollowsTheGame() throws Exception {
        // The phone plays the game music, a loop of a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        enterMap();
        MediaPlayer music = AppHost.field(map, "player");
        ((ActivityController<?>) AppHost.field(shadowOf(activity), "controller")).recreate();
        // The new instance must have replaced the static ActivityInstance, or the comparison
        // fails.
        GameMapActivity recreated = GameMapActivity.ActivityInstance;
        assertTrue(recreated != activity);
        // The old map's music ended with it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
        // After the recreate the container still holds exactly one map and one events fragment,
        // not a second pair.
        assertEquals(2, ((ViewGroup) recreated.findViewById(R.id.main_fragment)).getChildCount());
        map = GameMapActivity.mapFragment;
        assertFalse(map.isHidden());
        assertTrue(GameMapActivity.chatFragment.isHidden());
        // The new fragment has no markers until a state arrives, so a step is needed before the
        // chest's snippet is there.
        AppHost.step();
        assertEquals("Treasure chest is here.", marker("chest").getSnippet());
    }

    @Test
    public void mapControlsMoveTheCameraTargetAndOpenTheManual() throws Exception {
        enterMap();
        View view = map.getView();
        ImageButton button2D3D = view.findViewById(R.id.button2D3D);
        assertEquals(View.VISIBLE, button2D3D.getVisibility());
        button2D3D.performClick();
        // Each click flips the mode, and the button then shows the icon of the mode it would
        // switch to.
        assertEquals(MapFragment.MODE_3D, map.getMode());
        assertEquals(R.drawable.perspective_2d, resourceOf(button2D3D.getDrawable()));
        button2D3D.performClick();
        assertEquals(MapFragment.MODE_2D, map.getMode());

        float zoom = map.getMap().getCameraPosition().zoom;
        view.findViewById(R.id.buttonZoomMin).performClick();
        // One zoom-out click lowers the camera zoom by exactly one level.
        assertEquals(zoom - 1, map.getMap().getCameraPosition().zoom, 0.01);
        view.findViewById(R.id.buttonImgCenter).performClick();
        // Centring sets zoom 17 and moves the target to the player. The player stands at the start
        // after enterMap, and 0.00001 degrees is about 1.1 m.
        assertEquals(17, map.getMap().getCameraPosition().zoom, 0.01);
        assertEquals(AppHost.LATITUDE, map.getMap().getCameraPosition().target.latitude, 0.00001);

        view.findViewById(R.id.buttonImgInfo).performClick();
        Dialog manual = ShadowDialog.getLatestDialog();
        WebView web = manual.findViewById(R.id.wvManual);
        // The manual's WebView gets its URL asynchronously, so the test waits until a URL was
        // loaded.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL carries the device id set in AppHost.start and the game id given when joining.
        assertEquals("http://127.0.0.1:18080/manual.aspx?deviceid=phone-1&gameid=" + GameService.gameId,
                shadowOf(web).getLastLoadedUrl());
        manual.findViewById(R.id.button_close).performClick();
        assertFalse(manual.isShowing());

        // A targetable object toggles a line to the player and shows its info window.
        tap(marker("ghost").getPosition());
        assertEquals(1, ((Map<?, ?>) AppHost.field(map, "playerShapes")).size());
        assertTrue(marker("ghost").isInfoWindowShown());
        tap(marker("ghost").getPosition());
        assertEquals(0, ((Map<?, ?>) AppHost.field(map, "playerShapes")).size());

        activity.onBackPressed();
        // Leaving the map asks for confirmation first, instead of finishing the screen.
        assertEquals("Really Exit?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void tutorialRunsThroughItsWindowsOnce() throws Exception {
        enterMap();
        // Seven tutorial windows appear in this order; each Next click replaces the content of the
        // same popup field, which is read again every pass.
        String[] titles = {"Events", "Zoom", "2D and 3D", "Inventory", "Time", "GPS status", "Data status"};
        for (int i = 0; i < titles.length; i++) {
            PopupWindow window = AppHost.field(map, "tutorialWindow");
            assertTrue(window.isShowing());
            assertEquals(titles[i], ((TextView) window.getContentView().findViewById(R.id.tutorialTitleTextView)).getText());
            Button next = window.getContentView().findViewById(R.id.tutorialNextButton);
            assertEquals(i == titles.length - 1 ? "Close" : "Next", next.getText());
            next.performClick();
        }
        assertFalse(((PopupWindow) AppHost.field(map, "tutorialWindow")).isShowing());
        // The preference defaults to true, so only a stored false passes; it keeps the tutorial
        // from showing again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("tutorialActive", true));
    }

    @Test
    public void inMockModeATapMovesThePlayer() throws Exception {
        enterMap();
        // The mode is stored as a string preference; set after enterMap, it only affects taps made
        // from now on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("locationMode", "2").commit();
        // A point 40 pixels from the map's top left, turned into a map position so the tap lands
        // exactly where the expected location is.
        LatLng point = map.getMap().fromScreenLocation(new Point(40, 40));
        tap(point);
        AppHost.step();
        JsonObject sent = server.getGame("party").locations.get("phone-1");
        // The server stores the last location per device; 0.000001 degrees is about 0.1 m.
        assertEquals(point.latitude, sent.get("latitude").getAsDouble(), 0.000001);
        assertEquals(point.longitude, sent.get("longitude").getAsDouble(), 0.000001);
        // A tap 18 m from the meeting point is inside its radius.
        int before = inRangeCommands("meetingpoint");
        // 18 / 111320 degrees is about 0.000162 degrees of latitude, 18 m north of the start at
        // the same longitude.
        tap(new LatLng(AppHost.LATITUDE + 18 / 111320.0, AppHost.LONGITUDE));
        AppHost.waitFor(() -> inRangeCommands("meetingpoint") > before);
        AppHost.step();
        assertEquals("ann reached Meeting point.", ((TextView) map.getView().findViewById(R.id.eventTextTextView)).getText());
    }

    @Test
    public void whenTheServerEndsTheGameTheUpdatesStop() throws Exception {
        enterMap();
        // The server ends the game; the next update answer makes the client unregister.
        server.endGame("party");
        AppHost.step();
        assertEquals("Unregistered", ShadowToast.getTextOfLatestToast());
        // The client resets the static game id to -1, the same value AppHost.start uses for no
        // game.
        assertEquals(-1, GameService.gameId);
        int updates = server.getGame("party").updates;
        AppHost.walkTo(60, 0);
        AppHost.step();
        AppHost.step();
        // Allows one update that was already on its way when the game ended; after that the walk
        // and two intervals send nothing more.
        assertTrue(server.getGame("party").updates <= updates + 1);
        assertEquals(-1, GameService.gameId);
    }

    @Test
    public void statusBadgesFollowTheAgeOfTheStateAndTheAccuracy() throws Exception {
        enterMap();
        View data = map.getView().findViewById(R.id.dataConnectionStatusLayout);
        // The argument is the time of the last state: 20 s ago gives the average badge, and 70 s
        // ago the low badge plus a warning dialog.
        map.onStatusUpdateEvent(System.currentTimeMillis() - 20000);
        assertEquals(R.drawable.border_small_average, resourceOf(data.getBackground()));
        map.onStatusUpdateEvent(System.currentTimeMillis() - 70000);
        assertEquals(R.drawable.border_small_low, resourceOf(data.getBackground()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("The data connection is not working"));
        map.onStatusUpdateEvent(System.currentTimeMillis() - 80000);
        // At 80 s the connection is still down, but the same dialog is still the latest, so no
        // second warning was shown.
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());

        // A fix 10 m north with 40 m accuracy, against 5 m in walkTo, changes the GPS text and its
        // badge.
        AppHost.fix(10, 0, 40);
        map.onStatusUpdateEvent(System.currentTimeMillis());
        assertEquals("GPS:6", ((TextView) map.getView().findViewById(R.id.gpsStatusTextView)).getText());
        assertEquals(R.drawable.border_small_average, resourceOf(map.getView().findViewById(R.id.gpsStatusLayout).getBackground()));
    }

    @Test
    public void downloadsFromAStalledServerGiveUpAndLeaveNoPartialFile() throws Exception {
        // The stalled server promises a 1000-byte body, sends four bytes and then nothing.
        // Downloads from it can only end by timing out.
        String stalled = AppHost.stalledServer();
        // Points InfoHelper's cached resource URL at the stalled server, so the quest, font and
        // icon downloads go there; the audio manager gets the URL by setUrl.
        AppHost.setInfo("resourceUrl", stalled);
        Application application = RuntimeEnvironment.getApplication();
        List<String> ended = new ArrayList<>();
        // The downloads run one after another; the quest's goes first, as it clears the folder.
        new KmlDownloader(new KmlDownloader.KmlDownloaderListener() {
            public void onProgressUpdate(String message) { }
            public void onError(String message) { ended.add("quest"); }
            public void onFinished() { ended.add("quest"); }
        }, application).execute();
        assertNull(new FontManager(application).loadFont("late.ttf"));
        GameAudioManager sounds = new GameAudioManager(application);
        sounds.start();
        sounds.setUrl(stalled);
        sounds.play("late.wav");
        IconManager icons = new IconManager(application);
        // The listener is expected to be called for "late" even when its download fails, which is
        // what the wait below relies on.
        icons.setListener((name, bitmap) -> ended.add(name));
        icons.loadIcon("late");
        // 40 s instead of the default 10 s, so the downloads have time to give up on the stalled
        // server.
        AppHost.waitFor(() -> ended.contains("late"), 40000);
        assertTrue(ended.contains("quest"));
        File main = InfoHelper.getMainDirectory(application);
        // A download that gave up must leave no partial sound or icon file behind.
        assertFalse(new File(main, "sounds/late.wav").exists());
        assertFalse(new File(main, "images/late.png").exists());
    }

    @Test
    public void resourcesAreMergedByIdAcrossStates() throws Exception {
        enterMap();
        GameService service = activity.gameService;
        // A state with two text resources of type 2: "ghosttext", already sent by the server with
        // other text, and "new", which was not.
        String state = "{MessageType:GbClientState,gameId:" + GameService.gameId + ",resources:["
                + "{MessageType:TextResource,id:ghosttext,type:2,text:changed},{MessageType:TextResource,id:new,type:2,text:added}]}";
        GameConnectionManager connection = AppHost.field(service, "connectionManager");
        // Parsed with the connection's own Gson and given straight to the service, so the merge is
        // tested without a network round trip.
        service.onClientMessage(connection.getGson().fromJson(state, GsonMessage.class));
        GbClientState merged = service.getClientState();
        // The resource already known under the same id and type keeps its old text, while the
        // unknown id is added.
        assertEquals("A friendly ghost guards the cake.",
                ((TextResource) merged.getResource("ghosttext", 2)).getText());
        assertEquals("added", ((TextResource) merged.getResource("new", 2)).getText());
    }
}
