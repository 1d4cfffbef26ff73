/*
 * Stand-in for the ArcGIS Android SDK interface com.esri.android.map.event.OnStatusChangedListener,
 * for the app's build and tests. The MapView reports INITIALIZED with itself as the source, then
 * LAYER_LOADED or LAYER_LOADING_FAILED with each added layer as the source.
 */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {

	void onStatusChanged(Object source, STATUS status);

	public enum STATUS {
		INITIALIZED(1), LAYER_LOADED(2), INITIALIZATION_FAILED(3), LAYER_LOADING_FAILED(4);

		private final int value;
		private StatusError error;

		STATUS(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The error of the last failure reported under this status, or null. */
		public StatusError getError() {
			return error;
		}

		public void setError(StatusError error) {
			this.error = error;
		}
	}

	public static class StatusError {

		private final String description;

		public StatusError(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
}
