/*
 * Stand-in for the ArcGIS Android SDK class com.esri.android.map.Callout, for the app's build and
 * tests. Showing adds the content view to the MapView, which lays it out with its bottom centre on
 * the map point (moved by the offset); hiding removes it. The look of a style resource is not
 * drawn: setStyle only starts a fresh style whose size limits the callers then set.
 */
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

public class Callout {

	private final MapView map;
	private CalloutStyle style = new CalloutStyle();
	private View content;
	private Point point;
	private int offsetX;
	private int offsetY;

	Callout(MapView map) {
		this.map = map;
	}

	public void setStyle(int styleResId) {
		style = new CalloutStyle();
	}

	public CalloutStyle getStyle() {
		return style;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void show(Point point, View content) {
		if (this.content != null && this.content != content)
			map.removeView(this.content);
		if (content.getParent() != map) {
			if (content.getParent() instanceof ViewGroup)
				((ViewGroup) content.getParent()).removeView(content);
			map.addView(content);
		}
		this.point = point;
		this.content = content;
		refresh();
	}

	/** Shows at once: the stand-in does not animate. */
	public void animatedShow(Point point, View content) {
		show(point, content);
	}

	public void hide() {
		if (content != null)
			map.removeView(content);
		content = null;
	}

	/** False as well once the map has dropped the content, as removeAllViews does. */
	public boolean isShowing() {
		return content != null && content.getParent() == map;
	}

	public void refresh() {
		map.requestLayout();
		map.invalidate();
	}

	View getContent() {
		return content;
	}

	/** The screen point of the content's bottom centre. */
	Point getAnchor() {
		Point p = map.toScreenPoint(point);
		return new Point(p.getX() + offsetX, p.getY() + offsetY);
	}
}
