/*
 * Scales each gallery page down to 85% and fades it to half opacity as it moves one page-width
 * from the centre, and hides pages that lie further out.
 */
package com.zalretra.geolocation.template.v1_1.drone_zones;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades the gallery pages as they slide away from the centre.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View view, float position) {
		if(position < -1 || position > 1) {
			// Off screen on either side.
			view.setAlpha(0);
			return;
		}
		float scale_factor = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float vertical_margin = view.getHeight() * (1 - scale_factor) / 2;
		float horizontal_margin = view.getWidth() * (1 - scale_factor) / 2;
		if(position < 0) {
			view.setTranslationX(horizontal_margin - vertical_margin / 2);
		} else {
			view.setTranslationX(-horizontal_margin + vertical_margin / 2);
		}
		view.setScaleX(scale_factor);
		view.setScaleY(scale_factor);
		// Alpha maps a scale of 0.85 to 1 onto an opacity of 0.5 to 1. For example, position 0.1
		// gives scale 0.9 and alpha 0.5 + (0.05/0.15)×0.5 ≈ 0.67.
		view.setAlpha(MIN_ALPHA + (scale_factor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
