/*
 * Drives the in-game map screen. It binds a Google MapView, then redraws map content and on-screen
 * controls each time the game service delivers a new client state. onClientStateEvent posts one
 * UI-thread pass that runs the update methods in a set order: UI, inventory, player circle,
 * markers, polygons, weapon, messages and shapes. The player-location and direction callbacks
 * separately move the player marker, range circles, target lines, crosshair and 3D camera. Several
 * HashMaps keyed by model objects hold the map items already drawn, so each pass can compare them
 * with the new state, update what exists and remove what has vanished. A tutorial queue of anchor
 * views and popup pages starts once the camera has first been fitted to the game area.
 */
package com.jalvenex.gamelibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.jalvenex.gamelibrary.camera.CameraIntentHandler;
import com.jalvenex.gamelibrary.connection.model.GameMessage;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.InventoryItem;
import com.jalvenex.gamelibrary.connection.model.MapObject;
import com.jalvenex.gamelibrary.connection.model.MapObjectId;
import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;
import com.jalvenex.gamelibrary.connection.model.MoShape;
import com.jalvenex.gamelibrary.connection.model.Shape;
import com.jalvenex.gamelibrary.connection.model.Weapon;
import com.jalvenex.gamelibrary.connection.model.resources.TextResource;
import com.jalvenex.gamelibrary.connection.model.resources.ViewResource;
import com.jalvenex.gamelibrary.controller.MockGPSProvider;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.model.TutorialObject;
import com.jalvenex.gamelibrary.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The fragment is its own listener for map clicks, marker clicks, preference changes, icon and
 * font loads, and game update and registration callbacks. The registrations are made in
 * onActivityCreated and onGameServiceConnected.
 */
