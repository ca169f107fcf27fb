/* Stand-in for Google Maps (not served here): keeps the camera and markers in memory and draws a blank map. */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		// The map takes the finger's gestures, as a real one pans with them.
		view.setClickable(true);
		return view;
	}

	/**
	 * Never null here, whereas the real getMap gave null until the map view was ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
