/*
 * Stand-in for the ArcGIS Android SDK class com.esri.android.map.GraphicsLayer, for the app's
 * build and tests. It keeps graphics under increasing ids and draws them at their screen points:
 * picture markers centred on their point, polylines stroked with their line symbol (or the
 * renderer's one when the graphic has no symbol).
 */
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.esri.core.renderer.SimpleRenderer;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.Symbol;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphicsLayer extends Layer {

	private final Map<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;
	private SimpleRenderer renderer;

	public void setRenderer(SimpleRenderer renderer) {
		this.renderer = renderer;
		invalidateMap();
	}

	public int addGraphic(Graphic graphic) {
		int id = nextId++;
		graphics.put(id, graphic);
		invalidateMap();
		return id;
	}

	public int[] addGraphics(Graphic[] toAdd) {
		int[] ids = new int[toAdd.length];
		for (int i = 0; i < toAdd.length; i++)
			ids[i] = addGraphic(toAdd[i]);
		return ids;
	}

	/** Replaces the graphic under an existing id, keeping its place in the drawing order. */
	public void updateGraphic(int id, Graphic graphic) {
		if (graphics.containsKey(id)) {
			graphics.put(id, graphic);
			invalidateMap();
		}
	}

	public void removeGraphic(int id) {
		graphics.remove(id);
		invalidateMap();
	}

	public void removeAll() {
		graphics.clear();
		invalidateMap();
	}

	public Graphic getGraphic(int id) {
		return graphics.get(id);
	}

	public int[] getGraphicIDs() {
		int[] ids = new int[graphics.size()];
		int i = 0;
		for (Integer id : graphics.keySet())
			ids[i++] = id;
		return ids;
	}

	@Override
	public void recycle() {
		graphics.clear();
	}

	@Override
	protected void draw(Canvas canvas, MapView map) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Graphic graphic : graphics.values()) {
			Symbol symbol = graphic.getSymbol() != null ? graphic.getSymbol()
					: renderer != null ? renderer.getSymbol() : null;
			// Only two kinds of graphic are drawn here: points with a picture marker or line
			// symbol, and multipaths with a line symbol. Every other pairing of geometry and
			// symbol is skipped without notice, whereas the ArcGIS layer also draws other symbols,
			// such as simple marker and fill symbols.
			if (graphic.getGeometry() instanceof Point) {
				Point p = map.toScreenPoint((Point) graphic.getGeometry());
				if (symbol instanceof PictureMarkerSymbol) {
					Drawable drawable = ((PictureMarkerSymbol) symbol).getDrawable();
					if (drawable instanceof BitmapDrawable) {
						Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
						if (bitmap == null || bitmap.isRecycled())
							continue;
					}
					int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
					drawable.setBounds((int) p.getX() - w / 2, (int) p.getY() - h / 2,
							(int) p.getX() - w / 2 + w, (int) p.getY() - h / 2 + h);
					drawable.draw(canvas);
				} else if (symbol instanceof SimpleLineSymbol) {
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(((SimpleLineSymbol) symbol).getColor());
					canvas.drawCircle((float) p.getX(), (float) p.getY(), ((SimpleLineSymbol) symbol).getWidth() * 2, paint);
				}
			} else if (graphic.getGeometry() instanceof MultiPath && symbol instanceof SimpleLineSymbol) {
				MultiPath line = (MultiPath) graphic.getGeometry();
				Path path = new Path();
				for (int part = 0; part < line.getPathCount(); part++) {
					for (int i = line.getPathStart(part); i < line.getPathEnd(part); i++) {
						Point p = map.toScreenPoint(line.getPoint(i));
						if (i == line.getPathStart(part))
							path.moveTo((float) p.getX(), (float) p.getY());
						else
							path.lineTo((float) p.getX(), (float) p.getY());
					}
				}
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(((SimpleLineSymbol) symbol).getColor());
				paint.setStrokeWidth(((SimpleLineSymbol) symbol).getWidth());
				canvas.drawPath(path, paint);
			}
		}
	}
}
