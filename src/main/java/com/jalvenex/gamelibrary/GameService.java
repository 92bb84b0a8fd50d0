/*
 * Runs a location-based game client as a bound Android service. It gathers position, orientation,
 * trigger and battery data from its manager objects, registers with the game server over HTTP or a
 * socket, and then exchanges messages in a loop: each outgoing PhoneUpdateMessage carries queued
 * commands, and each incoming GbClientState reschedules the next send. Incoming state is merged
 * with the resources and events already held and passed to the registered listeners, while
 * orientation is turned into a crosshair position used for shooting. Photos are uploaded from disk
 * in the background, and photo commands that failed to send are saved to files and queued again
 * later.
 */
package com.jalvenex.gamelibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalvenex.gamelibrary.connection.controller.GameConnectionManager;
import com.jalvenex.gamelibrary.connection.controller.HttpConnectionManager;
import com.jalvenex.gamelibrary.connection.controller.MessageParser;
import com.jalvenex.gamelibrary.connection.controller.SocketConnectionManager;
import com.jalvenex.gamelibrary.connection.model.ActionMessageResponse;
import com.jalvenex.gamelibrary.connection.model.GameMessage;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.InRange;
import com.jalvenex.gamelibrary.connection.model.MapObject;
import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;
import com.jalvenex.gamelibrary.connection.model.PhoneUpdateMessage;
import com.jalvenex.gamelibrary.connection.model.Weapon;
import com.jalvenex.gamelibrary.connection.model.resources.Resource;
import com.jalvenex.gamelibrary.connection.model.resources.SoundResource;
import com.jalvenex.gamelibrary.connection.model.shoot;
import com.jalvenex.gamelibrary.controller.ExtraLocationManager;
import com.jalvenex.gamelibrary.controller.GameClientStateManager;
import com.jalvenex.gamelibrary.controller.GameLocationManager;
import com.jalvenex.gamelibrary.controller.GamePhoneManager;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.PositionMath;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as the listener for every manager it creates, so location fixes, sensor angles, trigger
 * presses, server messages and send errors all arrive through the overridden callbacks below.
 * onCreate must run before any other method, because it creates the handler, the managers and the
 * preferences they read.
 */
