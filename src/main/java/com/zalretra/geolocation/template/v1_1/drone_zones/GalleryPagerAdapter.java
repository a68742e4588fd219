/*
 * Feeds a view pager from a list of gallery fragments built in advance, one page per list entry.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
	private List<GalleryItemFragment> gallery_items = new ArrayList<GalleryItemFragment>();
	
	public GalleryPagerAdapter(FragmentManager fm, List<GalleryItemFragment> gallery_items) {
		super(fm);
		// Keeps the caller's list object itself, so later changes to it show up in getCount and
		// getItem.
		this.gallery_items = gallery_items;
	}

	@Override
    public Fragment getItem(int position) {
        return gallery_items.get(position);
    }

	@Override
	public int getCount() {
		return gallery_items.size();
	}
	
}
