/*
 * Stand-in for the ArcGIS Android SDK class com.esri.core.symbol.Symbol, for the app's build and
 * tests. A symbol only says how a graphic is drawn by the stand-in MapView.
 */
package com.esri.core.symbol;

public interface Symbol {
}
