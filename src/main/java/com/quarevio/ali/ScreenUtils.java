/*
 * Stateless lookups on the context's resources, read afresh on each call.
 */
package com.quarevio.ali;

import android.content.Context;

/**
 * Screen facts the widgets need.
 */
final class ScreenUtils {
	private ScreenUtils() {}

	/** True on a phone-sized screen: a smallest width under 600 dp. */
	static boolean isSinglePane(Context context) {
		// A smallest width of 411 dp gives true, and 600 gives false.
		return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
	}

	/** The display's height in pixels. */
	static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
