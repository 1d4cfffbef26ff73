/*
 * Stand-in for the ArcGIS Android SDK class com.esri.android.map.ags.ArcGISTiledMapServiceLayer,
 * for the app's build and tests. It keeps its service URL and fetches no tiles: the map shows a
 * plain land colour where the tiles would be.
 */
package com.esri.android.map.ags;

import android.graphics.Canvas;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;

public class ArcGISTiledMapServiceLayer extends Layer {

	private static final int LAND_COLOR = 0xFFEDE8DA;

	private final String url;

	public ArcGISTiledMapServiceLayer(String url) {
		this.url = url;
	}

	@Override
	protected String getLoadError() {
		return url == null || url.trim().length() == 0 ? "No map service URL" : null;
	}

	@Override
	protected void draw(Canvas canvas, MapView map) {
		canvas.drawColor(LAND_COLOR);
	}
}
