/*
 * Base activity for the game screens. It binds to the GameService subclass that InfoHelper names
 * and passes that service to subclasses through onGameServiceConnected and
 * onGameServiceDisconnected. While started, it listens for the service's client-state events. In
 * the "public_extra" game mode it also builds a Google API client with the Games, Plus and
 * AppState APIs and drives sign-in. connectApiClient connects only when no explicit sign-out is
 * saved in the default preferences. A failed connection starts a resolution activity or shows an
 * error dialog, and the resolution result either reconnects or stores a sign-out.
 */
package com.jalvenex.gamelibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.jalvenex.gamelibrary.controller.test.ResetterTask;
import com.jalvenex.gamelibrary.helper.InfoHelper;

public abstract class GameActivity extends FragmentActivity implements ServiceConnection,
        GameService.OnGameClientStateListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    public static final String SERVERURL="http://192.168.0.101/billingServerPrototype/";

    public static final String SERVERURL2 = "http://game-host.example/shootout/GoogleApi.aspx";
    private String TAG = "GameActivity";
    private static final String DIALOG_ERROR = "dialog_error";
    private static final String STATE_RESOLVING_ERROR = "resolving_error";
    public static final String STATE_EXPLICIT_SIGN_OUT = "explicit_sign_out";
    /**
     * Set in onCreate, so it holds the most recently created game activity; being static, it stays
     * set after that activity is destroyed.
     */
    public static GameActivity instance;
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity or the error dialog is showing; it blocks connectApiClient
     * and further resolutions, and onSaveInstanceState keeps it across recreation.
     */
    private boolean mResolvingError = false;
    public GameService gameService;
    /**
     * Defaults to true, so nothing connects until the stored preference says the user has not
     * signed out.
     */
    private boolean mExplicitSignOut = true;
    /**
     * Cleared on a successful connection, on a cancelled resolution and on a failure that has no
     * resolution.
     */
    public boolean mSigningIn = false;
    private MediaPlayer player;
    /**
     * Static cache shared by every GameActivity; once getUserProfile fetches a non-null profile it
     * is reused until setUserProfile replaces it.
     */
    private static Person userProfile;
    /**
     * The same value, 1001, is passed to the Play services error dialog, so results from both
     * paths arrive in the resolve branch of onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;


    public static int REQUEST_LEADERBOARD = 1;
    public static int REQUEST_ACHIEVEMENTS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no service class is configured nothing is bound, and onDestroy unbinds nothing.
        Class<? extends GameService> serviceClass = InfoHelper.getServiceClass(this);
        if (serviceClass != null)
            bindService(new Intent(this, serviceClass), this, BIND_AUTO_CREATE);
        instance = this;
        // Only this mode builds the API client; in any other mode mApiClient stays null, so the
        // menu actions and connectApiClient do nothing.
        if(InfoHelper.getGameMode(this).contentEquals("public_extra")) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
            builder.addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)

                    .addApi(Games.API).addApi(Plus.API, null).addApi(AppStateManager.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addScope(AppStateManager.SCOPE_APP_STATE);

            mGoogleApiClient = builder.build();
            // Restores the flag after recreation, so an in-flight resolution is not started a
            // second time.
            mResolvingError = savedInstanceState != null
                    && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            // The key is the same as the literal "explicit_sign_out" that onActivityResult writes.
            mExplicitSignOut = sp.getBoolean(STATE_EXPLICIT_SIGN_OUT, true);
        Log.d(TAG, sp.getAll().toString());


        Log.d(TAG, "Sign out:" + mExplicitSignOut);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Every branch returns true below, so even unmatched item ids are reported as handled.
        if (InfoHelper.getGameMode(this).contentEquals("public_extra")) {
            if (id == R.id.action_achievements) {
                if (getApiClient() != null && getApiClient().isConnected()) {
                    startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_ACHIEVEMENTS);

                }
            } else if (id == R.id.action_leaderboard) {
                if (getApiClient() != null && getApiClient().isConnected())
                    startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), getResources().getString(R.string.leaderboard_game)), REQUEST_LEADERBOARD);


            } else if (id == R.id.action_reset) {
                if (getApiClient() != null && getApiClient().isConnected())
                    resetAchievements();
            }
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_RESOLVING_ERROR, mResolvingError);
    }

    @Override
    protected void onDestroy() {
        try {
            // Any exception from stopping the player, including when none was created, is ignored
            // so that super.onDestroy and the unbind still run.
            player.stop();
        } catch (Exception e) {
        }
        super.onDestroy();
        if (InfoHelper.getServiceClass(this) != null)
            unbindService(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A binding made during an earlier start survives onStop, and onServiceConnected is not
        // called again, so the hook and listener are reattached here.
        if (gameService != null) {
            onGameServiceConnected(gameService);
            gameService.registerOnGameClientStateListener(this);
        }
    }

    protected void onStop() {
        super.onStop();
        // Mirrors onStart, so client-state events reach this activity only while it is started.
        if (gameService != null) {
            onGameServiceDisconnected(gameService);
            gameService.unregisterOnGameClientStateListener(this);
        }

        // The client is dropped on every stop; a subclass must call connectApiClient again from
        // onStart, as GameCreationActivity does.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast requires the bound service to return a GameService.ServiceBinder; any other
        // binder type throws ClassCastException.
        gameService = ((GameService.ServiceBinder) iBinder).getService();
        onGameServiceConnected(gameService);
        gameService.registerOnGameClientStateListener(this);
    }

    public void onServiceDisconnected(ComponentName componentName) {
        // Only the reference is cleared; the disconnect hook is not called and the listener is not
        // unregistered here.
        gameService = null;
    }

    protected abstract void onGameServiceConnected(GameService gameService);

    protected abstract void onGameServiceDisconnected(GameService gameService);

    public GameService getGameService() {
        return gameService;
    }

    /**
     * Fetches the profile lazily from the Plus people API through the current client, so the first
     * call needs a connected client; a null result is retried on the next call.
     */
    public Person getUserProfile() {
        if (userProfile == null)
        userProfile=Plus.PeopleApi.getCurrentPerson(getApiClient());
        return userProfile;
    }

    public void setUserProfile(Person userProfile) {
        GameActivity.userProfile = userProfile;
    }

    public GoogleApiClient getApiClient(){return mGoogleApiClient;}

    /**
     * Connects only when no resolution is pending, the user has not explicitly signed out, and a
     * client exists (public_extra mode).
     */
    public void connectApiClient(){if (!mResolvingError) {
        if(!mExplicitSignOut && getApiClient()!=null) {
            mGoogleApiClient.connect();
        }
    }}

    public void setExplicitSignOut(boolean b){

        mExplicitSignOut=b;

    }

    public boolean getExplicitSignOut(){
        return mExplicitSignOut;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful resolution reconnects. A cancelled or failed one is stored as an explicit
        // sign-out, so later starts do not try again automatically.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected() && mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
            } else {
                mSigningIn=false;
                setExplicitSignOut(true);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor spe=prefs.edit();
                spe.putBoolean("explicit_sign_out", getExplicitSignOut());
                // commit writes synchronously, so the flag is on disk before the activity can be
                // stopped.
                spe.commit();



            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "Connected...");
        if (bundle != null)
            Log.d(TAG, bundle.toString());

        mSigningIn = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Connection suspended cause =" + i);
        // Disconnects instead of waiting for the client to recover; a later connectApiClient call
        // starts over.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed...");
        if(connectionResult!=null)
            Log.d(TAG, "Connection failed cause: " + connectionResult.toString());
        // Handles one failure at a time. The flag is set before the resolution starts, so a second
        // failure meanwhile does nothing. If the resolution intent cannot be sent, it simply tries
        // to connect again.
        if (!mResolvingError) {
            if (connectionResult.hasResolution()) {
                try {
                    mResolvingError = true;
                    connectionResult.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                // Show dialog using GooglePlayServicesUtil.getErrorDialog()
                showErrorDialog(connectionResult.getErrorCode());
                // Stays true until ErrorDialogFragment is dismissed and calls onDialogDismissed.
                mResolvingError = true;
            }

            if (!connectionResult.hasResolution())
                mSigningIn=false;
        }
    }

    /**
     * The error code travels in the fragment arguments, so the dialog can be rebuilt if the
     * activity is recreated.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Lets the next connection failure be handled again.
     */
    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     * Static, with a public no-argument constructor, so the fragment manager can re-create it
     * after a configuration change.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        public ErrorDialogFragment() { }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Get the error code and retrieve the appropriate dialog
            int errorCode = getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    getActivity(), 1001);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((GameActivity)getActivity()).onDialogDismissed();
        }
    }
    @Deprecated
    public void resetAchievements(){
        // Works only while connected; the current account name and the games OAuth2 scope string
        // are handed to ResetterTask, which runs off the UI thread.
        if (getApiClient() != null && getApiClient().isConnected()) {
            String accountName = Games.getCurrentAccountName(getApiClient());
            final String scopes = "oauth2:https://www.googleapis.com/auth/games";
            // Asynchronously reset all achievements
            new ResetterTask(this, accountName, scopes).execute((Void) null);
        }
    }
    /**
     * Shows a plain message dialog whose OK button only dismisses it.
     */
    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);

        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(this.TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
}
