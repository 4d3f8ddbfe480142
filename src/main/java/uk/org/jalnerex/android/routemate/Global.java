/*
 * Shared process-wide state with no instances: fixed codes for activities, dialogs, VID entries,
 * list item types and menu items, a few mutable static settings, and a distance helper. Any class
 * reads and writes the mutable fields directly, so a change made in one place is seen everywhere
 * afterwards. getDistance turns two microdegree GeoPoints into a great-circle distance in metres.
 * GpxFile relies on that unit for its thresholds, treating under 10 as being at a point and more
 * than 100 as enough movement to record a new point.
 */
package uk.org.jalnerex.android.routemate;

import com.google.android.maps.GeoPoint;

public class Global {
	// global integer to store language choice
		// 1 = English, 2 = Lithuanian, 3 = Hungarian, 4 = Greek
		public static final int ENGLISH = 1;
	    public static final int LITHUANIAN = 2;
	    public static final int HUNGARIAN = 3;
	    public static final int GREEK = 4;
		
		/**
		 * These four fields are not final, so any code can reassign them at runtime, and the
		 * defaults here hold only until something does.
		 */
		public static boolean isRouteManAllowed = false;
		public static boolean SETTING_DISPLAY_BSL = false;
		/**
		 * Language is expected to hold one of the four language constants above.
		 */
		public static int Language = ENGLISH;
		/**
		 * MAX_DISTANCE can change at runtime, unlike the final MAX_DIST and MIN_DIST that follow.
		 */
		public static int MAX_DISTANCE = 50;
		
		public final static int MAX_DIST = 100;
		public final static int MIN_DIST = 2;
		
		//Activity Numbers
		public final static int ACT_MAP_MODE = 20000;
		public final static int ACT_SEARCH = 20001;
		public final static int ACT_MAP_POINT_MENU = 20002;
		public final static int ACT_MAP_HIT_POINT_MENU = 20003;
		public final static int ACT_MAP_POINT_INFO = 20004;
		public final static int ACT_MAP_SAVE = 20005;
		public final static int ACT_PLAN_MAP = 20006;
		public final static int ACT_PLAN_START_ADD = 20007;
		public final static int ACT_FINISH = 20008;
		public final static int ACT_PLAN = 20009;
		public final static int ACT_LOAD = 20010;
		public final static int ACT_USE = 20011;
		public final static int ACT_USE_MAP = 20012;
		public final static int ACT_USE_POINT = 20013;
		public final static int ACT_CAM = 20014;
		public final static int ACT_PLAN_END_ADD = 20015;
		public final static int ACT_GALLERY = 20016;
		public final static int ACT_MAP_POINT_INFO2 = 20017;
		public final static int ACT_PLAN_CONTACT = 20018;
		public final static int ACT_PLAN_ALARM_DAYS = 20019;
		public final static int ACT_PLAN_ROUTE_NAME = 20020;
		public final static int ACT_USE_LATE = 20021;
		public final static int ACT_USE_LATE_SUGGEST = 20022;
		public final static int ACT_PLAN_POS = 20023;
		public final static int ACT_PLAN_START_TIME = 20024;
		public final static int ACT_PLAN_END_TIME = 20025;
		public final static int ACT_TRAIN = 20026;
		public final static int ACT_TRAIN_MAP = 20027;
		public final static int ACT_CREDITS = 20028;
		public final static int ACT_LANGUAGE = 20029;
		public final static int ACT_QUIZ = 20030;
		
		public final static int ACT_USE_LATE_ENTER = 20026;
		
		public final static int ACT_IMG_PICK = 20031;
		public final static int ACT_IMG_TAKE = 20032;
		
		//Dialog Ids
		public final static int TIME_DIALOG_ID = 0;
		public final static int END_TIME_DIALOG_ID = 1;
		public final static int START_TIME_DIALOG_ID = 2;
		
