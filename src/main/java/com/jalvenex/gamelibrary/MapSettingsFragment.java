/*
 * Lets the player choose where to play before a game starts, with a tappable fake-GPS map and a
 * live GPS accuracy readout. In "public_extra" mode two check boxes that exclude each other switch
 * between a city map list and the tappable map; getGameMaps fetches the list through HttpTask,
 * onTaskCompleted receives it and the nested adapter shows it. Client state events from the game
 * service retry map setup, refresh the accuracy text and move the user marker and circle. The
 * start button clears the service's isSelectingMap flag, and asks through confirmAlert first when
 * real GPS accuracy is worse than 25.
 */
package com.jalvenex.gamelibrary;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvenex.gamelibrary.connection.controller.HttpTask;
import com.jalvenex.gamelibrary.connection.model.GameMap;
import com.jalvenex.gamelibrary.connection.model.GameMapsRequest;
import com.jalvenex.gamelibrary.connection.model.GameMapsResponse;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.GsonMessage;
import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;
import com.jalvenex.gamelibrary.controller.DownloadImageTask;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * This class is the Settings Fragment used to choose the map before the game.
 * It has a button to begin the game and a fake gps adjust layout. Also it shows
 * the current GPS accuracy.
 *
 */
public class MapSettingsFragment extends GameFragment
        implements GoogleMap.OnMapClickListener, IconManager.OnIconReadyListener, HttpTask.OnTaskListener {

    /**
     * Flag indicating if the map is initialized or not.
     */
    private boolean initialized = false;

    /**
     * Rewritten on every client state event, with its colour chosen by the 25 accuracy threshold.
     */
    private TextView accuracyTextView;

    /**
     * Created by the first userMovement call that finds a location, and moved after that, so the
     * map shows one user marker.
     */
    private Marker userMarker;

    /**
     * A 350-metre ring around the user, created and moved together with userMarker.
     */
    private Circle userCircle;

    /**
     * Main button used to start the game.
     */
    private Button gameButton;

    /**
     * The manager for icons.
     */
    private IconManager iconManager;

    /**
     * Shows the picture of the city selected in the spinner, taken from imageCache or downloaded.
     */
    private ImageView mapImageView;

    private TextView mapTextView;

    /**
     * Bitmaps keyed by city name; it is checked before a download starts, and the same map is
     * handed to DownloadImageTask.
     */
    private HashMap<String, Bitmap> imageCache;

    /**
     * Holds the city choice; shown while the simple map check box is the checked one.
     */
    RelativeLayout simpleMapLayout;

    /**
     * Holds the fake-GPS map; shown while the random map check box is the checked one.
     */
    RelativeLayout randomMapLayout;

    /**
     * Assigned only in "public_extra" mode and null otherwise, so the button handler tests the
     * mode before reading it.
     */
    private CheckBox simpleMapCheckBox;

    private CheckBox randomMapCheckBox;

    private Spinner spinnerCity;

    /**
     * Created in onActivityCreated, after onCreateView has attached the selection listener that
     * reads it.
     */
    private SpinnerAdapter gameMapsAdapter;

    /**
     * Its onCreate, onResume, onPause and onDestroy calls are forwarded from this fragment's own
     * lifecycle methods.
     */
    private MapView randomMapView;

    /**
     * Read once in onCreateView; stays null if the map was not ready then, and initialize stops
     * early in that case.
     */
    private GoogleMap randomMap;

    /**
     * Shared by image downloads and the map list request; it is built in onActivityCreated.
     */
    private ProgressDialog progressDialog;

    /**
     * Made visible only in "public_extra" mode.
     */
    private RelativeLayout topSettingsLayout;



    /**
     * The click listeners created here read fields assigned further down, such as gameButton and
     * simpleMapLayout; this works because they only run after this method has returned.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            // The Maps API must be initialized before the factory classes used in userMovement and
            // initialize; a failure is only logged and the view is still built.
            MapsInitializer.initialize(getActivity());
        } catch (Exception ex){
            Log.e("MapSettingsFragment", "Maps not initialized", ex);
        }
        View view = inflater.inflate(R.layout.fragment_map_settings,
                container, false);


        imageCache = new HashMap<String,Bitmap>();

        // Outside this mode the check boxes stay null and the start button takes its plain branch.
        if (InfoHelper.getGameMode(getActivity()).contentEquals("public_extra")) {

            topSettingsLayout = (RelativeLayout) view.findViewById(R.id.topSettingsLayout);
            topSettingsLayout.setVisibility(View.VISIBLE);

            simpleMapCheckBox = (CheckBox) view.findViewById(R.id.simpleMapCheckBox);
            simpleMapCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A check box has already changed state when onClick runs, so isChecked is the
                    // new state; making the checked box unclickable means it can be cleared only
                    // by choosing the other box.
                    if (v.getId() == R.id.simpleMapCheckBox) {
                        if (((CheckBox) v).isChecked()) {
                            gameButton.setText(R.string.mapsettings_button_startgame);
                            simpleMapCheckBox.setClickable(false);
                            simpleMapLayout.setVisibility(View.VISIBLE);
                            randomMapCheckBox.setChecked(false);
                            randomMapCheckBox.setClickable(true);
                            randomMapLayout.setVisibility(View.GONE);
                            // The list is requested again on each switch to this option;
                            // updateGameMaps clears the adapter first, so entries do not pile up.
                            getGameMaps();
                        }
                    }
                }
            });

            randomMapCheckBox = (CheckBox) view.findViewById(R.id.randomMapCheckBox);
            randomMapCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.randomMapCheckBox) {
                        if (((CheckBox) v).isChecked()) {
                            gameButton.setText(R.string.mapsettings_button_next);
                            randomMapCheckBox.setClickable(false);
                            randomMapLayout.setVisibility(View.VISIBLE);
                            simpleMapCheckBox.setChecked(false);
                            simpleMapCheckBox.setClickable(true);
                            simpleMapLayout.setVisibility(View.GONE);
                        }
                    }
                }
            });

        }

        simpleMapLayout = (RelativeLayout)view.findViewById(R.id.simpleMapLayout);
        mapImageView = (ImageView)view.findViewById(R.id.mapImageView);
        spinnerCity = (Spinner)view.findViewById(R.id.citySpinner);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                                       long id) {
                // A city name already in the cache shows its bitmap at once; otherwise a download
                // task is started for that name, with the shared progress dialog.
                GameMap gameMap = gameMapsAdapter.getItem(pos);
                if (imageCache.containsKey(gameMap.getCityName())){
                    mapImageView.setImageBitmap(imageCache.get(gameMap.getCityName()));
                }
                else {
                    progressDialog.setMessage(getString(R.string.mapsettings_text_downloadimage));
                    new DownloadImageTask(mapImageView,progressDialog,imageCache)
                            .execute(gameMap.getCityName());

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        spinnerCity.setOnItemSelectedListener(listener);

        // Extra settings layout (Fake gps)
        randomMapLayout = (RelativeLayout)view.findViewById(R.id.randomMapLayout);
        accuracyTextView = (TextView)view.findViewById(R.id.accuracyTextView);
        randomMapView = (MapView)view.findViewById(R.id.randomMap);
        // MapView needs the saved state passed to onCreate before getMap can be used.
        randomMapView.onCreate(savedInstanceState);
        // getMap() can return null before the map is ready; initialize() checks for that, and so
        // do the calls right after this line.
        randomMap = randomMapView.getMap();
        if (randomMap != null) {
            randomMap.setIndoorEnabled(false);
            randomMap.setOnMapClickListener(this);


            // Hide compass and location button; enable gestures and zoom controls.
            UiSettings uiSettings = randomMap.getUiSettings();
            uiSettings.setCompassEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setAllGesturesEnabled(true);
            uiSettings.setZoomControlsEnabled(true);
        }

        // The manager reports finished icons through onIconReady.
        iconManager = new IconManager(getActivity());
        iconManager.setListener(this);

        // Start button to play the game.
        gameButton = (Button) view.findViewById(R.id.gameButton);
        gameButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (InfoHelper.getGameMode(getActivity()).contentEquals("public_extra")) {
                    // The simple map path only ends selection; it does no accuracy check and does
                    // not call updateNow.
                    if (simpleMapCheckBox.isChecked()) {
                        getGameService().isSelectingMap = false;
                        gameButton.setEnabled(false);
                    }
                    else if(randomMapCheckBox.isChecked()) {
                        // With fake GPS on, accuracy is forced to count as good; otherwise an
                        // accuracy of 30.0 is above 25 and opens the dialog, while 12.0 passes on.
                        if (getGameService().fakeLatLngEnabled) {
                            getGameService().fakeAccuracy = true;
                        } else {
                            if (getGameService().locationManager.getGpsAccuracy() > 25.0f) {
                                confirmAlert(getString(R.string.mapsettings_title_dialoggps),
                                        getString(R.string.mapsettings_text_dialoggps));
                                // Returning keeps isSelectingMap set and the button enabled, so
                                // only the dialog's Yes button can finish the start from here.
                                return;
                            }
                        }
                        getGameService().isSelectingMap = false;
                        // Disabling the button stops a second tap from starting the game again.
                        gameButton.setEnabled(false);

                        getGameService().updateNow();
                    }

                }
                else {
                    // Outside "public_extra" mode the button always takes this path, which has the
                    // same accuracy check as the random map path.
                    if (getGameService().fakeLatLngEnabled) {
                        getGameService().fakeAccuracy = true;
                    } else {
                        // Ask the user before playing if the GPS accuracy is not good.
                        if (getGameService().locationManager.getGpsAccuracy() > 25.0f) {
                            confirmAlert(getString(R.string.mapsettings_title_dialoggps),
                                    getString(R.string.mapsettings_text_dialoggps));
                            return;
                        }
                    }

                    getGameService().isSelectingMap = false;
                    gameButton.setEnabled(false);

                    // Update immediately.
                    getGameService().updateNow();
                }
            }
        });

        return view;
    }

    /**
     * The progress dialog and adapter need the activity, so they are built here; once the spinner
     * has its adapter, selections can reach the listener.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressDialog = new ProgressDialog(this.getActivity());
        gameMapsAdapter = new SpinnerAdapter(this.getActivity(),R.layout.custom_spinner);
        spinnerCity.setAdapter(gameMapsAdapter);

    }

    public void onResume() {
        super.onResume();
        randomMapView.onResume();

    }

    public void onPause() {
        super.onPause();
        // MapView does not follow the fragment lifecycle by itself, so each step is passed on to
        // it.
        randomMapView.onPause();

    }

    public void onDestroy() {
        // The map view is destroyed before the fragment's own teardown runs.
        randomMapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Sends the map list request and returns at once; the reply arrives at onTaskCompleted or
     * onTaskError.
     */
    private void getGameMaps() {

        // Before the first fix there is no location, and the request goes without one.
        Location location = getGameService().locationManager.getLocation();
        MapObjectLocation position = location == null ? null
                : new MapObjectLocation(location.getLatitude(), location.getLongitude());
        GameMapsRequest mapsRequest;
        // The request is identified by the user profile id while the API client is connected, and
        // by the phone's device id otherwise.
        if (((GameActivity)getActivity()).getApiClient() != null &&
                ((GameActivity)getActivity()).getApiClient().isConnected()) {
            mapsRequest = new GameMapsRequest(((GameActivity) getActivity()).getUserProfile().getId(),
                    position);
        }
        else {
            mapsRequest = new GameMapsRequest(getGameService().getPhoneDeviceId(),
                    position);
        }

        // HttpTask sends the request to the public URL and shows progressDialog with the map task
        // message.
        new HttpTask(getActivity(),this,InfoHelper.getPublicUrl(getActivity()),progressDialog,
                getString(R.string.mapsettings_text_mapstask))
                .execute(mapsRequest);

    }

    /**
     * Gives the map read in onCreateView, which can be null.
     */
    public GoogleMap getRandomMap(){
        return this.randomMap;
    }

    /**
     * Initializes the map: moves the camera to the current location and
     * places the user marker.
     *
     */
    private void initialize() {

       // Called on service connect and on each client state event until it succeeds; each early
       // return leaves initialized false, so the next event tries again.
       Log.d("Map", "Initialize");

        // Do not initialize the map if the map is not available yet.
        if (randomMapView.getMap() == null) return;
        if (getRandomMap() == null) return;

        // Get course location which is used as initial location.
        Location location = getGameService().locationManager.getCourseLocation();
        // No course location means no fix yet, so setup waits for a later event.
        if (location == null) return;

        // Move camera to the current location.
        getRandomMap().animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition
                .fromLatLngZoom(

                        new LatLng(location.getLatitude(), location.getLongitude()),
                        15f)));
        // With no point given, userMovement places the marker and circle at the course location.
        userMovement(null, null);
        // Mark as initialized.
        initialized = true;
    }

    /**
     * Updates the user icon and position on the map.
     *
     * @param clientState
     */
    private void userMovement(GbClientState clientState, LatLng latLng) {
        // A tapped point takes precedence; otherwise the course location is used, and with neither
        // there is nothing to draw.
        LatLng latlng;
        if (latLng == null) {
            Location userLocation = getGameService().locationManager.getCourseLocation();
            if (userLocation == null)
                return;
            latlng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
        }
        else latlng = latLng;

        // The icon is used only when the marker is first created.
        BitmapDescriptor icon = BitmapDescriptorFactory
                .fromResource(R.drawable.mapmarker);


        // An existing marker is moved instead of adding another one, so repeated updates keep a
        // single marker.
        if (userMarker != null) {

            userMarker.setPosition(latlng);
            boolean isVisible = userMarker.isVisible();
            Log.d("RandomMap","Marker changed. Visible: " + isVisible);
        }
        else {

            MarkerOptions marker = new MarkerOptions()
            .title(null).snippet(null)
            .position(latlng)
            .icon(icon);

            userMarker = getRandomMap().addMarker(marker);
            Log.d("RandomMap","Marker added.");
        }

        if (userCircle != null) {
            userCircle.setCenter(latlng);
        }
        else {
            // The radius is in metres; a z-index of 1 draws the ring above overlays left at the
            // default of 0.
            CircleOptions circle = new CircleOptions()
            .center(latlng)
            .strokeColor(Color.RED)
            .strokeWidth(2)
            .radius(350)
            .zIndex(1.0f);
            userCircle = getRandomMap().addCircle(circle);
        }


    }

    /**
     * Runs on each client state update from the service, and once the map is set up it skips
     * initialize.
     */
    @Override
    public void onClientStateEvent(GbClientState clientState) {

        Log.d("RandomMap",Float.toString(getGameService().locationManager.getGpsAccuracy()));
        if (!initialized){
            initialize();
        }

        // Update accuracy text.
        if (getGameService().locationManager.getGpsAccuracy() > 25.0f) {
            // For example, 31.5 gives the accuracy label, then "31.5", then the metres label, in
            // the colour for readings above 25.
            accuracyTextView.setText(getString(R.string.mapsettings_text_accuracy) + " " +
                    Float.toString(getGameService().locationManager.getGpsAccuracy()) + " " + getString(R.string.mapsettings_text_accuracymetres) );
            accuracyTextView.setTextColor(Color.parseColor("#F21616"));
        }
        else {
            accuracyTextView.setText(getString(R.string.mapsettings_text_accuracy) + " " +
                    Float.toString(getGameService().locationManager.getGpsAccuracy()) + " " + getString(R.string.mapsettings_text_accuracymetres));
            accuracyTextView.setTextColor(Color.parseColor("#20E320"));
        }

        // Update the map if we are not using fake gps.
        if (!getGameService().fakeLatLngEnabled) {
            // With fake GPS on, the marker stays where the last map tap placed it.
            userMovement(clientState, null);
        }
    }

    /**
     * Turns fake GPS on at every connect, so map taps are accepted and client state events no
     * longer move the marker; it then tries to set up the map.
     */
    @Override
    public void onGameServiceConnected(GameService gameService) {
        // Ensure that we have enabled faker gps.
        getGameService().fakeLatLngEnabled = true;

        initialize();
    }

    @Override
    public void onGameServiceDisconnected(GameService gameService) {

    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps do nothing unless fake GPS is on; otherwise the marker moves to the tap and the
        // service's fakeLatLng takes that point.
        if (getGameService().fakeLatLngEnabled) {
            // Move the user marker to the clicked position.
            userMovement(getGameService().getClientState(),latLng);

            // Update fake gps value.
            getGameService().fakeLatLng = latLng;
        }
    }

    @Override
    public void onIconReady(String mImage, Bitmap bitmap) {

        GbClientState clientState = getGameService().getClientState();
        if (clientState.getPlayerImage() != null &&
                clientState.getPlayerImage().equals(mImage)) {
            if (userMarker != null) {
            }
        }
    }

    /**
     * Shows the dialog with questions "Do you want to play using this gps accuracy".
     * If user selects "Yes" we activate play without a good gps signal.
     *
     * @param title
     * @param message
     */
    private void confirmAlert(String title, String message) {
        // Yes ends selection with fakeAccuracy set and disables the start button; No has no
        // listener and only closes the dialog, so the button stays enabled.
        android.app.AlertDialog.Builder bld = new AlertDialog.Builder(this.getActivity());
        bld.setTitle(title);
        bld.setMessage(message);
        bld.setPositiveButton(R.string.mapsettings_text_dialogyes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Update game as there is not a good gps signal.
                        getGameService().isSelectingMap = false;
                        getGameService().fakeAccuracy = true;
                        gameButton.setEnabled(false);
                    }
                });
        bld.setNegativeButton(R.string.mapsettings_text_dialogno, null);
        bld.create().show();
    }

    /**
     * A null list leaves the current entries in place; otherwise the adapter is emptied, and null
     * or already present maps are skipped.
     */
    public void updateGameMaps(ArrayList<com.jalvenex.gamelibrary.connection.model.GameMap> gameMaps) {


        if(gameMaps != null) {
            gameMapsAdapter.clear();
            gameMapsAdapter.notifyDataSetChanged();
            for (com.jalvenex.gamelibrary.connection.model.GameMap gameMap : gameMaps) {
                if (gameMap != null) {
                    if (!gameMapsAdapter.contains(gameMap)) {
                        // addGameMap inserts at the front, so a server list of A, B, C is shown as
                        // C, B, A.
                        gameMapsAdapter.addGameMap(gameMap);
                    }
                }
            }

        }
        gameMapsAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps its own LinkedList and overrides count, item, id and clear, so the spinner reads only
     * that list and not the ArrayAdapter's storage.
     */
    public class SpinnerAdapter extends ArrayAdapter<com.jalvenex.gamelibrary.connection.model.GameMap> {

        private LinkedList<com.jalvenex.gamelibrary.connection.model.GameMap> gameMaps;
        private Context context;

        public SpinnerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.gameMaps = new LinkedList<com.jalvenex.gamelibrary.connection.model.GameMap>();
            this.context = context;
        }

        public boolean contains(com.jalvenex.gamelibrary.connection.model.GameMap gm){
            // Duplicates are found with GameMap's equals.
            return gameMaps.contains(gm);
        }

        public int getCount(){
            return gameMaps.size();
        }

        public com.jalvenex.gamelibrary.connection.model.GameMap getItem(int i){
            return gameMaps.get(i);
        }

        public long getItemId(int i){
            // The position is used as the row id.
            return i;
        }

        public void clear(){
            gameMaps.clear();
        }

        public void addGameMap(com.jalvenex.gamelibrary.connection.model.GameMap gRecord ){
            gameMaps.addFirst(gRecord);
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }


        /**
         * Inflates a new row on each call, ignoring convertView, and fills it with the city name
         * and map name at that position.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View spinnerView = inflater.inflate(R.layout.custom_spinner, parent, false);

            ImageView view = (ImageView)spinnerView.findViewById(R.id.cityImageView);

            TextView textView = (TextView)spinnerView.findViewById(R.id.cityNameTextView);
            textView.setText(gameMaps.get(position).getCityName());

            TextView mapTextView = (TextView)spinnerView.findViewById(R.id.mapNameTextView);
            mapTextView.setText(gameMaps.get(position).getMapName());

            return spinnerView;
        }
    }

    @Override
    public void onTaskCompleted(GsonMessage responseMessage) {

        // Only a GameMapsResponse updates the list; other message types are ignored.
        if(responseMessage instanceof GameMapsResponse) {

            GameMapsResponse gmapsRes = (GameMapsResponse) responseMessage;

            updateGameMaps(gmapsRes.getGameMapsList());
        }
    }

    @Override
    public void onTaskError(String result) {
        // The error text is shown as a long toast, and the current map list is left as it is.
        Toast.makeText(getActivity(), result,
                Toast.LENGTH_LONG).show();
    }


}