public class MapFragment extends GameFragment
		implements ServiceConnection, SharedPreferences.OnSharedPreferenceChangeListener, GoogleMap.OnMapClickListener,
		GameService.OnGameUpdateListener, GameService.OnGameClientStateListener,
		IconManager.OnIconReadyListener, GoogleMap.OnMarkerClickListener, GameService.OnGameRegisterListener,
		FontManager.OnFontReadyListener {
	private MapView mapView;
	/**
	 * Obtained from mapView in onCreateView. onActivityCreated and setMode use it without a null
	 * check, which relies on Android running onCreateView before onActivityCreated.
	 */
	private GoogleMap map;
	/**
	 * Created lazily by the first onPlayerLocationEvent with a non-null location. Until then it is
	 * null, so onIconReady checks it before use.
	 */
	private Marker playerMarker;
	/**
	 * Created lazily with the player marker. updatePlayer only adjusts its radius and skips the
	 * update while it is still null.
	 */
	private Circle playerCircle;
	/**
	 * Created on the first location event that has a weapon. updateWeapon resizes it only once
	 * both it and the player marker exist.
	 */
	private Circle weaponCircle;
	private RelativeLayout topLayout;
	private IntentHandler intentHandler;
	private RelativeLayout bottomLayout;
	private RelativeLayout weaponEnergyLayout;
	private HorizontalScrollView inventoryScrollView;
	private LinearLayout inventoryLayout;
	private RelativeLayout gpsStatusLayout;
	private TextView gpsStatusTextView;
	private RelativeLayout dataConnectionStatusLayout;
	private TextView dataConnectionStatusTextView;
	private TextView textTime;
	private ProgressBar barGunEnergyLevel;
	private TextView textCharges;
	private RelativeLayout eventLayout;
	private TextView eventTextTextView;
	private ImageButton eventCloseButton;
	/**
	 * Built the first time an importance-0 message arrives and reused afterwards. Keeping the same
	 * instance lets handler.removeCallbacks cancel a pending hide before a new one is posted.
	 */
	private Runnable eventRunnable;
	private TileOverlay tileOverlay;
	/**
	 * Lookups go through MoShape equals and hashCode, so a state entry matches an already drawn
	 * polygon only when those agree.
	 */
	private HashMap<MoShape, Polygon> shapes = new HashMap<>();    // Shapes from the client state
    private HashMap<MoShape, Polygon> playerShapes = new HashMap<>();          // Drawn player shapes
	/**
	 * Changed only by onMarkerClick. Every click path leaves at most one entry in it, so at most
	 * one target line exists at a time.
	 */
	private HashMap<MapObject, MoShape> playerMoShapes = new HashMap<>();          // Player shape per targeted map object
	/**
	 * Holds one entry per located MapObject seen by updateMarkers. Objects of type groundoverlay
	 * get no marker, so their value here is null unless an earlier pass gave them one.
	 */
	private HashMap<MapObject, Marker> markers = new HashMap<>();
	private HashMap<Shape, Polygon> polygons = new HashMap<>();
	/**
	 * Parallel to markers. The value is null for ordinary marker objects, and updateMarkers
	 * removes the overlay when its object leaves the state.
	 */
	private HashMap<MapObject, GroundOverlay> groundoverlays = new HashMap<>();
	private LatLngBounds mapBounds;
	private GroundOverlay[] crossHair = new GroundOverlay[2]; // 0 red 1 black
	/**
	 * Set only by addCrossHair. Until it is true, the crossHair slots may be null, so updateWeapon
	 * skips resizing and onPlayerDirectionEvent builds the overlays first.
	 */
	private boolean crosshairInitialized = false;
	/**
	 * Index into crossHair of the overlay currently shown: 0 while targets are in range, 1
	 * otherwise.
	 */
	private int activeCrosshair = 0;
	private BitmapDescriptor crossRed;
	private BitmapDescriptor crossBlack;
	/**
	 * Last position reported by onPlayerDirectionEvent. onIconReady reuses it to rebuild the
	 * crosshair, and it is null before the first direction event.
	 */
	private LatLng crosshairLatLng;
	/**
	 * Stays false until updateInitialize fits the camera around a non-empty object list, so every
	 * state retries the fit until one succeeds. onUnregistered resets it.
	 */
	private boolean initialized = false;
	private ImageButton button2D3D;
	/**
	 * Camera tilt in degrees used by the 3D follow camera in onPlayerDirectionEvent.
	 */
	private float tilt = 60;
	/**
	 * Zoom restored when switching back to 2D. setMode overwrites it with the live zoom each time
	 * 3D is entered.
	 */
	private float zoomLevel2D = 20;
	/**
	 * The zoom buttons change only this value while in 3D. It takes effect on the next direction
	 * event, which re-aims the camera.
	 */
	private float zoomLevel3D = 18;

	// mode
	public static final int MODE_2D = 0;
	public static final int MODE_3D = 1;
	/**
	 * Starts in 2D. setMode changes it and also switches the map gestures to match.
	 */
	private int mode = MODE_2D;

	/**
	 * Set when a "qrcamera" action is opened. It holds the id of the object or item that triggered
	 * it, and being static it is readable without a fragment reference.
	 */
	public static String QId;

	// Userinterface
	private View activeView;
	private int activeViewVisibility = View.VISIBLE;
	private PopupWindow popupWindow;
	private Runnable popupRunnable;
	private PopupWindow tutorialWindow;
	/**
	 * Anchor views in the order they were queued. A view leaves the head of the queue when its
	 * last page is taken.
	 */
	private LinkedList<View> tutorialViews = new LinkedList<View>();
	/**
	 * Remaining tutorial pages for each anchor view. Pages are popped from the front of each list
	 * as the user presses Next.
	 */
	private HashMap<View,LinkedList<TutorialObject>> tutorialLayouts = new HashMap<View, LinkedList<TutorialObject>>();
	private boolean tutorialActivated = false;
	/**
	 * Toggled by tapping the GPS status text. When true, checkGpsStatus adds satellite count and
	 * update age to the label.
	 */
	private Boolean showExtraGpsInfo = false;
	/**
	 * Age in milliseconds of the last data update, computed in checkDataConnectionStatus.
	 */
	private long lastUpdateTime = 0;
	/**
	 * Name of the last font requested from the state. updateUi compares against it so a font is
	 * loaded once per change rather than every pass.
	 */
	private String font;

	// Buttons
	private ImageButton buttonChat;
	private ImageButton buttonInfo;
	private ImageButton buttonCenter;
	private ImageButton buttonShoot;
	private ImageButton buttonZoomPlus;
	private ImageButton buttonZoomMin;
	private ImageButton buttonQr;
	private RelativeLayout buttonSettings;

	/**
	 * Bound to the looper of the thread that constructs the fragment. The event and popup
	 * runnables posted here touch views, so that thread must be the UI thread.
	 */
	private Handler handler = new Handler();

	// IconManager
	private IconManager iconManager;

	/**
	 * View resources delivered with messages. openViewResource searches them by id before asking
	 * the client state.
	 */
	private ArrayList<ViewResource> viewResources = new ArrayList<>();
	/**
	 * Every message already handled. The state resends its full list each time, and contains,
	 * which uses equals, filters out those already seen.
	 */
	private ArrayList<GameMessage> messages = new ArrayList<>();

	private MockGPSProvider mockGpsProvider;

	/**
	 * -1 until the game music has been started once. It is then set to 1 and never reset here, so
	 * the music starts at most once per fragment.
	 */
	private int gameStateId = -1;
	/**
	 * True once the outage alert has been raised for the current bad period. It is cleared only
	 * when an update again arrives within 15 seconds.
	 */
	private Boolean badDataShown = false;
	/**
	 * True while the outage dialog is open, so a second dialog is never stacked on the first. The
	 * OK button clears it.
	 */
	private Boolean badDataMessageShowing = false;

	// Music
	private MediaPlayer player;

	// Font
	private FontManager fontManager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs after onCreateView has obtained map. It hooks the custom info windows and click
		// listeners and turns off indoor maps and 3D buildings.
		map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		map.setIndoorEnabled(false);
		map.setOnMapClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setBuildingsEnabled(false);

		// Set UI
		UiSettings uiSettings = map.getUiSettings();
		// The built-in compass, location and zoom controls are off; the fragment's own zoom and
		// centre buttons take their place.
		uiSettings.setCompassEnabled(false);
		uiSettings.setMyLocationButtonEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setAllGesturesEnabled(true);

		// Icon manager
		iconManager = new IconManager(getActivity());
		iconManager.setListener(this);

		// Set listeners
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Lets a switch of the "tutorialActive" preference restart the tutorial. onDestroy
		// unregisters it.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Enables all gestures and animates the camera to bearing 0, tilt 0 and the default 2D
		// zoom of 20.
		setMode(MODE_2D);

		// A shared instance. The registration delivers loaded fonts to onFontReady and is undone
		// in onDestroy.
		fontManager = FontManager.getInstance(getActivity());
		fontManager.registerListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		try {
			// Prepares the Maps factories such as CameraUpdateFactory and BitmapDescriptorFactory
			// before anything below uses them. A failure is ignored.
			MapsInitializer.initialize(getActivity());
		} catch (Exception e) {
		}

		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_map, parent, false);
		
		topLayout = (RelativeLayout) view.findViewById(R.id.layoutTop);
		bottomLayout = (RelativeLayout) view.findViewById(R.id.layoutBottom);
		weaponEnergyLayout = (RelativeLayout) view.findViewById(R.id.energyLevelLayout);
		inventoryScrollView = (HorizontalScrollView) view.findViewById(R.id.inventoryScrollView);
		inventoryLayout = (LinearLayout) view.findViewById(R.id.inventory);
		gpsStatusLayout = (RelativeLayout) view.findViewById(R.id.gpsStatusLayout);
		gpsStatusTextView = (TextView) view.findViewById(R.id.gpsStatusTextView);
        // Redraws the label at once instead of waiting for the next status update.
        gpsStatusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExtraGpsInfo = !showExtraGpsInfo;
                checkGpsStatus();

                // Open the preferences when the extra info is hidden again
                if (!showExtraGpsInfo) {
                    // The tap that hides the extra info again also opens the preferences screen,
                    // so every second tap leads there.
                    Intent intent = new Intent(getActivity(), GamePreferenceActivity.class);
                    startActivity(intent);
                }
            }
        });
		dataConnectionStatusLayout = (RelativeLayout) view.findViewById(R.id.dataConnectionStatusLayout);
		dataConnectionStatusTextView = (TextView) view.findViewById(R.id.dataConnectionStatusTextView);
		textTime = (TextView) view.findViewById(R.id.textTime);
		textCharges = (TextView) view.findViewById(R.id.textCharges);
		barGunEnergyLevel = (ProgressBar) view.findViewById(R.id.barGunEnergyLevel);
		// A maximum of 100 matches the percentage updateWeapon writes into the bar.
		barGunEnergyLevel.setMax(100);
		eventLayout = (RelativeLayout) view.findViewById(R.id.layoutEvent);
		// The event banner stays hidden until a message with importance 0 arrives.
		eventLayout.setVisibility(View.GONE);
		eventTextTextView = (TextView) eventLayout.findViewById(R.id.eventTextTextView);
		eventCloseButton = (ImageButton) eventLayout.findViewById(R.id.eventCloseButton);
		eventCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideEventLayout();
			}
		});

        buttonShoot = (ImageButton) view.findViewById(R.id.buttonShoot);
        buttonShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each control shows a short help popup on every press; showPopupWindow dismisses
                // it after two seconds.
                showPopupWindow(v, "Shoot things.", true);

                // On click, shoot
                GameService g = getGameService();
                // getGameService may return null, for example before the service is bound; the
                // shot is then skipped.
                if (g != null) {
                    g.shoot();
                }
            }
        });
        
        button2D3D = (ImageButton) view.findViewById(R.id.button2D3D);
        button2D3D.setImageResource(R.drawable.perspective_3d);
        button2D3D.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v, "Switch between 2D and 3D map mode.", true);

                // Switch only when 3D is enabled
                GbClientState c = getGameService().getClientState();
                // The toggle only acts when the state allows 3D. The button image shows the mode
                // the next tap will switch to.
                if (c != null) {
                    if (c.isMode3DEnabled()) {
                        int mode = getMode();
                        if (mode == MODE_2D) {
                            setMode(MODE_3D);
                            button2D3D.setImageResource(R.drawable.perspective_2d);
                        } else {
                            setMode(MODE_2D);
                            button2D3D.setImageResource(R.drawable.perspective_3d);
                        }
                    }
                }
            }
        });

		buttonZoomMin = (ImageButton) view.findViewById(R.id.buttonZoomMin);
		buttonZoomMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow(v, "Zoom the map out.", true);

				// In 3D the camera is re-aimed on each direction event using zoomLevel3D, so this
				// button only changes that field and the new zoom appears with the next event.
				if (getMode() == MODE_3D) {
					if (zoomLevel3D >=getGameService().getClientState().getMinZoomLevel()){
						zoomLevel3D--;
					}

				}
				else {
					// In 2D the map zooms directly; the state's zoom limits are not checked on
					// this path.
					map.animateCamera(CameraUpdateFactory.zoomOut());
				}
			}
		});

		buttonZoomPlus = (ImageButton) view.findViewById(R.id.buttonZoomPlus);
		buttonZoomPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupWindow(v, "Zoom the map in.", true);

				if (getMode() == MODE_3D){
					if (zoomLevel3D <=getGameService().getClientState().getMaxZoomLevel()) {
						zoomLevel3D++;
					}
				}
				else {
					map.animateCamera(CameraUpdateFactory.zoomIn());
				}
			}
		});

		buttonChat = (ImageButton) view.findViewById(R.id.buttonImgChat);
		buttonChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                showPopupWindow(v, "Log of events.", true);

				// Restores the normal chat icon that newMessageAvailable swapped for the unread
				// one.
				buttonChat.setImageDrawable(getResources().getDrawable(R.drawable.chat));

				// Switches screens through the activity's static instance rather than through
				// getActivity.
				GameMapActivity.ActivityInstance.changeFragment(GameMapActivity.chatFragment);
			}
		});

        buttonInfo = (ImageButton) view.findViewById(R.id.buttonImgInfo);
        // findViewById returns null when the inflated layout lacks this id, so the listener is
        // attached only when the button exists.
        if (buttonInfo != null) {
            buttonInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ManualDialog dialog = new ManualDialog(mapView.getContext());
                    dialog.show();
                }
            });
        }

        buttonCenter = (ImageButton) view.findViewById(R.id.buttonImgCenter);
        if (buttonCenter != null) {
            buttonCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Centering is limited to 2D, because in 3D the direction events already keep
                    // the camera on the player.
                    if (getMode() != MODE_3D) {
                        Location curLoc = getGameService().locationManager.getLocation();

                        try {
                            LatLng curLatLng;

                            // Falls back to the last known location. If that is null as well, the
                            // exception is caught and the camera stays where it is.
                            if (curLoc == null) {
                                curLoc = getGameService().locationManager.getLastLocation();
                                curLatLng = new LatLng(curLoc.getLatitude(), curLoc.getLongitude());
                            } else {
                                curLatLng = new LatLng(curLoc.getLatitude(), curLoc.getLongitude());
                            }
                            // Centres on the player at zoom 17, facing north with no tilt.
                            map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(curLatLng, 17f, 0f, 0f)));
                        } catch (Exception e){
						}
                    }
                }
            });
		}
						
		mapView = (MapView) view.findViewById(R.id.map);
		// MapView needs the host lifecycle forwarded to it; onCreate is called here and onResume,
		// onPause and onDestroy below.
		mapView.onCreate(savedInstanceState);
		// The map is fetched synchronously here and used straight away by onActivityCreated.
		map = mapView.getMap();

		Log.v("FRAGMENT", "MAPFRAGMENT CREATE VIEW");

		// Create crosshair
		crossBlack = this.loadBitmapDescriptor(null, R.drawable.crosshair_black);
		// Both crosshair descriptors pass a null filename, so loadBitmapDescriptor never touches
		// iconManager, which is still null at this point, and uses the bundled drawables.
		crossRed = this.loadBitmapDescriptor(null, R.drawable.crosshair_red);

        // The timer starts in the bundled asset font; onFontReady replaces it when the state names
        // another font.
        Typeface font = Typeface.createFromAsset(mapView.getContext().getAssets(), "cfont.ttf");
        textTime.setTypeface(font);

		return view;
	}

	public void showSettings(){
		Intent intent = new Intent(getActivity(), GameSettingsActivity.class);
		startActivity(intent);
	}

	public void onResume() {
		super.onResume();
		// Forwarded so the map resumes rendering along with the fragment.
		mapView.onResume();
	}

	public void onPause() {
		// Forwarded so the map stops rendering while the fragment is paused.
		super.onPause();
		mapView.onPause();
	}

	public GoogleMap getMap() {
		return map;
	}

	// Resources callback
	@Override
	public void onIconReady(String name, Bitmap icon) {
		// Called when the icon manager reports a loaded icon. The name is matched against the
		// player image, the weapon images and every marker's icon, and each match gets the new
		// bitmap. Any exception, such as the game service not being bound yet, is swallowed.
		try{

			GbClientState clientState = getGameService().getClientState();

			// Check player image
			if (clientState.getPlayerImage() != null && clientState.getPlayerImage().equals(name)) {
				if (playerMarker != null) {
					playerMarker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
					// Anchor (0.5, 1) pins the bottom centre of the image to the location.
					playerMarker.setAnchor(0.5f, 1);
					playerMarker.setVisible(true);
				}
			}

			// Check weapon images
			Weapon weapon = clientState.getWeapon();
			if (weapon != null) {

				// Check shoot button image
				if (weapon.getButtonImage() != null && weapon.getButtonImage().equals(name)) {
					buttonShoot.setImageBitmap(icon);
					buttonShoot.setVisibility(View.VISIBLE);
				}

				// Check shoot images
				if (weapon.getDisabledImage() != null && weapon.getDisabledImage().equals(name)) {
					// The disabled and enabled images both rebuild the two crosshair overlays at
					// the last known crosshair position.
					addCrossHair(clientState, crosshairLatLng);
				}
				if (weapon.getEnabledImage() != null && weapon.getEnabledImage().equals(name)) {
					addCrossHair(clientState, crosshairLatLng);
				}
			}

			for (Map.Entry<MapObject, Marker> e: markers.entrySet()) {
				String n = e.getKey().getIcon();
				Marker marker = e.getValue();

				if (n != null && n.equals(name)) {
					// A null bitmap puts the default map pin in place of the custom icon.
					if (icon != null){
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
						marker.setAnchor(0.5f, 1);
						// The info window anchor at the top centre makes the window open above the
						// icon.
						marker.setInfoWindowAnchor(0.5f, 0);
					}
					else {
						marker.setIcon(BitmapDescriptorFactory.defaultMarker());
						marker.setAnchor(0.5f, 1);
						marker.setInfoWindowAnchor(0.5f, 0);
					}
				}
			}
		} catch (Exception e){
		}
	}

	@Override
	public void onDestroy() {
		SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getActivity());
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		// The game music ends with the map.
		if (player != null) {
			// The game music is released here, and only here, so it keeps playing while the
			// fragment is merely stopped.
			player.release();
		}
		// Tears down the map's resources last, after the preference listener and the music player.
		mapView.onDestroy();
		fontManager.unregisterListener(this);
		super.onDestroy();
	}

	// Lifecycle
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Cancels the pending timed hides so they do not run while the fragment is stopped. The
		// banner and popup stay in whatever state they were in.
		if (eventRunnable != null) {
			handler.removeCallbacks(eventRunnable);
		}
		if (popupRunnable!= null) {
			handler.removeCallbacks(popupRunnable);
		}
	}

	// OnSharedPreference
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Tutorial
		if (key.equals("tutorialActive")) {
			// Only a switch to true starts the tutorial, and only when none is running. A switch
			// to false, including the one the tutorial writes when it ends, is ignored.
			if (sharedPreferences.getBoolean("tutorialActive",true)) {
				if (!tutorialActivated) {
					startTutorial();
				}
			}
		}
	}

	// OnMapClick listener event
	@Override
	public void onMapClick(LatLng latlng) {
		try {
			// A map tap hands the tapped point to the service as a mock location. Any failure is
			// ignored.
			GameService g = getGameService();
			if (g != null) {
				g.setMockLocation(latlng);
			}
		} catch (Exception e) {
		}
	}

	// OnGameServiceConnected listener
	@Override
	public void onGameServiceConnected(GameService gameService) {
		// Subscribes to state and registration callbacks. onGameServiceDisconnected removes both
		// subscriptions again.
		gameService.registerOnGameUpdateListener(this);
		gameService.registerOnGameRegisterListener(this);
	}

	@Override
	public void onGameServiceDisconnected(GameService gameService) {
		gameService.unregisterOnGameUpdateListener(this);
		gameService.unregisterOnGameRegisterListener(this);
	}

	// OnClientStateEvent listener
    @Override
    public void onClientStateEvent(final GbClientState clientState) {
        // Build mapobject hash map
        Log.v("STATE", "UPDATE");
        // Builds the id-to-object map read by updateShapes and updatePlayerShapes. It runs before
        // the UI pass is posted, so that pass sees it.
        clientState.buildMapObjectsHashMap();

        final GbClientState cState = clientState;

        // Map and view objects must be changed on the UI thread. This callback may run elsewhere,
        // so all drawing, and the camera fitting, is posted there.
        GameActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first-time camera fit runs before the other updates and repeats on each
                // state until it succeeds.
                if (!initialized) {
                    updateInitialize(cState);
                }
                updateUi(cState);
                updateInventory(cState);
                updatePlayer(cState);
                updateMarkers(cState);
                updatePolygons(cState);
                updateWeapon(cState);
                // While the activity is signing in, messages are neither shown nor recorded. They
                // are handled in a later state if the state still carries them.
                if (!((GameActivity) getActivity()).mSigningIn ){
					updateMessages(cState);
				}
                updateShapes(cState);
            }
        });

		// Starts looping music on the first state whose passed time is positive. gameStateId is
		// set before the attempt, so a failure to create the player is not retried.
		if (gameStateId == -1 && clientState.getTimePassed() > 0){
			gameStateId = 1;
			try {
				player = MediaPlayer.create(mapView.getContext(), R.raw.music);
				player.setLooping(true);
				player.setVolume(100, 100);
				player.start();
			} catch (Exception ex) {
			}
		}

		// Load player image
        try {
            // Asks the icon manager for the player image on every state; any exception is ignored.
            iconManager.loadIcon(clientState.getPlayerImage());
        } catch (Exception e) {
        }
    }

    private void checkGpsStatus() {
		try {
			// Turns the accuracy value into a score and a border colour. Below 20 is high, below
			// 50 is average, anything else is low. For example, an accuracy of 25 gives score "7"
			// with the average border, and 150 gives "1" with the low border.
			float gpsAcc = getGameService().locationManager.getGpsAccuracy();

			String locStr = "LOC";
			// Provider codes 2 and 3 get their own prefixes; every other code shows "LOC".
			if (getGameService().locationManager.getGps() == 2) {
				locStr = "GPS";
			}
			if (getGameService().locationManager.getGps() == 3) {
				locStr = "NME";
			}

			String rateStr;
			if (gpsAcc < 10) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_high);
				rateStr = "10";
			} else if (gpsAcc < 15) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_high);
				rateStr = "9";
			} else if (gpsAcc < 20) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_high);
				rateStr = "8";
			} else if (gpsAcc < 30) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_average);
				rateStr = "7";
			} else if (gpsAcc < 50) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_average);
				rateStr = "6";
			} else if (gpsAcc < 75) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_average);
				rateStr = "5";
			} else if (gpsAcc < 100) {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_low);
				rateStr = "4";
			} else {
				gpsStatusLayout.setBackgroundResource(R.drawable.border_small_low);
				rateStr = "1";
			}

            // The extended form, for example "GPS:7|8sat|3sec", appears only after the label has
            // been tapped. Otherwise it reads like "GPS:7".
            if (showExtraGpsInfo) {
                gpsStatusTextView.setText(locStr + ":" + rateStr + "|" + getGameService().locationManager.getGpsSatelliteCount() + "sat|" + getGameService().locationManager.getTimeSinceUpdate() + "sec");
            } else {
                gpsStatusTextView.setText(locStr + ":" + rateStr);
            }
		} catch (Exception e) {
		}
	}

	/**
	 * Minute component the timer last showed. The starting value -1 makes the first update record
	 * a minute without beeping.
	 */
	private long lastMinute = -1;

	private void checkDataConnectionStatus(Long updateTime) {
		// updateTime is a millisecond timestamp on the same clock as System.currentTimeMillis, so
		// the difference is the age of the last update.
		long currentTime = System.currentTimeMillis();
		lastUpdateTime = currentTime - updateTime;

		// An age under 15 s is green and clears the alert flag, an age under 60 s is average, and
		// 60 s or more is low. For example, an update 70 s old gives the low border and one alert
		// per outage.
		if (lastUpdateTime < 15 * 1000) {
			dataConnectionStatusLayout.setBackgroundResource(R.drawable.border_small_high);
			badDataShown = false;
		} else if (lastUpdateTime < 60 * 1000) {
			dataConnectionStatusLayout.setBackgroundResource(R.drawable.border_small_average);
		} else {
			dataConnectionStatusLayout.setBackgroundResource(R.drawable.border_small_low);

			// Together the two flags allow one alert per outage and never two dialogs at once.
			if (!badDataShown) {
				badDataShown = true;

				// Show alert
				if (!badDataMessageShowing) {
					badDataMessageShowing = true;
					// The dialog cannot be cancelled by back or an outside tap, so only OK closes
					// it and clears badDataMessageShowing.
					AlertDialog.Builder builder = new AlertDialog.Builder(mapView.getContext());
					builder.setMessage("The data connection is not working properly. Please check your internet settings. At the moment you cannot play the game until the 'Data' icon turns green again.")
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									badDataMessageShowing = false;
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	private void updatePlayer(GbClientState clientState) {
		// Only the radius is synced here; onPlayerLocationEvent moves the centre.
		if (playerCircle != null) {
			if (playerCircle.getRadius() != clientState.getActionCircleSize()) {
				playerCircle.setRadius(clientState.getActionCircleSize());
			}
		}
	}

	private void updateMessages(GbClientState clientState) {
		// The state carries the full message list, and only messages not yet in this.messages are
		// acted on. A message with a view registers its view resource. A message with importance 0
		// and no view shows the banner. All other messages are only recorded.
		try {
			ArrayList<GameMessage> list = clientState.getMessages();
            for (GameMessage message : list) {
                // Check if the message is new
                if (!this.messages.contains(message)) {
                    // Add the message
                    this.messages.add(message);

					// Check if we need to create the special view
					ViewResource v = message.getView();
					// A view resource is created only the first time it is seen. An equal resource
					// seen again replaces the stored instance without being created again.
					if (v != null) {
						if (viewResources.contains(v)) {
							viewResources.remove(v);
						} else {
							// Create the view resource
							v.create(getActivity(), getGameService(), getFragmentManager(), null);
						}

                        // Add to the list
                        viewResources.add(v);
                    }

                    // If importance is 0, show the event popup
                    else if (message.getImportance() == 0) {
                        // The hide runnable is created once and reused, so removeCallbacks can
                        // find it.
                        if (eventRunnable == null) {
                            eventRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    hideEventLayout();
                                }
                            };
                        }
                        // Cancelling the pending hide gives the newest message the full 5 seconds.
                        // For example, messages at t=0 s and t=3 s leave the banner up until t=8
                        // s.
                        handler.removeCallbacks(eventRunnable);

                        // Show the popup
                        eventTextTextView.setText(message.getText());
                        showEventLayout();
                        // The banner hides after 5000 ms unless a newer message restarts the
                        // timer.
                        handler.postDelayed(eventRunnable, 5000);
                    }
                }
            }
		} catch (Exception e) {
		}
	}

	private void showEventLayout() {
		try {
			Animation a = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_in_left);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The banner is made visible from the moment the slide-in begins.
					eventLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			eventLayout.startAnimation(a);
		} catch (Exception e) {
		}
	}

	private void hideEventLayout() {
		try {
			Animation a = AnimationUtils.loadAnimation(getActivity(), android.R.anim.slide_out_right);
			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE is set only when the slide-out ends, so the animation can play before
					// the layout disappears.
					eventLayout.setVisibility(View.GONE);
				}
			});
			eventLayout.startAnimation(a);
		} catch (Exception e) {
		}
	}

	private void updateInitialize(GbClientState clientState) {
		ArrayList<MapObject> mapObjects;

		// If the object list cannot be read, the method returns without marking the map
		// initialized, and the next state tries again.
		try {
			mapObjects = clientState.getMapObjects();
		} catch (Exception e) {
			return;
		}

		try {
			if (mapObjects.size() > 0) {
				// With two or more objects the camera fits their bounds; with exactly one it
				// centres on that object at the state's minimum zoom.
				if (mapObjects.size() > 1) {
					LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

                    for (MapObject mapObject : mapObjects) {
                        MapObjectLocation location = mapObject.getLocation();
                        if (location != null) {
                            // A null type counts as a non-player object and is included in the
                            // bounds.
                            if (mapObject.getType() == null || !mapObject.getType().equals("player")) {
                                boundsBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                            }
                        }
                    }

					mapBounds = boundsBuilder.build();
					// Padding is 10 px. If no object qualifies, building the bounds throws, and
					// the catch leaves initialized false so the next state retries.
					getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 10));
				} else {
					MapObject mapObject = mapObjects.get(0);

					getMap().animateCamera(
							CameraUpdateFactory.newCameraPosition(
								CameraPosition.fromLatLngZoom(mapObject.getLocation().getLatLng(), clientState.getMinZoomLevel())));
				}

				// The tutorial starts only after this first fit; startTutorial does nothing if it
				// is already running.
				startTutorial();
				initialized = true;
			}
		} catch (Exception e) {
		}
	}

	private void updateWeapon(GbClientState clientState) {
		try {
			Weapon weapon = clientState.getWeapon();
			// The weapon panel is shown while the state has a weapon and hidden otherwise. Charges
			// are cast to double before dividing: 3 of 10 gives 0.3 × 100 = 30, where integer
			// division would give 0.
			if (weapon != null) {
				if (weaponEnergyLayout.getVisibility() == View.GONE) {
					weaponEnergyLayout.setVisibility(View.VISIBLE);
				}

				// Update charges view
				barGunEnergyLevel.setProgress((int) (((double) weapon.getCharges() / (double) weapon.getMaxCharges()) * 100));
				textCharges.setText(Integer.toString(weapon.getCharges()) + "/" + Integer.toString(weapon.getMaxCharges()));

				// When the weapon cannot shoot, the bar hides but the charges text stays.
				if (weapon.isShootable()) {
					barGunEnergyLevel.setVisibility(View.VISIBLE);
				} else {
					barGunEnergyLevel.setVisibility(View.INVISIBLE);
				}

				// Update circle
				if (playerMarker != null && weaponCircle != null) {
					// The radius is written only when it differs, so unchanged states leave the
					// circle alone.
					if (weaponCircle.getRadius() != weapon.getMaxDistance()) {
						weaponCircle.setRadius(weapon.getMaxDistance());
					}
				}

				// Check crosshair
				if (crosshairInitialized) {
					// The overlay width is the impact diameter: a radius of 5 makes the crosshair
					// 10 wide in map units.
					crossHair[activeCrosshair].setDimensions(weapon.getImpactRadius() * 2);
				}
			} else {
				if (weaponEnergyLayout.getVisibility() == View.VISIBLE) {
					weaponEnergyLayout.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}
	}

	private void updateUi(GbClientState clientState) {
		try {
			// Check time
			if (clientState.isShowTime()) {
				// Shows the countdown while the state asks for it, and hides it otherwise.
				if (textTime.getVisibility() == View.GONE) {
					textTime.setVisibility(View.VISIBLE);
				}

				// check from the end of the round
				int timeLeft = clientState.getDuration() - clientState.getTimePassed();
				// The minute component within the hour. For example, 3725 s left gives 62 − 60 =
				// 2, and the text below becomes "01:02:05". A beep sounds whenever this component
				// changes, such as from 3720 s (1:02:00) to 3719 s (1:01:59).
				long minuteNr = TimeUnit.SECONDS.toMinutes(timeLeft) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(timeLeft));

				if (minuteNr != lastMinute) {
					try {
						// The first recorded minute is skipped so opening the map does not beep.
						if (lastMinute != -1) {
							MediaPlayer.create(mapView.getContext(), R.raw.beep).start();
						}
					} catch (Exception e) {
					}

					// Remember
					lastMinute = minuteNr;
				}

				String timeText = String.format("%02d:%02d:%02d",
						TimeUnit.SECONDS.toHours(timeLeft),
						TimeUnit.SECONDS.toMinutes(timeLeft) -
								TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(timeLeft)),
						TimeUnit.SECONDS.toSeconds(timeLeft) -
								TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(timeLeft))
				);

                GameService gs = getGameService();
                if (gs != null && gs.locationManager != null) {
                    gs.locationManager.getGpsAccuracy();
                }

                textTime.setText(timeText);
            } else {
                if (textTime.getVisibility() == View.VISIBLE) {
					textTime.setVisibility(View.GONE);
				}
			}

			// The tutorial flag and game mode decide whether the shoot button stays visible when
			// shooting is impossible.
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Weapon weapon = clientState.getWeapon();
			if (weapon != null) {
				// Check shoot button image.
				String shootButtonImage = weapon.getButtonImage();
				// A null image name falls back to the bundled button image. A named image that the
				// icon manager cannot return yet yields null, and the button is left unchanged
				// until onIconReady supplies it.
				Bitmap bitmap = loadBitmap(shootButtonImage, R.drawable.crosshair_button_black);
				if (bitmap != null) {
					buttonShoot.setImageBitmap(bitmap);
					buttonShoot.setVisibility(View.VISIBLE);
				}

				// When the weapon has no range or no charges, the button stays visible only if the
				// tutorial flag is off, the shooting resource is enabled and the game mode is
				// "public". The branch with no weapon below applies the same rule.
				if (weapon.getMaxDistance() == 0 || weapon.getCharges() == 0) {
					// Disable shooting if the tutorial is active
					if (!preferences.getBoolean("tutorialActive", false) && getResources().getBoolean(R.bool.shooting) && InfoHelper.getGameMode(getActivity()).equals("public")) {
						// Leave shoot button enabled
						buttonShoot.setVisibility(View.VISIBLE);
					} else {
						buttonShoot.setVisibility(View.GONE);
					}
				} else {
					buttonShoot.setVisibility(View.VISIBLE);
				}
			}else{
				if (!preferences.getBoolean("tutorialActive", false) && getResources().getBoolean(R.bool.shooting) && InfoHelper.getGameMode(getActivity()).equals("public")) {
					// Leave shoot button enabled
					buttonShoot.setVisibility(View.VISIBLE);
				} else {
					buttonShoot.setVisibility(View.GONE);
				}
			}

			// Check font resource
			String tmpFont = clientState.getFontName();
			// A null font name keeps the current font. A new name is loaded once and remembered in
			// font.
			if (tmpFont != null) {
				if (!tmpFont.equals(font)) {
					// Load the new one
					font = tmpFont;
					// A font available at once is applied directly through onFontReady with a null
					// name. Otherwise the font manager's own callback applies it later.
					Typeface t = fontManager.loadFont(font);
					if (t != null) {
						onFontReady(null, t);
					}
				}
			}

			// Check if 3D is enabled
			if (clientState.isMode3DEnabled()) {
				if (button2D3D.getVisibility() == View.GONE) {
					button2D3D.setVisibility(View.VISIBLE);
				}
			} else {
				if (button2D3D.getVisibility() == View.VISIBLE) {
					button2D3D.setVisibility(View.GONE);
				}

				// When the state disables 3D, a player already in 3D is forced back to 2D and the
				// button image is reset.
				if (getMode() == MODE_3D) {
					setMode(MODE_2D);
					button2D3D.setImageResource(R.drawable.perspective_3d);
				}
			}

			// Check GPS status
			if (getGameService().locationManager.getLocation() == null) {
				// This check runs after the 3D check, so a missing location hides the toggle for
				// this pass and forces 2D. The next pass with a location shows the toggle again if
				// 3D is enabled.
				if (button2D3D.getVisibility() == View.VISIBLE) {
					button2D3D.setVisibility(View.GONE);
				}

				if (getMode() == MODE_3D) {
					setMode(MODE_2D);
					button2D3D.setImageResource(R.drawable.perspective_3d);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Keeps one child view per inventory item, matched through the view tag and equals. New items
	 * are appended, and existing ones keep their position and get their text and icon refreshed.
	 */
	private void updateInventory(GbClientState clientState) {
		// Process the inventory
		try {
			// Every item in the client state must be added to the layout
			ArrayList<InventoryItem> inventoryItems = clientState.getInventory();
            for (final InventoryItem item : inventoryItems) {
                // Check if the item is already present
                LinearLayout itemView = null;
                // A linear search over the children for each item, so the cost grows as items ×
                // children.
                for (int i = 0; i < inventoryLayout.getChildCount(); i++) {
                    LinearLayout child = (LinearLayout) inventoryLayout.getChildAt(i);
                    if (item.equals(child.getTag())) {
                        itemView = child;
                        break;
                    }
                }

                // If not found, create a new view
                if (itemView == null) {
                    // Inflate new text view
						itemView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_inventory_item, null, false);
                    // Inflated with no parent, so the root's layout params are not applied and
                    // addView gives the default ones.
                    inventoryLayout.addView(itemView);
                }

                // Set the tag
                itemView.setTag(item);

                // Set click listener
                itemView.setOnClickListener(new View.OnClickListener() {
                    // The listener is replaced every pass, so it always refers to the latest item
                    // instance. An item without a resource id does nothing when tapped.
                    @Override
                    public void onClick(View v) {
                        String id = item.getResourceId();
                        if (id != null) {
                            openViewResource(id, item.getId());
                        }

                    }
                });

                // Update text and image
                ImageView image = (ImageView) itemView.findViewById(R.id.inventoryItemImageView);
                TextView text = (TextView) itemView.findViewById(R.id.inventoryItemTextView);
                // A null bitmap from the icon manager clears the image.
                image.setImageBitmap(iconManager.loadIcon(item.getIcon()));
                text.setText(item.getText());
            }

            // Check views to delete
            for (int i = inventoryLayout.getChildCount() - 1; i >= 0; i--) {
                // Children are visited from the end so that removing one never shifts a child
                // still to be checked. Going forwards, removing index 1 of 3 would skip the child
                // that moved into slot 1.
                LinearLayout child = (LinearLayout) inventoryLayout.getChildAt(i);

                // Check if the view exists in the client state
                Boolean isPresent = false;
                for (InventoryItem item : inventoryItems) {
                    if (item.equals(child.getTag())) {
                        isPresent = true;
                        break;
                    }
                }

                // Remove view when not found in client state
				if (!isPresent) {
					try {
						// A view is removed only when no item in the current state equals its tag.
						inventoryLayout.removeViewAt(i);
					} catch (Exception e) {
					}
				}

            }
        } catch (Exception e) {
        }
    }

    private void updateMarkers(GbClientState clientState) {
        try {
            // Starts with every object already on the map. Each located object in the state is
            // struck off, and whatever remains at the end has vanished from the state and gets its
            // marker or overlay removed. Objects without a location are never struck off, so their
            // markers are removed as well.
            ArrayList<MapObject> processedMarkers = new ArrayList<>();
            processedMarkers.addAll(markers.keySet());

            // Every map object in the client state, must be added to the map
            for (MapObject mapObject : clientState.getMapObjects()) {
                MapObjectLocation location = mapObject.getLocation();
                if (location != null) {
                    LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());

                    Marker marker = markers.get(mapObject);

                    // Ground overlay
                    GroundOverlay groundoverlay = groundoverlays.get(mapObject);

                    BitmapDescriptor icon = null;

                    // A null bitmap, not yet loaded or missing, leaves icon null, and each branch
                    // below handles that case separately.
                    Bitmap bitmap = iconManager.loadIcon(mapObject.getIcon());
                    if (bitmap != null) {
                        icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                    }

                    // Get title and description
                    String title = null;
                    String description = mapObject.getDescription();
                    String resourceId = mapObject.getResourceId();
                    if (resourceId != null) {
                        // A resource id of the form "#name" replaces the description with the text
                        // of resource "name" of type 2. A bare "#" gives an empty name and is
                        // skipped.
                        if (resourceId.startsWith("#")) {
							String id = resourceId.substring(1, resourceId.length());
                            if (id.length() > 0) {
								TextResource r = (TextResource)clientState.getResource(id, 2);
								if (r != null) {
									description = r.getText();
                                }
                            }
                        }
                    }

                    // A title is set only with a description, so objects without one keep both
                    // fields null and get no custom info window.
                    if (description != null) {
                        title = mapObject.getName();
                    }

                    // Check for ground overlay
                    if (mapObject.getType() != null && mapObject.getType().equals("groundoverlay")) {

                        // Check for availble overlay
                        if (groundoverlay != null) {
                            // Update the position
                            groundoverlay.setPosition(latlng);

                            if (icon != null) {
                                groundoverlay.setImage(icon);
                            }
                        } else {
                            // A new overlay is centred on the object and sized 20 by 20 in map
                            // units.
                            GroundOverlayOptions mapOverlay = new GroundOverlayOptions()
                                    .image(icon)
                                    .anchor(0.5f, 0.5f)
                                    .position(latlng, 20f, 20f);

                            groundoverlay = getMap().addGroundOverlay(mapOverlay);
                        }
                    } else {
                        // Check if the marker is available
                        if (marker != null) {
                            // Whether the window was open is read before the changes, because an
                            // open info window shows a snapshot and must be reopened with
                            // showInfoWindow to display new text.
                            boolean infoWindowShown = marker.isInfoWindowShown();
                            marker.isVisible();
                            // Existing markers are made visible on every pass, including one
                            // created hidden because its icon had not loaded.
                            marker.setVisible(true);

                            // Update the position
                            marker.setPosition(latlng);

                            if (icon != null) {
                                marker.setIcon(icon);
                                marker.setAnchor(0.5f, 1);
                                marker.setInfoWindowAnchor(0.5f, 0);
                            }

                            // Check title and description
                            String d = marker.getSnippet();
                            if (description != null) {
                                if (!description.equals(d)) {

                                    // Update title and description
                                    marker.setTitle(title);
                                    marker.setSnippet(description);
                                }

                                // Reopening the window redraws it with the new title and snippet.
                                if (infoWindowShown) {
                                    marker.showInfoWindow();
                                }
                            } else {
                                // When the description disappears, the open window is closed
                                // before the title and snippet are cleared.
                                if (d != null) {
                                    if (infoWindowShown) {
                                        marker.hideInfoWindow();
                                    }

                                    marker.setTitle(null);
                                    marker.setSnippet(null);
                                }
                            }
                        } else {
                            // A new marker starts hidden when its icon is not loaded yet. The next
                            // pass makes it visible, and onIconReady sets the icon when it
                            // arrives.
                            MarkerOptions markerOptions = new MarkerOptions()
                                    .title(title)
                                    .snippet(description)
                                    .position(latlng)
                                    .icon(icon)
                                    .visible(icon != null);

                            // Create the marker
                            marker = getMap().addMarker(markerOptions);
                        }
                    }

                    // Removing before putting stores the newest MapObject as the key as well,
                    // since put alone would keep the old key instance. onIconReady and
                    // onMarkerClick read the icon and resource id from that key.
                    markers.remove(mapObject);
                    markers.put(mapObject, marker);

                    // The overlay map gets the same refresh of its key and keeps a null value for
                    // plain markers.
                    groundoverlays.remove(mapObject);
                    groundoverlays.put(mapObject, groundoverlay);

                    // Removal uses equals, so the state's new instance strikes off the stored one.
                    processedMarkers.remove(mapObject);
                }
            }

            // Check markers that should be removed; a ground overlay object has a null marker and
            // its overlay instead.
            for (MapObject marker : processedMarkers) {
                // A ground overlay object has a null marker here, so only its overlay is removed.
                Marker m = markers.get(marker);
                if (m != null) {
                    m.remove();
                }
                GroundOverlay overlay = groundoverlays.remove(marker);
                if (overlay != null) {
                    overlay.remove();
                }

                markers.remove(marker);
            }

        } catch (Exception e) {
        }
    }

    private void updatePolygons(GbClientState clientState) {
        try {
            ArrayList<Shape> shapes = clientState.getShapes();

            // A null shape list leaves every existing polygon in place for this pass.
            if (shapes != null) {
                // Check already added polygons
                ArrayList<Shape> processedShapes = new ArrayList<>();
                processedShapes.addAll(polygons.keySet());

                // Check shapes
                for (Shape shape : shapes) {
                    // Update or create polygon
                    Polygon polygon = shape.updatePolygon(polygons.get(shape), getMap());

                    // Shape.updatePolygon gets the stored polygon or null and returns the one to
                    // keep. A null return leaves any stored entry unchanged.
                    if (polygon != null) {
                        polygons.put(shape, polygon);
                    }

                    processedShapes.remove(shape);
                }

                // Remove polygons
                for (Shape shape : processedShapes) {
                    // Polygons whose shape is no longer in the state are removed from the map and
                    // from the table.
                    Polygon polygon = polygons.get(shape);
                    polygon.remove();

                    polygons.remove(shape);
                }
            }
        } catch (Exception e) {
        }
    }

    private void updateShapes(GbClientState clientState){
		try {
            // Map objects hashmap
            HashMap<String, MapObject> mapObjectsHash = clientState.getMapObjectsHashMap();

			// Polygons for state shapes are built once when first seen and never updated
			// afterwards. Their points, including the player's position, are fixed at creation.
			if (clientState.getMoShapes() != null) {
				// Check already added polygons
				ArrayList<MoShape> processedShapes = new ArrayList<>();
				processedShapes.addAll(shapes.keySet());

				// The player's current location fills every "player" point. If it is null, the
				// exception is logged and the pass is abandoned.
				LatLng latLngPlayer = new LatLng(getGameService().locationManager.getLocation().getLatitude(),
						getGameService().locationManager.getLocation().getLongitude());

				for (MoShape moShape : clientState.getMoShapes()) {
					Polygon polygon = shapes.get(moShape);
					if (polygon == null) {
                        PolygonOptions polygonOptions = new PolygonOptions();
                        polygonOptions.strokeWidth(moShape.getStrokeWidth());
                        polygonOptions.strokeColor(moShape.getStrokeColor());

                        // When the fillcolor is not set, do not fill
                        if (moShape.getFillColor() != 0) {
                            polygonOptions.fillColor(moShape.getFillColor());
                        }

                        // A z-index of 0.2 draws these polygons above the default layer and below
                        // the circles and crosshair at 1.
                        polygonOptions.zIndex(0.2f);

                        for (int j = 0; j < moShape.getPoints().size(); j++) {
                            MapObjectId point = moShape.getPoints().get(j);
                            // "player" points take the current location, and ids found in the
                            // object map take that object's location. Ids found in neither are
                            // dropped, so the polygon gets fewer corners.
                            if (point.getMoId().contentEquals("player")) {
                                polygonOptions.add(latLngPlayer);
                            } else if (mapObjectsHash.containsKey(point.getMoId())) {
                                MapObject mapObject = mapObjectsHash.get(point.getMoId());
                                polygonOptions.add(mapObject.getLocation().getLatLng());
                            }
                        }

                        Polygon shape = getMap().addPolygon(polygonOptions);
                        shapes.put(moShape, shape);
                    }

                    processedShapes.remove(moShape);
				}

				// Remove shapes
				for (MoShape moShape : processedShapes) {
					// Shapes gone from the state are removed from the map and from the table.
					Polygon shape = shapes.get(moShape);
					shape.remove();

					shapes.remove(moShape);
				}
			}
		} catch (Exception err) {
			Log.e("Exception", err.getMessage());
			err.printStackTrace();
		}
	}

    // Draw player shapes
    private void updatePlayerShapes(LatLng playerLocation, GbClientState clientState){
        // Map objects hashmap
        HashMap<String, MapObject> mapObjectsHash = clientState.getMapObjectsHashMap();

        // Check already added polygons
        ArrayList<MoShape> processedShapes = new ArrayList<>();
        // Starts with every drawn target shape. Those still in playerMoShapes are struck off, and
        // the rest are removed at the end. This is how a target cleared by onMarkerClick
        // disappears from the map.
        processedShapes.addAll(playerShapes.keySet());

        // Check shapes
		for (Map.Entry<MapObject, MoShape> e: playerMoShapes.entrySet()) {
			MapObject key = e.getKey();      // key is unused
			MoShape tmpMoShape = e.getValue();

			// Unlike updateShapes, these polygons are re-pointed on every call, so a target line
			// follows both the player and the target. Point resolution is the same: "player" takes
			// the given location, and unknown ids are dropped.
			if (playerShapes.containsKey(tmpMoShape)) {
                ArrayList<LatLng> points = new ArrayList<LatLng>();

                // Update Points
                for (int j = 0; j < tmpMoShape.getPoints().size(); j++) {
                    MapObjectId point = tmpMoShape.getPoints().get(j);
                    if(point.getMoId().contentEquals("player")){
                        points.add(playerLocation);
                    }else if(mapObjectsHash.containsKey(point.getMoId())){
                        MapObject mapObject = mapObjectsHash.get(point.getMoId());
                        points.add(mapObject.getLocation().getLatLng());
                    }
                }

                // Update points object for visualisation of player shapes
                playerShapes.get(tmpMoShape).setPoints(points);
            }
			else {
                // A target picked for the first time is drawn with its own stroke and fill
                // settings, and a fill of 0 draws no fill.
                PolygonOptions polygonOptions = new PolygonOptions();
                polygonOptions.strokeWidth(tmpMoShape.getStrokeWidth());
                polygonOptions.strokeColor(tmpMoShape.getStrokeColor());

                // When the fillcolor is not set, do not fill
                if (tmpMoShape.getFillColor() != 0) {
                    polygonOptions.fillColor(tmpMoShape.getFillColor());
                }

                for (int j = 0; j < tmpMoShape.getPoints().size(); j++) {
                    MapObjectId point = tmpMoShape.getPoints().get(j);
                    if (point.getMoId().contentEquals("player")) {
                        polygonOptions.add(playerLocation);
                    } else if (mapObjectsHash.containsKey(point.getMoId())) {
                        MapObject mapObject = mapObjectsHash.get(point.getMoId());
                        polygonOptions.add(mapObject.getLocation().getLatLng());
                    }
                }

                // The new polygon is stored under its MoShape so the next call updates it instead
                // of drawing another.
                Polygon shape = getMap().addPolygon(polygonOptions);
                playerShapes.put(tmpMoShape, shape);
            }

            processedShapes.remove(tmpMoShape);
        }

        // Remove shapes
        for (MoShape moShape : processedShapes) {
            // A shape no longer targeted is removed from the map and from the table.
            Polygon shape = playerShapes.get(moShape);

            shape.remove();
            playerShapes.remove(moShape);
        }
    }

	@Override
	public void onPlayerLocationEvent(LatLng playerLocation, GbClientState clientState) {
		// Called with each new player position. It moves or creates the player marker, weapon
		// circle and player circle, then redraws the target lines. A null location changes
		// nothing.
		try {
			// Check valid location
			if (playerLocation != null) {
				// Check player icon
				BitmapDescriptor icon = null;

				// The player icon is looked up on every event, so a late-loading image appears on
				// the first event after it is ready.
				Bitmap bitmap = iconManager.loadIcon(clientState.getPlayerImage());
				if (bitmap != null) {
					icon = BitmapDescriptorFactory.fromBitmap(bitmap);
				}

				// Check player marker
				if (playerMarker != null) {
					// Place the marker
					Marker marker = playerMarker;
					marker.setPosition(playerLocation);
					boolean visible = marker.isVisible();

					// Set the icon when not null
					if (icon != null) {
						// The marker is shown only while the icon is available and hidden
						// otherwise.
						marker.setIcon(icon);
						marker.setAnchor(0.5f, 1);

						if (!visible) {
							// Show the marker
							marker.setVisible(true);
						}
					} else {
						if (visible) {
							// Hide the marker
							marker.setVisible(false);
						}
					}
				} else {
					// The first marker starts hidden when the icon is not loaded; later events or
					// onIconReady show it.
					MarkerOptions markerOptions = new MarkerOptions()
							.title(null)
							.snippet(null)
							.position(playerLocation)
							.icon(icon)
							.visible(icon != null);

					// Add the marker
					playerMarker = map.addMarker(markerOptions);
				}

				// Update weapon circle
				Weapon weapon = clientState.getWeapon();
				// The weapon circle exists only once a weapon has appeared. Its radius is the
				// weapon's maximum distance, and updateWeapon keeps it current.
				if (weapon != null) {
					if (weaponCircle != null) {
						weaponCircle.setCenter(playerLocation);
					} else {
						CircleOptions circleOptions = new CircleOptions()
								.center(playerLocation)
								.strokeColor(Color.RED)
								.strokeWidth(2)
								.radius(weapon.getMaxDistance())
								.zIndex(1);

						// Add circle
						weaponCircle = map.addCircle(circleOptions);
					}
				}

				// Update player circle
				if (playerCircle != null) {
					playerCircle.setCenter(playerLocation);
				} else {
					// The player circle uses the state's action circle size as its radius and is
					// drawn thicker than the weapon circle.
					CircleOptions circleOptions = new CircleOptions()
							.center(playerLocation)
							.strokeColor(Color.RED)
							.strokeWidth(4)
							.radius(clientState.getActionCircleSize())
							.zIndex(1);

					// Add circle
					playerCircle = map.addCircle(circleOptions);
				}

				// Update shapes
				if (playerShapes != null) {
					updatePlayerShapes(playerLocation, clientState);
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPlayerDirectionEvent(GbClientState clientState, LatLng locationLatLng, LatLng crossHairLatLng,
			boolean hasTargets, double bearing) {
		// Everything runs in one try block. If the crosshair cannot be built, for example with no
		// weapon in the state, the 3D camera update is skipped as well.
		try {
			// The red crosshair shows while a shootable object is within the impact radius,
			// the black one otherwise.
			crosshairLatLng = crossHairLatLng;
			if (!crosshairInitialized) {
				addCrossHair(clientState, crosshairLatLng);
			}
			// Only one of the two overlays is visible at a time: the previous one is hidden, then
			// the chosen one is moved and shown.
			crossHair[activeCrosshair].setVisible(false);
			activeCrosshair = hasTargets ? 0 : 1;
			crossHair[activeCrosshair].setPosition(crosshairLatLng);
			crossHair[activeCrosshair].setVisible(true);

			// In 3D the camera looks along the bearing from the player.
			if (getMode() == MODE_3D) {
				// The camera follows the player at zoomLevel3D and the fixed tilt, turned to the
				// reported bearing.
				map.animateCamera(CameraUpdateFactory.newCameraPosition(
						new CameraPosition(locationLatLng, zoomLevel3D, tilt, (float) bearing)));
			}
		} catch (Exception e) {
		}
	}

    @SuppressWarnings("unused")
	private void removeCrosshair() {
		crossHair[0].remove();
		crossHair[1].remove();
	}
	
	private void addCrossHair(GbClientState clientState, LatLng crosshairLocation) {
		// The width is the impact diameter, with the height taken from the image's aspect ratio.
		// It throws when the state has no weapon.
		float width = clientState.getWeapon().getImpactRadius() * 2;
		
		// Existing overlays are removed first, so repeated calls from onIconReady never stack
		// duplicates on the map.
		if (crossHair[0] != null) {
			crossHair[0].remove();
		}
		
		// The red overlay starts visible and the black one hidden. onPlayerDirectionEvent then
		// picks between them.
		crossHair[0] = getMap().addGroundOverlay(new GroundOverlayOptions()
			.image(crossRed)
			.position(crosshairLocation, width)
			.visible(true)
			.zIndex(1));

		if (crossHair[1] != null) {
			crossHair[1].remove();
		}
		crossHair[1] = getMap().addGroundOverlay(new GroundOverlayOptions()
			.image(crossBlack)
			.position(crosshairLocation, width)
			.visible(false)
			.zIndex(1));
		
		// Marks both slots as filled so callers can index crossHair directly.
		crosshairInitialized = true;
	}

	/**
	 * A null filename, or an icon the manager cannot return, falls back to the bundled drawable.
	 */
	private BitmapDescriptor loadBitmapDescriptor(String filename, int defaultResourceId) {
		if (filename != null) {
			Bitmap b = iconManager.loadIcon(filename);
			if (b != null) {
				return BitmapDescriptorFactory.fromBitmap(b);
			}
		}
		
		return BitmapDescriptorFactory.fromResource(defaultResourceId);
	}

	private Bitmap loadBitmap(String filename, int defaultResourceId) {
		// Unlike loadBitmapDescriptor, a non-null filename never falls back: a null from the icon
		// manager is returned as null.
		return filename != null
			? iconManager.loadIcon(filename)
			: BitmapFactory.decodeResource(getResources(),defaultResourceId);
	}

	/**
	 * Renders marker info windows from two layouts inflated once and reused for every marker.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		
		private final View mWindow;
		
		private final View mContents;

		CustomInfoWindowAdapter() {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			mWindow = inflater.inflate(R.layout.custom_info_window, null);
			mContents = inflater.inflate(R.layout.custom_info_contents, null);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// A marker with a title or snippet always gets the full custom frame. When both are
			// null this returns null, and the map then calls getInfoContents.
			if (marker.getTitle() == null && marker.getSnippet() == null) {
				return null;
			} else {
				render(marker, mWindow);
				return mWindow;
			}
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Reached with content only in the same case as getInfoWindow, so with title and
			// snippet both null it returns null and the map uses its default window.
			if (marker.getTitle() == null && marker.getSnippet() == null) {
				return null;
			} else {
				render(marker, mContents);
				return mContents;
			}
		}

		private void render(Marker marker, View view) {
			int badge = 0;

			ImageView badgeUi = ((ImageView) view.findViewById(R.id.badge));
			// Resource id 0 clears the badge image.
			badgeUi.setImageResource(badge);

			// set the title
			String title = marker.getTitle();
			TextView titleUi = ((TextView) view.findViewById(R.id.title));
			if (title != null) {
				// set the color of the title
				SpannableString titleText = new SpannableString(title);
				// The span covers the whole title, so all of it is drawn in red.
				titleText.setSpan(new ForegroundColorSpan(Color.RED), 0, titleText.length(), 0);
				titleUi.setText(titleText);
			}

			// get the snippet
			String snippet = marker.getSnippet();
			TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
			if (snippet != null) {
				SpannableString snippetText = new SpannableString(snippet);
				snippetUi.setText(snippetText);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Finds the clicked marker by scanning every entry. An exception in one entry is swallowed
		// and the scan continues.
		Iterator<Map.Entry<MapObject, Marker>> it = markers.entrySet().iterator();

		while(it.hasNext()) {

			Map.Entry<MapObject, Marker> e = it.next();

			try {
                MapObject tmpMapObject = e.getKey();
                Marker tmpMarker = e.getValue();
                if (tmpMarker.equals(marker)) {
                    // Check targetable
                    Log.v("Resource", "CLICK");

					// Clicking a targetable object toggles a two-point shape, object and player,
					// which is drawn as a line from the player to the target.
					if (tmpMapObject.isTargetable()) {
						// The id "target-" plus the object id names the shape. Its fill of 0
						// leaves it unfilled.
						MoShape moShape = new MoShape();
						moShape.setId("target-" + tmpMapObject.getId());
						moShape.setStrokeWidth(2);
						moShape.setStrokeColor(0x80000000);
						moShape.setFillColor(0x00000000);

						MapObjectId mapObjectThis = new MapObjectId();
						mapObjectThis.setMoId(tmpMapObject.getId());

						MapObjectId mapObjectPlayer = new MapObjectId();
						mapObjectPlayer.setMoId("player");

						ArrayList<MapObjectId> points = new ArrayList<MapObjectId>();
						points.add(mapObjectThis);
						points.add(mapObjectPlayer);

						moShape.setPoints(points);

						// Check if this object was already targeted by the player
						if (playerMoShapes.containsKey(tmpMapObject)){
							// Clicking the current target again removes it, and the
							// updatePlayerShapes call below erases the line.
							playerMoShapes.remove(tmpMapObject);
						}
						// First track for this player
						else if (playerMoShapes.size() == 0 && !playerMoShapes.containsKey(tmpMapObject)) {
							// With nothing targeted, the clicked object becomes the only target.
							playerMoShapes.put(tmpMapObject, moShape);
						}
						// Map object not yet been tracked before
						else if (!playerMoShapes.containsKey(tmpMapObject)){
							// Remove reference to other shapes
							playerMoShapes.clear();
							// A different object replaces the current target, so at most one line
							// is drawn.
							playerMoShapes.put(tmpMapObject, moShape);
						}

						Log.d("Test", playerMoShapes.toString());
						// Redraws the target lines at once from the service's current location
						// rather than waiting for the next location event.
						updatePlayerShapes(new LatLng(getGameService().locationManager.getLocation().getLatitude(), getGameService().locationManager.getLocation().getLongitude()), getGameService().getClientState());
					}

                    // An object whose resource opens consumes the click without an info window;
                    // otherwise the scan goes on.
                    String id = tmpMapObject.getResourceId();
                    if (id != null) {
						Log.v("Resource", id);
						if (openViewResource(id, tmpMapObject.getId())) {
							return true;
                        }
                    }
                }
			} catch (Exception ex) {
			}
		}

        // Default event
        marker.showInfoWindow();
        // Returning true stops the map's own click handling, such as centring on the marker.
        return true;
    }

	/**
	 * Opens the screen named by an action. "scores", "camera" and "qrcamera" are built in and
	 * return true. Any other action is looked up first among the message view resources and then
	 * as a type-3 resource in the client state, and false means neither had it. onMarkerClick
	 * shows the info window on false.
	 */
	private boolean openViewResource(String action, String sendId) {
		boolean found = true;
		if (action.equals("scores")) {
			ScoresDialogFragment d = ScoresDialogFragment.getInstance();
			d.show(getFragmentManager(), "ScoresDialog");
		} else if (action.equals("camera")) {
			// The handler is kept so onActivityResult can pass the camera result back with the
			// sender's id.
			intentHandler = new CameraIntentHandler(getActivity(), getGameService(), sendId);
			startActivityForResult(intentHandler.getIntent(), intentHandler.getCode());
		}
		else if (action.equals("qrcamera")) {
			// Only stores the sender id in QId; nothing is opened here.
			QId = sendId;
		}
		else {
			// Resources delivered with messages win over the state's own resources when ids match.
			for (ViewResource v : viewResources) {
				Log.v("ViewResource", v.getId());
				if (action.equals(v.getId())) {
					v.create(getActivity(), getGameService(), getFragmentManager(), sendId);
					return true;
				}
			}

			// Search resource
			ViewResource v = (ViewResource) getGameService().getClientState().getResource(action, 3);
			// The type-3 state resource is created with the sender id.
			if (v != null) {
				v.create(getActivity(), getGameService(), getFragmentManager(), sendId);
				return true;
			}

			return false;
		}

		return found;
	}

	public float getTilt() {
		return tilt;
	}
	
	public void setTilt(float tilt) {
		this.tilt = tilt;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Switching to 3D stores the live zoom and locks all gestures, because onPlayerDirectionEvent
	 * then steers the camera. Switching to 2D unlocks them and animates back to the stored zoom,
	 * facing north with no tilt. For example, a player at zoom 19 who enters 3D and then leaves
	 * returns to zoom 19.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		
		UiSettings uiSettings = map.getUiSettings();
		if (mode == MODE_2D) {
			// enable all multi-touch gestures
			uiSettings.setRotateGesturesEnabled(true);
			uiSettings.setScrollGesturesEnabled(true);
			uiSettings.setTiltGesturesEnabled(true);
			uiSettings.setZoomGesturesEnabled(true);

			// Builds on the current camera so the target point is kept and only bearing, tilt and
			// zoom change.
			getMap().animateCamera(
				CameraUpdateFactory.newCameraPosition(
					CameraPosition.builder(getMap().getCameraPosition()).bearing(0).tilt(0).zoom(zoomLevel2D).build()));
		} else {
			// Read before the camera moves, so the value is the player's own 2D zoom.
			zoomLevel2D = getMap().getCameraPosition().zoom;

			uiSettings.setRotateGesturesEnabled(false);
			uiSettings.setScrollGesturesEnabled(false);
			uiSettings.setTiltGesturesEnabled(false);
			uiSettings.setZoomGesturesEnabled(false);
		}
	}



	@Override
	public void onRegistered(GbClientState clientState) {
		Toast.makeText(getActivity(), "Registered", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onUnregistered() {
		// Clearing the flag makes the next state refit the camera around the game objects.
		initialized = false;
		Toast.makeText(getActivity(), "Unregistered", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onRegisterError() {
		Toast.makeText(getActivity(), "Register error", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRegisterFailed() {
		Toast.makeText(getActivity(), "Register failed", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onFontReady(String name, Typeface font) {
		// Only the timer text uses the game font. The name is ignored, and updateUi calls this
		// with null.
		textTime.setTypeface(font);
	}

	public void newMessageAvailable() {
		// The unread icon stays until the chat button is pressed.
		buttonChat.setImageDrawable(getResources().getDrawable(R.drawable.chat_new));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Only a result whose request code matches the pending handler is delivered to it.
			if (intentHandler != null) {
				if (intentHandler.getCode() == requestCode) {
					intentHandler.handleIntent(resultCode, data);
				}
			}
		} catch (Exception e) {
		}

		// The handler is cleared after any result, so a later unrelated result never reaches it.
		intentHandler = null;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStatusUpdateEvent(Long time) {
		// Each status event refreshes both badges: data age first, then GPS quality.
		checkDataConnectionStatus(time);
		checkGpsStatus();
	}

	// Popup window
	private void showPopupWindow(View view, String text, boolean autoDismiss) {
		// The popup is built once and reused for every help text. A touch outside it dismisses it.
		if (popupWindow == null) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View popupView = inflater.inflate(R.layout.help_window, null, false);

			popupWindow = new PopupWindow(getActivity());
			popupWindow.setContentView(popupView);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
			popupWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popupWindow.dismiss();
						return true;
					}
					return false;
				}
			});
		}

		TextView popupTextView = (TextView) popupWindow.getContentView().findViewById(R.id.helpTextView);

		// An open popup is dismissed before the new text is set, so it reopens at the new button.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}

		popupTextView.setText(text);
		popupWindow.update();

		// Show the popup window
		if (view != null) {
			Rect location = Utils.locateView(view);
			int[] displaySize = Utils.getDisplaySize(getActivity());
			// With BOTTOM|LEFT gravity, the y offset display height − view top puts the popup's
			// bottom edge at the button's top. For example, a 1920 px display and a view top of
			// 1700 gives an offset of 220, so the popup sits just above the button.
			popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, location.left, displaySize[1] - location.top);
		} else {
            popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		}

		// Check if the window should be auto dismissed
		if (autoDismiss) {
			// The runnable is created once so removeCallbacks can find it.
			if (popupRunnable == null) {
				popupRunnable = new Runnable() {
					@Override
					public void run() {
						popupWindow.dismiss();
					}
				};
			}
			// Reposting after removing gives every show a full two seconds, even after rapid
			// presses.
			handler.removeCallbacks(popupRunnable);
			handler.postDelayed(popupRunnable, 2000); // 2 sec
		}
	}

	// Tutorial
	private void showTutorialWindow(View view, int layoutId, int titleId, boolean center) {
		// Shows one tutorial page in a popup next to view, or centred. Each call inflates fresh
		// content into the shared window.
		activeView = view;

		if (tutorialWindow == null) {
			tutorialWindow = new PopupWindow(getActivity());
			tutorialWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
		}

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View popupView = inflater.inflate(R.layout.tutorial_window, null, false);

		tutorialWindow.setContentView(popupView);
		tutorialWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		tutorialWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		View contentView = inflater.inflate(layoutId, null, false);
		RelativeLayout tutorialContentLayout = (RelativeLayout) tutorialWindow.getContentView().findViewById(R.id.tutorialContentLayout);
		tutorialContentLayout.addView(contentView);

		TextView tutorialTitleTextView = (TextView) tutorialWindow.getContentView().findViewById(R.id.tutorialTitleTextView);
		tutorialTitleTextView.setText(titleId);

		Button tutorialNextButton = (Button) tutorialWindow.getContentView().findViewById(R.id.tutorialNextButton);
		// The queue is empty only when this is the last page, so that page's button reads "close".
		if (tutorialViews.isEmpty()) {
			tutorialNextButton.setText(R.string.tutorial_button_close);
		}
		tutorialNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tutorialWindow.dismiss();
				if (!tutorialViews.isEmpty()) {
					// Next takes the following page from the head view and drops the view from the
					// queue with its last page. For example, a view holding three pages stays at
					// the head for two presses and is popped on the third.
					View tutorialView = tutorialViews.peek();
					if (tutorialLayouts.get(tutorialView).size() == 1) {
						tutorialViews.pop();
					}

					try {
						TutorialObject tutorialObject = tutorialLayouts.get(tutorialView).pop();
						showTutorialWindow(tutorialView, tutorialObject.getLayout(), tutorialObject.getTitleId(), tutorialObject.isCenter());
					} catch (Exception e) {
					}
				}
				else {
					// Next on the last page ends the tutorial. The preference is set to false,
					// which onSharedPreferenceChanged ignores.
					tutorialActivated = false;

					// Close
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor spe = prefs.edit();
					spe.putBoolean("tutorialActive", false);
					spe.commit();
				}
			}
		});

		ImageView tutorialCloseImageView = (ImageView) tutorialWindow.getContentView().findViewById(R.id.tutorialCloseImageView);
		tutorialCloseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The close icon drops all remaining pages at once and turns the tutorial off.
				tutorialWindow.dismiss();
				tutorialViews.clear();
				tutorialLayouts.clear();

				tutorialActivated = false;

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor spe = prefs.edit();
				spe.putBoolean("tutorialActive", false);
				spe.commit();
			}
		});
		
		tutorialWindow.update();

		// Position and show the tutorial window
		if (!center) {
			Rect location = Utils.locateView(view);

			int[] displaySize = Utils.getDisplaySize(getActivity());

			Log.d("Tutorial", "popupView: " + popupView.getMeasuredHeight() + " popup: " + tutorialWindow.getHeight());
			Log.d("Tutorial", "location.top: " + location.top);

			int test = displaySize[1] - location.top;

			Log.d("Tutorial", "location:" + test);

			// Show above the view when it is near the bottom of the screen, otherwise below it
			if (displaySize[1] - location.top < 200) {
				// A view less than 200 px from the bottom gets the window above it; any other gets
				// it below its bottom edge. For example, on a 1920 px display a view at top 1800
				// (120 px) gets the window above it, while one at top 900 gets it below.
				tutorialWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, location.left, displaySize[1] - location.top);
			}
			else{
				tutorialWindow.showAtLocation(view, Gravity.TOP | Gravity.LEFT, location.left, location.bottom);
			}
		} else {
			tutorialWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		}
	}

	private void startTutorial() {
		// Builds the tutorial queue and shows its first page. The flag blocks a second run until a
		// page button turns it off.
		if (!tutorialActivated) {
			tutorialActivated = true;

			// The disclaimer, calibration and start-game pages are queued on the map view and
			// shown centred, whatever the preference says.
			if (getResources().getBoolean(R.bool.calibration)
					|| getResources().getBoolean(R.bool.disclaimer)){
				LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();
				if (getResources().getBoolean(R.bool.disclaimer)){
					tutorialObjects.add(new TutorialObject(R.layout.tutorial_disclaimer_window, R.string.tutorial_title_disclaimer, true));
				}

				if (getResources().getBoolean(R.bool.calibration)){
					tutorialObjects.add(new TutorialObject(R.layout.tutorial_calibration_window, R.string.tutorial_title_calibration, true));
				}

				boolean showGameStart = true;

				GbClientState clientState;
				try {
					clientState = getGameService().getClientState();

					// The start-game page is left out once game time has passed. If the state
					// cannot be read, the page stays in.
					if (clientState.getTimePassed() > 0) {
						showGameStart = false;
					}
				} catch (Exception e) {
				}

				if (showGameStart) {
					tutorialObjects.add(new TutorialObject(R.layout.tutorial_startgame_window, R.string.tutorial_title_startgame, true));
				}

				addToTutorial(mapView, tutorialObjects);
			}

			// Check preferences for tutorial setting
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorialActive", true)) {
                // The remaining pages run only while the "tutorialActive" preference is on, which
                // it is by default. Each feature page is anchored to its control and enabled by
                // its own resource flag.
                if (getResources().getBoolean(R.bool.showmanual) && getGameService().getGameId() != 99999999) {
					String helpUrl = getResources().getString(R.string.gamehelpurl);
					HelpActivity.HelpUrl = helpUrl;

					Intent intent = new Intent(mapView.getContext(),HelpActivity.class);
					startActivity(intent);
				}

                if (getResources().getBoolean(R.bool.events_log)) {
                    LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();

                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_events_window, R.string.tutorial_title_events));

                    addToTutorial(buttonChat, tutorialObjects);
                }

                if (getResources().getBoolean(R.bool.zooming)) {
                    LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();

                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_zoom_window, R.string.tutorial_title_zoom));

                    addToTutorial(buttonZoomMin, tutorialObjects);
                }

                if (getResources().getBoolean(R.bool.map_mode)) {
                    LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();

                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_2d3d_window, R.string.tutorial_title_2D3D));

                    addToTutorial(button2D3D, tutorialObjects);
                }

                if (getResources().getBoolean(R.bool.inventory)) {
                    LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();

                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_inventory_window, R.string.tutorial_title_inventory));

                    addToTutorial(inventoryLayout, tutorialObjects);
                }

                if (getResources().getBoolean(R.bool.time)) {
                    LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();

                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_time_window, R.string.tutorial_title_time));

                    addToTutorial(textTime, tutorialObjects);
                }

                if (getResources().getBoolean(R.bool.status)) {
                    LinkedList<TutorialObject> tutorialObjects = new LinkedList<TutorialObject>();

                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_statusgps_window, R.string.tutorial_title_gpsstatus));
                    tutorialObjects.add(new TutorialObject(R.layout.tutorial_statusdata_window, R.string.tutorial_title_datastatus));

                    addToTutorial(gpsStatusLayout, tutorialObjects);
                }
            }

			if (!tutorialViews.isEmpty()) {
				View tutorialView = tutorialViews.peek();
				// Takes the first page the same way the Next button does, popping the head view
				// when it has only one page.
				if (tutorialLayouts.get(tutorialView).size() == 1) {
					tutorialViews.pop();
				}

				TutorialObject tutorialObject = tutorialLayouts.get(tutorialView).pop();

				showTutorialWindow(tutorialView, tutorialObject.getLayout(), tutorialObject.getTitleId(), tutorialObject.isCenter());
			}
		}
	}

	private void addToTutorial(View view, LinkedList<TutorialObject> tutorialObjects) {
		// Pages are shown in the order their views were added. Adding the same view twice queues
		// it twice but keeps only the later page list.
		tutorialViews.add(view);
		tutorialLayouts.put(view, tutorialObjects);
	}

}
