package com.jalvenex.gamelibrary.util;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * View and screen helpers.
 */
public class Utils {

	/**
	 * The view's rectangle on the screen.
	 */
	public static Rect locateView(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Right and bottom lie one past the last pixel, as Rect expects.
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}

	/**
	 * The display's width and height in pixels.
	 */
	public static int[] getDisplaySize(Activity activity) {
		Point size = new Point();
		// getSize gives the area available to the app, which can leave out system bars.
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return new int[] { size.x, size.y };
	}
}