		//VIDs
		public final static int VID_ALARM_DAYS = 1;
		public final static int VID_ARRIVED = 2;
		public final static int VID_CANT_FIND_ADDRESS = 3;
		public final static int VID_CANT_FIND_CONTACT = 4;
		public final static int VID_EMERGENCY_CONTACT = 5;
		public final static int VID_FIRST_TRIP = 6;
		public final static int VID_GOTO_START = 7;
		public final static int VID_LATE_ENTER = 8;
		public final static int VID_LATE_SUGGEST = 9;
		public final static int VID_LATE = 10;
		public final static int VID_LOAD = 11;
		public final static int VID_MAIN = 12;
		public final static int VID_PLAN_END_ADD = 13;
		public final static int VID_PLAN_END_TIME = 14;
		public final static int VID_PLAN_NAME = 15;
		public final static int VID_PLAN_START_ADD = 16;
		public final static int VID_PLAN_START_TIME = 17;
		public final static int VID_PLAN = 18;
		public final static int VID_POINT_ORDER = 19;
		public final static int VID_POINT_PIC = 20;
		public final static int VID_POINT_TITLE = 21;
		public final static int VID_QUIZ = 22;
		public final static int VID_ROUTE_NAME_USED = 23;
		public final static int VID_SAVE_ROUTE = 24;
		public final static int VID_SAVE_SAME_NEW_NAME = 25;
		
		//List Item Types
		public final static int LOC_TYPE_PERSON = 30000;
		public final static int LOC_TYPE_POINT = 30001;
		public final static int LOC_TYPE_START = 30002;
		public final static int LOC_TYPE_END = 30003;
		
		//Menu Items
		public final static int MENU_ITEM_MODE = 10000;
		public final static int MENU_ITEM_ME = 10001;
		public final static int MENU_ITEM_SEARCH = 10002;
		public final static int MENU_ITEM_HELP = 10003;
		public final static int MENU_ITEM_TIMES = 10004;
		public final static int MENU_ITEM_DONE = 10005;
		public final static int MENU_ITEM_SOS = 10006;
		public final static int MENU_ITEM_POINT_ORDER = 1007;
		public final static int MENU_ITEM_CREDITS = 1008;
		public final static int MENU_ITEM_CUSTOM_SETTINGS = 1009;
		public final static int MENU_ITEM_SERVER = 1010;
		
		/**
		 * getDistance uses the haversine formula on a sphere of radius 6371 km and returns metres
		 * as a float. For example, two points 0.001 degrees of latitude apart on the same
		 * longitude give dLat = 1.745e-5 rad, a ≈ 7.6e-11 and c ≈ 1.745e-5, so d ≈ 0.1112 km,
		 * returned as about 111.2.
		 */
		public static float getDistance(GeoPoint geo1, GeoPoint geo2) 
    	{
    		int R = 6371; // Radius of the earth in km
    	    // The E6 integers are divided by 1E6 to get degrees before conversion to radians;
    	    // dividing by a double literal keeps the fraction instead of truncating it.
    	    float dLat = (float)Math.toRadians((geo2.getLatitudeE6()/1E6)- (geo1.getLatitudeE6()/1E6));  
    	    float dLng = (float)Math.toRadians((geo2.getLongitudeE6()/1E6)- (geo1.getLongitudeE6()/1E6)); 
    	    float a = 
    	        (float)(Math.sin(dLat/2) * Math.sin(dLat/2) + 
    	        Math.cos(Math.toRadians(geo1.getLatitudeE6()/1E6)) * Math.cos(Math.toRadians(geo2.getLatitudeE6()/1E6)) * 
    	        Math.sin(dLng/2) * Math.sin(dLng/2)); 
    	    // c is the central angle in radians; the atan2 of sqrt(a) and sqrt(1-a) keeps that
    	    // angle within 0 to pi.
    	    float c = (float)(2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))); 
    	    float d = R * c; // Distance in km
    	    // The result is multiplied by 1000 to give metres, the unit that GpxFile's 10 and 100
    	    // thresholds compare against.
    	    d = d * 1000;
    		return d;
    	}
}
