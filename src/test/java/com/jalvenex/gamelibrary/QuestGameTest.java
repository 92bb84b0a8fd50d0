/*
 * Drives the quest game end to end under Robolectric against a GameServer that is started before
 * each test and stopped after it. Most tests first call downloadAndChoose, which opens the
 * password-guarded settings, syncs the maps, picks the single map and waits until the game service
 * holds its KML map. They then build the quest screens and move the player with walk. The until
 * helper sleeps in real time because the game's timers read the wall clock, while walk and the
 * idle calls only advance Robolectric's looper clock. Assertions read the game state, the fragment
 * in the main2 container and the screens' text views.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

import gameserver.GameServer;

/** The quest game: settings download the stand-in's quest, then the route is walked leg by leg. */
@RunWith(RobolectricTestRunner.class)
public class QuestGameTest {
    /**
     * Created by setUp and stopped in tearDown, so no server state carries from one test to the
     * next.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        AppHost.questApp();
        // The phone plays the raw sounds: each lasts half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Goes through AppHost.behindPassword. A wrong or null password gives back a screen that is
     * already finishing, as the first test checks.
     */
    private QuestSettingsActivity settings(String password) {
        return AppHost.behindPassword(QuestSettingsActivity.class, password);
    }

    /** Downloads the quest in the settings, chooses its map and turns developer mode on or off. */
    @SuppressWarnings("deprecation")
    private QuestSettingsActivity downloadAndChoose(boolean developerMode) throws Exception {
        QuestSettingsActivity settings = settings("ghm");
        Preference sync = settings.findPreference("syncmaps");
        // Calling the click listener directly starts the sync without a visible preference view.
        // The download then runs on its own, so the list is polled below.
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);
        ListPreference map = (ListPreference) settings.findPreference("map");
        // Holds until the sync has filled the list with exactly one entry. A second map would keep
        // the condition false.
        AppHost.waitFor(() -> map.getEntries() != null && map.getEntries().length == 1);
        assertEquals("sample", map.getEntries()[0]);
        // Choosing the map starts a game on it. The wait below holds until the service's state
        // carries the loaded KML map, which every caller of this helper needs.
        map.setValue(map.getEntryValues()[0].toString());
        ((CheckBoxPreference) settings.findPreference("developerMode")).setChecked(developerMode);
        AppHost.waitFor(() -> settings.getGameService().getState() != null && settings.getGameService().getState().getKmlMap() != null);
        return settings;
    }

    /**
     * The offsets go to AppHost.walkTo. The looper then runs 1.1 s of looper time so that work
     * posted by the move is done before the caller asserts.
     */
    private static void walk(double north, double east) throws Exception {
        AppHost.walkTo(north, east);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Lets the game's seconds pass (its timers read the wall clock) until the condition holds. */
    private static void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of wall time. Each round sleeps 200 ms so the game's
        // wall-clock timers move on, then advances the looper by a second so the callbacks they
        // posted can run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
    }

    /**
     * Throws a ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A wrong password and a missing one both close the settings at once. The right one leads to a
     * download, and each listed file must be non-empty on disk.
     */
    @Test
    public void settingsNeedThePasswordAndDownloadTheQuest() throws Exception {
        assertTrue(settings("abc").isFinishing());
        assertTrue(settings(null).isFinishing());
        QuestSettingsActivity settings = downloadAndChoose(false);
        File main = InfoHelper.getMainDirectory(settings);
        for (String file : new String[] {"info.txt", "settings.json", "sample.kml", "sample/start.jpg", "sample/halfway.mp4"}) {
            assertTrue(file, new File(main, file).length() > 0);
        }
        // The sample map has two legs, and the walking test relies on the same count.
        assertEquals(2, settings.getGameService().getState().getKmlMap().getRoute().getLegs().size());
        // Reset starts the same map again as a new game.
        String game = settings.getGameService().getState().getId();
        @SuppressWarnings("deprecation")
        Preference reset = settings.findPreference("reset");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        // The wait only checks that a map is loaded again. The id comparison after it is what
        // proves that a new game was started.
        AppHost.waitFor(() -> settings.getGameService().getState().getKmlMap() != null);
        assertFalse(game.equals(settings.getGameService().getState().getId()));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theRouteIsWalkedLegByLegToTheFinishedScreen() throws Exception {
        downloadAndChoose(false);
        QuestGameActivity game = Robolectric.buildActivity(QuestGameActivity.class).setup().get();
        // Runs the work posted during setup before the first move.
        shadowOf(Looper.getMainLooper()).idle();
        // After "Start the map again" the first object's photo shows again.
        walk(0, 0);
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.main2) instanceof QuestImageFragment);
        String first = game.getGameService().getState().getId();
        // The wait needs both a new game id and a loaded map before the looper runs. Only then
        // must the media fragment be gone.
        game.getGameService().resetGame();
        AppHost.waitFor(() -> !first.equals(game.getGameService().getState().getId()) && game.getGameService().getState().getKmlMap() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(game.getSupportFragmentManager().findFragmentById(R.id.main2));
        // The later lambdas and assertions read this object, so the service must keep updating
        // this same state for the rest of the walk.
        QuestGameState state = game.getGameService().getState();

        // The first leg's start has a QR code and an assignment: its photo shows while searching.
        walk(0, 0);
        assertEquals(QuestGameState.STATE_SEARCH, state.getLegState());
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.main2) instanceof QuestImageFragment);
        assertEquals("Huidig routepunt: 1.1", text(game, R.id.infoTextView));
        // The start button begins the leg's timed phases, which until lets pass in wall time.
        game.findViewById(R.id.btnStartGame).performClick();
        // The search time (2 s) ends in the assignment, and the assignment time (3 s) in the description after.
        until(() -> state.getLegState() == QuestGameState.STATE_ASSIGNMENT);
        assertTrue(game.getSupportFragmentManager().findFragmentById(R.id.main2) instanceof QuestAssignmentFragment);
        assertTrue(text(game, R.id.assignmentTextView).startsWith("Take a group photo.\nShow it"));
        until(() -> state.getLegState() == QuestGameState.STATE_DESCRIPTION_AFTER);
        assertEquals("Well done. Walk on along the canal.", text(game, R.id.descriptionTextView));
        // The elapsed-time text must be showing once the description after the assignment is
        // shown.
        assertTrue(text(game, R.id.txtTijd).startsWith("Verstreken tijd"));

        walk(50, 0);
        walk(100, 0);
        // Reaching 100 north makes waypoint 1.1.1 the current map object and shows its
        // description.
        assertEquals("1.1.1", state.getCurrentLeg().getCurrentMapObject().getTitle());
        assertEquals("Look at the bridge.", text(game, R.id.descriptionTextView));
        walk(150, 0);
        walk(200, 0);
        // At 200 north the first leg ends and the second leg, index 1, begins.
        assertEquals(1, state.getCurrentLegIndex());
        // The last leg starts with an assignment; the waypoint after it shows its description.
        assertEquals(QuestGameState.STATE_ASSIGNMENT, state.getLegState());
        until(() -> state.getLegState() == QuestGameState.STATE_DESCRIPTION_AFTER);

        // Off the route the warning shows; back on it, the time off route is added up.
        walk(250, 200);
        // A point 200 east of the route's line counts as off route.
        assertTrue(state.isDeviated());
        assertFalse(text(game, R.id.routeDeviationTextView).isEmpty());
        // A real pause, because deviation time is measured on the wall clock. It makes the total
        // come out at 500 ms or more once the player is back on the route.
        Thread.sleep(500);
        walk(300, 0);
        assertFalse(state.isDeviated());
        assertTrue(state.getTotalDeviationTime() >= 500);
        assertEquals("Almost there.", text(game, R.id.descriptionTextView));

        walk(350, 0);
        walk(400, 0);
        // 400 north ends the last leg. The game screen then finishes and starts the finished
        // screen.
        AppHost.waitFor(game::isFinishing);
        Intent finished = shadowOf(game).getNextStartedActivity();
        assertEquals(QuestGameFinishedActivity.class.getName(), finished.getComponent().getClassName());
        // The finished screen is built from the intent the game screen sent, so it receives that
        // intent's extras.
        QuestGameFinishedActivity result = Robolectric.buildActivity(QuestGameFinishedActivity.class, finished).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView legs = result.findViewById(R.id.listView);
        // The list has one row per leg, which is two for the sample. The first row is the first
        // leg's start, 1.1.
        assertEquals(2, legs.getAdapter().getCount());
        assertEquals("1.1", ((KmlMapObject) legs.getAdapter().getItem(0)).getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRecreatedQuestScreenKeepsOneDescriptionAndItsPhoto() throws Exception {
        // After the first photo has appeared, recreating the screen must not add a second view to
        // main1. It must also bring back the image fragment with the start photo's file.
        downloadAndChoose(false);
        ActivityController<QuestGameActivity> screen = Robolectric.buildActivity(QuestGameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        walk(0, 0);
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        QuestGameActivity game = screen.get();
        assertEquals(1, ((ViewGroup) game.findViewById(R.id.main1)).getChildCount());
        Fragment media = game.getSupportFragmentManager().findFragmentById(R.id.main2);
        assertEquals(new File(InfoHelper.getMainDirectory(game), "sample/start.jpg"), ((QuestImageFragment) media).getImageFile());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void offTheRouteTheWarningPlaysUntilTheGameOrTheServiceEnds() throws Exception {
        QuestSettingsActivity settings = downloadAndChoose(false);
        ActivityController<QuestGameActivity> screen = Robolectric.buildActivity(QuestGameActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        QuestGameService service = screen.get().getGameService();
        // The handler, the media player and the warning runnable are private fields of the
        // service, read by name through AppHost.field.
        Handler handler = AppHost.field(service, "handler");
        MediaPlayer sounds = AppHost.field(service, "mediaPlayer");
        // As a device's, the player refuses calls that its state does not take.
        shadowOf(sounds).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        walk(0, 0);
        walk(0, 200);
        // 200 east of the start counts as off route.
        assertTrue(service.getState().isDeviated());
        // The start's sound and then the warning both played through.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(sounds).getState());
        Runnable warning = AppHost.field(service, "deviatedRunnable");
        // The warning is queued on the service's handler while the player is off route.
        assertTrue(handler.hasCallbacks(warning));

        @SuppressWarnings("deprecation")
        Preference reset = settings.findPreference("reset");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        // The reset must take the warning off the handler at once, before the looper runs.
        assertFalse(handler.hasCallbacks(warning));

        AppHost.waitFor(() -> service.getState().getKmlMap() != null);
        walk(0, 0);
        walk(0, 200);
        // Read again after the second deviation, so the check below uses the runnable the service
        // now holds.
        Runnable again = AppHost.field(service, "deviatedRunnable");
        ((ActivityController<?>) AppHost.field(shadowOf(settings), "controller")).pause().stop().destroy();
        // Only after both screens that used the service are destroyed must the warning be gone and
        // the player be released, which shows as state END.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(handler.hasCallbacks(again));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds).getState());
    }

    @Test
    public void withNoServiceDeclaredTheQuestScreensCloseWithoutUnbinding() throws Exception {
        // The test has no assertions, so any exception while a quest screen is created or
        // destroyed with no service declared fails it. Developer mode is switched on first.
        AppHost.noService();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("developerMode", true).commit();
        Robolectric.buildActivity(QuestGameActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(QuestGameFinishedActivity.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(QuestSettingsActivity.class).setup().pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp")
    public void inDeveloperModeTheMapDrawsTheLegsAndATapMovesThePlayer() throws Exception {
        // With developer mode on, the game screen puts a map into main3.
        downloadAndChoose(true);
        ActivityController<QuestGameActivity> screen = Robolectric.buildActivity(QuestGameActivity.class).setup();
        QuestGameActivity game = screen.get();
        // Coming back to the screen keeps one map; with developer mode off there is none.
        screen.pause().stop().restart().resume();
        // A single child after the restart shows that coming back did not add a second map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(1, ((ViewGroup) game.findViewById(R.id.main3)).getChildCount());
        QuestMapFragment map = (QuestMapFragment) game.getSupportFragmentManager().findFragmentByTag("mapFragment");
        // One polyline for each of the sample's two legs.
        assertEquals(2, ((java.util.Map<?, ?>) AppHost.field(map, "polylines")).size());

        // The point lies 0.0005 degrees north and 0.001 degrees east of the quest's origin. A tap
        // there in developer mode must move the player to it, checked to within 1e-5 degrees of
        // latitude.
        LatLng point = new LatLng(GameServer.QUEST_LATITUDE + 0.0005, GameServer.QUEST_LONGITUDE + 0.001);
        AppHost.tap(map.getMap(), point, map.getView());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(point.latitude, game.getGameService().getState().getLocation().getLatitude(), 1e-5);

        game.findViewById(R.id.infoButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The info button opens a dialog, and its text must begin the way the sample's info text
        // does.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.textView)).getText().toString().startsWith("A walk along"));

        PreferenceManager.getDefaultSharedPreferences(game).edit().putBoolean("developerMode", false).commit();
        screen.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // With developer mode off, coming back to the screen removes the map from main3.
        assertEquals(0, ((ViewGroup) game.findViewById(R.id.main3)).getChildCount());
    }
}
