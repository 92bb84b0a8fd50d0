package com.jalvenex.gamelibrary;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.Waypoint;
import com.jalvenex.gamelibrary.util.PositionMath;

import java.util.ArrayList;

/**
 * This class is used to test the user's bearing while they move around to a target. It also enables
 * testing of the WP, but they need to be manually added.
 */
public class SimpleGPSActivity extends GameActivity implements GameService.OnClientUpdateListener {

    private ArrayList<Waypoint> waypoints = new ArrayList< Waypoint >();
    private Waypoint activeWaypoint;

    private TextView waypointNameTextView;
    private TextView userBearingTextView;
    private TextView waypointBearingTextView;
    private TextView waypointDistanceTextView;

    // Compass related
    private ImageView compassImageView;
    private ImageView compassArrowImageView;
    /**
     * Bearing from the user to the active waypoint in 0..360, updated on every location event and
     * read by direction events to aim the arrow.
     */
    private float targetDegrees;
    /**
     * Degrees the compass image was last animated to; always the negation of the last user
     * direction, so the next animation starts where the previous one ended.
     */
    private float currentCompassDegree = 0f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_gps);

        // Create Waypoints
        Waypoint wp1 = new Waypoint("waypoint1","Plek 1", "Dit is plek 1.", 53.22119264115286,6.567804529806391);
        Waypoint wp2 = new Waypoint("waypoint2","Plek 2", "Dit is plek 2.", 53.22038445220045,6.564820877561102);

        // Add waypoints to the array
        waypoints.add(wp1);
        Log.d("Waypoints",wp1.toString() + " added to array");
        waypoints.add(wp2);
        Log.d("Waypoints",wp2.toString() + " added to array");

        // Set active waypoint to first of array
        activeWaypoint = waypoints.get(0);

        // Get views
        waypointNameTextView = (TextView) findViewById(R.id.waypointNameTextView);
        waypointNameTextView.setText("Name: " + activeWaypoint.getName());
        waypointDistanceTextView = (TextView) findViewById(R.id.waypointDistanceTextView);
        userBearingTextView = (TextView) findViewById(R.id.userBearingTextView);
        waypointBearingTextView = (TextView) findViewById(R.id.waypointBearingTextView);

        // Get the compass image
        compassImageView = (ImageView) findViewById(R.id.compassImageView);
        compassArrowImageView = (ImageView) findViewById(R.id.compassArrowImageView);
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {

    }

    @Override
    protected void onGameServiceConnected(GameService gameService) {

        // Listen to the client state event
        gameService.isSimpleGPSClient = true;
        gameService.registerOnClientUpdateListener(this);

        // Get the location of the user
        Location myLocation = gameService.locationManager.getLocation();

        // Calculate distance and bearing and write it on to the screen
        LatLng myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
        LatLng waypointLatLng = new LatLng(activeWaypoint.getLatitude(),activeWaypoint.getLongitude());

        double distance = PositionMath.distanceTo(myLatLng, waypointLatLng);
        waypointDistanceTextView.setText("Distance: " + Math.round(distance) + " m ");
        Log.d("GPSData","Distance: " + distance);

        double targetBearing = getTargetBearing(myLocation, activeWaypoint);
        // Stored so onUserDirectionEvent can compute the arrow angle between location updates.
        targetDegrees = (float)targetBearing;
        waypointBearingTextView.setText("Bearing to Target: " + Math.round(targetDegrees));
        Log.d("GPSData","targetBearing: " + targetBearing);

    }

    @Override
    protected void onGameServiceDisconnected(GameService gameService) {
        gameService.unregisterOnClientUpdateListener(this);
    }

    @Override
    public void onUserLocationEvent(Location location, GbClientState clientState) {
        Log.d("GPSData", "location: "+ location.toString());

        // Calculate distance and bearing and write it on to the screen
        LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng waypointLatLng = new LatLng(activeWaypoint.getLatitude(),activeWaypoint.getLongitude());

        double distance = PositionMath.distanceTo(myLatLng, waypointLatLng);
        waypointDistanceTextView.setText("Distance: " + Math.round(distance) + " m ");
        Log.d("GPSData","Distance: " + distance);

        double targetBearing = getTargetBearing(location, activeWaypoint);
        targetDegrees = (float)targetBearing;
        waypointBearingTextView.setText("Bearing to Target: " + Math.round(targetDegrees));
        Log.d("GPSData","targetBearing: " + targetBearing);

    }

    @Override
    public void onUserDirectionEvent(GbClientState clientState, LatLng location, double degrees) {

        userBearingTextView.setText("User Bearing: " + Math.round(degrees));
        float myDirection = (float)degrees;

        rotateImageView(compassImageView,currentCompassDegree,myDirection); // Rotate the compass
        // Matches the negated end angle rotateImageView animates to, e.g. direction 90 leaves the
        // compass at -90.
        currentCompassDegree = -myDirection;

        // If the user is pointing east and target is east then the arrow will point up
        // The correct target is targetDegrees.
        float newArrowRotation = targetDegrees - myDirection;

        // Both inputs lie in 0..360, so the difference lies in -360..360 and a single wrap brings
        // it into 0..360.
        if (newArrowRotation < 0) {
            newArrowRotation = newArrowRotation + 360;
        } else if ((newArrowRotation) > 360) {
            newArrowRotation = newArrowRotation - 360;
        }

        compassArrowImageView.setRotation(Math.round(newArrowRotation));


    }

    /*
    Animates the image view from currentPosition to the negated newPosition around its center.
    The next call should pass the negated newPosition of this call as currentPosition.
    */
    @Deprecated
    private void rotateImageView(ImageView imageView, float currentPosition, float newPosition) {
        RotateAnimation ra = new RotateAnimation(
                currentPosition,
                -newPosition,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );


        ra.setDuration(210);

        // Keeps the image at the end angle after the animation, otherwise it snaps back to its
        // layout rotation.
        ra.setFillAfter(true);
        imageView.startAnimation(ra);
    }

    private float getTargetBearing(Location myLocation, Waypoint wp) {
        // Calculate bearing to waypoint. If east is 90 degrees and north 0 then south-west is 225 degrees
        Location endingLocation = new Location("waypoint");
        endingLocation.setLatitude(wp.getLatitude());
        endingLocation.setLongitude(wp.getLongitude());
        // Location.bearingTo returns -180..180 measured clockwise from north.
        float targetBearing = myLocation.bearingTo(endingLocation);
        // bearingTo returns negative values for targets to the west; normalize to 0..360

        if (targetBearing < 0) {
            // E.g. -135 (south-west) becomes 225.
            return targetBearing + 360;
        }

        return targetBearing;
    }

}
