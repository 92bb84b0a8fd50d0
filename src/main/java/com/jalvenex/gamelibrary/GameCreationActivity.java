/*
 * Steps the user through creating a game, driven by client-state events from GameService. State -2
 * shows the settings fragment, state -1 shows the map creation fragment, and any state of 0 or
 * more opens GameMapActivity and finishes this one. The first event adds both fragments in one
 * transaction; later events only swap which one is visible. A row of step indicators is
 * highlighted up to the current step.
 */
package com.jalvenex.gamelibrary;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenex.gamelibrary.connection.model.GbClientState;

public class GameCreationActivity extends GameActivity {

    private static final String TAG = "GameSettingsActivity";

    /**
     * Null until the first state event, unless the activity was recreated; the event handler uses
     * it to choose between adding the fragments and swapping them.
     */
    private Fragment activeFragment;
    /**
     * Static, so the fragments stay reachable through the class after this activity is gone.
     */
    public static MapSettingsFragment mapSettingsFragment;
    public static MapCreationFragment mapCreationFragment;

    private LinearLayout settingsStepLayout;
    private TextView settingsStepText;
    private LinearLayout creatingStepLayout;
    private TextView creatingStepText;
    private LinearLayout lobbyStepLayout;
    private TextView lobbyStepText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_creation);


        settingsStepLayout = (LinearLayout) findViewById(R.id.settingsStepLayout);
        settingsStepText = (TextView) findViewById(R.id.settingsStepTextView);
        creatingStepLayout = (LinearLayout)findViewById(R.id.creatingStepLayout);
        creatingStepText = (TextView) findViewById(R.id.creatingStepTextView);
        lobbyStepLayout = (LinearLayout)findViewById(R.id.lobbyStepLayout);
        lobbyStepText = (TextView) findViewById(R.id.lobbyStepTextView);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On a fresh start the fragments are only created here; they are added to the layout when
        // the first state event arrives.
        if (fragmentManager.findFragmentByTag("settingsFragment") == null) {
            mapSettingsFragment = new MapSettingsFragment();
            mapCreationFragment = new MapCreationFragment();
        } else {
            // Recreated: the fragment manager has brought both fragments back, so they are found
            // rather than added again; the next state shows the step it is at.
            mapSettingsFragment = (MapSettingsFragment) fragmentManager.findFragmentByTag("settingsFragment");
            mapCreationFragment = (MapCreationFragment) fragmentManager.findFragmentByTag("mapCreationFragment");
            activeFragment = mapSettingsFragment;
            fragmentManager.beginTransaction().show(mapSettingsFragment).hide(mapCreationFragment).commit();
        }


    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, because GameActivity disconnects the API client in onStop.
        connectApiClient();
    }

    /**
     * Adds both fragments under the tags that onCreate looks up, then hides the one not requested.
     * Because it adds, it may run only once per activity; a fragment of neither type leaves both
     * visible.
     */
    public void setFragment(Fragment fragment) {
        activeFragment = fragment;
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.disallowAddToBackStack();
        fragmentTransaction.add(R.id.fragmentPlaceholder, mapSettingsFragment, "settingsFragment");
        fragmentTransaction.add(R.id.fragmentPlaceholder, mapCreationFragment, "mapCreationFragment");
        if (fragment instanceof MapSettingsFragment)
            fragmentTransaction.hide(mapCreationFragment);
        else if (fragment instanceof MapCreationFragment)
            fragmentTransaction.hide(mapSettingsFragment);

        fragmentTransaction.commit();
    }

    public void changeFragment(Fragment fragment) {
        // Does nothing if the fragment is already active; otherwise it hides the previous fragment
        // and shows the new one in one transaction.
        if (fragment != activeFragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (activeFragment != null)
                fragmentTransaction.hide(activeFragment);

            fragmentTransaction.show(fragment);

            Log.v("FRAGMENT", fragment.getClass().toString());

            fragmentTransaction.commit();
            activeFragment = fragment;
        }

    }

    @Override
    protected void onGameServiceConnected(GameService gameService) {
        Log.v("GameService", "Connected");
    }

    @Override
    protected void onGameServiceDisconnected(GameService gameService) {
        Log.v("GameService", "Disconnected");
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {
        Log.v("GAMESTATE", Integer.toString(clientState.getGameState()));
        if (clientState != null) {
            // Each step highlights its own indicator and every earlier one; for example, state -1
            // marks both settings and creating.
            if (clientState.getGameState() == -2) { // settings
                if (activeFragment == null)
                    setFragment(mapSettingsFragment);
                else
                    changeFragment(mapSettingsFragment);

                settingsStepLayout.setBackgroundResource(R.drawable.border_small_extra);
                settingsStepText.setTextColor(Color.BLACK);

            } else if (clientState.getGameState() == -1) { // creating
                if (activeFragment == null)
                    setFragment(mapCreationFragment);
                else
                    changeFragment(mapCreationFragment);

                settingsStepLayout.setBackgroundResource(R.drawable.border_small_extra);
                settingsStepText.setTextColor(Color.BLACK);
                creatingStepLayout.setBackgroundResource(R.drawable.border_small_extra);
                creatingStepText.setTextColor(Color.BLACK);



            } else {
                Intent intent = null;
                Log.v("GAMESTATE", Integer.toString(clientState.getGameState()));
                // Switches off the service's fake location and fake accuracy flags before the map
                // activity starts.
                if (clientState.getGameState() >= 0) {
                    intent = new Intent(this, GameMapActivity.class);
                    if (getGameService().fakeLatLngEnabled) {
                        getGameService().fakeLatLngEnabled = false;
                    }
                    if (getGameService().fakeAccuracy) {
                        getGameService().fakeAccuracy = false;
                    }

                    settingsStepLayout.setBackgroundResource(R.drawable.border_small_extra);
                    settingsStepText.setTextColor(Color.BLACK);
                    creatingStepLayout.setBackgroundResource(R.drawable.border_small_extra);
                    creatingStepText.setTextColor(Color.BLACK);
                    lobbyStepLayout.setBackgroundResource(R.drawable.border_small_extra);
                    lobbyStepText.setTextColor(Color.BLACK);


                }
                startActivity(intent);
                // Finishing removes this activity, so pressing back from the map does not return
                // to game creation.
                finish();
            }
        }
    }
}
