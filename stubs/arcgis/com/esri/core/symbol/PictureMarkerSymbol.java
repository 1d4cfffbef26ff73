/*
 * Stand-in for the ArcGIS Android SDK class com.esri.core.symbol.PictureMarkerSymbol, for the
 * app's build and tests. The map draws the drawable centred on the graphic's point, at the
 * drawable's own size.
 */
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol implements Symbol {

	private final Drawable drawable;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	/** Width in pixels: the drawable's intrinsic width. */
	public float getWidth() {
		return drawable.getIntrinsicWidth();
	}

	/** Height in pixels: the drawable's intrinsic height. */
	public float getHeight() {
		return drawable.getIntrinsicHeight();
	}
}
