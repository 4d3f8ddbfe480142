package uk.org.jalnerex.android.routemate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;

import com.google.android.maps.MapView;

/**
 * This class is much like any other MapView but the contents of which are rotated onDraw() each
 * time the users heading changes.
 *
 */
public class RotateableMapView extends MapView {
	
    /**
     * Starts at 0, so headings within 5° of north are ignored until a larger change arrives. Scale
     * stays 0 until then.
     */
    private float rotationDegree = 0;
    private float scale = 0;
    DrawFilter filter = new DrawFilter();
    private boolean rotate = true;
    
    /**
     * setfil turns on bitmap filtering so rotated tiles are smoothed. remfil turns it off again
     * after drawing.
     */
    private PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    private PaintFlagsDrawFilter remfil = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
    
    public RotateableMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * setMapRotationDegree 
     * 
     * @param aRotationDegree - Angle (in Degrees) to rotate the map
     * @param scale - The scale to be applied
     * 
     * Saves the rotation and scale data which is applied in {@link #onDraw(Canvas canvas)}
     * (only when the angle changes by more than 5 degrees)
     */
    public void setMapRotationDegree(float aRotationDegree, float scale) {
        // Ignores changes of 5° or less to avoid redrawing on sensor jitter: from 10°, 14° is
        // ignored and 16° is taken. Scale only changes together with the angle. 358° after 2°
        // counts as a 356° change.
        if(rotationDegree - aRotationDegree > 5.0 || rotationDegree - aRotationDegree < -5){        	
	        this.rotationDegree = aRotationDegree;
	        this.scale = scale;
        }
    }
    
    /**
     * Sets whether the map is rotated when drawn.
     *
     * @param rotate - if false the map is not rotated
     */
    public void setRotation(boolean rotate){
    	this.rotate = rotate;
    }
    
    /**
     * Returns whether the map will be rotated or not when the map is displayed
     * @return TRUE if map is rotating
     */
    public boolean isRotate(){
    	return rotate;
    }
    
    /**
     * Returns the current rotation factor of the map in degrees
     * @return map rotation
     */
    public float getRotation(){
    	return rotationDegree;
    }
    
    /**
     * Returns the current scaling of the map
     * @return map's scaling factor
     */
    public float getScale(){
    	return scale;
    }

    /**
     * Contains our custom drawing routines
     * 
     * We first rotate and scale the canvas, and then call the default method which
     * will in turn call each overlay to draw itself.
     * 
     */
    @Override
    protected void onDraw(Canvas canvas) {        
        canvas.setDrawFilter(setfil);
        
        float w,h;
        
        if(rotate){
	        canvas.save();
	        w = this.getWidth();
	        h = this.getHeight();
	        
	        // Scale the canvas so that the map is visible when rotated 
	        float scaleFactor = (float) (
	        					Math.sqrt(h*h + w*w) /
	        					Math.min(w, h));
	        float x = w/2;
	        float y = h/2;
	        // Negative so the current heading points up on screen.
	        canvas.rotate(-rotationDegree, x, y);
	        canvas.scale(scaleFactor,scaleFactor,x,y);
        }
	        
	    // Draw map elements
	    super.onDraw(canvas);
	    if (rotate)
	    	canvas.restore();
	    
	    canvas.setDrawFilter(remfil);        
    }
    
}
