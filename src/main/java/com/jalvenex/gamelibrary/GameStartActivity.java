/*
 * Entry screen that holds play until the device is ready and then registers the player with the
 * game service. On start it checks Google Play Services and, if the problem is recoverable, runs a
 * background installer behind a progress dialog; on each resume it prompts when GPS is off. Once
 * the game service connects, it listens for registration results, asks the service to register,
 * and may warn about low battery or about a Wifi setting that disagrees with the stored location
 * mode. The code and nickname fields and both buttons stay disabled until a failed registration
 * re-enables them, while a registration with a game state of zero or more moves on to
 * GameMapActivity and closes this screen.
 */
package com.jalvenex.gamelibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.util.GooglePlayServicesInstaller;

import java.util.List;
import java.util.Locale;

/**
 * Receives registration callbacks from GameService and install results from the Play Services
 * installer; checkGooglePlayServices also calls onInstallFailed directly on its second pass.
 */
public class GameStartActivity extends GameActivity implements GameService.OnGameRegisterListener,
    GooglePlayServicesInstaller.GooglePlayServicesInstallerListener
{
    /**
     * Static, so it outlives this activity: the low-battery warning in onGameServiceConnected
     * appears at most once per process, not once per screen.
     */
    private static Boolean batteryChecked = false;

    /**
     * checkGooglePlay looks for these package names among installed packages, and finding either
     * one counts as the store being present.
     */
    private static final String GOOGLE_PLAY_STORE_PACKAGE_OLD = "com.google.market";
    private static final String GOOGLE_PLAY_STORE_PACKAGE_NEW = "com.android.vending";
    
    private Button startButton;
    private Button testButton;
    private EditText codeEditText;
    private EditText nickNameEditText;
    private ProgressDialog playServicesDialog;
    /**
     * Background installer started by checkGooglePlayServices or checkGooglePlay; onStop cancels
     * it and drops the reference so a stopped screen leaves no task running.
     */
    private GooglePlayServicesInstaller playServicesInstaller;
    /**
     * Set at the end of the first checkGooglePlayServices call, so a later onStart that still
     * finds Play Services unavailable fails at once instead of starting another install. As an
     * instance field it starts false again whenever the activity is recreated.
     */
    private boolean checkedPlayServices = false;
    /**
     * Keeps GPS dialogs from stacking, because onResume calls checkGps on every resume while the
     * prompt may still be open.
     */
    private boolean gpsShown = false;
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_start);
        
        // setup start button
        startButton = (Button) findViewById(R.id.buttonStart); 
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                GameService gameService = getGameService();
                String code = codeEditText.getText().toString();
                String nickName = nickNameEditText.getText().toString();
                // Both fields must be non-empty; otherwise the click does nothing and shows no
                // feedback.
                if (!code.isEmpty() && !nickName.isEmpty())
                {
                    // Inputs stay locked while the request is outstanding; onRegisterFailed
                    // unlocks them again, and a successful registration leaves this screen
                    // instead.
                    startButton.setEnabled(false);
                    codeEditText.setEnabled(false);
                    nickNameEditText.setEnabled(false);
                    testButton.setEnabled(false);
                    
                    gameService.register(code, nickName);
                    Toast.makeText(GameStartActivity.this, "Connecting...", Toast.LENGTH_LONG).show();
                }
            }
        });
       
        // Any exception while wiring the test button is swallowed so the rest of onCreate still
        // runs.
        try {
        
        // setup test button
        testButton = (Button) findViewById(R.id.buttonTest); 
        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                GameService gameService = getGameService();
                startButton.setEnabled(false);
                codeEditText.setEnabled(false);
                nickNameEditText.setEnabled(false);
                testButton.setEnabled(false);
                // Test sessions put the device language into the code and need no user input, e.g.
                // an English locale registers code "test|eng" with nickname "test".
                String displayLanguage = Locale.getDefault().getISO3Language();
                gameService.register("test|"+displayLanguage, "test");
                Toast.makeText(GameStartActivity.this, "Connecting...", Toast.LENGTH_LONG).show();
            }
        });
        
        } catch (Exception ex) {
        	
        }

        try {
        	// A throwaway WebView exists only to call clearCache(true), which also removes cached
        	// files on disk, so pages loaded later are fetched again.
        	WebView wv = new WebView(getApplicationContext());
        	wv.clearCache(true);
        } catch (Exception ex) {
        	
        }
        
        // find other elements
        codeEditText = (EditText) findViewById(R.id.editTextCode);
        nickNameEditText = (EditText) findViewById(R.id.editTextNickName);
        
        // disable buttons (re-enabled in onRegisterFailed())
        startButton.setEnabled(false);
        codeEditText.setEnabled(false);
        nickNameEditText.setEnabled(false);
        testButton.setEnabled(false);
        
        // font
        Typeface font = Typeface.createFromAsset(this.getAssets(), "cfont.ttf");
        startButton.setTypeface(font);
        testButton.setTypeface(font);
        
        // set volume to media
        try {
        	// Sets the music stream to index 10 with no flags, so no volume UI appears; any
        	// failure is ignored.
        	AudioManager amanager=(AudioManager)getSystemService(AUDIO_SERVICE);
        	amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        } catch (Exception ex) {
        	
        }
    }
    
    /**
     * Only the GPS provider counts; network-based location being on does not satisfy this check.
     */
    private void checkGps() 
    {
    	LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    	if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
    	{
        	buildAlertMessageNoGps();
    	}	
    }
	
    private void checkWifi() 
    {
    	WifiManager w = (WifiManager) getSystemService(WIFI_SERVICE);
    	if (w.isWifiEnabled())
    	{
    	}	
    }
    
    /**
     * The dialog cannot be dismissed without choosing. Yes opens the system location settings, and
     * returning from there triggers onResume, so checkGps runs again and re-prompts if GPS is
     * still off. No ends the whole process with System.exit(1).
     */
    private void buildAlertMessageNoGps() {
    	if (!gpsShown) {
    		gpsShown = true;
    		
	        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Your GPS seems to be disabled. If you want to play this game, you need GPS / high accuracy location. Do you want to enable GPS?")
	               .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	                       // The flag is cleared before leaving so the next checkGps can show the
	                       // dialog again.
	                       gpsShown = false;
	               		   dialog.cancel();
	                       startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));        		   
	                   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(final DialogInterface dialog, final int id) {
	               			gpsShown = false;
	               			dialog.cancel();
	               			System.exit(1);	                   
	                   }
	               });
	        final AlertDialog alert = builder.create();
	        alert.show();
    	}        
    }
    
    /**
     * The Play Services check runs before super.onStart, so the install dialog or finish() is
     * issued while the activity is still starting.
     */
    protected void onStart()
    {
    	checkGooglePlayServices();
        super.onStart();
    }
    
    @Override
    protected void onResume()
    {    	
    	checkGps();
    	checkWifi();
    	super.onResume();
    }
    
    @Override
    protected void onStop()
    {    	
        // Stopping tears down the install flow: the task is cancelled with interruption and its
        // dialog dismissed, so the dialog window does not outlive the visible screen. On the next
        // onStart checkGooglePlayServices runs again, and because checkedPlayServices is now true,
        // a service that is still missing goes straight to onInstallFailed.
        if (playServicesInstaller != null)
        {
            // cancel background task
            playServicesInstaller.cancel(true); // interrupt background task if still running
            playServicesInstaller = null;
        }
        if (playServicesDialog != null)
        {
            // hide progress bar dialog
            playServicesDialog.dismiss();
            playServicesDialog = null;
        }
        super.onStop();
    }
    
    /**
     * Scans every installed package, including those uninstalled with their data kept, for either
     * store package name. If none matches, it shows a non-cancellable progress dialog and starts
     * the installer with argument 1, where the Play Services path passes 0.
     */
    private void checkGooglePlay() 
    {
        boolean foundVending = false;
        // check google play store
        List<PackageInfo> packs = getApplication().getPackageManager().
                getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo pi : packs)
        {
            if (pi.packageName.equals(GOOGLE_PLAY_STORE_PACKAGE_OLD) ||
                pi.packageName.equals(GOOGLE_PLAY_STORE_PACKAGE_NEW))
            {
                foundVending = true;
                break;
            }
        }
        if (!foundVending)
        {
            // show progress dialog
            playServicesDialog = new ProgressDialog(this);
            playServicesDialog.setIndeterminate(true);
            playServicesDialog.setMessage("Installing Google Play");
            playServicesDialog.setCancelable(false);
            playServicesDialog.show();
            // start install in a background task
            playServicesInstaller = new GooglePlayServicesInstaller(this, this, 1);
            playServicesInstaller.execute();
        }
    }
    
    @SuppressWarnings( "deprecation" )
    private void checkGooglePlayServices()
    {
        // check Google Play Services
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS)
        {
            if (checkedPlayServices)
            {
                onInstallFailed();
            }
            else if (GooglePlayServicesUtil.isUserRecoverableError(status))
            {
                // show progress dialog
                playServicesDialog = new ProgressDialog(this);
                playServicesDialog.setIndeterminate(true);
                playServicesDialog.setMessage("Installing Google Play Services");
                playServicesDialog.setCancelable(false);
                playServicesDialog.show();
                // start install in a background task
                playServicesInstaller = new GooglePlayServicesInstaller(this, this, 0);
                playServicesInstaller.execute();
            }
            else
            {
                Toast.makeText(this, "Device does not support Google Play Services.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Set on every pass, success included, so only the first call on an activity instance can
        // start an installer.
        checkedPlayServices = true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_start, menu);
        return true;
    }

    /**
     * Runs once the game service is bound. The listener is added before register() so the result
     * reaches onRegistered or onRegisterFailed. The two advisory dialogs below are independent,
     * and each is wrapped so that a failure reading the battery or the preferences just skips it.
     */
    @Override
	protected void onGameServiceConnected(GameService gameService)
	{
	    // add listener
		gameService.registerOnGameRegisterListener(this);
		gameService.register();
		
        try {
	        int batteryLevel = gameService.phoneManager.getBatteryLevel();
	        // Example: a level of 42 shows "The battery level of your phone is at 42." followed by
	        // the advice, and 51 shows nothing; after the first warning the static flag suppresses
	        // it for the rest of the process.
	        if (batteryLevel <= 50 && !batteryChecked)
	        {
	            batteryChecked = true;
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("The battery level of your phone is at " + batteryLevel + ". "+
	        			"To optimally play the game your battery needs to be higher than 50 percent").setCancelable(false)
	                   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                            dialog.cancel();
	                       }
	                   });
	        	AlertDialog alert = builder.create();
	        	alert.show();
	        }       	
        } catch (Exception ex) {
        	
        }
        
        try {
      	  	// The location mode is stored as a string preference with default "0" and parsed here;
      	  	// a non-numeric value throws and is swallowed, so neither Wifi dialog appears.
      	  	int locMode = Integer.parseInt(gameService.preferences.getString("locationMode", "0"));

      	  	final WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
      	  	// Mode 1 with Wifi on offers to turn Wifi off, and mode 3 with Wifi off offers to turn
      	  	// it on; other modes prompt nothing. Both dialogs are non-cancellable and change Wifi
      	  	// only on Yes.
      	  	if (locMode == 1 && wifi.isWifiEnabled()) {
	      		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("Your location mode is GPS only. Do you want to disable Wifi?").setCancelable(false)
	                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   wifi.setWifiEnabled(false);
	                       }
	                   })
	                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        		        public void onClick(DialogInterface dialog, int id) {
	        		        }
	        		   });
	        	AlertDialog alert = builder.create();
	        	alert.show();        	  
      	  	}
      	  
      	  	if (locMode == 3 && !wifi.isWifiEnabled()) {
	      		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("Your location mode is GPS+Wifi. Do you want to enable Wifi?").setCancelable(false)
	                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   wifi.setWifiEnabled(true);
	                       }
	                   })
	                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
	        		        public void onClick(DialogInterface dialog, int id) {
	        		        }
	        		   });
	        	AlertDialog alert = builder.create();
	        	alert.show();        	  
      	  	}
        } catch (Exception ex) {
        	
        }

        
	}

	@Override
	public void onRegistered(GbClientState clientState)
	{
        Log.v("GAMESTATE", Integer.toString(clientState.getGameState()));
	    // A non-negative game state opens GameMapActivity and finishes this screen so it does not
	    // stay on the back stack. A negative state does nothing here, and the inputs stay disabled
	    // until onRegisterFailed.
	    if (clientState.getGameState() >= 0)
        {
            Intent intent = new Intent(this, GameMapActivity.class);
            startActivity(intent);
    		finish();
        }
	}

	@Override
	public void onUnregistered()
	{
        // unused
	}

	@Override
	public void onClientStateEvent(GbClientState clientState)
	{
        // unused
	}

	/**
	 * Undoes the listener registration made in onGameServiceConnected.
	 */
	@Override
	protected void onGameServiceDisconnected(GameService gameService)
	{
		// remove listener
		gameService.unregisterOnGameRegisterListener(this);
	}

	@Override
	public void onRegisterError(){
				
	}
	
    /**
     * Shows the start_nogame string and unlocks all four inputs. This is the only place in the
     * class where they are re-enabled after onCreate or a click disabled them.
     */
    @Override
    public void onRegisterFailed()
    {
        // ask for game code
        String noCodeMsg = getString(R.string.start_nogame);
        Toast.makeText(this, noCodeMsg, Toast.LENGTH_LONG).show();
        
        // reenable buttons
        startButton.setEnabled(true);
        codeEditText.setEnabled(true);
        nickNameEditText.setEnabled(true);
        testButton.setEnabled(true);
    }
    
    /**
     * Installer listener callback, also called directly by checkGooglePlayServices. It dismisses
     * any progress dialog first so finishing does not leave it showing, then closes the screen.
     */
    @Override
    public void onInstallFailed()
    {
        if (playServicesDialog != null)
        {
            // hide progress bar dialog
            playServicesDialog.dismiss();
            playServicesDialog = null;
        }
        Toast.makeText(this, "Google Play Services install failed.", Toast.LENGTH_LONG).show();
        finish();
    }
}
