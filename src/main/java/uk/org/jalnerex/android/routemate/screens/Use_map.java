/*
 * Shows a route on a rotatable map and follows the user from point to point. onCreate rebuilds the
 * point list from the "POINTS" strings in a bundle, which is the launching intent's extras on a
 * first start or the bundle saved by onSaveInstanceState after recreation. It then hands that one
 * list, the map view and its controller to an overlay, a GPS location listener and an orientation
 * sensor listener. The info box's buttons advance the overlay or open the point-info and quiz
 * screens, and the map-mode, search and quiz results come back through onActivityResult. The SOS
 * menu item texts the map centre's address to a contact named in the bundle. onDestroy removes
 * both listeners before dropping the shared state.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.org.jalnerex.android.routemate.ContactAPI;
import uk.org.jalnerex.android.routemate.GeoLookup;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.ImageToast;
import uk.org.jalnerex.android.routemate.MapLocations;
import uk.org.jalnerex.android.routemate.MapLocationsOverlay;
import uk.org.jalnerex.android.routemate.MyLocationListener;
import uk.org.jalnerex.android.routemate.MySensorListener;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.RotateableMapView;
import uk.org.jalnerex.android.routemate.SavedLocListenerDat;
import uk.org.jalnerex.android.routemate.TransPointInfoBox;
import uk.org.jalnerex.android.routemate.TransparentBox;

public class Use_map extends MapActivity {

  /**
   * Position of the reached point. It is read from POINT_REACHED after recreation and handed to
   * the overlay, whose getPointPosition is saved back under the same key.
   */
  private int pointReached;
  /**
   * Either the intent extras or the restored "SAVED" bundle; every later read of MODE, CHALLENGE,
   * POINTS, ROTATE and CONTACT_NAME goes through it.
   */
  private Bundle bundle;
  private MapController mc;
  private List<MapLocations> mapLocations;
  private RotateableMapView mapView;
  private MapLocationsOverlay overlay;
  private TransPointInfoBox pointTransBox;
  private LocationManager myLocMan;
  private MyLocationListener myLocListener;
  private MySensorListener mySensorListener;
  /**
   * Static, so it outlives the activity instance. onSaveInstanceState stores the location
   * listener's data here and the next onCreate passes it to the new listener; a first start sets
   * it to null.
   */
  private static SavedLocListenerDat savedDat;
  private GeoPoint myGeo;
  private SensorManager mySensorManager;

  /**
   * From the CHALLENGE extra. When true, each point record in POINTS carries one extra icon
   * string, and the flag is passed on to the overlay and the quiz.
   */
  private boolean fancyIcons;

  private TextView nextPoint, onRoute, onRouteTitle, onTime, onTimeTitle, eta,
      etaTitle;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.use_map);

    // No saved state means a fresh start at point 0; otherwise the position comes from the bundle
    // written in onSaveInstanceState.
    if (savedInstanceState == null) {
      pointReached = 0;
      bundle = getIntent().getExtras();
      savedDat = null;
    } else {
      bundle = savedInstanceState.getBundle("SAVED");
      pointReached = bundle.getInt("POINT_REACHED");
    }
    fancyIcons = bundle.getBoolean("CHALLENGE", false);

    mapView = (RotateableMapView)findViewById(R.id.use_mapview);
    // Only mode ACT_USE lets the screen turn off. Every other mode keeps it on while the map is
    // shown.
    if (bundle.getInt("MODE") == Global.ACT_USE) {
      mapView.setKeepScreenOn(false);
    } else {
      mapView.setKeepScreenOn(true);
    }

    // mc must be set before loadMapLocations, which calls animateTo for type LOC_TYPE_START points.
    mc = mapView.getController();

    pointTransBox = new TransPointInfoBox((TransparentBox)findViewById(
        R.id.use_transbox),
        (LinearLayout)findViewById(R.id.use_transbox_lin),
        (ImageView)findViewById(R.id.use_transbox_image),
        (TextView)findViewById(R.id.use_transbox_title),
        (LinearLayout)findViewById(R.id.use_transbox_btnlin),
        (Button)findViewById(R.id.use_transbox_view), 
        (Button)findViewById(R.id.use_transbox_nextp));

    nextPoint = (TextView)findViewById(R.id.use_map_nextp_text);
    onRoute = (TextView)findViewById(R.id.use_map_onroute_text);
    onRouteTitle = (TextView)findViewById(R.id.use_map_onroute_title);
    onTime = (TextView)findViewById(R.id.use_map_ontime_text);
    onTimeTitle = (TextView)findViewById(R.id.use_map_ontime_title);
    eta = (TextView)findViewById(R.id.use_map_arrive_text);
    etaTitle = (TextView)findViewById(R.id.use_map_arrive_title);

    // load routes into overlays
    loadMapLocations();
    // Must follow loadMapLocations: the overlay receives the same list instance that the listeners
    // and click handlers later iterate.
    overlay = new MapLocationsOverlay(this, getMapLocations(), bundle
        .getInt("MODE"), pointTransBox, pointReached, fancyIcons);
    mapView.getOverlays().add(overlay);

    myLocMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    // The route file name is always taken from the launching intent, not from the restored bundle.
    myLocListener = new MyLocationListener(mapView, mc, overlay,
        getMapLocations(), bundle.getInt("MODE"), this, onRoute, onRouteTitle,
        onTime, onTimeTitle, eta, etaTitle,
        getIntent().getExtras().getString("FILENAME"), savedDat);

    // Location updates are requested here when GPS is already enabled at creation. Otherwise the
    // user is offered the location settings screen, and onResume requests them on return.
    boolean enabled = myLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
    if (!enabled) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setIcon(R.drawable.satellite);
      builder.setTitle(R.string.gps_alert);
      builder.setMessage(R.string.gps_alert_text);
      builder.setPositiveButton(R.string.yes,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Ask user to go to GPS settings to enable the location provider
              Intent intent = new Intent(
                  Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              startActivity(intent);
            }
          });
      builder.setNegativeButton(R.string.no,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Do nothing
            }
          });
      builder.setCancelable(true);
      builder.create().show();
    } else {
      myLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
          myLocListener);
    }

    mySensorListener = new MySensorListener(mapView, overlay);
    mySensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

    // Registered once here at UI rate and unregistered only in onDestroy.
    Sensor mySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    mySensorManager.registerListener(mySensorListener, mySensor,
        SensorManager.SENSOR_DELAY_UI);

    // Advances the overlay and looks for the point whose pos is one past the new position. With no
    // such point, the end-of-route text is shown. In mode ACT_USE the quiz opens first, and its
    // result (request ACT_QUIZ) sets the next-point text.
    pointTransBox.getNext().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        boolean nextPointFlag = false;
        String locTitle = null;
        overlay.nextPointPosition();
        Iterator<MapLocations> it = getMapLocations().iterator();
        MapLocations location = null;
        while (it.hasNext()) {
          location = it.next();
          // Example: if nextPointPosition moves the overlay to 2, the point with pos 3 supplies
          // the title. Every point's reached flag is also cleared in the same pass, so no point
          // stays marked as reached after advancing.
          if (location.getPos() == overlay.getPointPosition() + 1) {
            nextPointFlag = true;
            locTitle = location.getTitle();
          }
          if (location.getReached()) {
            location.setReached(false);
          }
        }
        pointTransBox.getBox().setVisibility(View.INVISIBLE);
        if (!nextPointFlag) {
          nextPointSetText(getResources().getString(R.string.end_address));
        } else {
          if (bundle.getInt("MODE") == Global.ACT_USE) {
            Intent mIntent = new Intent(Use_map.this, Use_quiz.class);
            mIntent.putExtra("POINTS", overlay.getLocStringArray());
            mIntent.putExtra("POS", overlay.getPointPosition() + 1);
            mIntent.putExtra("LOCTITLE", locTitle);
            mIntent.putExtra("CHALLENGE", fancyIcons);
            startActivityForResult(mIntent, Global.ACT_QUIZ);
          } else {
            nextPointSetText(locTitle);
          }
        }
      }
    });

    // Rotation starts off on a first start; after recreation both the view and the sensor listener
    // take the ROTATE value saved in onSaveInstanceState, so they stay in step.
    if (savedInstanceState == null) {
      mapView.setRotation(false);
      mySensorListener.setRotation(false);
    } else {
      mapView.setRotation(bundle.getBoolean("ROTATE"));
      mySensorListener.setRotation(bundle.getBoolean("ROTATE"));
    }

    Button zoomIn = (Button)findViewById(R.id.use_map_btnZoomIn);
    zoomIn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mc.zoomIn();
      }
    });
    Button zoomOut = (Button)findViewById(R.id.use_map_btnZoomOut);
    zoomOut.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mc.zoomOut();
      }
    });

    // The box shows a reached waypoint; the start, also marked reached, is passed over. If no
    // waypoint is reached, the extras stay empty and the info screen gets no TITLE or FILENAME.
    pointTransBox.getView().setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Bundle extras = new Bundle();
        Iterator<MapLocations> it = getMapLocations().iterator();
        MapLocations location = null;
        while (it.hasNext()) {
          location = it.next();
          if (location.getReached() && location.getType() == Global.LOC_TYPE_POINT) {
            extras.putString("TITLE", location.getTitle());
            extras.putString("FILENAME", location.getPicture());
            break;
          }
        }
        Intent mIntent = new Intent(Use_map.this, Use_map_pointinfo.class);
        mIntent.putExtras(extras);
        startActivity(mIntent);
      }
    });
  }

  /**
   * Titles of up to 15 characters are shown whole; longer ones keep their first 14 characters plus
   * an ellipsis, so a 20-character title becomes 15 characters on screen. The title must not be
   * null, since its length is read.
   */
  protected void nextPointSetText(String title) {
    if (title.length() < 16) {
      nextPoint.setText(title);
    } else {
      nextPoint.setText(title.substring(0, 14) + "\u2026");
    }
  }

  /**
   * Sets the next-point text to the point with pos 1. If several points share pos 1 the last one
   * in the list wins; if none does, the text is left unchanged.
   */
  public void setFirstWaypoint() {
    Iterator<MapLocations> it = getMapLocations().iterator();
    MapLocations location = null;
    while (it.hasNext()) {
      location = it.next();
      if (location.getPos() == 1) {
        // keep on display the first point
        nextPointSetText(location.getTitle());
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // GPS may have been switched on in the settings screen; asking again replaces the request.
    if (myLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER))
      myLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
          myLocListener);
  }

  /**
   * Creates the list lazily and then returns the same instance each time, which is what lets the
   * overlay, the location listener and this screen share the points.
   */
  public List<MapLocations> getMapLocations() {
    if (mapLocations == null) {
      mapLocations = new ArrayList<MapLocations>();
    }
    return mapLocations;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    String mapModTxt = getResources().getString(R.string.mapmode);
    String searchTxt = getResources().getString(R.string.search);
    String helpTxt = getResources().getString(R.string.help);
    String qmark = getResources().getString(R.string.appHelp);
    String doneTxt = getResources().getString(R.string.done);
    // All five items sit in group 0 with the same order category, so they appear in the order
    // added.
    menu.add(0, Global.MENU_ITEM_MODE, Menu.CATEGORY_SECONDARY, mapModTxt).setIcon(
        android.R.drawable.ic_menu_mapmode);
    menu.add(0, Global.MENU_ITEM_SEARCH, Menu.CATEGORY_SECONDARY, searchTxt).setIcon(
        android.R.drawable.ic_menu_search);
    menu.add(0, Global.MENU_ITEM_SOS, Menu.CATEGORY_SECONDARY, helpTxt).setIcon(
        R.drawable.alert);
    menu.add(0, Global.MENU_ITEM_HELP, Menu.CATEGORY_SECONDARY, qmark).setIcon(
        android.R.drawable.ic_menu_help);
    menu.add(0, Global.MENU_ITEM_DONE, Menu.CATEGORY_SECONDARY, doneTxt).setIcon(
        android.R.drawable.ic_menu_close_clear_cancel);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case Global.MENU_ITEM_MODE:
      Bundle extras = new Bundle();
      // The current satellite and rotation state goes to Map_mode so it can show them; the choice
      // returns through onActivityResult as MODE and ROTATE.
      extras.putBoolean("SAT", mapView.isSatellite());
      extras.putBoolean("ROTATE", mapView.isRotate());
      Intent iMapMode = new Intent(this, Map_mode.class);
      iMapMode.putExtras(extras);
      startActivityForResult(iMapMode, Global.ACT_MAP_MODE);
      return true;
    case Global.MENU_ITEM_SEARCH:
      Intent iSearch = new Intent(this, Map_search.class);
      startActivityForResult(iSearch, Global.ACT_SEARCH);
      return true;
    case Global.MENU_ITEM_HELP:
      Intent intent = new Intent(this, Use_map_help.class);
      startActivity(intent);
      // Help, Done and SOS break out of the switch and fall through to return false; only map mode
      // and search return true.
      break;
    case Global.MENU_ITEM_DONE:
      // Result ACT_FINISH tells the caller this screen was closed with Done.
      setResult(Global.ACT_FINISH);
      finish();
      break;
    case Global.MENU_ITEM_SOS:
      ContactAPI mContactAPI = ContactAPI.getAPI();
      SmsManager sms = SmsManager.getDefault();

      GeoLookup gl = new GeoLookup(this);

      Toast msg = new Toast(this);
      ImageView view = new ImageView(this);
      String tstText = "";
      String smsTxt = getResources().getText(
          R.string.emergency_sms).toString();
      String smsSentTxt = getResources().getText(
          R.string.message_sent).toString();
      String smsFailedTxt = getResources().getText(
          R.string.message_failed).toString();
      ArrayList<String> messages;

      // The failure icon is the default and is replaced only after the SMS call returns without
      // throwing.
      view.setImageResource(R.drawable.sms_failed);

      // Converts microdegrees to degrees, e.g. a latitudeE6 of 51500000 gives 51.5.
      double latPoint = (double)mapView.getMapCenter().getLatitudeE6() / 1000000;
      double lngPoint = (double)mapView.getMapCenter().getLongitudeE6() / 1000000;

      // An empty lookup result falls back to the raw coordinates, e.g. "51.5, -0.12".
      String myAddress = gl.coordinateLookup(mapView.getMapCenter());
      if (myAddress.length() == 0) {
        myAddress = latPoint + ", " + lngPoint;
      }
      // Every "#" in the emergency text is replaced by the address.
      smsTxt = smsTxt.replace("#", myAddress);

      try {
        String contactName = bundle.getString("CONTACT_NAME");
        Cursor managedCursor = mContactAPI.getManagedCursor(contactName, this);
        // No matching contact row means no message is sent and the failure toast is shown.
        if (managedCursor.moveToFirst()) {
          try {
            String destinationAddress = mContactAPI
                .getDestinationAddress(managedCursor);
            // divideMessage splits long text into SMS-sized parts. No sent or delivery intents are
            // passed, so the "sent" toast only means the call returned without an
            // IllegalArgumentException.
            messages = sms.divideMessage(smsTxt);
            sms.sendMultipartTextMessage(destinationAddress, null,
                messages, null, null);
            tstText = smsSentTxt;
            view.setImageResource(R.drawable.sms_sent);
          } catch (IllegalArgumentException e) {
            tstText = smsFailedTxt;
            Log.i("Send SMS", e.toString());
          }
        } else {
          tstText = smsFailedTxt;
        }
      } catch (IndexOutOfBoundsException e) {
        tstText = smsFailedTxt;
      }

      msg = Toast.makeText(this, tstText, Toast.LENGTH_LONG);
      ImageToast imsg = new ImageToast(msg, view);
      imsg.show();
      break;
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Results other than RESULT_OK are ignored for every request code, so a cancelled screen
    // leaves the map unchanged.
    if (resultCode == RESULT_OK) {
      Bundle extras = intent.getExtras();
      switch (requestCode) {
      case Global.ACT_MAP_MODE:
        // "MAP" selects street view and "SAT" selects satellite; any other MODE value leaves the
        // current view.
        if (extras.getString("MODE").compareTo("MAP") == 0) {
          mapView.setSatellite(false);
        } else if (extras.getString("MODE").compareTo("SAT") == 0) {
          mapView.setSatellite(true);
        }
        if (extras.getBoolean("ROTATE")) {
          mapView.setRotation(true);
          mySensorListener.setRotation(true);
        } else {
          mapView.setRotation(false);
          mySensorListener.setRotation(false);
        }
        // Redraws the map so the new view type and rotation take effect at once.
        mapView.invalidate();
        break;
      case Global.ACT_SEARCH:
        // Degrees become microdegrees, e.g. 51.5 becomes 51500000; the int cast truncates toward
        // zero.
        GeoPoint p = new GeoPoint((int)(extras.getDouble("LAT") * 1000000),
            (int)(extras.getDouble("LON") * 1000000));
        mc.animateTo(p);
        int zoomlevel = mapView.getMaxZoomLevel();
        // Zooms to one level below the maximum so the found place is shown close up.
        mc.setZoom(zoomlevel - 1);
        break;
      case Global.ACT_QUIZ:
        nextPointSetText(extras.getString("LOCTITLE"));
        break;
      default:
        break;
      }
    }
  }

  /**
   * POINTS is a flat string list of consecutive point records: type, title, latitude E6, longitude
   * E6, time, picture, pos, and an icon name only when fancyIcons is true. The loop expects the
   * list length to be a whole number of records; a short tail makes next() throw
   * NoSuchElementException.
   */
  private void loadMapLocations() {
    ArrayList<String> tmplist = bundle.getStringArrayList("POINTS");
    if (tmplist != null) {
      Iterator<String> tmpliterator = tmplist.iterator();

      while (tmpliterator.hasNext()) {
        int loadType = Integer.parseInt(tmpliterator.next());
        String loadTitle = tmpliterator.next();
        String loadLat = tmpliterator.next();
        String loadLon = tmpliterator.next();
        myGeo = new GeoPoint(Integer.parseInt(loadLat), Integer
            .parseInt(loadLon));

        String loadTime = tmpliterator.next();
        Time time = null;
        if (loadTime.compareTo("null") != 0) {
          // A time such as "08:30" becomes "08:30:00", the form Time.valueOf accepts; the literal
          // string "null" leaves the time null.
          time = Time.valueOf(loadTime + ":00");
        }
        String loadPic = tmpliterator.next();

        int loadPos = Integer.parseInt(tmpliterator.next());
        String fancyIcon = "";
        if (fancyIcons) {
          fancyIcon = tmpliterator.next();
        }
        // Type LOC_TYPE_START points centre the map. If there are several, the last one wins.
        if (loadType == Global.LOC_TYPE_START) {
          mc.animateTo(myGeo);
        }
        getMapLocations().add(
            new MapLocations(loadType, loadTitle, myGeo, time, loadPic, loadPos,
                fancyIcon));
        // Shows the title of the point at the saved position; on a first start pointReached is 0,
        // so a point with pos 0 supplies the text.
        if (loadPos == pointReached) {
          nextPointSetText(loadTitle);
        }
      }
    } else {
      // Without POINTS the list stays empty and the overlay gets no points; only an error toast is
      // shown.
      String routeNotLoaded = getResources().getString(
          R.string.route_not_loaded);
      Toast msg = Toast.makeText(this, routeNotLoaded, Toast.LENGTH_LONG);
      ImageView view = new ImageView(this);
      view.setImageResource(R.drawable.error);
      ImageToast imsg = new ImageToast(msg, view);
      imsg.show();
    }
  }

  @Override
  protected boolean isRouteDisplayed() {
    return false;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    savedDat = myLocListener.getData();
    // Writes ROTATE and POINT_REACHED into this.bundle itself before saving it, and onCreate reads
    // them back from the "SAVED" key.
    Bundle extras = this.bundle;
    extras.putBoolean("ROTATE", mapView.isRotate());
    extras.putInt("POINT_REACHED", overlay.getPointPosition());
    outState.putBundle("SAVED", extras);
  }

  @Override
  protected void onDestroy() {
    mapView = null;
    mc = null;
    overlay = null;
    // The location and sensor listeners are removed before their fields are nulled; dropping the
    // references first would leave them registered.
    myLocMan.removeUpdates(myLocListener);
    myLocMan = null;
    myLocListener = null;

    mySensorManager.unregisterListener(mySensorListener);
    mySensorManager = null;
    mySensorListener = null;

    // Clears the list shared with the overlay and listeners; a later getMapLocations call would
    // create a new empty list.
    mapLocations.clear();
    mapLocations = null;
    pointTransBox = null;
    super.onDestroy();
  }
}
