/*
 * Robolectric tests of the public mode, driven as a player would against a local game server.
 * setUp starts the server and sets the game mode before any screen is built. Screens are chained
 * with next, which waits for the current activity to finish and then builds the activity its
 * intent named, passing that intent along so extras arrive. Outcomes are checked in the app
 * (views, toasts, fragments, preferences) and on the server (games, recorded locations, issued
 * codes). AppHost.step is called wherever a screen needs its next state.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvenex.gamelibrary.connection.model.PlayerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** The library's public mode: start screen, game creation, lobby, codes and shop. */
@RunWith(RobolectricTestRunner.class)
public class PublicModeTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        // The mode is set before any activity exists, so every screen built in the test runs in
        // public mode.
        AppHost.setGameMode("public");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the public start screen and waits until it shows its menu (the device is in no game). */
    private PublicGameStartActivity startScreen() throws Exception {
        PublicGameStartActivity start = Robolectric.buildActivity(PublicGameStartActivity.class).setup().get();
        // The start menu becoming visible is the signal that the device is in no game. Until then
        // the screen may still be checking its state.
        AppHost.waitFor(() -> start.findViewById(R.id.startMenuLayout).getVisibility() == View.VISIBLE);
        return start;
    }

    private void enter(Activity start, String code, String nickName) {
        ((EditText) start.findViewById(R.id.editTextCode)).setText(code);
        ((EditText) start.findViewById(R.id.editTextNickName)).setText(nickName);
        // The click is not awaited; callers wait for a toast or for the screen to finish.
        start.findViewById(R.id.startGameButton).performClick();
    }

    /** Opens the screen that the activity started, once it has finished. */
    private <T extends Activity> T next(Activity activity, Class<T> expected) throws Exception {
        // Finishing is the sign that the screen has handed over, and only then is its next started
        // intent read.
        AppHost.waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The next screen is built from the recorded intent, so it gets the same extras and goes
        // through its full lifecycle.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void aNewGameGoesThroughMapSettingsAndCreationToTheMap() throws Exception {
        PublicGameStartActivity start = startScreen();
        enter(start, "family", "");
        // An empty nickname only shows a toast: no map selection begins and the server has no game
        // "family".
        assertEquals(start.getString(R.string.publicgamestart_text_enternickname), ShadowToast.getTextOfLatestToast());
        assertTrue(start.gameService.isSelectingMap == false && server.getGame("family") == null);

        enter(start, "family", "ann");
        // The valid entry finishes this start screen before a second one is built below.
        AppHost.waitFor(start::isFinishing);
        // Coming back through the start screen while choosing the map keeps the game at -2.
        GameCreationActivity creation = next(Robolectric.buildActivity(PublicGameStartActivity.class).setup().get(),
                GameCreationActivity.class);
        // A position and a step give the server a first update for the new game.
        AppHost.walkTo(0, 0);
        AppHost.step();
        // gameState is a private server field, read through AppHost.field.
        assertEquals(-2, (int) AppHost.field(server.getGame("family"), "gameState"));
        MapSettingsFragment settings = (MapSettingsFragment) creation.getSupportFragmentManager()
                .findFragmentByTag("settingsFragment");
        assertFalse(settings.isHidden());
        // Recreated, the screen keeps one settings step and one creation step.
        ((ActivityController<?>) AppHost.field(shadowOf(creation), "controller")).recreate();
        // The rebuilt creation screen is taken from the static GameActivity.instance.
        creation = (GameCreationActivity) GameActivity.instance;
        // Exactly two children in the placeholder show that recreation did not add duplicate
        // fragments.
        assertEquals(2, ((ViewGroup) creation.findViewById(R.id.fragmentPlaceholder)).getChildCount());
        settings = (MapSettingsFragment) creation.getSupportFragmentManager().findFragmentByTag("settingsFragment");
        assertFalse(settings.isHidden());
        AppHost.step();
        // After a step the accuracy label starts with its localised prefix, so the settings screen
        // is drawing updates.
        assertTrue(((TextView) settings.getView().findViewById(R.id.accuracyTextView)).getText().toString()
                .startsWith(creation.getString(R.string.mapsettings_text_accuracy)));
        // A tap on the map moves the fake position that the updates carry.
        LatLng tapped = settings.getRandomMap().fromScreenLocation(new android.graphics.Point(30, 30));
        // The tapped point is converted from screen pixel (30, 30) by the map's own projection.
        // After a step the server's latitude for phone-1 must equal it.
        AppHost.tap(settings.getRandomMap(), tapped, settings.getView().findViewById(R.id.randomMap));
        AppHost.step();
        assertEquals(tapped.latitude, server.getGame("family").locations.get("phone-1").get("latitude").getAsDouble(), 1e-6);

        settings.getView().findViewById(R.id.gameButton).performClick();
        // Tapping the game button hides the settings fragment and shows the creation fragment. One
        // more step then opens the map.
        AppHost.waitFor(settings::isHidden);
        assertFalse(creation.getSupportFragmentManager().findFragmentByTag("mapCreationFragment").isHidden());
        AppHost.step();
        next(creation, GameMapActivity.class);
    }

    @Test
    public void aJoinedGameWaitsInTheLobbyUntilItRuns() throws Exception {
        // Another device creates "reunion" first, so this device joins an existing game and lands
        // in the lobby.
        AppHost.otherPhone("code:reunion,nickName:bob,accuracy:999");
        PublicGameStartActivity start = startScreen();
        enter(start, "reunion", "ann");
        GameLobbyActivity lobby = next(start, GameLobbyActivity.class);
        AppHost.step();
        ListView players = lobby.findViewById(R.id.listViewPlayers);
        assertEquals(2, players.getAdapter().getCount());
        // Both players are listed, with the earlier joiner bob first.
        assertEquals("bob", ((PlayerInfo) players.getAdapter().getItem(0)).getName());

        // Back on the start screen, a device in a game goes on by its state.
        PublicGameStartActivity again = Robolectric.buildActivity(PublicGameStartActivity.class).setup().get();
        // A new start screen for a device that is already in a game goes straight to the lobby.
        next(again, GameLobbyActivity.class);

        // Two updates from the other device for the same game id are sent before the step that
        // lets the lobby move on to the map.
        AppHost.otherPhone("gameId:" + server.getGame("reunion").gameId + ",accuracy:1");
        AppHost.otherPhone("gameId:" + server.getGame("reunion").gameId + ",accuracy:1");
        AppHost.step();
        next(lobby, GameMapActivity.class);
    }

    @Test
    public void theShopRefusesAnUnpaidPurchaseAndGivesAFreeCodeThatTheCodesListAndThatStartsAGame() throws Exception {
        PublicGameStartActivity start = startScreen();
        start.findViewById(R.id.helpButton).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.marketplaceButton).performClick();
        ShadowActivity.IntentForResult store = shadowOf(start).getNextStartedActivityForResult();
        // The shop is built from the intent that the start screen started for a result.
        BuyScreenActivity shop = Robolectric.buildActivity(BuyScreenActivity.class, store.intent).setup().get();
        AppHost.waitFor(() -> shop.findViewById(R.id.tryButton).getVisibility() == View.VISIBLE);

        // The paid product comes with the billing stand-in's details; its purchase ends unpaid.
        ListView products = shop.findViewById(R.id.products_list);
        AppHost.waitFor(() -> products.getAdapter().getCount() == 1);
        // Building row 0 through the adapter gives a buy button to click without laying out the
        // list.
        View row = products.getAdapter().getView(0, null, products);
        row.findViewById(R.id.productBuyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shop.isFinishing());
        // The unpaid purchase leaves the shop open, and the server issues no code.
        assertTrue(server.codes.isEmpty());

        shop.findViewById(R.id.tryButton).performClick();
        AppHost.waitFor(shop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
        Intent result = shadowOf(shop).getResultIntent();
        assertEquals("free-1", result.getStringExtra("boughtCode"));
        // Robolectric does not route the shop's result automatically, so it is handed to the start
        // screen by hand, which puts the code in its field.
        shadowOf(start).receiveResult(store.intent, Activity.RESULT_OK, result);
        assertEquals("free-1", ((EditText) start.findViewById(R.id.editTextCode)).getText().toString());

        ((EditText) start.findViewById(R.id.editTextCode)).setText("");
        // The field was cleared first, so after the item click it can only hold the code chosen
        // from the list.
        start.findViewById(R.id.codePickerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CodesFragment codes = (CodesFragment) start.getSupportFragmentManager().findFragmentByTag("codesFragment");
        ListView list = codes.getView().findViewById(R.id.codes_list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("free-1", ((EditText) start.findViewById(R.id.editTextCode)).getText().toString());
        // The code starts a new game, which opens its creation.
        enter(start, "free-1", "ann");
        // A code with no game behind it leads to creation rather than the lobby.
        next(start, GameCreationActivity.class);
    }

    @Test
    public void publicExtraSignsInThroughTheStandInAndListsTheMapsToChooseFrom() throws Exception {
        // This overrides the mode set in setUp; the start screen built next runs in the extra
        // mode.
        AppHost.setGameMode("public_extra");
        PublicGameStartActivity start = startScreen();
        // The text shown while in no game, captured for comparison after sign-out.
        CharSequence notInAGame = ((TextView) start.findViewById(R.id.startTextView)).getText();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(start);
        assertEquals(View.VISIBLE, start.findViewById(R.id.signInButton).getVisibility());
        start.findViewById(R.id.signInButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default passed is true, so reading false proves the tap stored the flag as false.
        assertFalse(preferences.getBoolean(GameActivity.STATE_EXPLICIT_SIGN_OUT, true));
        // Nobody can sign in with the stand-in: its failure shows the error dialog.
        assertNotNull(start.getSupportFragmentManager().findFragmentByTag("errordialog"));
        ((android.support.v4.app.DialogFragment) start.getSupportFragmentManager().findFragmentByTag("errordialog")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // With a Google account on the phone the player signs in.
        shadowOf(AccountManager.get(start)).addAccount(new Account("ann@example.com", "com.google"));
        start.findViewById(R.id.signInButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start.getString(R.string.publicgamestart_text_connected), ((TextView) start.findViewById(R.id.startTextView)).getText());
        assertEquals(View.VISIBLE, start.findViewById(R.id.signOutButton).getVisibility());
        assertEquals("ann@example.com", start.getUserProfile().getId());
        start.findViewById(R.id.signOutButton).performClick();
        // The default here is false, so reading true proves sign-out stored the flag.
        assertTrue(preferences.getBoolean(GameActivity.STATE_EXPLICIT_SIGN_OUT, false));
        assertFalse(start.getApiClient().isConnected());
        assertEquals(notInAGame, ((TextView) start.findViewById(R.id.startTextView)).getText());

        enter(start, "picnic", "ann");
        GameCreationActivity creation = next(start, GameCreationActivity.class);
        // Two steps let the creation screen receive its state before the map settings are used.
        AppHost.step();
        AppHost.step();
        MapSettingsFragment settings = (MapSettingsFragment) creation.getSupportFragmentManager().findFragmentByTag("settingsFragment");
        // Before the phone has a fix, the maps are asked for without a location.
        settings.getView().findViewById(R.id.simpleMapCheckBox).performClick();
        android.widget.Spinner cities = settings.getView().findViewById(R.id.citySpinner);
        // The cities are requested after the simple-map box is ticked, and two are expected.
        AppHost.waitFor(() -> cities.getAdapter().getCount() == 2);
        android.widget.ImageView image = settings.getView().findViewById(R.id.mapImageView);
        AppHost.waitFor(() -> image.getDrawable() != null);
        AppHost.walkTo(0, 0);

        // Signed in again, the map's menu opens the achievements and the leaderboard.
        settings.getView().findViewById(R.id.gameButton).performClick();
        // Two steps let the game be created on the server before the map screen is expected.
        AppHost.step();
        AppHost.step();
        // commit writes the flag synchronously, so the map screen built next reads the player as
        // not signed out.
        preferences.edit().putBoolean(GameActivity.STATE_EXPLICIT_SIGN_OUT, false).commit();
        GameMapActivity map = next(creation, GameMapActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map.getApiClient().isConnected());
        shadowOf(map).clickMenuItem(R.id.action_achievements);
        // The menu items start the games library's achievements and leaderboard screens, checked
        // only by intent action.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(map).getNextStartedActivity().getAction());
        shadowOf(map).clickMenuItem(R.id.action_leaderboard);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", shadowOf(map).getNextStartedActivity().getAction());
    }
}