public class GameService extends Service implements
    GameLocationManager.PlayerLocationListener, SharedPreferences.OnSharedPreferenceChangeListener,
    GameConnectionManager.ClientConnectionListener, GameSensorManager.GameSensorManagerListener,
    GameTriggerManager.GameTriggerManagerListener, GameClientStateManager.GameClientStateManagerListener {

  private Handler handler;
  private Binder binder;

  public GameLocationManager locationManager;
  public ExtraLocationManager locationManagerExtra;

  private LatLng locationLatLng;
  private LatLng crossHairLatLng;

  private GameSensorManager sensorManager;
  private GameTriggerManager triggerManager;
  private GameConnectionManager connectionManager;
  public GamePhoneManager phoneManager;
  private GameAudioManager audioManager;
  private GameClientStateManager gameClientStateManager;

  private UpdateRunnable updateRunnable;
  private StatusUpdateRunnable statusUpdateRunnable;
  private RegisterRunnable registerRunnable;

  private ArrayList<Resource> gameResources;

  /**
   * Game id shared by every instance; -1 means not registered, and isInitialized and the branches
   * in onClientMessage test against it.
   */
  public static int gameId = -1;
  public static String deviceId = "";

  public SharedPreferences preferences;

  /**
   * Wall-clock milliseconds when the last GbClientState arrived; passed to status listeners.
   */
  private Long updateTime;
  private GbClientState clientState = new GbClientState();

  public static final int SENSOR_MODE_PHONE = 0;
  public static final int SENSOR_MODE_CONTROLLER = 1;

  public static final int CONNECTION_MODE_HTTP = 0;
  public static final int CONNECTION_MODE_SOCKET = 1;

  /**
   * Both modes start from the string preferences read in onCreate; the sensor mode can change
   * later through setMode.
   */
  private int sensorMode = SENSOR_MODE_PHONE;
  private int connectionMode = CONNECTION_MODE_HTTP;

  private double bearing = 0;

  private ArrayList<OnGameClientStateListener> clientStateListeners = new ArrayList<OnGameClientStateListener>();
  private ArrayList<OnGameUpdateListener> updateListeners = new ArrayList<OnGameUpdateListener>();
  private ArrayList<OnGameRegisterListener> registerListeners = new ArrayList<OnGameRegisterListener>();

  /**
   * Commands waiting for the next update; update sends them and then replaces the list, and the
   * error callbacks append resent commands here.
   */
  private ArrayList<GsonMessage> commandsBuffer = new ArrayList<GsonMessage>();

  /**
   * Uptime in milliseconds at which the next periodic update is due; postUpdate turns it into a
   * delay.
   */
  private long nextUpdate = 0;
  /**
   * Uptime of the last trigger that passed the weapon cooldown, whether or not it hit anything.
   */
  private long lastShot = 0;

  /**
   * Every event received since the service started; it replaces the event list of each new state,
   * so listeners see the full history.
   */
  private ArrayList<GameMessage> gameMessages = new ArrayList<GameMessage>();
  private int lastMessageId = 0;

  private PhoneUpdateMessage clientMessage = new PhoneUpdateMessage();

  /**
   * Objects the player is currently inside; update reports each one to the server with an InRange
   * command on every send.
   */
  private ArrayList<MapObject> mapObjectsInRange = new ArrayList<MapObject>();

  public boolean isSelectingMap = false;

  /**
   * The fake flags are set from outside; update sends fakeLatLng instead of the real position and
   * adjusts the reported accuracy.
   */
  public boolean fakeLatLngEnabled=false;
  public LatLng fakeLatLng;
  public boolean fakeAccuracy = false;

  private String nickName;

  private long locationLastUpdate = new Date().getTime();
  /**
   * Threshold for the location watchdog at the end of update; it starts at 15 and is raised to 60
   * after the first restart of the location manager.
   */
  private long maxLocationUpdate = 15;

  public boolean isSimpleGPSClient = false;

  private Context context;
  private ArrayList<OnClientUpdateListener> simpleClientUpdateListeners = new ArrayList<OnClientUpdateListener>();

  /**
   * Start of the 60000 ms throttle on re-queuing saved failed photos.
   */
  private long lastFailedPhotosSent = new Date().getTime();


  /**
   * Allows only one photo upload at a time; it is set when an upload starts and cleared by its
   * success or failure callback.
   */
  private boolean isUploading = false;


  /**
   * Countdown of updates before the camera folder is scanned again: update lowers it by one and
   * sets it to 10 when it starts an upload.
   */
  private int nrUpdates = 0;


  @Override
  public void onCreate() {
    super.onCreate();

    // Preference defaults are written before the preferences are read below; in public game mode a
    // second set of defaults is added, and existing values are not overwritten.
    PreferenceManager.setDefaultValues(this, R.xml.preferences_game, false);
    if (InfoHelper.getGameMode(this).equals("public")){
      PreferenceManager.setDefaultValues(this, R.xml.preferences_game_public, false);
    }

    handler = new Handler();
    binder = new ServiceBinder(this);

    phoneManager = new GamePhoneManager(this, handler);
    phoneManager.start();

    audioManager = new GameAudioManager(this);
    audioManager.start();

    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The modes are stored as strings, so they are parsed; "0" selects phone sensors and HTTP.
    sensorMode = Integer.parseInt(preferences.getString("sensorMode", "0"));
    connectionMode = Integer.parseInt(preferences.getString("connectionMode", "0"));


    // Phone sensors run only in phone mode; setMode starts or stops them later.
    if (sensorMode == SENSOR_MODE_PHONE) {
      startPhoneSensors();
    }
    registerLocationManager();
    locationLastUpdate = new Date().getTime();

    preferences.registerOnSharedPreferenceChangeListener(this);

    // The connection mode selects the manager implementation; the socket manager connects at once,
    // while the HTTP manager is only constructed.
    if (connectionMode == CONNECTION_MODE_HTTP) {
      connectionManager = new HttpConnectionManager(handler, this);
    } else if (connectionMode == CONNECTION_MODE_SOCKET) {
      connectionManager = new SocketConnectionManager(handler, this);
      ((SocketConnectionManager) connectionManager).connect();
    }

    connectionManager.registerListener(this);

    // Copied into the static field so code without a service reference can read the device id.
    deviceId = phoneManager.getDeviceId();
  }

  /**
   * Builds a new GameLocationManager each time it is called. This is how the watchdog in update
   * restarts location tracking, and it is also where the context field used for uploads and file
   * paths is set.
   */
  private void registerLocationManager(){
    locationManager = new GameLocationManager(this, handler);
    context=this;
    locationManager.registerListener(this);
    locationManager.setMode(Integer.parseInt(preferences.getString("locationMode", "0")));

    new ExtraLocationManager();
    ExtraLocationManager.LocationResult locationResult = new ExtraLocationManager.LocationResult(){
      @Override
      public void gotLocation(Location location){
        //Got the location!
        Toast.makeText(context, "GOT A LOC FROM EXTRA", Toast.LENGTH_LONG).show();
        onLocationUpdate(location);
      }
    };
  }
  /**
   * Failures are logged and dropped, so a restart from update goes on to registerLocationManager
   * even if the old manager cannot be stopped.
   */
  private void unregisterLocationManager(){
    try {
      if (locationManager!=null){
        locationManager.unregisterListener(this);
        locationManager.stopLocationProvider();
      }
    } catch (Exception err){
      Log.e("location", err.getMessage());
    }

  }

  /**
   * Sends the registration request with the join code and nickname; the nickname is kept so every
   * later update repeats it. The server's reply arrives in onClientMessage, which starts the
   * update loop. The location is included only once a fix exists, and accuracy 999 is sent while a
   * map is being selected.
   */
  public void register(String code, String nickName){

    PhoneUpdateMessage m = new PhoneUpdateMessage();
    m.setBatteryLevel(phoneManager.getBatteryLevel());
    m.setGameId(gameId);
    m.setId(phoneManager.getDeviceId());
    m.setCode(code);
    m.setNickName(nickName);
    this.nickName = nickName;

    if (locationLatLng != null) {
      m.setLocation(new MapObjectLocation(locationLatLng.latitude, locationLatLng.longitude));
    }

    if (this.isSelectingMap){
      m.setAccuracy(999);
    }

    connectionManager.sendCommand(m);
  }
  /**
   * Registers again with only battery, game id and device id, without a code or nickname.
   */
  public void register(){

    PhoneUpdateMessage m = new PhoneUpdateMessage();
    m.setBatteryLevel(phoneManager.getBatteryLevel());
    m.setGameId(gameId);
    m.setId(phoneManager.getDeviceId());

    if (this.isSelectingMap){
      m.setAccuracy(999);
    }
    connectionManager.sendCommand(m);

  }
  /**
   * Retry step run by RegisterRunnable. It drops any other pending retry first, so retries
   * continue only if another send error posts one again.
   */
  public void registerDelayed(){
    handler.removeCallbacks(registerRunnable);

    PhoneUpdateMessage m = new PhoneUpdateMessage();
    m.setBatteryLevel(phoneManager.getBatteryLevel());
    m.setGameId(gameId);
    m.setId(phoneManager.getDeviceId());
    connectionManager.sendCommand(m);


  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Mirrors onCreate: sensors, audio, scheduled runnables, connection, location, preference
    // listener and phone manager are all stopped.
    if (sensorMode == SENSOR_MODE_PHONE) {
      stopPhoneSensors();
    }

    audioManager.stop();

    handler.removeCallbacks(updateRunnable);
    handler.removeCallbacks(statusUpdateRunnable);

    if (registerRunnable!=null){
      handler.removeCallbacks(registerRunnable);
    }

    connectionManager.destroy();

    locationManager.stopLocationProvider();

    preferences.unregisterOnSharedPreferenceChangeListener(this);

    phoneManager.stop();

    Log.v("GameService", "Destroyed");

  }


  /**
   * True once a game id has been adopted from a server state.
   */
  public boolean isInitialized() {
    if (gameId > -1) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Queues the command and sends at once instead of waiting for the next scheduled update.
   */
  public void addCommand(GsonMessage command) {
    commandsBuffer.add(command);
    update();
  }

  public void updateNow() {
    update();
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Only sensor and location mode react to preference changes; when the value is missing,
    // location mode falls back to 3 here, not the 0 used in registerLocationManager.
    if (key.equals("sensorMode")){
      setMode(Integer.parseInt(sharedPreferences.getString(key, "0")));
    } else if (key.equals("locationMode")) {
      locationManager.setMode(Integer.parseInt(sharedPreferences.getString(key, "3")));
    }
  }

  /**
   * Records the time of the fix and keeps it as locationLatLng for updates and aiming. Full
   * clients notify game listeners and send immediately when at least one object has newly come
   * into range; simple GPS clients get the raw Location instead. An exception from a listener
   * skips the remaining listeners for that fix.
   */
  @Override
  public void onLocationUpdate(Location location) {
    locationLastUpdate = new Date().getTime();
    try {
      if (location!=null) {
          String error = "";
          if (location.hasAccuracy()) {
              error += " Acc " + location.getAccuracy();
          }


          locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());


          if (clientState != null && !isSimpleGPSClient) {
              for (OnGameUpdateListener listener : updateListeners) {
                  listener.onPlayerLocationEvent(locationLatLng, clientState);
              }

              // A count of zero means nothing new was entered, so the regular schedule is kept.
              if (updateMapObjectsInRange() > 0) {
                  update();
              }
          } else {
              for (OnClientUpdateListener listener : simpleClientUpdateListeners) {
                  listener.onUserLocationEvent(location, clientState);
              }
          }
      }
    } catch (Exception err){

    }
  }

  public void registerOnGameUpdateListener(OnGameUpdateListener listener) {
    updateListeners.add(listener);
  }

  public void unregisterOnGameUpdateListener(OnGameUpdateListener listener) {
    updateListeners.remove(listener);
  }

  public void registerOnGameClientStateListener(OnGameClientStateListener listener) {
    clientStateListeners.add(listener);
  }

  public void unregisterOnGameClientStateListener(OnGameClientStateListener listener) {
    clientStateListeners.remove(listener);
  }

  public void registerOnGameRegisterListener(OnGameRegisterListener listener) {
    registerListeners.add(listener);
  }

  public void unregisterOnGameRegisterListener(OnGameRegisterListener listener) {
    registerListeners.remove(listener);
  }

  public GbClientState getClientState() {
    return clientState;
  }

  @Override
  public void onClientConnected() {
    if (registerRunnable!=null){
      handler.removeCallbacks(registerRunnable);
    }
  }

  /**
   * Handles each server state in one of three cases. If the server reports game id -1 while one is
   * held, the service unregisters. If the id matches, it merges the state and schedules the next
   * update. Otherwise it adopts the server's id and starts both loops. Resources are merged before
   * the case is chosen, so it happens in every case.
   */
  @Override
  public void onClientMessage(GsonMessage message) {
    try {
      if (message instanceof GbClientState) {

        clientState = (GbClientState) message;
        // We compute the update time on arrival of the message
        updateTime = System.currentTimeMillis();

        ArrayList<Resource> resources = clientState.getResources();

        // Merges by resource id: a store {a,b} and an incoming {b,c} become {a,b,c}. The first
        // non-null list becomes the store itself.
        if (resources != null) {
          //if we have already resources
          if (gameResources !=null) {
            //check if the resource does not exists, than add the resource
            for (Resource res : resources){
              Boolean exists = false;
              for (Resource resExist : gameResources){
                if (resExist.getId().equals(res.getId())){
                  exists=true;
                  break;
                }
              }
              if (!exists) {
                gameResources.add(res);
              }
            }
          } else {
            //if there are no resources set them.
            gameResources = resources;
          }
        }

        // The server clearing the game id stops the update and status loops, so nothing more is
        // sent until a new registration.
        if (gameId > -1 && (clientState.getGameId() == -1)) {
          if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
          }
          if (statusUpdateRunnable != null) {
            handler.removeCallbacks(statusUpdateRunnable);
          }
          gameId = -1;
          for (OnGameRegisterListener listener : registerListeners) {
            listener.onUnregistered();
          }
        } else if (gameId != -1 && gameId==clientState.getGameId()){

          // The state's own resource list is swapped for the merged store, so lookups such as
          // getResource below also find resources sent in earlier states.
          clientState.setResources(gameResources);


          ArrayList<GameMessage> events = clientState.getMessages();

          // Events are appended to the running history; a state without a list adds none. Their
          // highest id is kept in lastMessageId, which is sent back on every update.
          if (events != null) {
           gameMessages.addAll(events);
           for (GameMessage event : events){
              Log.v("Event", Integer.toString(event.getId()));
               String sr = event.getSound();
                if (sr != null) {
                  // Only a SoundResource found under the event's sound name is played; a playback
                  // failure is ignored so the other events are still processed.
                  SoundResource r = (SoundResource) clientState.getResource(sr, 4);

                  if (r!=null) {
                   try {
                     Log.v("PLAYSOUND", r.getFileName());
                     audioManager.play(r.getFileName());
                    }catch(Exception e) {
                    }
                  }
                }

                int id = event.getId();
                if (id > lastMessageId){
                  lastMessageId = id;
                }
           }
          }

          // Listeners receive the whole event history, not just this message's events.
          clientState.setMessages(gameMessages);



          // Re-enables shooting once the cooldown since lastShot has passed; this code only ever
          // sets shootable to true.
          Weapon weapon = clientState.getWeapon();
          if (weapon != null && weapon.getCharges() > 0) {
            long now = SystemClock.uptimeMillis();
            if (now - lastShot > weapon.getCoolOffPeriod()) {
              weapon.setShootable(true);
            }
          }

          for (OnGameClientStateListener listener : clientStateListeners) {
              listener.onClientStateEvent(clientState);
          }


          // The update loop is driven by replies: each matching state schedules the next update
          // for nextUpdate and a status event 2 seconds later.
          postUpdate();
          postStatusUpdate();
        } else {
          // The first state for a new game sets the sound base URL and starts both loops
          // immediately.
          audioManager.setUrl(clientState.getSoundsBaseUrl());

          gameId = clientState.getGameId();

          updateRunnable = new UpdateRunnable();
          handler.post(updateRunnable);

          statusUpdateRunnable = new StatusUpdateRunnable();
          handler.post(statusUpdateRunnable);

          for (OnGameRegisterListener listener : registerListeners) {
            listener.onRegistered((GbClientState) message);
          }
        }
      }
    } catch (Exception err){

    }
  }

  /**
   * Converts nextUpdate into a handler delay, clamped at zero: if due at uptime 10500 and it is
   * now 10200, the update runs in 300 ms; if overdue, it runs at once.
   */
  private void postUpdate() {
    long delay = nextUpdate - SystemClock.uptimeMillis();

    if (delay < 0) {
      delay = 0;
    }

    handler.postDelayed(updateRunnable, delay);
  }

  @Override
  public void onClientDisconnected() {
  }

  /**
   * Turns yaw into a bearing in degrees and pitch into a shot distance between the weapon's
   * minimum and maximum. sin(|pitch|*2) gives the minimum at level pitch, the maximum at pi/4 and
   * the minimum again at pi/2. For example, with minimum 10, maximum 110 and pitch pi/8, the
   * distance is 0.707*100+10, about 80.7. The crosshair is offset from the player by that distance
   * along the bearing.
   */
  private void updateWeapon(float yaw, float pitch) {
      try {
          if (clientState != null && locationLatLng != null) {
              bearing = Math.toDegrees(yaw);

              ArrayList<MapObject> hitObjects = null;
              Weapon weapon = clientState.getWeapon();
              if (weapon != null) {
                  double distance;
                  double min = weapon.getMinDistance();
                  double max = weapon.getMaxDistance();
                  double range = max - min;
                  distance = Math.sin(Math.abs(pitch) * 2) * range + min;

                  crossHairLatLng = PositionMath.computeOffset(locationLatLng, distance, bearing);
                  hitObjects = checkShootableTargets();
              }

              // Listeners are told whether anything lies under the crosshair; without a weapon
              // there is no hit check and hasHit is false.
              for (OnGameUpdateListener listener : updateListeners) {
                  listener.onPlayerDirectionEvent(clientState, locationLatLng, crossHairLatLng,
                          (hitObjects != null) ? hitObjects.size() > 0 : false, bearing);
              }
          }
      } catch (Exception err){

    }
  }

  public void shoot(){
    onTrigger();
  }

  /**
   * Collects shootable objects whose distance from the crosshair, in metres as returned by
   * Location.distanceBetween, is strictly below the weapon's impact radius. It is only called
   * after the weapon has been checked for null. Objects without a location are skipped, and an
   * exception ends the scan with the hits found so far.
   */
  private ArrayList<MapObject> checkShootableTargets() {
    float radius = clientState.getWeapon().getImpactRadius();
    ArrayList<MapObject> mapObjects = clientState.getMapObjects();
    ArrayList<MapObject> hitObjects = new ArrayList<MapObject>();

    float[] results = new float[1];

    try {
        for (MapObject mapObject : mapObjects) {
            if (mapObject.isShootable()) {
                MapObjectLocation location = mapObject.getLocation();
                if (location != null && crossHairLatLng!=null) {
                  Location.distanceBetween(
                        location.getLatitude(),
                        location.getLongitude(),
                        crossHairLatLng.latitude,
                        crossHairLatLng.longitude,
                        results
                );

                if (results[0] < radius) {
                    hitObjects.add(mapObject);
                  }
                }
            }
        }
    } catch (Exception err){

    }

    return hitObjects;
  }

  /**
   * Recomputes the in-range set from the location manager's current fix and returns how many
   * objects newly entered it. An object that leaves its radius, or is not flagged for range
   * checks, is removed. Membership relies on MapObject equality, so objects from a newer state
   * match only if they compare equal.
   */
  private int updateMapObjectsInRange() {
      int count = 0;
      try {
            Location playerLocation = locationManager.getLocation();
            if (playerLocation!=null) {
                ArrayList<MapObject> mapObjects = clientState.getMapObjects();

                float[] results = new float[1];

                for (MapObject mapObject : mapObjects) {
                    boolean inRange = false;

                    if (mapObject.isCheckInRange()) {
                        MapObjectLocation location = mapObject.getLocation();
                        float radius = mapObject.getRadius();

                        Location.distanceBetween(
                                playerLocation.getLatitude(),
                                playerLocation.getLongitude(),
                                location.getLatitude(),
                                location.getLongitude(),
                                results
                        );

                        if (results[0] < radius) {
                            inRange = true;
                        }
                    }

                    if (inRange) {
                        if (!mapObjectsInRange.contains(mapObject)) {
                            mapObjectsInRange.add(mapObject);
                            count++;
                        }
                    } else {
                        mapObjectsInRange.remove(mapObject);
                    }
                }
            }
      } catch (Exception err){

    }
    return count;
  }

  /**
   * Fires only when there is a weapon with charges and the cooldown has passed. With a cooldown of
   * 2000, a last shot at 5000 and now at 6500, the trigger is ignored; at 7100 it fires. Each hit
   * target queues a shoot command that is sent immediately. lastShot is updated even when nothing
   * was hit, so a miss also restarts the cooldown.
   */
  @Override
  public void onTrigger() {
      try {
        if (clientState != null) {
            long now = SystemClock.uptimeMillis();

            Weapon weapon = clientState.getWeapon();
            if (weapon != null && weapon.getCharges() > 0) {
                if (now - lastShot > weapon.getCoolOffPeriod()) {
                    ArrayList<MapObject> mapObjects = checkShootableTargets();

                    if(mapObjects.size() > 0) {
                        for (MapObject mapObject : mapObjects) {
                            commandsBuffer.add(new shoot(mapObject));
                        }
                        update();

                        audioManager.play(R.raw.gun);
                    }

                    lastShot = now;
                }
            }
        }
      } catch (Exception err){

    }
  }

  public int getMode() {
    return sensorMode;
  }

  /**
   * Switching to the same mode does nothing; a value that is neither mode is stored without
   * starting or stopping sensors.
   */
  public void setMode(int mode) {
    if (mode == sensorMode) {
      return;
    }

    if (mode == SENSOR_MODE_PHONE) {
      startPhoneSensors();
    } else if (mode == SENSOR_MODE_CONTROLLER) {
      stopPhoneSensors();
    }

    this.sensorMode = mode;
  }

  /**
   * Creates new sensor and trigger managers each time, with this service as the receiver of yaw,
   * pitch and trigger callbacks.
   */
  private void startPhoneSensors() {
    sensorManager = new GameSensorManager(this, handler);
    sensorManager.start(this);
    triggerManager = new GameTriggerManager(this);
    triggerManager.start(this);
  }

  private void stopPhoneSensors() {
    sensorManager.stop();
    triggerManager.stop();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Sticky, so the platform restarts the service after it is killed; clients use the binder.
    return Service.START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public void setMockLocation(LatLng latLng){
    locationManager.setMockLocation(latLng);
  }


  /**
   * Uploads one camera photo as a multipart POST to the photo handler, whose address is built from
   * the lowercased communication URL. The file name must look like "12-34.jpg", which gives game
   * id "12" and resource id "34"; this local game id shadows the field. The file is deleted only
   * on success, so a failed photo is offered again on a later scan.
   */
  public void uploadFile(final String sourceFileUri) {

    if (isUploading){
      return;
    }
    isUploading=true;
    try {
      String upLoadServerUri = InfoHelper.getUrl(context).toLowerCase().replace("communication.aspx", "photohandler.ashx");

      final File file = new File(sourceFileUri);

      String[] fPartsfName = file.getName().split("-");
      String gameId = fPartsfName[0];
      String resId = fPartsfName[1].replace(".jpg", "");

      RequestParams params = new RequestParams();
      try {
        params.put("photo", file);

        params.put("gameid", gameId);
        params.put("resid", resId);
        params.put("deviceid", this.phoneManager.getDeviceId());
      }catch(FileNotFoundException e) {}

      AsyncHttpClient client = new AsyncHttpClient();
      client.post(upLoadServerUri, params, new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
          try {

            file.delete();
          } catch (Exception e) {

          }
          isUploading=false;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
          isUploading=false;
        }
      });
    } catch (Exception e){
      isUploading=false;
    }
  }



  /**
   * Builds and sends one PhoneUpdateMessage with battery, GPS state, position, accuracy, queued
   * commands, in-range objects and the last event id. It does not schedule itself; the next run is
   * posted when the server replies or when a send error is handled. It also uploads photos and
   * restarts location tracking when fixes go stale.
   */
  private void update() {
    try {
        //reset the number of updates skipped
        if (nrUpdates>0){
          nrUpdates--;
        }
        // Removes any pending scheduled run, so a call made directly does not lead to a second
        // update shortly after.
        handler.removeCallbacks(updateRunnable);

        nextUpdate = SystemClock.uptimeMillis() + clientState.getUpdateInterval();

        // The outgoing message is a fresh object each time; it is filled here and handed to
        // sendCommand below.
        this.clientMessage = new PhoneUpdateMessage();
        this.clientMessage.setBatteryLevel(phoneManager.getBatteryLevel());
        this.clientMessage.setGameId(gameId);
        this.clientMessage.setHasGps(locationManager.getGps());
        this.clientMessage.setId(phoneManager.getDeviceId());

        int timePassed = locationManager.getTimeSinceUpdate();
        this.clientMessage.setLastLocUpdate(timePassed);

        this.clientMessage.setNmeaSummary(locationManager.getNmeaSummary());

        if (nickName!=null){
          this.clientMessage.setNickName(nickName);
        }

        if (fakeLatLngEnabled && fakeLatLng!=null){
          this.clientMessage.setLocation(new MapObjectLocation(fakeLatLng.latitude, fakeLatLng.longitude));
        } else if (locationLatLng != null) {
          this.clientMessage.setLocation(new MapObjectLocation(locationLatLng.latitude, locationLatLng.longitude));
        }

        float gpsAcc = locationManager.getGpsAccuracy();

        //conversion from accuracy to 0-10 number.
        int nrSats = 0;

        if (gpsAcc<10){
          nrSats = 10;
        } else if (gpsAcc<15){
          nrSats = 9;
        } else if (gpsAcc<20){
          nrSats = 8;
        } else if (gpsAcc<30){
          nrSats = 7;
        } else if (gpsAcc<50){
          nrSats = 6;
        } else if (gpsAcc<75){
          nrSats = 5;
        } else if (gpsAcc<100){
          nrSats = 4;
        }

        this.clientMessage.setSattelites(nrSats);



        // Map selection reports 999 and fake accuracy reports 1; when both or neither flag is set,
        // the real GPS accuracy is sent.
        if (isSelectingMap && !fakeAccuracy) {
          this.clientMessage.setAccuracy(999);
        } else if (!isSelectingMap && fakeAccuracy){
          this.clientMessage.setAccuracy(1);
        } else {
          this.clientMessage.setAccuracy(locationManager.getGpsAccuracy());
        }


        // A saved failed photo is re-queued only when nothing else is waiting and 60 seconds have
        // passed; one file per pass, deleted once its JSON is queued.
        if (commandsBuffer.size()==0){
          long timeNow = new Date().getTime();
          if (timeNow-lastFailedPhotosSent>60000){
            lastFailedPhotosSent = timeNow;

            try {
              String path = InfoHelper.getMainDirectory(context)+"/failedphotos";

              File f = new File(path);
              File[] file = f.listFiles();

              if (file.length>0) {
                String photoMsg = readFromFile("" + path + "/" + file[0].getName());

                GsonMessage m = connectionManager.getGson().fromJson(photoMsg, GsonMessage.class);

                commandsBuffer.add(m);
                file[0].delete();
              }


            } catch (Exception err){

            }
          }

        }






        // The buffer is cleared only after its commands are copied into the message; a failed send
        // brings them back through onClientSendError or onEmptyMessage.
        this.clientMessage.addCommands(commandsBuffer);
        for (MapObject mapObject : mapObjectsInRange) {
          this.clientMessage.addCommand(new InRange(mapObject));
        }

      String displayLanguage = Locale.getDefault().getISO3Language();

      this.clientMessage.setClientType(getResources().getString(R.string.clienttype) + "_" + displayLanguage);
        commandsBuffer = new ArrayList<>();
        this.clientMessage.setLastMessageId(lastMessageId);

        Log.e("SENDMSG", "INSERT GS : "+ connectionManager.getMessage(this.clientMessage) );

        connectionManager.sendCommand(this.clientMessage);

        // The camera folder is scanned only when the countdown has run out. Starting one upload
        // sets isUploading, so the other files in the listing are skipped until a later scan.
        // Large variants and empty files are never uploaded.
        try {
          if (nrUpdates<=0) {
            File dir = new File(InfoHelper.getMainDirectory(context), "/cameraupload/");

            File[] directoryListing = dir.listFiles();
            if (directoryListing != null) {
              for (File child : directoryListing) {

                if (!isUploading) {
                  if (child.getName().endsWith(".jpg")) {
                    //don't upload the large photos.
                    if (!child.getName().endsWith("_large.jpg")) {
                      if (child.length()>0) {
                        nrUpdates=10;
                        uploadFile(child.getPath());
                      }
                    }
                  }
                }
              }
            }
          }
        } catch (Exception err){

        }
    } catch (Exception err){
      Log.e("SENDERROR","ERROR"+err.getMessage());
    }


    // Location watchdog: if the location manager's time since its last fix exceeds the threshold,
    // it is rebuilt. After the first restart the threshold becomes 60.
    try{
      long timePassed = locationManager.getTimeSinceUpdate();
      if (timePassed > maxLocationUpdate){
        maxLocationUpdate=60;

        unregisterLocationManager();
        registerLocationManager();
        locationLastUpdate = new Date().getTime();
      }
    }catch (Exception err){
    }
  }



  @Override
  public void onSatelliteCountUpdate(int count) {

  }

  private class UpdateRunnable implements Runnable {
    @Override
    public void run() {
      update();
    }
  }

  /**
   * Registration retry runs 5 seconds after a send error while unregistered.
   */
  private void postRegister() {
    handler.postDelayed(registerRunnable, 5000);

  }

  private void postStatusUpdate() {
    handler.postDelayed(statusUpdateRunnable, 2000);
  }

  private class RegisterRunnable implements Runnable {
    @Override
    public void run() {
      registerDelayed();
    }
  }

  /**
   * Removes other pending copies of itself and reports the arrival time of the last state; it
   * posts nothing itself, so the next event follows the next matching state or send error.
   */
  private class StatusUpdateRunnable implements Runnable {
    @Override
    public void run() {
      handler.removeCallbacks(statusUpdateRunnable);

      for (OnGameUpdateListener listener : updateListeners) {
        Log.d("StatusUpdate", "Update: " + updateTime);
        listener.onStatusUpdateEvent(updateTime);
      }
    }
  }

  /**
   * Returned by onBind; bound clients call getService to use the public methods directly.
   */
  public class ServiceBinder extends Binder {
    private GameService gameService;

    public ServiceBinder(GameService gameService) {
      this.gameService = gameService;
    }

    public GameService getService() {
      return gameService;
    }
  }

  public interface OnGameUpdateListener {
    public void onPlayerLocationEvent(LatLng userLatLng, GbClientState clientState);

    public void onPlayerDirectionEvent(GbClientState clientState,
                                       LatLng userLatLng, LatLng crossHairLatLng, boolean hasHit, double bearing);

    public void onStatusUpdateEvent(Long updateTime);
  }

  public interface OnGameClientStateListener {
    public void onClientStateEvent(GbClientState clientState);
  }

  public interface OnGameRegisterListener {
    public void onRegisterFailed();

    public void onRegisterError();

    public void onRegistered(GbClientState clientState);

    public void onUnregistered();
  }


  /**
   * Overwrites the file with the string's bytes in the platform default charset; an IOException is
   * logged and not rethrown.
   */
  public void writeToFile(String data, String filePath) {
    try {
      File file = new File(filePath);
      FileOutputStream stream = new FileOutputStream(file);
      try {
        stream.write(data.getBytes());
      } finally {
        stream.close();
      }
    }
    catch (IOException e)
    {
      Log.e("Exception", "File write failed: " + e.toString());
    }
  }

  /**
   * Returns the file's lines with a newline after each one, including the last; on any failure it
   * returns what was read so far, possibly an empty string.
   */
  public String readFromFile(String filePath) {

    String ret = "";

    try {
      File file = new File(filePath);
      BufferedReader br = new BufferedReader(new FileReader(file));

      String line;

      while ((line = br.readLine()) != null) {
        ret += line;
        ret += "\n";
      }
      br.close();
    }
    catch (Exception e) {
    }

    return ret;
  }

  /**
   * Makes a blocking HTTP request to a fixed address with a 2.5 second connect timeout; only a 200
   * response counts as connected, and any exception gives false.
   */
  public static boolean hasActiveInternetConnection() {
    boolean ret = false;
    try {

      HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com").openConnection();
      urlc.setRequestProperty("User-Agent", "Test");
      urlc.setRequestProperty("Connection", "close");
      urlc.setConnectTimeout(2500);
      urlc.connect();
      ret =  (urlc.getResponseCode() == 200);
      urlc.disconnect();
    } catch (Exception e) {
    }
    return ret;

  }

  /**
   * When registered, it puts the failed message's commands back in the buffer and schedules a
   * resend. Camera action responses get special handling, with option used as a retry counter. On
   * the first failure while online, the counter is raised and the photo is resent. On a later
   * failure while online, the photo JSON is saved to a failedphotos file and the command is resent
   * with an empty value. When unregistered, listeners are told and registration is retried.
   */
  @Override
  public void onClientSendError(PhoneUpdateMessage message) {
    try {

      Log.e("SENDERROR","ERROR : Clear buffer");

      if (message!=null){
        if (gameId > -1) {
          ArrayList<GsonMessage> msgs = message.getCommands();

          ArrayList<GsonMessage> msgsToAdd = new ArrayList<>();

          // Commands that are not ActionMessageResponse fail the cast and are re-queued unchanged
          // by the catch below.
          for (GsonMessage gmsg : msgs) {
            try {
              ActionMessageResponse imgMsg = (ActionMessageResponse) gmsg;
              if (imgMsg != null && imgMsg.getAction().equals("camera")) {


                int nrTries = imgMsg.getOption();

                boolean activeInternet = hasActiveInternetConnection();

                if (nrTries > 0 && activeInternet) {

                  if (!imgMsg.getValue().equals("")) {
                    GsonBuilder gsonBuilder = new GsonBuilder();

                    gsonBuilder.registerTypeAdapter(GsonMessage.class,
                        new MessageParser("com.jalvenex.gamelibrary.connection.model."));

                    Gson gson = gsonBuilder.create();
                    String photoJson = gson.toJson(gmsg, GsonMessage.class);

                    File dir = new File(InfoHelper.getMainDirectory(context), "/failedphotos/");

                    dir.mkdirs();

                    Date date = new Date();
                    // Files are named by game id and wall-clock time; update later reads them back
                    // with the connection manager's Gson.
                    String filePath = InfoHelper.getMainDirectory(context) + "/failedphotos/" + gameId + "_" + date.getTime() + ".txt";

                    writeToFile(photoJson, filePath);
                  }

                  imgMsg.setValue("");
                  msgsToAdd.add(gmsg);
                } else {
                  if (activeInternet) {
                    imgMsg.setOption(nrTries + 1);
                  }
                  msgsToAdd.add(gmsg);
                }
              } else {
                msgsToAdd.add(gmsg);
              }
            } catch (Exception err) {
              msgsToAdd.add(gmsg);
            }
          }
          commandsBuffer.addAll(msgsToAdd);
          postUpdate();
          postStatusUpdate();
        } else {
          for (OnGameRegisterListener listener : registerListeners) {
            listener.onRegisterError();
          }

          if (registerRunnable == null) {
            registerRunnable = new RegisterRunnable();
          }

          postRegister();
        }
      }
    } catch (Exception err){
    }
  }

  @Override
  public void onClientReceiveError() {

  }

  /**
   * Simple GPS clients only report the heading; full clients aim the weapon.
   */
  @Override
  public void onYawPitchUpdate(float yaw, float pitch) {
    if (!isSimpleGPSClient) {
      updateWeapon(yaw, pitch);
    } else {
      updateUserDirection(yaw,pitch);
    }
  }

  public int getGameId(){
    return gameId;
  }

  /**
   * Puts the commands of an unanswered message back in the queue without camera responses, which
   * are dropped rather than resent. When not registered, listeners get onRegisterFailed and,
   * unlike after a send error, no retry is scheduled.
   */
  @Override
  public void onEmptyMessage(PhoneUpdateMessage message) {

    try {

      if (gameId > -1) {
        ArrayList<GsonMessage> msgs = message.getCommands();

        ArrayList<GsonMessage> msgsToAdd = new ArrayList<>();

        for (GsonMessage gmsg : msgs) {
          try {
            ActionMessageResponse imgMsg = (ActionMessageResponse) gmsg;
            if (imgMsg != null && imgMsg.getAction().equals("camera")) {
              //skip the resending.
            } else {
              msgsToAdd.add(gmsg);
            }
          } catch (Exception err) {
            msgsToAdd.add(gmsg);
          }
        }
        commandsBuffer.addAll(msgsToAdd);
        postUpdate();
        postStatusUpdate();
      } else {
        for (OnGameRegisterListener listener : registerListeners) {
          listener.onRegisterFailed();
        }
      }
    } catch (Exception err){

    }


  }

  public String getPhoneDeviceId(){
    return this.phoneManager.getDeviceId();
  }

  /**
   * Replaces the state directly without merging resources or events; listeners are notified only
   * when the state belongs to the current game.
   */
  @Override
  public void onGameClientStateLocalUpdate(GbClientState clientState) {
     this.clientState=clientState;

    if (gameId > -1 && (clientState.getGameId() == -1)) {

    } else if (gameId != -1 && gameId==clientState.getGameId()){

      for (OnGameClientStateListener listener : clientStateListeners) {
        listener.onClientStateEvent(clientState);
      }

    }


  }


  public interface OnResourceDownloadListener {
    public void onResourceDownload(String fileName);
    public void onResourcesDownloadReady();
  }

  public void registerOnClientUpdateListener(OnClientUpdateListener listener) {
    simpleClientUpdateListeners.add(listener);
  }

  public void unregisterOnClientUpdateListener(OnClientUpdateListener listener) {
    simpleClientUpdateListeners.remove(listener);
  }

  public interface OnClientUpdateListener {
    public void onUserLocationEvent(Location location, GbClientState clientState);
    public void onUserDirectionEvent(GbClientState clientState,
                                     LatLng userLatLng, double bearing);
  }

  /**
   * Used by simple GPS clients: pitch is ignored and the yaw in radians becomes a bearing in
   * degrees sent with the last known position.
   */
  private void updateUserDirection(float yaw, float pitch) {

    try {
      if (locationLatLng != null) {

        bearing = Math.toDegrees(yaw);

        for (OnClientUpdateListener listener : simpleClientUpdateListeners) {
          listener.onUserDirectionEvent(clientState,  locationLatLng, bearing);
        }
      }
    } catch (Exception err){

    }
  }



}
