package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameStartActivityTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the launcher and waits until the automatic registration has failed. */
    static GameStartActivity startUnregistered() throws Exception {
        ActivityController<GameStartActivity> controller = Robolectric.buildActivity(GameStartActivity.class).setup();
        final GameStartActivity activity = controller.get();
        AppHost.waitFor(() -> activity.findViewById(R.id.buttonStart).isEnabled());
        return activity;
    }

    @Test
    public void startWithCodeAndNicknameJoinsTheGame() throws Exception {
        final GameStartActivity activity = startUnregistered();
        assertEquals(activity.getString(R.string.start_nogame), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.editTextCode).isEnabled());
        assertTrue(activity.findViewById(R.id.editTextNickName).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonTest).isEnabled());

        ((EditText) activity.findViewById(R.id.editTextCode)).setText("party");
        ((EditText) activity.findViewById(R.id.editTextNickName)).setText("ann");
        ((Button) activity.findViewById(R.id.buttonStart)).performClick();
        AppHost.waitFor(() -> activity.isFinishing());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameMapActivity.class.getName(), next.getComponent().getClassName());
        GameServer.Game game = server.getGame("party");
        assertEquals(game.gameId, GameService.gameId);
        assertTrue(game.players.containsValue("ann"));
    }

    @Test
    public void startWithAnEmptyNicknameDoesNothing() throws Exception {
        GameStartActivity activity = startUnregistered();
        ((EditText) activity.findViewById(R.id.editTextCode)).setText("party");
        ((Button) activity.findViewById(R.id.buttonStart)).performClick();
        Thread.sleep(300);
        AppHost.waitFor(() -> true);

        assertTrue(activity.findViewById(R.id.buttonStart).isEnabled());
        assertTrue(activity.findViewById(R.id.editTextCode).isEnabled());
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
        GameServer.Game game = server.getGame("test|" + java.util.Locale.getDefault().getISO3Language());
        assertNotNull(game);
        assertTrue(game.players.containsValue("test"));
    }
}
