/*
 * Stand-in for the ArcGIS Android SDK class com.esri.android.map.LocationDisplayManager, for the
 * app's build and tests. While started it takes the device's location from the GPS and network
 * providers of android.location.LocationManager and hands each fix to its listener; the point is
 * the fix's longitude and latitude, in the map's WGS 84 spatial reference.
 */
package com.esri.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.esri.core.geometry.Point;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.Symbol;

public class LocationDisplayManager {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	private static final int SYMBOL_COLOR = 0xFF1E64DC;

	private final Context context;
	private LocationListener listener;
	private Location location;
	private boolean started;

	private final LocationListener updates = new LocationListener() {
		public void onLocationChanged(Location fix) {
			location = fix;
			if (listener != null)
				listener.onLocationChanged(fix);
		}

		public void onProviderDisabled(String provider) {
			if (listener != null)
				listener.onProviderDisabled(provider);
		}

		public void onProviderEnabled(String provider) {
			if (listener != null)
				listener.onProviderEnabled(provider);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (listener != null)
				listener.onStatusChanged(provider, status, extras);
		}
	};

	LocationDisplayManager(Context context) {
		this.context = context;
	}

	public void setLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	/** Starts the updates; until the first one arrives the newest last known fix is the location. */
	public void start() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			try {
				manager.requestLocationUpdates(provider, 1000, 0, updates, Looper.getMainLooper());
				Location last = manager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime()))
					location = last;
			} catch (RuntimeException e) {
				Log.d("Tracker", "LocationDisplayManager: no " + provider + " updates: " + e.getMessage());
			}
		}
		started = true;
	}

	public void stop() {
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public Location getLocation() {
		return location;
	}

	/** The location as a map point, or null before any fix. */
	public Point getPoint() {
		return location == null ? null : new Point(location.getLongitude(), location.getLatitude());
	}

	/** A new blue dot each call, so that a caller may recycle its bitmap. */
	public Symbol getDefaultSymbol() {
		int size = (int) (16 * context.getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(SYMBOL_COLOR);
		new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return new PictureMarkerSymbol(new BitmapDrawable(context.getResources(), bitmap));
	}
}
