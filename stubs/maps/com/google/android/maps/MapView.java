// Stand-in for the device's com.google.android.maps library, which no registry serves:
// a plain view that keeps a centre, zoom level, satellite flag and overlays, draws a plain
// background under its overlays (no map tiles) and hands touches and taps to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public GeoPoint getMapCenter() { return center; }

	public int getMaxZoomLevel() { return 21; }

	public MapController getController() { return controller; }

	public Projection getProjection() { return projection; }

	public List<Overlay> getOverlays() { return overlays; }

	public boolean isSatellite() { return satellite; }

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 90, 60) : Color.rgb(236, 232, 222));
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();
		float x = e.getX(), y = e.getY();
		for (Overlay o : new ArrayList<Overlay>(overlays))
			o.onTouchEvent(e, this);
		if (action == MotionEvent.ACTION_DOWN) {
			downX = e.getX();
			downY = e.getY();
		} else if (action == MotionEvent.ACTION_UP && Math.abs(x - downX) < 10 && Math.abs(y - downY) < 10) {
			GeoPoint p = projection.fromPixels((int) x, (int) y);
			for (Overlay o : new ArrayList<Overlay>(overlays))
				if (o.onTap(p, this))
					break;
		}
		return true;
	}
}
