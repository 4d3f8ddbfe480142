package uk.org.jalnerex.android.routemate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import uk.org.jalnerex.android.routemate.screens.Plan_map_hitmenu;
import uk.org.jalnerex.android.routemate.screens.Plan_map_pointmenu;

public class MapLocationsOverlay extends Overlay {
	
	private Matrix matrix;
    private Uri uri;
    private Activity mapLocationViewer;
    private MapController mc;
    private List<MapLocations> mapLocations;
    private LinearLayout.LayoutParams linParams;
    private AbsoluteLayout.LayoutParams params;
    private int mode;
    private TransPointInfoBox pointTransBox;
    private Cursor managedCursor;
    private Bitmap personIcon;
    private Bitmap pointIcon;
    private Bitmap startIcon;
    private Bitmap endIcon;
    private Bitmap origPic;
    private Bitmap newPic;
    private Iterator<MapLocations> iterator;
    private Point screenCoords;
    private boolean showPic;
    private boolean generate;
    private boolean drawPoint;
    private float mapRotationDegree;
    private float mapScale;
    private boolean fancyIcons;
    private int pointReached;
    private PaintFlagsDrawFilter setfil;
    private PaintFlagsDrawFilter remfil;
    
    public MapLocationsOverlay(Activity mapLocationViewer, List<MapLocations> mapLocations, int mode, TransPointInfoBox pointTransBox, int pointReached, boolean fancyIcons) {
        this.mapLocationViewer = mapLocationViewer;
		//read the points passed into the function
        this.mapLocations = mapLocations;
		//read the mode passed into the function
        this.mode = mode;
        //read the transient point box reference
        this.pointTransBox = pointTransBox;
        //read the "display challenge icons" flag
        this.fancyIcons = fancyIcons;
        //read the challenge point count
        this.pointReached = pointReached;
        //set up icons
        personIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), R.drawable.person);
        pointIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), R.drawable.marker_point);
        startIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), R.drawable.dd_start);
        endIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), R.drawable.dd_end);
        origPic = null;
        newPic = null;
        // inititalise generate flag
        generate = true;
        // initialise map scale
        mapScale = 1.0f;
        // set up filters
        setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
		remfil = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
    }
    
    public int getPointPosition() {
    	return pointReached;
    }
    
    /**
     * Clears the picture and title so the info box for the previous point is not shown while the
     * next one is built.
     */
    public void nextPointPosition() {
    	pointReached = pointReached + 1;
    	// if a new point is reached, generate routine must be re-run for the next point in the route
    	generate = true;
    	pointTransBox.getPic().setImageBitmap(null);
        pointTransBox.getTitle().setText("");
        System.gc();
		Log.i("MapLocationsOverlay", "nextPointPosition gc");
    }
    
    /**
     * Changes of 5 degrees or less either way are ignored, except while the stored rotation is
     * exactly 0, when any value is taken. The scale is only stored together with an accepted
     * rotation.
     */
    public void setMapRotationDegree(float aRotationDegree, float mapScale) {
    	// we ignore map rotations that are small (approx. less than 5 degrees)
    	if ((mapRotationDegree - aRotationDegree) > 5 || (mapRotationDegree - aRotationDegree) < -5) {
    		mapRotationDegree = aRotationDegree;
    		this.mapScale = mapScale;
    	}
    	else if (mapRotationDegree == 0) {
    		mapRotationDegree = aRotationDegree;
    		this.mapScale = mapScale;
    	}
    }
    
    public boolean onTap(GeoPoint p, MapView mapView) {
    	Point rCentre = new Point();
    	rCentre.x = mapView.getWidth() / 2;
    	rCentre.y = mapView.getHeight() / 2;
    	Point preP = new Point();
    	
    	MapLocations pHit;
    	
    	// The tap is turned back into pixels and corrected for the current rotation and scale, so
    	// both the hit test and the new point use the corrected position.
    	mapView.getProjection().toPixels(p, preP);
    	preP = rotatePoint(preP, rCentre, mapRotationDegree, mapScale);
    	GeoPoint point1 = mapView.getProjection().fromPixels(preP.x, preP.y);
    	
    	// Only mode ACT_PLAN opens a menu; in every other mode the tap is still consumed.
    	if (mode == Global.ACT_PLAN) {
    		//first check if something already exists at this point in order to prioritise it when hit
    		mc = mapView.getController();
    		mc.animateTo(point1);
    		
    		// A tap near an existing waypoint opens the edit menu (request ACT_MAP_HIT_POINT_MENU); otherwise the
    		// point menu (request ACT_MAP_POINT_MENU) creates a new point at the next free pos.
    		pHit = pointTouched(mapView, preP);
    		
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("CHALLENGE", fancyIcons);
    		bundle.putStringArrayList("POINTS", getLocStringArray());
		    
		    if (pHit != null) {
		    	bundle.putString("MODE", "EDIT");
		    	bundle.putInt("POS", pHit.getPos());
		    	bundle.putString("TITLE", pHit.getTitle());
		    	bundle.putInt("TYPE", pHit.getType());
		    	bundle.putInt("LAT", pHit.getPoint().getLatitudeE6());
		    	bundle.putInt("LON", pHit.getPoint().getLongitudeE6());
		    	bundle.putString("FILENAME", pHit.getPicture());
		    	bundle.putString("ICON", pHit.getIcon());

		    	Intent iHitMenu = new Intent(mapLocationViewer, Plan_map_hitmenu.class);
		    	iHitMenu.putExtras(bundle);
		    	mapLocationViewer.startActivityForResult(iHitMenu, Global.ACT_MAP_HIT_POINT_MENU);
		    }
		    else {
		    	bundle.putInt("POS", getNextLocationPos());
		    	bundle.putString("MODE", "SET");
		    	bundle.putString("TITLE", "");
		    	bundle.putString("DESC", "");
		    	bundle.putInt("TYPE", 0);
		    	bundle.putInt("LAT", point1.getLatitudeE6());
		    	bundle.putInt("LON", point1.getLongitudeE6());
		    	bundle.putString("FILENAME", null);
		    	bundle.putString("ICON", "");

		    	Intent iPointMenu = new Intent(mapLocationViewer, Plan_map_pointmenu.class);
		    	iPointMenu.putExtras(bundle);
		    	mapLocationViewer.startActivityForResult(iPointMenu, Global.ACT_MAP_POINT_MENU);
		    }
    	}
		return true;
    }
    
    // create text-only list of points from actual map point objects
    public ArrayList<String> getLocStringArray() {
    	ArrayList<String> readLocations = new ArrayList<String>();
    	
    	MapLocations loc;
    	Iterator<MapLocations> iter = mapLocations.iterator();
    	while (iter.hasNext()) {
    		loc = iter.next();
    		
    		readLocations.add(String.valueOf(loc.getType()));
    		readLocations.add(loc.getTitle());
    		readLocations.add(String.valueOf(loc.getPoint().getLatitudeE6()));
			readLocations.add(String.valueOf(loc.getPoint().getLongitudeE6()));
			if (loc.getTime() != null)
				readLocations.add(String.valueOf(loc.getTime().getHours() + ":" + loc.getTime().getMinutes()));
			else
				readLocations.add("null");
			readLocations.add(loc.getPicture());
			readLocations.add(String.valueOf(loc.getPos()));
			if (fancyIcons)
				readLocations.add(String.valueOf(loc.getIcon()));
    	}
    	
    	return readLocations;
    }
    
    /**
     * On an empty list the scan runs once and 1 is returned.
     */
    protected int getNextLocationPos() {
    	//goes through all current points, finds way to fill gaps if pos numbers are skipped
    	boolean stop = true;
    	int pointNum = 1;
    	
    	do {
    		ListIterator<MapLocations> incIterator = mapLocations.listIterator();
    		while(incIterator.hasNext()) {
    			MapLocations location = incIterator.next();
    			stop = true;
    			if (location.getPos() == pointNum) {
    				// the point is positioned correctly, increase point num by 1 and then jump out of the listIterator
    				pointNum++;
    				stop = false;
    				break;
    			}
    		}
    	} while(stop == false);
    	
    	return pointNum;
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {        
        super.draw(canvas, mapView, shadow);

        // Bitmap filtering is switched on so scaled and rotated icons are smoothed, and cleared
        // again at the end of draw.
        canvas.setDrawFilter(setfil);
        
        iterator = mapLocations.iterator();
        while (iterator.hasNext()) {
        	drawPoint = true;
        	MapLocations m = iterator.next();
        	
        	// In modes ACT_USE and ACT_TRAIN only the next target waypoint (pos equal to pointReached +
        	// 1) is drawn; other type LOC_TYPE_POINT points are hidden.
        	if ((mode == Global.ACT_USE || mode == Global.ACT_TRAIN) && m.getType() == Global.LOC_TYPE_POINT) {
        		if (m.getPos() != (pointReached + 1)) {
        			drawPoint = false;
        		}
        	}
        	
        	if (drawPoint) {
	            screenCoords = new Point();
	            mapView.getProjection().toPixels(m.getPoint(), screenCoords);
	            
	            Bitmap baseIcon = null;
	            float markerX = Float.NaN, markerY = Float.NaN;
	            String markerName = m.getIcon();
	            
	            if (markerName == null)
	            	markerName = "";
	            
	            switch (m.getType()) {
	            case Global.LOC_TYPE_PERSON:
	            	// The person icon uses a fixed anchor of (30,52) in icon pixels instead of the
	            	// bottom centre.
	            	markerX = 30;
	            	markerY = 52;
	            	baseIcon = personIcon;
	            	break;
	            case Global.LOC_TYPE_POINT:
	            	if (markerName.contentEquals("poi") || markerName.contentEquals("")) {
	            		baseIcon = pointIcon;
	            	}
	            	else {
	            		int resID = mapLocationViewer.getResources().getIdentifier(markerName, "drawable", mapLocationViewer.getPackageName());
	            		baseIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), resID);
	            	}
	            	if (m.getReached())
	            		adjustTransBoxParams(mapView, m);
	            	break;
	            case Global.LOC_TYPE_START:
	            	if (!markerName.contentEquals("start") && !markerName.contentEquals("")) {
	            		int resID = mapLocationViewer.getResources().getIdentifier(markerName, "drawable", mapLocationViewer.getPackageName());
	            		baseIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), resID);
	            	}
	            	else {
	            		baseIcon = startIcon;
	            	}
	            	break;
	            case Global.LOC_TYPE_END:
	            	if (!markerName.contentEquals("end") && !markerName.contentEquals("")) {
	            		int resID = mapLocationViewer.getResources().getIdentifier(markerName, "drawable", mapLocationViewer.getPackageName());
	            		baseIcon = BitmapFactory.decodeResource(mapLocationViewer.getResources(), resID);
	            	}
	            	else {
	            		baseIcon = endIcon;
	            	}
	            	break;
	            }
	            //anchor the marker at its bottom centre unless an offset is set
	            int w = baseIcon.getWidth();
	            int h = baseIcon.getHeight();
	            
	            // The pre operations run in reverse order on the icon: rotate about the anchor,
	            // move the anchor to (0,0), scale by 1/mapScale, then move to the screen point, so
	            // the anchor always lands on the location.
	            Matrix matrix = new Matrix();
	            matrix.setTranslate(screenCoords.x, screenCoords.y);
	            if (mapScale != 1) {
	            	// scaling
	            	float sMatrix = 1 / mapScale;
	            	matrix.preScale(sMatrix, sMatrix);
	            }
	            // shifting
	            if (Float.isNaN(markerX))
	            	markerX = w / 2;
	            if (Float.isNaN(markerY))
	            	markerY = h;
	            matrix.preTranslate(-markerX, -markerY);
	            matrix.preRotate(mapRotationDegree, markerX, markerY);
	            
	            canvas.drawBitmap(baseIcon, matrix, null);
        	}
        }
        canvas.setDrawFilter(remfil);
    }
    
    /**
     * For down and move events the touch position is rewritten into the rotated map frame before
     * the map handles it.
     */
    public boolean onTouchEvent(MotionEvent motionEvent, MapView mapView) {
    	Point rCentre = new Point();
    	Point nowTouch = new Point();
    	Point rotatedTouchPoint = new Point();
    	
    	if (motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
    		nowTouch.x = (int)motionEvent.getX();
	   		nowTouch.y = (int)motionEvent.getY();
		   	rCentre.x = mapView.getWidth() / 2;
		   	rCentre.y = mapView.getHeight() / 2;
		   	rotatedTouchPoint = rotatePoint(nowTouch, rCentre, mapRotationDegree, mapScale);
		   	motionEvent.setLocation(rotatedTouchPoint.x, rotatedTouchPoint.y);
    	}
    	// Returning the superclass result rather than true lets onTap still fire.
    	return super.onTouchEvent(motionEvent, mapView); // if you return true, onTap is not called
    }
    
    /**
     * Maps a screen point into the rotated, scaled map frame: shift so origin is (0,0), divide by
     * scale, rotate by angle, shift back. Results are truncated to int. Example: point (150,100),
     * origin (100,100), angle 90, scale 1 gives offset (50,0), rotated to (0,50), returned as
     * (100,150).
     */
    public Point rotatePoint(Point point, Point origin, float angle, float scale) {
    	//first of all, we need to translate the point so that it is located at (0,0), rather than the centre of the map
    	Point originofrotation = new Point();
    	Point targetPt = new Point();
    	originofrotation.x = point.x - origin.x;
    	originofrotation.y = point.y - origin.y;
    	//next we perform any inverse 'zoom' on the point
    	originofrotation.x = (int)(originofrotation.x / scale);
    	originofrotation.y = (int)(originofrotation.y / scale);
    	// Goes through the float's decimal string, so the double matches the printed value of
    	// angle rather than its exact binary value.
    	double radianAngle = Math.toRadians(Double.valueOf(Float.toString(angle)));
    	//then we rotate the x,y coods of rotated point (clockwise)  by radianAngle about the origin (0,0)
    	targetPt.x = (int) ((originofrotation.x * Math.cos(radianAngle)) - (originofrotation.y * Math.sin(radianAngle)));
    	targetPt.y = (int) ((originofrotation.x * Math.sin(radianAngle)) + (originofrotation.y * Math.cos(radianAngle)));
    	//then shift the point so the (0,0) is translated back onto centre of map (rotation origin)
    	targetPt.x += origin.x;
    	targetPt.y += origin.y;
    	
    	return targetPt;
    }
    
    /**
     * Called from draw, after screenCoords has been allocated there; the box content is built only
     * while generate is set, once per reached point.
     */
    private void adjustTransBoxParams(MapView mapView, MapLocations m) {
    	int counter = 0;
    	mapView.getProjection().toPixels(m.getPoint(), screenCoords);
    	if (generate) {
    		Log.i("MapLocationsOverlay", "adjustTransBoxParams - generate trans box");
    		showPic = false;
	    	if (m.getPicture() != null && m.getPicture().compareTo("null") != 0) {
				uri = Uri.parse(m.getPicture());
				// The orientation query is only used to see whether the image row exists; no row
				// leaves showPic false and the title is shown instead.
				managedCursor = mapLocationViewer.managedQuery(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
				if (managedCursor.moveToFirst())
					showPic = true;
			}
    	}
    	if (showPic && generate) {
    		Log.i("MapLocationsOverlay", "adjustTransBoxParams - showPic==truee, generate==true");
			boolean loop;
			matrix = new Matrix();
			do {
				loop = false;
				++counter;
	   			try {
	   				origPic = MediaStore.Images.Media.getBitmap(mapLocationViewer.getContentResolver(), uri);
	   				pointTransBox.getLayout().setOrientation(LinearLayout.VERTICAL);
	   				pointTransBox.getBtnLayout().setOrientation(LinearLayout.HORIZONTAL);
	   				
	   				//Normalise the image.
	   				float scaleWidth = ((float) 120 / origPic.getHeight());
	   			    float scaleHeight = ((float) 120 / origPic.getHeight());
	   			 
	   			    // create a matrix for the manipulation
	   			    matrix.setScale(scaleWidth, scaleHeight);
	   			    matrix.postRotate(0);
	   			 
	   			    // recreate the new Bitmap and set it back
	   			    newPic = Bitmap.createBitmap(origPic, 0, 0, origPic.getWidth(), origPic.getHeight(), matrix, true);
	   			    if (newPic == null) {
	   			    	Log.i("MapLocationsOverlay", "adjustTransBoxParams - newPic is null!");
	   			    	newPic = BitmapFactory.decodeResource(mapLocationViewer.getResources(), R.drawable.placeholder);
	   			    }
	   			    	
	   			    pointTransBox.getPic().setImageBitmap(newPic);
	   			    pointTransBox.getPic().setVisibility(ImageView.VISIBLE);
	   			    pointTransBox.getTitle().setText("");
	   			    pointTransBox.getTitle().setVisibility(TextView.GONE);
	   			    generate = false;
	   			}
	   			catch (FileNotFoundException e) {
	   				e.printStackTrace();
	   				loop = true;
	   			}
	   			catch (IOException e) {
	   				e.printStackTrace();
	   				loop = true;
	   			}
	   			catch (Throwable r) {
	   				r.printStackTrace();
	   				loop = true;
	   			}
	   			// Dropping these references leaves the ImageView as the only holder of the scaled
	   			// bitmap.
	   			origPic = null;
	   			newPic = null;
	   			System.gc();
	   			Log.i("MapLocationsOverlay", "adjustTransBoxParams gc");
	   			if (counter > 10)
	   				loop = false;
			} while(loop);
			if (counter > 10) {
				generate = true;
				showPic = false;
			}
		}       	
    	
        if (!showPic && generate) {
        	Log.i("MapLocationsOverlay", "adjustTransBoxParams - showPic=false, generate==true");
			pointTransBox.getLayout().setOrientation(LinearLayout.VERTICAL);
			pointTransBox.getBtnLayout().setOrientation(LinearLayout.HORIZONTAL);

			linParams = new LinearLayout.LayoutParams(0,0);
			pointTransBox.getPic().setLayoutParams(linParams);
			pointTransBox.getPic().setVisibility(ImageView.INVISIBLE);
			// Titles of 35 characters or more are cut to 35 and get an ellipsis.
			if (m.getTitle().length() < 35)
				pointTransBox.getTitle().setText(m.getTitle());
			else
				pointTransBox.getTitle().setText(m.getTitle().substring(0, 35) + "\u2026");
			pointTransBox.getTitle().setVisibility(TextView.VISIBLE);
			linParams = null;
			generate = false;
		}
   	    
	    Point rCentre = new Point();
	    rCentre.x = mapView.getWidth() / 2;
	    rCentre.y = mapView.getHeight() / 2;
	    // A point of its own: draw still places the icon at screenCoords.
	    Point boxCoords = rotatePoint(screenCoords, rCentre, -mapRotationDegree, 0.7f);
   	    
        pointTransBox.getBox().setVisibility(View.VISIBLE);
        PowerManager pm = (PowerManager) mapLocationViewer.getSystemService(Context.POWER_SERVICE);
        WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "POINT_WAKE");
        // The timeout releases the wake lock by itself after 5 seconds, so it is never released by
        // hand.
        wl.acquire(5000);
        params = null;
    }
    
    /**
     * Returns the nearest type LOC_TYPE_POINT point within one point-icon height in pixels of rotatedPoint,
     * or null when none is that close.
     */
    private MapLocations pointTouched(MapView mapView, Point rotatedPoint) {
	   MapLocations hitMapLocation = null;
	   // Starts far above any on-screen distance so the first point within range is taken.
	   float strDistance = 1000000;
	   Point rCentre = new Point();
	   rCentre.x = mapView.getWidth() / 2;
	   rCentre.y = mapView.getHeight() / 2;
	   Point testPoint = new Point(); //test point on the map to see if hit
	   // This only supplies a Point object; toPixels overwrites it for every location checked.
	   testPoint = rCentre; //match initial test point with centre of canvas (default)
	   MapLocations testLocation;
	   //Loop through each point, and find the NEAREST point that has been touched
	   Iterator<MapLocations> iterator = mapLocations.iterator();
	   while(iterator.hasNext()) {
		   testLocation = iterator.next();
		   if (testLocation.getType() == Global.LOC_TYPE_POINT) {
			   mapView.getProjection().toPixels(testLocation.getPoint(), testPoint);
			   float curDistance = (float)Math.sqrt(Math.pow(testPoint.x - rotatedPoint.x, 2) + Math.pow(testPoint.y - rotatedPoint.y, 2));
			   if (curDistance < (pointIcon.getHeight())) {
			   	if (curDistance < strDistance) {
			   		hitMapLocation = testLocation;
			   		strDistance = curDistance;
			   	}
			   }
		   }
	   }
	   return hitMapLocation;
	}
    
}
