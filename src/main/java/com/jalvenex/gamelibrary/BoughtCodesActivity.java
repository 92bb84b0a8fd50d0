package com.jalvenex.gamelibrary;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import com.jalvenex.gamelibrary.connection.model.GbClientState;

/**
 * This activity is responsible to show the active codes to the user.
 */
@Deprecated
public class BoughtCodesActivity extends GameActivity {

    public static final String TAG = "BoughtCodesActivity";

    /**
     * Reference to this activity fragment.
     */
    CodesFragment codesFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bought_codes);

        // Get a reference to the fragment manager (allows to dynamically add
        // fragments and interact with them).
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Retrieve existing fragments from Android.
        codesFragment = (CodesFragment) fragmentManager.findFragmentByTag("codesFragment");

        // Fragments are retrieved if the device rotated (configuration change),
        // ignore then this.
        if (codesFragment == null) {

            codesFragment = new CodesFragment();

            // Create a new fragment transaction.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Adding the fragment is not put on the back stack, so pressing back leaves the
            // activity instead of removing the fragment and showing an empty layout.
            fragmentTransaction.disallowAddToBackStack();
            // Add the codes fragment.
            fragmentTransaction.add(R.id.codesLayout, codesFragment, "codesFragment");
            fragmentTransaction.commit();

        }
    }

    @Override
    protected void onStart() {
        // The connection is started on every start, not once in onCreate, so it is requested again
        // each time the activity returns to the foreground.
        super.onStart();

        // Trigger connection to Google Play services.
        connectApiClient();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.active_codes, menu);
        // Returning true is what makes the inflated menu shown; false would hide it.
        return true;
    }

    @Override
    protected void onGameServiceConnected(GameService gameService) {
        // Nothing to do here.
    }

    @Override
    protected void onGameServiceDisconnected(GameService gameService) {
        // Nothing to do here.
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {
        // Nothing to do here.
    }

}
