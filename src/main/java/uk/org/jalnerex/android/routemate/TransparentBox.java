package uk.org.jalnerex.android.routemate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The info box over the map: a LinearLayout that paints a translucent rounded panel behind its
 * children.
 */
public class TransparentBox extends LinearLayout {
	private final Paint panel = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public TransparentBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		panel.setARGB(200, 30, 30, 30);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		bounds.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(bounds, 10, 10, panel);
		super.dispatchDraw(canvas);
	}
}
