/*
 * Stand-in for the ArcGIS Android SDK interface com.esri.android.map.event.OnSingleTapListener,
 * for the app's build and tests. The MapView calls it with the tap's view coordinates.
 */
package com.esri.android.map.event;

public interface OnSingleTapListener {

	void onSingleTap(float x, float y);
}
