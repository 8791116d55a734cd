// Stand-in for Play services' MapFragment (maps, platform fragment): its view is the map stand-in's plain view;
// getMap hands the map out (null before the view is made).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike Play services' MapFragment, this one has no getMapAsync; getMap is the only way to reach
 * the map.
 */
public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) map = new GoogleMap(inflater.getContext());
        return map.newView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) map.releaseView();
    }

    public GoogleMap getMap() {
        return map;
    }
}
