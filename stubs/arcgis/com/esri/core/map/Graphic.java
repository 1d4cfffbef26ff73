/*
 * Stand-in for the ArcGIS Android SDK class com.esri.core.map.Graphic, for the app's build and
 * tests: a geometry with an optional symbol and attributes.
 */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.HashMap;
import java.util.Map;

public class Graphic {

	private final Geometry geometry;
	private final Symbol symbol;
	private final Map<String, Object> attributes;

	public Graphic(Geometry geometry, Symbol symbol) {
		this(geometry, symbol, null, 0);
	}

	/** The draw order is accepted for the callers' sake; graphics draw in the order they were added. */
	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, int drawOrder) {
		this.geometry = geometry;
		this.symbol = symbol;
		this.attributes = attributes == null ? new HashMap<String, Object>() : new HashMap<String, Object>(attributes);
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public Object getAttributeValue(String name) {
		return attributes.get(name);
	}
}
