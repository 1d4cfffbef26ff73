/*
 * Stand-in for the ArcGIS Android SDK class com.esri.android.map.Layer, for the app's build and
 * tests. A layer belongs to the MapView it was added to and draws itself there while visible.
 */
package com.esri.android.map;

import android.graphics.Canvas;

public abstract class Layer {

	MapView map;
	private boolean visible = true;

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		invalidateMap();
	}

	/** Releases what the layer holds. It stays in its map, as the callers expect. */
	public void recycle() {
	}

	/** Why the layer cannot load, or null when it can. */
	protected String getLoadError() {
		return null;
	}

	protected abstract void draw(Canvas canvas, MapView map);

	protected void invalidateMap() {
		if (map != null)
			map.invalidate();
	}
}
