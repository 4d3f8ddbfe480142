package uk.org.jalnerex.android.routemate;

import java.sql.Time;

import com.google.android.maps.GeoPoint;

/**
 * One point of a route on the map: the user (LOC_TYPE_PERSON), a waypoint (LOC_TYPE_POINT), the start (LOC_TYPE_START) or the
 * end (LOC_TYPE_END), with its title, place, time, picture URI, position in the route and marker icon.
 */
public class MapLocations {
	private int type;
	private String title;
	private GeoPoint point;
	private Time time;
	private String picture;
	private int pos;
	private String icon;
	private boolean reached = false;

	public MapLocations(int type, String title, GeoPoint point, Time time, String picture, int pos) {
		this(type, title, point, time, picture, pos, "");
	}

	public MapLocations(int type, String title, GeoPoint point, Time time, String picture, int pos, String icon) {
		this.type = type;
		this.title = title;
		this.point = point;
		this.time = time;
		this.picture = picture;
		this.pos = pos;
		this.icon = icon;
	}

	public int getType(){return type;}
	public String getTitle(){return title;}
	public GeoPoint getPoint(){return point;}
	public Time getTime(){return time;}
	public String getPicture(){return picture;}
	public int getPos(){return pos;}
	public String getIcon(){return icon;}
	public boolean getReached(){return reached;}
	public void setReached(boolean reached){this.reached = reached;}
}
