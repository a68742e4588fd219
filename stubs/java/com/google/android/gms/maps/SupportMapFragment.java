// Stand-in for Google Play services maps' SupportMapFragment: a support Fragment whose view is the plain
// marker list of the GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public GoogleMap getMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll_view = new ScrollView(inflater.getContext());
		LinearLayout rows = new LinearLayout(inflater.getContext());
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll_view.addView(rows);
		map.attach(rows);
		return scroll_view;
	}
}
