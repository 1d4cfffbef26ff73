/*
 * Stand-in for the ArcGIS Android SDK callout style, for the app's build and tests. Of a style the
 * stand-in keeps only the largest size of the callout's content, in pixels.
 */
package com.esri.android.map;

public class CalloutStyle {

	private int maxWidth = Integer.MAX_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
}
