// Stand-in for the Google Maps Android API (a renderer that cannot be had here): a fragment that
// shows a MapView and gives its map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        return mapView;
    }

    /** The map, once the view exists; null before. */
    public GoogleMap getMap() {
        return mapView == null ? null : mapView.getMap();
    }
}
