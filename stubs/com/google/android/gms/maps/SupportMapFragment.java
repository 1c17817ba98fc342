/*
 * Stand-in for Google Maps' SupportMapFragment (not served here): a support-v4 Fragment whose view
 * is a plain empty frame (no tiles are drawn) that shows only an open info window. Each view gets
 * its GoogleMap, which reports itself loaded once the view is attached.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        final GoogleMap created = new GoogleMap(view);
        map = created;
        view.post(new Runnable() {
            @Override
            public void run() {
                created.loaded();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The my-location layer lives with the view.
        map.setMyLocationEnabled(false);
        super.onDestroyView();
    }

    /** The map of the current view, or null before the view is made. */
    public GoogleMap getMap() {
        return map;
    }
}
