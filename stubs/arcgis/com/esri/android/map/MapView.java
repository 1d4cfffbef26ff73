/*
 * Stand-in for the ArcGIS Android SDK class com.esri.android.map.MapView, for the app's build and
 * tests. It is a plain ViewGroup: it keeps its layers and an extent in WGS 84 longitude and
 * latitude, fits that extent into the view to turn map points into screen points, draws its layers
 * in order, holds the callout's content as its child and passes single taps on. Status events are
 * posted on the main looper: INITIALIZED once the first layer is added, then LAYER_LOADED (or
 * LAYER_LOADING_FAILED) for each added layer, in the order they were added.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	private static final SpatialReference WGS84 = SpatialReference.create(4326);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Layer> layers = new ArrayList<Layer>();
	private OnStatusChangedListener statusListener;
	private OnSingleTapListener tapListener;
	private boolean initialising;
	private boolean loaded;
	private Envelope extent = new Envelope(-180, -90, 180, 90);
	private int padding;
	private Callout callout;
	private LocationDisplayManager locationDisplayManager;
	private float downX, downY;
	private boolean moved;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Layers and status

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public int addLayer(Layer layer) {
		return addLayer(layer, layers.size());
	}

	/** A layer already in the map keeps its place and is not reported again. */
	public int addLayer(final Layer layer, int index) {
		if (layers.contains(layer))
			return layers.indexOf(layer);
		layers.add(index, layer);
		layer.map = this;
		if (!initialising) {
			initialising = true;
			handler.post(new Runnable() {
				public void run() {
					loaded = true;
					report(MapView.this, STATUS.INITIALIZED, null);
				}
			});
		}
		handler.post(new Runnable() {
			public void run() {
				String error = layer.getLoadError();
				report(layer, error == null ? STATUS.LAYER_LOADED : STATUS.LAYER_LOADING_FAILED, error);
			}
		});
		invalidate();
		return index;
	}

	public void addLayers(Layer[] toAdd) {
		for (Layer layer : toAdd)
			addLayer(layer);
	}

	public Layer getLayer(int index) {
		return layers.get(index);
	}

	public Layer[] getLayers() {
		return layers.toArray(new Layer[layers.size()]);
	}

	/** Takes every layer off the map. */
	public void removeAll() {
		for (Layer layer : layers)
			layer.map = null;
		layers.clear();
		invalidate();
	}

	private void report(Object source, STATUS status, String error) {
		if (statusListener == null)
			return;
		status.setError(error == null ? null : new OnStatusChangedListener.StatusError(error));
		statusListener.onStatusChanged(source, status);
	}

	/** Nothing runs in the background of the stand-in, so pausing keeps nothing to suspend. */
	public void pause() {
	}

	public void unpause() {
	}

	/** Stops what the map started; pending status events are dropped. */
	public void recycle() {
		handler.removeCallbacksAndMessages(null);
		if (locationDisplayManager != null && locationDisplayManager.isStarted())
			locationDisplayManager.stop();
		if (callout != null)
			callout.hide();
		statusListener = null;
		tapListener = null;
	}

	public SpatialReference getSpatialReference() {
		return WGS84;
	}

	public Callout getCallout() {
		if (callout == null)
			callout = new Callout(this);
		return callout;
	}

	public LocationDisplayManager getLocationDisplayManager() {
		if (locationDisplayManager == null)
			locationDisplayManager = new LocationDisplayManager(getContext());
		return locationDisplayManager;
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Extent and screen points

	/** Shows the envelope whole, with the given margin in pixels around it. */
	public void setExtent(Envelope envelope, int padding) {
		extent = new Envelope(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax());
		this.padding = padding;
		changed();
	}

	public void centerAt(Point point, boolean animated) {
		extent = new Envelope(point, extent.getWidth(), extent.getHeight());
		changed();
	}

	/** The extent and its margin, as restoreState takes them. */
	public String retainState() {
		return extent.getXMin() + "," + extent.getYMin() + "," + extent.getXMax() + "," + extent.getYMax() + "," + padding;
	}

	public void restoreState(String state) {
		if (state == null)
			return;
		String[] v = state.split(",");
		setExtent(new Envelope(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
				Double.parseDouble(v[3])), Integer.parseInt(v[4]));
	}

	/** The view point of a map point, or null for no point. */
	public Point toScreenPoint(Point point) {
		if (point == null)
			return null;
		double resolution = resolution();
		return new Point(viewWidth() / 2.0 + (point.getX() - extent.getCenterX()) / resolution,
				viewHeight() / 2.0 - (point.getY() - extent.getCenterY()) / resolution);
	}

	/** Map units per pixel that fit the whole extent inside the view less its margin. */
	private double resolution() {
		double w = viewWidth() - 2 * padding > 0 ? viewWidth() - 2 * padding : viewWidth();
		double h = viewHeight() - 2 * padding > 0 ? viewHeight() - 2 * padding : viewHeight();
		double resolution = Math.max(extent.getWidth() / w, extent.getHeight() / h);
		return resolution > 0 ? resolution : 1e-9;
	}

	/** The view's size, or the screen's before the view has one. */
	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : Math.max(1, getResources().getDisplayMetrics().widthPixels);
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : Math.max(1, getResources().getDisplayMetrics().heightPixels);
	}

	private void changed() {
		requestLayout();
		invalidate();
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Drawing, layout and taps

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Layer layer : layers)
			if (layer.isVisible())
				layer.draw(canvas, this);
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth(), height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (callout != null && child == callout.getContent())
				child.measure(MeasureSpec.makeMeasureSpec(Math.min(width, callout.getStyle().getMaxWidth()), MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(Math.min(height, callout.getStyle().getMaxHeight()), MeasureSpec.AT_MOST));
			else
				child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (callout != null && child == callout.getContent()) {
				Point anchor = callout.getAnchor();
				int left = (int) anchor.getX() - child.getMeasuredWidth() / 2;
				int bottom = (int) anchor.getY();
				child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
			} else
				child.layout(0, 0, r - l, b - t);
		}
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		tapListener = listener;
	}

	/** A touch that ends near where it began is a single tap. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)
				moved = true;
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && tapListener != null)
				tapListener.onSingleTap(event.getX(), event.getY());
			break;
		}
		return true;
	}
}
