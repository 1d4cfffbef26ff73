/*
 * Stand-in for the ArcGIS Android SDK class com.esri.core.renderer.SimpleRenderer, for the app's
 * build and tests. Its symbol draws every graphic of a layer that has no symbol of its own.
 */
package com.esri.core.renderer;

import com.esri.core.symbol.Symbol;

public class SimpleRenderer {

	private final Symbol symbol;

	public SimpleRenderer(Symbol symbol) {
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
