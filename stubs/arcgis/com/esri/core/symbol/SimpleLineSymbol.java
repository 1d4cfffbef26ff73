/*
 * Stand-in for the ArcGIS Android SDK class com.esri.core.symbol.SimpleLineSymbol, for the app's
 * build and tests. The map strokes lines with this colour and width in pixels.
 */
package com.esri.core.symbol;

public class SimpleLineSymbol implements Symbol {

	private final int color;
	private final float width;

	public SimpleLineSymbol(int color, float width) {
		this.color = color;
		this.width = width;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
