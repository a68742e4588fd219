// Stand-in for loopj's SmartImageView (not served by any registry): an ImageView that hands its url loads
// on to Picasso.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class SmartImageView extends ImageView {

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		Picasso.with(getContext()).load(url).into(this);
	}
}
