/*
 * Shows one gallery photo on a pager page, loaded by Picasso from a URL. The URL and a flag
 * marking Foursquare photos travel in the fragment arguments. onCreateView reads them back and
 * shows the Foursquare logo for flagged photos. Each onResume shows the progress overlay and
 * starts the load, hiding the overlay whether the load succeeds or fails.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GalleryItemFragment extends Fragment {
	
	private String image_url;
	private Boolean isFoursquarePhoto = false;
	private ImageView photo;
	private RelativeLayout progress_bar_container;
	
	/**
	 * Needed when the system rebuilds the fragment; the fields then come only from the arguments
	 * read in onCreateView.
	 */
	public GalleryItemFragment() {}
	
	/**
	 * Values are kept in the arguments too, so an instance that the system rebuilds through the
	 * no-argument constructor gets them back in onCreateView.
	 */
	public GalleryItemFragment(String url, Boolean isFoursquarePhoto) {
		this.image_url = url;
		this.isFoursquarePhoto = isFoursquarePhoto;
		Bundle args = new Bundle();
		args.putString("image_url", url);
		args.putBoolean("is_foursquare_photo", isFoursquarePhoto);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gallery_item, container, false);
		// Arguments win over the constructor fields, so a rebuilt instance and a freshly built one
		// behave alike.
		if(getArguments() != null) {
			image_url = getArguments().getString("image_url");
			isFoursquarePhoto = getArguments().getBoolean("is_foursquare_photo");
		}
		
		photo = (ImageView) rootView.findViewById(R.id.fragment_gallery_item_imageview);
		progress_bar_container = (RelativeLayout) rootView.findViewById(R.id.fragment_gallery_item_progressbar);

		if(isFoursquarePhoto) {
			ImageView foursquareLogo = (ImageView) rootView.findViewById(R.id.fragment_gallery_item_foursquare_logo);
			foursquareLogo.setVisibility(View.VISIBLE);
		}
		
		return rootView;
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on onCreateView having run first, since photo and progress_bar_container are
		// bound there.
		progress_bar_container.setVisibility(View.VISIBLE);
		Picasso.with(getActivity()).load(image_url).into(photo, new Callback() {
			@Override
		    public void onSuccess() { 
				progress_bar_container.setVisibility(View.GONE);
		    }

		    @Override
		    public void onError() {
				progress_bar_container.setVisibility(View.GONE);
		    }
		});
	}
	
    /**
     * Same as calling the two-argument constructor.
     */
    public static final GalleryItemFragment newInstance(String url, Boolean isFoursquarePhoto) {
        return new GalleryItemFragment(url, isFoursquarePhoto);
    }
    
    public String getImageUrl() {
    	return image_url;
    }
	
}
