/*
 * Shows a quest's map and keeps it in step with game state pushed by a bound QuestGameService.
 * onActivityCreated binds the service and sets the map listeners; once connected, the fragment
 * registers as a listener. Each onUpdate either rebuilds the map from the state's KML data, when
 * the state id differs from the one last drawn, or just refreshes the player's position. initMap
 * fills the markers and polylines maps, which updateLocation then reads to highlight the current
 * leg and object, and a tap on the map is passed to the service as a mock location.
 */
package com.jalvenex.gamelibrary;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalvenex.gamelibrary.connection.model.MapObjectLocation;
import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlLeg;
import com.jalvenex.gamelibrary.util.kml.KmlMap;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;
import com.jalvenex.gamelibrary.util.kml.KmlRoute;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestMapFragment extends SupportMapFragment implements ServiceConnection, QuestGameService.OnQuestGameServiceListener, GoogleMap.OnMapClickListener
{
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so callers of
	 * getGameService must expect null.
	 */
	private QuestGameService gameService;
	/**
	 * Objects that updateLocation creates once and then changes in place; resetMap nulls them
	 * because clearing the map removes what they point to.
	 */
	private Marker currentMarker;
	private Polyline currentPolyline;
	private Marker locationMarker;
	private Polyline distanceLine;
	
	/**
	 * Keyed by KML object and by leg so updateLocation can find the marker and line for the
	 * state's current leg; filled in initMap and emptied in resetMap.
	 */
	private HashMap<KmlMapObject, Marker> markers = new HashMap<KmlMapObject, Marker>();
	private HashMap<KmlLeg, Polyline> polylines = new HashMap<KmlLeg, Polyline>();

	/**
	 * Id of the state whose map was last built; it is set only after a build succeeds, so a failed
	 * or KML-less state is tried again on the next update.
	 */
	private String stateId;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		// Binding happens only when a service class is configured; onDestroy checks the same
		// condition before unbinding.
		Class<? extends GameService> serviceClass = InfoHelper.getServiceClass(getActivity());
		if(serviceClass != null)
		{
			getActivity().bindService(new Intent(getActivity(), serviceClass), this, Context.BIND_AUTO_CREATE);
		}
		
		getMap().setOnMapClickListener(this);
		// getInfoWindow returns null so the default frame is kept, and getInfoContents shows the
		// whole snippet in a TextView, which renders the line breaks that updateLocation puts
		// there.
		getMap().setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				TextView infoTextView = new TextView(getActivity());
				infoTextView.setText(marker.getSnippet());
				return infoTextView;
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() 
	{
		// Only what onActivityCreated bound is unbound.
		if(InfoHelper.getServiceClass(getActivity()) != null)
		{
			getActivity().unbindService(this);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
			
		// On a restart the service is already bound, so the registration dropped in onStop is
		// restored here; the first registration comes from onServiceConnected.
		if(gameService != null)
		{
			gameService.registerListener(this);
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if(gameService != null)
		{
			gameService.unregisterListener(this);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) 
	{
		gameService = ((QuestGameService.ServiceBinder)service).getService();	
		// Registering here starts updates as soon as the binding completes, since onStart usually
		// runs before the service is available.
		gameService.registerListener(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		gameService = null;
	}

	public QuestGameService getGameService()
	{
		return gameService;
	}
	
	/**
	 * Rebuilds everything from the state's KML map: it fits the camera to all objects with
	 * coordinates, draws each route leg as a line and marks its objects. Any exception is logged
	 * and leaves stateId unchanged, so onUpdate tries again.
	 */
	private void initMap(QuestGameState state)
	{
		try
		{
			KmlMap kmlMap = state.getKmlMap();
			if(kmlMap != null)
			{
				// Clears first so markers and lines from an earlier state do not stay on the map.
				resetMap();
				
				LatLngBounds.Builder builder = LatLngBounds.builder();
				
				ArrayList<KmlMapObject> allMapObjects = kmlMap.getAllMapObjects();
				if(allMapObjects.size() > 0)
				{
					for(final KmlMapObject mo : allMapObjects)
					{
						if(mo.getLatLng() != null)
						{
							builder.include(mo.getLatLng().getLatLng());
						}
					}
					
					// If no object had coordinates, build() throws IllegalStateException, which
					// the outer catch logs.
					final LatLngBounds bounds = builder.build();
					try
					{
						// The 50 pixel padding keeps edge markers off the screen border.
						getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
					}
					catch(IllegalStateException ise)
					{
						// Map has no size yet; move the camera once the layout is done
						final View mapView = getView();
						final ViewTreeObserver observer = mapView.getViewTreeObserver();
						if(observer.isAlive())  
					    {  
							observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
							{
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout()
								{    
									try
									{
										// The listener is removed before moving the camera so the
										// move happens only once; the removal method was renamed
										// in API 16, hence the version check.
										if(Build.VERSION.SDK_INT<16) 
										{  
											mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
										} 
										else 
										{  
											mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										} 

										getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
									}
									catch(Exception e)
									{ 
										//ignore
									}
								}  
							});  
					    }  
					}
				}
				
				KmlRoute route = kmlMap.getRoute();
				if(route != null)
				{
					// Starts black so the first leg flips to gray; legs then alternate gray,
					// black, gray, so neighbouring legs can be told apart.
					int currentLegColor = Color.BLACK;
					for(KmlLeg leg : route.getLegs())
					{
						if(currentLegColor == Color.BLACK)
						{
							currentLegColor = Color.GRAY;
						}
						else
						{
							currentLegColor = Color.BLACK;
						}
						
						PolylineOptions options = new PolylineOptions().width(10).color(currentLegColor);
						for(MapObjectLocation loc : leg.getRoute())
						{
							options.add(loc.getLatLng());
						}
						
						// Stored by leg so updateLocation can recolour this line when the leg
						// becomes current.
						polylines.put(leg, getMap().addPolyline(options));
						
						ArrayList<KmlMapObject> mapObjects = leg.getMapObjects();
						// Every object but the last in a leg gets a marker, the first with hue 0
						// and the rest with hue 30. A leg of four objects gives markers at 0, 1
						// and 2 with hues 0, 30 and 30; a leg of one object gets none.
						if(mapObjects.size() > 1)
						{
							for(int i=0;i<mapObjects.size()-1;i++)
							{
								float hue = 30.0f;
								if(i == 0)
								{
									hue = 0;
								}
								
								KmlMapObject mapObject = mapObjects.get(i);
								// An object without coordinates gets no marker, as it is left
								// out of the bounds above.
								if(mapObject.getLatLng() != null)
								{
									markers.put(mapObject, getMap().addMarker(new MarkerOptions().position(mapObject.getLatLng().getLatLng())
											.snippet(mapObject.getTitle())
											.icon(BitmapDescriptorFactory.defaultMarker(hue))
											));
								}
							}
						}
					}
				}
				
				this.stateId = state.getId();
			}
		}
		catch(Exception e)
		{
			Log.e("QuestMapFragment", "Map not built", e);
		}
	}
	
	/**
	 * getMap().clear() removes every marker and line, so the references below are dropped and
	 * updateLocation creates new ones.
	 */
	private void resetMap()
	{
		getMap().clear();
		
		currentMarker = null;
		currentPolyline = null;
		locationMarker = null;
		distanceLine = null;
		
		markers.clear();
		polylines.clear();
	}
	
	/**
	 * Redraws the player's position and, when the state carries them, the line to its
	 * minimum-deviation point and the highlight of the current leg; without a location nothing
	 * changes.
	 */
	private void updateLocation(QuestGameState state)
	{
		if(state.getLocation() != null)
		{
			// The marker is made with an empty snippet; from the next update on, the snippet lists
			// the deviation and the two deviation times divided by 1000.
			if(locationMarker != null)
			{
				locationMarker.setPosition(state.getLocation().getLatLng());
				locationMarker.setSnippet("Devation: " + Float.toString(state.getMinDeviation()) + "\nDevation Time: " + Float.toString(state.getDeviationTime() / 1000) + "\nTotal Devation Time: " + Float.toString(state.getTotalDeviationTime() / 1000));
			}
			else
			{
				locationMarker = getMap().addMarker(new MarkerOptions()
					.position(state.getLocation().getLatLng())
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
					.title("Info")
					.snippet("")
					);				
			}
			
			if(state.getMinDeviationLatLng() != null)
			{
				int lineColor;
				
				// Red while the state reports a deviation, green otherwise.
				if(state.isDeviated())
				{
					lineColor = Color.RED;
				}
				else
				{
					lineColor = Color.GREEN;
				}
				
				// An existing line gets the new colour and its two end points replaced, rather
				// than a new polyline being added on each update.
				if(distanceLine != null)
				{
					distanceLine.setColor(lineColor);
					
					ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
					latLngList.add(state.getLocation().getLatLng());
					latLngList.add(state.getMinDeviationLatLng().getLatLng());

					distanceLine.setPoints(latLngList);
				}
				else
				{
					distanceLine = getMap().addPolyline(new PolylineOptions()
						.add(state.getLocation().getLatLng())
						.add(state.getMinDeviationLatLng().getLatLng())
						.color(lineColor)
						.width(10));		
				}
			}
			
			if(state.getCurrentLeg() != null)
			{
				// The lookups return null for objects without a marker, such as a leg's last
				// object or one without coordinates, and then the highlight stays as it is.
				Marker marker = markers.get(state.getCurrentLeg().getCurrentMapObject());
				Polyline polyline = polylines.get(state.getCurrentLeg());
				
				// Acts only when the current object changes: the old marker goes back to red with
				// default anchors and the new one turns green. The leg line is checked only inside
				// this branch, so it is recoloured only when the current object changes as well.
				if(marker != null && !marker.equals(currentMarker))
				{
					if(currentMarker != null)
					{
						currentMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						currentMarker.setAnchor(0.5f, 1.0f);
						currentMarker.setInfoWindowAnchor(0.5f, 0.0f);
					}
					
					marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					marker.setAnchor(0.5f, 1.0f);
					
					currentMarker = marker;
					
					if(polyline != null && !polyline.equals(currentPolyline))
					{
						if(currentPolyline != null)
						{
							currentPolyline.setColor(Color.BLACK);
						}
						
						// A leg is painted yellow and tracked only in the description state;
						// otherwise currentPolyline keeps pointing at the leg just reset to black.
						if(state.getLegState() == QuestGameState.STATE_DESCRIPTION)
						{
							polyline.setColor(Color.YELLOW);
						
							currentPolyline = polyline;
						}
					}	
				}	
			}
			else
			{
				// With no current leg, the last highlighted marker is set back to red and
				// forgotten, so a later leg can highlight it again.
				if(currentMarker != null)
				{
					currentMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
					currentMarker.setAnchor(0.5f, 1.0f);
					currentMarker.setInfoWindowAnchor(0.5f, 0.0f);
					
					currentMarker = null;
				}
			}
		}
	}
	
	@Override
	public void onUpdate(QuestGameState state) 
	{
		// stateId starts null, so the first update always builds the map; after that, only a new
		// state id triggers a rebuild.
		if(!state.getId().equals(stateId))
		{
			initMap(state);
		}
		
		updateLocation(state);
	}	
	
	@Override
	public void onMapClick(LatLng point) 
	{
		if(gameService != null)
		{
			// Passes the tapped point to the service as a mock location; taps do nothing while the
			// service is unbound.
			gameService.setMockLocation(point);
		}
	}
}
