/*
 * Swaps one view for another in two steps of mDuration each. The first view fades out and is
 * hidden, and only then does the second, already made visible at zero alpha, fade in.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class Crossfader {
	
	private View mView1, mView2;
	private int mDuration;
	
	public Crossfader(View view1, View view2, int fadeDuration) {
		mView1 = view1;
		mView2 = view2;
		mDuration = fadeDuration;
	}

	public void start() {
		mView2.setAlpha(0f);
		mView2.setVisibility(View.VISIBLE);
		
		mView1.animate().alpha(0f).setDuration(mDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mView1.setVisibility(View.GONE);
						mView2.animate().alpha(1f).setDuration(mDuration)
								.setListener(null);
					}
				});
	}
}
