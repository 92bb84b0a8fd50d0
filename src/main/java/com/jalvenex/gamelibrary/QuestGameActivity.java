/*
 * Hosts the running quest: it binds to the game service, listens for state updates and swaps
 * fragments to match the current leg state. The description fragment sits in main1 for the whole
 * run, main2 holds the media, the assignment fragment or nothing, and main3 holds a map only in
 * developer mode. onUpdate acts only when the map object or leg state differs from the previous
 * update. It then picks the media to show, the assignment screen, or the finished activity on the
 * last route point.
 */
package com.jalvenex.gamelibrary;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlLeg;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;

import java.io.File;

public class QuestGameActivity extends FragmentActivity implements ServiceConnection, QuestGameService.OnQuestGameServiceListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private final static boolean DEBUG = true;

    private SharedPreferences preferences;
    private QuestGameService gameService;
    private ImageButton infoButton;
    /**
     * The fragment currently in main2, kept so removeFragment takes out exactly what
     * changeFragment put in; null when main2 is empty.
     */
    private Fragment fragment;
    /**
     * File name of the video or photo now shown in main2, or null. onUpdate compares against it so
     * the same media is not loaded again.
     */
    private String activeName;
    /**
     * Together with lastMapObject this holds the previous update, which decides whether a new
     * update counts as a change. It starts at 0 and is set to -1 when there is no current leg.
     */
    private int lastLegState;
    private KmlMapObject lastMapObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //make sure the notification stream is the default audiostream
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

        //get default preferences
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so the listener spans the whole activity
        // lifetime.
        this.preferences.registerOnSharedPreferenceChangeListener(this);

        //load the specific service_class
        Class<GameService> serviceClass = InfoHelper.getServiceClass(this);

        if (serviceClass != null) {
            // The bind is asynchronous. gameService stays null until onServiceConnected, so
            // onStart on the first start does not register.
            bindService(new Intent(this, serviceClass), this, Context.BIND_AUTO_CREATE);
        }

        //create the view
        setContentView(R.layout.activity_questgame);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.disallowAddToBackStack();
        // A recreated activity gets its description back from the fragment manager.
        if (savedInstanceState == null) {
            fragmentTransaction.add(R.id.main1, new QuestDescriptionFragment(), "infoFragment");
        }
        fragmentTransaction.commit();

        this.infoButton = (ImageButton) findViewById(R.id.infoButton);
        this.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog fragment is created on each tap and shown under the tag
                // "InfoDialogFragment".
                QuestInfoDialogFragment fragment = new QuestInfoDialogFragment();
                fragment.show(getSupportFragmentManager(), "InfoDialogFragment");
            }
        });

    }

    /**
     * Replaces whatever is in main2 with the given fragment, tagged "mainFragment", and remembers
     * it for removeFragment. No back stack entry is kept, so Back does not undo the swap.
     */
    private void changeFragment(Fragment f) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.disallowAddToBackStack();
        fragment = f;
        fragmentTransaction.replace(R.id.main2, f, "mainFragment");
        fragmentTransaction.setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
        fragmentTransaction.commit();
    }

    /**
     * Does nothing when main2 is already empty; otherwise removes the remembered fragment and
     * clears the reference before committing.
     */
    private void removeFragment() {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.remove(this.fragment);
            this.fragment = null;
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_out_right, android.R.anim.slide_in_left);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onDestroy() {
        //close connection to service, if onCreate made one
        if (InfoHelper.getServiceClass(this) != null) {
            unbindService(this);
        }
        //unregister listener
        this.preferences.unregisterOnSharedPreferenceChangeListener(this);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (this.gameService != null) {
            // Registers the listener again when returning from stopped, because onStop removed it.
            onGameServiceConnected(this.gameService);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment shownMap = fragmentManager.findFragmentByTag("mapFragment");

        fragmentTransaction.disallowAddToBackStack();

        // Checked on every start, so leaving settings with developer mode switched adds or removes
        // the map; main3 holds at most one.
        if (preferences.getBoolean("developerMode", false)) {
            if (shownMap == null) {
                fragmentTransaction.add(R.id.main3, new QuestMapFragment(), "mapFragment");
            }
        } else if (shownMap != null) {
            fragmentTransaction.remove(shownMap);
        }

        fragmentTransaction.commit();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.gameService != null) {
            // Stops updates while the activity is not visible; the binding itself stays until
            // onDestroy.
            onGameServiceDisconnected(this.gameService);
        }

    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.gameService = ((QuestGameService.ServiceBinder) service).getService();
        onGameServiceConnected(this.gameService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.gameService = null;
    }

    public QuestGameService getGameService() {
        return this.gameService;
    }

    public void onGameServiceConnected(QuestGameService service) {
        service.registerListener(this);
    }

    public void onGameServiceDisconnected(QuestGameService service) {
        service.unregisterListener(this);
    }

    @Override
    public void onUpdate(QuestGameState gameState) {

        int legState = gameState.getLegState();
        KmlLeg currentLeg = gameState.getCurrentLeg();

        if (currentLeg != null) {
            // When lastMapObject is null, as on the first update or after a leg ends, equals
            // returns false, so any map object counts as new.
            KmlMapObject mapObject = currentLeg.getCurrentMapObject();
            // A new map object or a changed leg state is handled, and only with a map object.
            if (mapObject != null && (!mapObject.equals(this.lastMapObject) || this.lastLegState != legState)) {

                // The description state on the last map object ends the game and moves to the
                // finished screen.
                if (gameState.isLastMapObject() && legState == QuestGameState.STATE_DESCRIPTION) {
                    // The finished screen starts and this activity finishes, so Back from there
                    // does not return to the quest.
                    Intent intent = new Intent(QuestGameActivity.this, QuestGameFinishedActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Video wins over photo; activeName keeps the same media from being loaded
                    // again on each update until the media area is cleared.
                    if (mapObject.getVideo() != null && !mapObject.getVideo().equals(activeName)) {
                        // The media file lies in a folder named after the KML map under the main
                        // directory, for example main directory/mapname/clip.mp4.
                        changeFragment(QuestVideoFragment.getInstance(new File(InfoHelper.getMainDirectory(this), "/" + gameState.getKmlMap().getName() + "/" + mapObject.getVideo())));
                        this.activeName = mapObject.getVideo();
                    } else if (mapObject.getPhoto() != null && !mapObject.getPhoto().equals(activeName)) {
                        changeFragment(QuestImageFragment.getInstance(new File(InfoHelper.getMainDirectory(this), "/" + gameState.getKmlMap().getName() + "/" + mapObject.getPhoto())));
                        this.activeName = mapObject.getPhoto();
                    }
                    // The search state keeps the media fragment, the assignment state puts the
                    // assignment in its place, and every other state clears main2.
                    if (legState != QuestGameState.STATE_SEARCH) {
                        // Example: a point with a photo arrives in the search state, so the image
                        // shows and activeName holds its name. When the state turns to assignment
                        // the photo matches activeName and is not reloaded, and the assignment
                        // fragment replaces it. Any later other state empties main2 and clears
                        // activeName.
                        if (legState == QuestGameState.STATE_ASSIGNMENT) {
                            changeFragment(new QuestAssignmentFragment());
                        } else {
                            // Clearing activeName lets the same media load again if a later state
                            // asks for it.
                            removeFragment();
                            this.activeName = null;
                        }
                    }
                }
            }
            // Updated on every update that has a current leg, even when nothing was handled, so
            // the next comparison is against this update.
            this.lastLegState = legState;
            this.lastMapObject = mapObject;
        } else {
            // With no current leg, main2 is cleared and the remembered state is reset. The -1
            // makes any leg state on the next leg count as a change.
            removeFragment();
            this.activeName = null;
            this.lastLegState = -1;
            this.lastMapObject = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, QuestSettingsActivity.class);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. The negative button only closes the dialog, and
        // the positive one finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("Afsluiten?")
                .setMessage("Weet je zeker dat je de applicatie wilt afsluiten?")
                .setNegativeButton("Nee", null)
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }
}
