/*
 * Connects the device to a route server and exchanges route files with it. Pressing the start/stop
 * button asks the server over HTTP for an MQTT broker host and port, stores them with a per-device
 * topic in shared preferences, and starts MQTTService. Receivers registered in onCreate get
 * connection status and incoming messages from that service. While the handshaking flag is set, a
 * CONNECTED status triggers a second HTTP post whose session id is shown to the user. Incoming
 * messages can request an upload of all stored routes, push a route to save, or name a route to
 * delete, all in internal storage. The on-screen log is copied into a static field on MQTTService
 * so it can be restored when the activity is recreated.
 */
package uk.org.jalnerex.android.routemate.screens;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.Global;
import uk.org.jalnerex.android.routemate.MQTTService;
import uk.org.jalnerex.android.routemate.R;

public class ServerConnect extends Activity implements View.OnClickListener {

	/**
	 * Base URL read from preferences in onCreate; every request path is appended to it, so paths
	 * must begin with "/".
	 */
	private String consoleUrl;

	private TextView tv_instructions;
	private TextView tv_session_id;
	private Button btn_stop_start;
	private TextView tv_output;

	/**
	 * Set by checkServer and cleared only once registerAndroid has parsed a session id;
	 * StatusUpdateReceiver reads it to decide whether a CONNECTED status still needs the handshake
	 * post.
	 */
	private boolean handshaking;

	/**
	 * Defaults only; checkServer overwrites both from the server's reply before storing them in
	 * preferences.
	 */
	private String preferenceBrokerHost = "broker.example";
	private String preferenceBrokerPort = "1883";
	/**
	 * Holds the telephony device id from onCreate; sent as android_id in the handshake and route
	 * upload, and used as the first level of the subscribed topic.
	 */
	private String preferenceBrokerUser;

	/**
	 * Both receivers are created and registered in onCreate and unregistered in onDestroy, so they
	 * live exactly as long as the activity.
	 */
	private StatusUpdateReceiver statusUpdateIntentReceiver;
	private MQTTMessageReceiver messageIntentReceiver;

	public ServerConnect() {
		Log.v("ServerConnect", "constructor ServerConnect()");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(getLocalClassName(), "onCreate");

		setContentView(R.layout.server_connect);
		// The same preferences file name is used for every read and write in this class; the
		// default URL applies until console_url has been stored.
		consoleUrl = getSharedPreferences("uk.org.jalnerex.android.routemate", MODE_PRIVATE)
				.getString("console_url", "http://server.example/console");

		btn_stop_start = (Button) findViewById(R.id.server_connect_button_stop_start);
		tv_instructions = (TextView) findViewById(R.id.server_connect_instructions);
		tv_session_id = (TextView) findViewById(R.id.server_connect_session_id);
		tv_output = (TextView) findViewById(R.id.server_connect_output);

		TelephonyManager tManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phone_id = tManager.getDeviceId();

		String device_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		Log.i(getLocalClassName(), "onCreate: phone_id:" + phone_id
				+ "; device_id:" + device_id);
		// The device id, not the ANDROID_ID value logged beside it, becomes the broker user and
		// topic prefix.
		preferenceBrokerUser = phone_id;

		statusUpdateIntentReceiver = new StatusUpdateReceiver();
		IntentFilter intentSFilter = new IntentFilter(
				"uk.org.jalnerex.android.routemate.STATUS");
		// Registering with MQTTService.PERMISSION means only senders holding that permission can
		// deliver broadcasts to these receivers.
		registerReceiver(statusUpdateIntentReceiver, intentSFilter, MQTTService.PERMISSION, null);

		messageIntentReceiver = new MQTTMessageReceiver();
		IntentFilter intentCFilter = new IntentFilter(
				"uk.org.jalnerex.android.routemate.MSGRECVD");
		registerReceiver(messageIntentReceiver, intentCFilter, MQTTService.PERMISSION, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(getLocalClassName(), "onResume");
		btn_stop_start.setVisibility(View.VISIBLE);
		btn_stop_start.setOnClickListener(this);

		// The UI state is rebuilt from whether the service is actually running rather than from
		// saved instance state, because the service can outlive this activity.
		boolean mqttIsRunning = isMyServiceRunning();
		if (mqttIsRunning) {
			btn_stop_start.setText(R.string.server_connect_stop);
			tv_instructions.setText(getText(R.string.server_connect_instructions1)
							+ consoleUrl
							+ getText(R.string.server_connect_instructions2));
			SharedPreferences settings = getSharedPreferences(
					"uk.org.jalnerex.android.routemate", MODE_PRIVATE);
			// The placeholder is shown when the service runs but no session id has been stored
			// yet.
			tv_session_id.setText(settings.getString("session_id", "??????"));
			tv_session_id.setVisibility(View.VISIBLE);
			// Restores the log text that logToDisplay last copied into MQTTService's static field.
			tv_output.setText(MQTTService.tv_output);
		} else {
			btn_stop_start.setText(R.string.server_connect_start);
			tv_instructions.setText(getText(R.string.server_connect_instructions));
			tv_session_id.setVisibility(View.INVISIBLE);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.server_connect_button_stop_start:
			// The button is hidden while a request is in flight; failure paths, a completed
			// handshake or a user-disconnect status make it visible again.
			btn_stop_start.setVisibility(View.INVISIBLE);
			boolean mqttIsRunning = isMyServiceRunning();
			if (mqttIsRunning) {
				logToDisplay(getString(R.string.msg_status_disconnected));
				Intent svc = new Intent(this, MQTTService.class);
				stopService(svc);
				tv_instructions.setText(R.string.server_connect_instructions);
				tv_session_id.setVisibility(View.INVISIBLE);
				finish();
			} else {
				logToDisplay(getString(R.string.msg_status_connecting));
				// checkServer returns at once; the connection continues asynchronously through its
				// HTTP callback and then the status receiver.
				checkServer();
			}
			break;
		}
	}

	/**
	 * checkServer - Asks the routemate server to start a session and receives
	 * the MQTT broker host and port, then stores them and starts the
	 * MQTTService.
	 */
	private void checkServer() {
		// Must be set before the service is started so the CONNECTED broadcast that follows leads
		// to registerAndroid rather than being treated as a reconnect.
		handshaking = true;
		String request = consoleUrl + "/scripts/android_start_session.php";

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(request, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String mqttServerInfo) {

				// On a null body nothing is logged and the button stays hidden.
				if (null != mqttServerInfo) {
					// Parse MQTT server information
					Log.i(getLocalClassName(), "checkServer: response:"
							+ mqttServerInfo);

					try {
						// The reply must be a JSON object with host and port fields, for example
						// {"host":"broker.example","port":"1883"}; a missing field throws
						// JSONException and the service is not started.
						JSONObject jsonObj = new JSONObject(mqttServerInfo);

						preferenceBrokerHost = jsonObj.getString("host");
						preferenceBrokerPort = jsonObj.getString("port");

						// MQTT server information obtained now ... onward to
						// connection ...
						Log
								.i(getLocalClassName(),
										"checkServer: connect to "
												+ preferenceBrokerHost + ":"
												+ preferenceBrokerPort);

						SharedPreferences settings = getSharedPreferences(
								"uk.org.jalnerex.android.routemate", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("broker", preferenceBrokerHost);
						editor.putString("port", preferenceBrokerPort);
						// The topic is the device id followed by the MQTT multi-level wildcard, so
						// for id 123 it is "123/#" and a message on "123/update" reaches
						// MQTTMessageReceiver with topicTree[1] equal to "update".
						editor.putString("topic", "" + preferenceBrokerUser + "/#");
						// commit writes synchronously, so the broker settings are stored before
						// startService is called.
						editor.commit();
						Intent svc = new Intent(ServerConnect.this, MQTTService.class);
						startService(svc);
					} catch (JSONException e) {
						e.printStackTrace();
						logToDisplay(e.getMessage());
						// Showing the button again lets the user retry after a malformed reply.
						btn_stop_start.setVisibility(View.VISIBLE);
					}
				} // not null
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				logToDisplay(error.getMessage() + " " + content);
				btn_stop_start.setVisibility(View.VISIBLE);
			}

		});
	}

	/**
	 * Invoked by StatusUpdateReceiver on a CONNECTED status while handshaking is true. It posts
	 * the device id as form field android_id, expects JSON such as {"session_id":"abc123"}, stores
	 * the id, and switches the screen to its running state with a Stop button.
	 */
	public void registerAndroid() {

		// Post the device id to the server and store the returned session_id

		String request = consoleUrl + "/scripts/android_handshake.php";
		RequestParams params = new RequestParams("android_id",
				preferenceBrokerUser);

		AsyncHttpClient client = new AsyncHttpClient();
		client.post(request, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				if (null != response) {
					Log.i(getLocalClassName(),
							"registerAndroid: post response: " + response);
					try {
						JSONObject json = new JSONObject(response);
						String session_id = json.getString("session_id");

						// Cleared only after session_id has been read, so a reply without that
						// field leaves handshaking true and the next CONNECTED status posts again.
						handshaking = false;

						SharedPreferences settings = getSharedPreferences(
								"uk.org.jalnerex.android.routemate", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("session_id", session_id);
						editor.commit();

						tv_instructions.setText(getText(R.string.server_connect_instructions1)
										+ consoleUrl
										+ getText(R.string.server_connect_instructions2));
						tv_session_id.setText(session_id);
						tv_session_id.setVisibility(View.VISIBLE);
						btn_stop_start.setVisibility(View.VISIBLE);
						btn_stop_start.setText(R.string.server_connect_stop);
						logToDisplay(getString(R.string.ok) + " id="
								+ session_id);
					} catch (JSONException e) {
						e.printStackTrace();
						logToDisplay(e.getMessage());
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				error.printStackTrace();
				logToDisplay(error.getMessage() + " " + content);
			}

		});
	}

	private void resetStuff() {
	}

	/**
	 * sendRouteData posts all device routes as JSON to the server.
	 * 
	 */
	public void sendRouteData() {
		// The device id travels in the query string because the request body is the raw JSON array
		// of routes.
		String request = consoleUrl + "/scripts/receive_routes_from_device.php?android_id=" + preferenceBrokerUser;

		JSONArray routeJson;
		try {
			routeJson = getRouteJsonData();
			// The array is serialised once and sent as a UTF-8 body; a charset error is caught
			// below and nothing is sent.
			StringEntity se = new StringEntity(routeJson.toString(), "UTF-8");

			String mimetype = "application/json;charset=UTF-8";

			AsyncHttpClient client = new AsyncHttpClient();
			// Only onSuccess is overridden, so an HTTP failure writes nothing to the on-screen
			// log.
			client.post(null, request, se, mimetype, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						if (null != response) {
							Log.i(getLocalClassName(), "sendRouteData: response: " + response);
							
							JSONObject json = new JSONObject(response);
							// The server reports how many routes it accepted, for example
							// {"count":"3"} gives "Uploaded 3 route(s)".
							String count = json.getString("count");
							
							logToDisplay("Uploaded " + count + " route(s)");
						} else {
							Log.i(getLocalClassName(), "sendRouteData: FAILURE! Response: null");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						logToDisplay(e.getMessage());
					}
				}
			});

		} catch (UnsupportedCharsetException e) {
			Log.e(getLocalClassName(), e.getMessage());
			Log.e(getLocalClassName(), "Route data was not sent");
		}
	}

	/**
	 * Entries are separated by a newline inserted only when text already exists, so the first
	 * entry has none. Each is prefixed with the local date and time, and the whole text is then
	 * copied to MQTTService.tv_output for onResume to restore.
	 */
	private void logToDisplay(String message) {
		if (tv_output.length() > 0)
			tv_output.append("\n");

		Date now = Calendar.getInstance().getTime();
		String date = now.toLocaleString();

		tv_output.append(date + " " + message);
		MQTTService.tv_output = tv_output.getText();
	}

	/*
	 * updateRoute saves a route received from the server as a .route file,
	 * plus a .json file if it contains challenge waypoints.
	 */
	public void updateRoute(String jsonString) {
		// Expects an object with route_idx, route_name and route_json; route_json needs status,
		// source, contact, name and waypoints, with original_name optional. The getInt and
		// getString calls whose results are discarded still require those fields: a missing or
		// mistyped one throws JSONException, and nothing is written.
		String file_string = "";

		try {
			JSONObject json = new JSONObject(jsonString);
			json.getInt("route_idx");
			String route_name = json.getString("route_name");
			JSONObject route = json.getJSONObject("route_json");

			String status = route.getString("status");
			route.getString("source");
			String contact = route.getString("contact");
			route.getString("name");
			String original_name = route.optString("original_name","");

			// Both names are checked before any file is touched, so a name with a path separator,
			// NUL, "." or ".." aborts the whole update.
			if (!isPlainFileName(route_name) || !isPlainFileName(original_name)) {
				Log.w(getLocalClassName(), "updateRoute: invalid route name \"" + route_name + "\"");
				return;
			}

			logToDisplay("updating \"" + route_name + "\"..." );

			JSONArray waypoints = route.getJSONArray("waypoints");

			// The .route format is an empty first line, a contact line, then seven lines per
			// waypoint: type, title, lat, lng, time, img, idx. readRouteFile reads them back in
			// this order. An absent time or img is written as the literal text "null".
			file_string += "\n";
			file_string += contact + "\n";
			String type, title, lat, lng, time, img, idx, icon;

			boolean challenge = false;
			for (int i = 0; i < waypoints.length(); i++) {
				JSONObject wp = waypoints.getJSONObject(i);

				type = wp.getString("type");
				title = wp.getString("title");
				lat = wp.getString("lat");
				lng = wp.getString("lng");
				time = wp.optString("time", "null");
				img = wp.optString("img", "null");
				idx = wp.getString("idx");

				file_string += type + "\n";
				file_string += title + "\n";
				file_string += lat + "\n";
				file_string += lng + "\n";
				file_string += time + "\n";
				file_string += img + "\n";
				file_string += idx + "\n";

				icon = wp.getString("icon");
				// Icons poi, start and end are ordinary; any other icon on any waypoint marks the
				// route as a challenge, which also saves the full route JSON.
				if (icon.contentEquals("poi") || icon.contentEquals("start")
						|| icon.contentEquals("end")) {
					// not a challenge...
				} else {
					challenge = true;
				}

			}

			// For a modified route the file under original_name is deleted before the new one is
			// written, so a renamed route does not leave its old copy behind.
			if (status.contentEquals("modified"))
				FileOperations.deleteRoute(this, original_name);

			FileOperations.saveInternal(this, route_name + ".route", file_string);
			if (challenge) {
				// The challenge file keeps the complete route_json, pretty-printed with a
				// four-space indent.
				FileOperations.saveInternal(this, route_name + ".json", route.toString(4));
			}
			// The caller's result code is set to Global.ACT_FINISH only after a route has been
			// saved.
			setResult(Global.ACT_FINISH);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * isPlainFileName checks that a route name refers to a file directly in
	 * the route folder, without any directory component.
	 */
	private static boolean isPlainFileName(String name) {
		// Rejects null, any name containing "/", "\\" or NUL, and exactly "." or ".."; "walk/../x"
		// is rejected while "Morning walk" is accepted.
		return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& name.indexOf('\0') < 0 && !name.equals(".") && !name.equals("..");
	}

	/**
	 * getRouteJsonData is for packaging device route data destined for the
	 * server via an HTTP post.
	 * 
	 * @return routeArray.
	 */
	private JSONArray getRouteJsonData() {
		// Makes two passes over the internal file list: the first counts names containing ".route"
		// to size routeFile, the second strips the text from the last dot and reads each route.
		// For example "walk.route" becomes "walk". A null file list gives an empty array.
		JSONArray routeArray = new JSONArray();

		String[] filenames = FileOperations.getFileList(this);
		if (filenames != null) {
			int count = 0;
			for (int i = 0; i < filenames.length; i++) {
				if (filenames[i].contains(".route"))
					count++;
			}

			String[] routeFile = new String[count];
			int ptr = 0;

			for (int i = 0; i < filenames.length; i++) {
				if (filenames[i].contains(".route")) {
					routeFile[ptr] = filenames[i].substring(0, filenames[i]
							.lastIndexOf("."));
					JSONObject route = readRouteFile(routeFile, ptr);
					routeArray.put(route);
					ptr++;
				}
			}
		}

		return routeArray;
	}

	/**
	 * readRouteFile reads the contents of route files.
	 * 
	 * @param routeFile
	 *            route names without extension
	 * 
	 * @param position
	 *            index of the route to read
	 * 
	 * @return JSONObject or null if unable to be read
	 */
	private JSONObject readRouteFile(String[] routeFile, int position) {
		// Parses the format written by updateRoute. trim removes the leading empty line, so the
		// first token is the contact. Each following group of seven tokens becomes one waypoint,
		// stored at the array position given by its own idx. The end waypoint is held back and
		// appended last. If the file cannot be read, the object holds only the name. A JSON or
		// number error returns null.
		String selectedFilename = routeFile[position];

		try {
			JSONObject object = new JSONObject();

			object.put("name", selectedFilename);
			String file_string = FileOperations.readInternal(this,
					selectedFilename + ".route");
			if (file_string != null) {
				StringTokenizer st = new StringTokenizer(file_string.trim(), "\n");
				object.put("contact", st.nextToken());

				JSONArray jsonArray = new JSONArray();
				JSONObject final_waypoint = null;
				while (st.hasMoreTokens()) {
					JSONObject waypoint = new JSONObject();
					waypoint.put("type", st.nextToken());
					waypoint.put("title", st.nextToken());
					Log.v(getLocalClassName(),"readRouteFile: " + waypoint.get("title").toString());
					waypoint.put("lat", st.nextToken());
					waypoint.put("lng", st.nextToken());
					waypoint.put("time", st.nextToken());
					waypoint.put("image", st.nextToken());
					waypoint.put("idx", st.nextToken());
					
					// type and idx are stored as strings and read back as integers here; a
					// non-numeric value throws and the whole route yields null.
					if (waypoint.getInt("type") == Global.LOC_TYPE_END) {
						// end waypoint: appended after all the others
						waypoint.put("title", getText(R.string.end_address));
						final_waypoint = waypoint;
					}
					else {
						if (waypoint.getInt("type") == Global.LOC_TYPE_START) {
							waypoint.put("title", getText(R.string.start_address));
						}
						int idx_ptr = waypoint.getInt("idx");
						// Placing by idx keeps waypoints in route order whatever order they were
						// written in; an index beyond the current length is padded by JSONArray.
						jsonArray.put(idx_ptr, waypoint);
					}
				}
				
				// final waypoint's idx becomes the count of the others (0-based)
				if (final_waypoint != null) {
					// With start at idx 0 and one stop at idx 1, the array length is 2, so the end
					// waypoint gets idx 2 and lands at position 2.
					final_waypoint.put("idx", jsonArray.length());
					jsonArray.put(final_waypoint); // this last one
				}

				object.put("waypoints", jsonArray);
			}
			Log.d(getLocalClassName(),"readRouteFile - json:" + object.toString());
			return object;
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			Log.w(getLocalClassName(),"readRouteFile - NumberFormatException " + e.getMessage());
		} catch (JSONException e) {
			e.printStackTrace();
			Log.w(getLocalClassName(),"readRouteFile - JSONException " + e.getMessage());
		}
		return null;
	}

	/**
	 * getFromServer attempts to establish a communication conduit with the
	 * routemate server and receive an HTTP GET response there from.
	 * 
	 * @param request
	 *            specifies the location of a script which will handle the
	 *            request
	 * 
	 * @return the response body as a string, or null on failure
	 * 
	 */
	private String getFromServer(String request) {
		// Runs synchronously on the calling thread. On failure it shows a Toast and returns null;
		// otherwise it returns the whole body joined by convertStreamToString.
		HttpClient httpclient = new DefaultHttpClient();

		HttpGet httpget = new HttpGet(consoleUrl + request);

		HttpResponse response;
		try {
			response = httpclient.execute(httpget);

			if (response != null) {
				InputStream inputstream = response.getEntity().getContent();
				return convertStreamToString(inputstream);
			} else
				Toast.makeText(this, "Unable to complete your request",
						Toast.LENGTH_LONG).show();
		} catch (ClientProtocolException e) {
			Toast.makeText(this, "Caught ClientProtocolException",
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Toast.makeText(this, "Caught IOException", Toast.LENGTH_SHORT)
					.show();
		}

		return null;
	}

	/**
	 * postToServer attempts to establish a communication conduit with the
	 * routemate server and stream data toward it via an HTTP POST method.
	 * 
	 * @param scriptTarget
	 *            specifies the location of a script which will handle the post
	 *            
	 * @param ja
	 *            json data to send to server.
	 * 
	 * @return the response body as a string, or null on failure
	 * 
	 */
	private String postToServer(String scriptTarget, JSONArray ja) {
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();

			String uri = consoleUrl + scriptTarget;
			HttpPost httppostreq = new HttpPost(uri);

			// Turning off expect-continue sends the body at once instead of first waiting for a
			// 100 Continue reply from the server.
			httppostreq.getParams().setBooleanParameter(
					"http.protocol.expect-continue", false);

			if (ja != null) {
				StringEntity se = new StringEntity(ja.toString());

				// The JSON content type is set on the entity; the body is only attached when ja is
				// non-null, otherwise an empty POST is sent.
				se.setContentType("application/json;charset=UTF-8");
				se.setContentEncoding(new BasicHeader("Content-Type",
						"application/json;charset=UTF-8"));
				httppostreq.setEntity(se);
			}

			HttpResponse httpresponse = httpclient.execute(httppostreq);

			HttpEntity resultentity = httpresponse.getEntity();

			if (resultentity != null) {
				InputStream inputstream = resultentity.getContent();
				Header contentencoding = httpresponse
						.getFirstHeader("Content-Encoding");
				// The response is unwrapped with GZIPInputStream only when the Content-Encoding
				// header says gzip, compared case-insensitively.
				if (contentencoding != null
						&& contentencoding.getValue().equalsIgnoreCase("gzip")) {
					inputstream = new GZIPInputStream(inputstream);
				}
				String s = convertStreamToString(inputstream);
				inputstream.close();
				return s;
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * convertStreamToString converts an input stream into a string object
	 * 
	 * @param is
	 *            InputStream to transpose
	 * 
	 * @return string
	 * 
	 */
	private String convertStreamToString(InputStream is) {

		// readLine drops line terminators and the lines are appended with no separator, so a body
		// "a\nb" becomes "ab". A read error shows a Toast and returns whatever was read before it.
		StringBuilder total = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));

		String line;
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
		} catch (Exception e) {
			Toast.makeText(this, "Stream Exception", Toast.LENGTH_SHORT).show();
		}
		return total.toString();
	}

	/**
	 * Service access and maintenance methods
	 */

	/**
	 * isMyServiceRunning Check if the MQTTService is running by querying the
	 * Android activity manager.
	 * 
	 * @return true if service is running
	 * 
	 */
	private boolean isMyServiceRunning() {
		// Scans every running service and compares the fully qualified class name with a literal
		// string, so that string must change if MQTTService is renamed or moved.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("uk.org.jalnerex.android.routemate.MQTTService".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Android Activity Lifecycle
	 * 
	 */

	protected void onDestroy() {
		super.onDestroy();

		// Pairs with the two registerReceiver calls in onCreate; each receiver is unregistered
		// once.
		unregisterReceiver(statusUpdateIntentReceiver);
		unregisterReceiver(messageIntentReceiver);

		Log.v(getLocalClassName(), "onDestroy");
	}

	protected void onPause() {
		super.onPause();
		Log.v(getLocalClassName(), "onPause");
	}

	protected void onRestart() {
		super.onRestart();
		Log.v(getLocalClassName(), "onRestart");
	}

	protected void onStart() {
		super.onStart();
		Log.v(getLocalClassName(), "onStart");
	}

	protected void onStop() {
		super.onStop();
		Log.v(getLocalClassName(), "onStop");
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Broadcast receipt handlers
	 * 
	 * 
	 */

	/**
	 * MQTTMessageReceiver called by the MQTTService when a message arrives;
	 * dispatches on the second topic level.
	 * 
	 */

	public class MQTTMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle notificationData = intent.getExtras();
			// Both extras are read by the keys MQTTService uses for a received message: the full
			// topic and the message body.
			String newTopic = notificationData.getString("uk.org.jalnerex.android.routemate.MSGRECVD_TOPIC");
			String newData = notificationData.getString("uk.org.jalnerex.android.routemate.MSGRECVD_MSGBODY");

			// The topic is split on "/", and index 1 is the level after the device id, so it must
			// have at least two levels. For example "123/delete" gives "delete"; unknown second
			// levels are ignored.
			String[] topicTree = newTopic.split("/");
			Log.v(getLocalClassName(), "MQTTMessageReceiver: Topic: "
							+ topicTree[1] + " - " + newData
							+ " (topicTree: " + newTopic + ")");

			if (topicTree[1].contentEquals("session_id")) {
				Log.i(getLocalClassName(),
						"MQTTMessageReceiver - session_id: " + newData);

			} else if (topicTree[1].contentEquals("message")) {
				Log.i(getLocalClassName(), "MQTTMessageReceiver - message: "
						+ newData);
				// Only the exact body GET_ROUTES triggers an upload; other bodies on this level
				// are just logged.
				if (newData.contentEquals("GET_ROUTES")) {
					logToDisplay(topicTree[1] + " - " + newData);
					sendRouteData();
				}

			} else if (topicTree[1].contentEquals("update")) {
				Log.i(getLocalClassName(), "MQTTMessageReceiver - update: "
						+ newData);
				updateRoute(newData);
			} else if (topicTree[1].contentEquals("delete")) {
				Log.i(getLocalClassName(), "MQTTMessageReceiver - delete: "
						+ newData);
				
				try {
					JSONObject json = new JSONObject(newData);
					// A delete message carries JSON such as {"name":"walk"}; the name is checked
					// like updateRoute's before any file is removed.
					String file_name = json.getString("name");
					if (!isPlainFileName(file_name)) {
						Log.w(getLocalClassName(), "MQTTMessageReceiver - invalid route name: " + file_name);
						return;
					}
					logToDisplay("deleting \"" + file_name + "\"...");
					FileOperations.deleteRoute(ServerConnect.this, file_name);
					logToDisplay("deleted \"" + file_name + "\" from device");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * StatusUpdateReceiver called by the MQTTService when the connection
	 * status changes
	 * 
	 */

	public class StatusUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle notificationData = intent.getExtras();
			String newStatus = notificationData
					.getString("uk.org.jalnerex.android.routemate.STATUS_MSG");
			String statusCode = notificationData
					.getString("uk.org.jalnerex.android.routemate.STATUS_CODE");

			// statusCode must be the exact name of an MQTTConnectionStatus constant, or valueOf
			// throws IllegalArgumentException.
			MQTTService.MQTTConnectionStatus connectionStatus = MQTTService.MQTTConnectionStatus
					.valueOf(statusCode);

			Log.i(getLocalClassName(), "StatusUpdateReceiver: " + newStatus
					+ " STATUS_CODE: " + statusCode);

			// Every status message goes to the on-screen log before the switch, whatever the
			// status.
			logToDisplay(newStatus);

			switch (connectionStatus) {
			case INITIAL:
				Log.i(getLocalClassName(), "INITIAL");

				break;
			case CONNECTING:
				Log.i(getLocalClassName(), "CONNECTING");
				break;
			case CONNECTED:
				// The first CONNECTED status after checkServer performs the handshake; later ones,
				// such as reconnects, do not post again.
				if (handshaking)
					registerAndroid();
				else
					resetStuff();

				// A subscribe failure arrives as a CONNECTED status whose message matches this
				// string resource, and it is only logged.
				if (newStatus.contentEquals(getString(R.string.msg_unable_to_subscribe))) {
					Log.w(getLocalClassName(), "StatusUpdateReceiver: unable to subscribe");
				}

				break;
			case NOTCONNECTED_WAITINGFORINTERNET:
				resetStuff();
				Log.w(getLocalClassName(), "StatusUpdateReceiver: NOTCONNECTED_WAITINGFORINTERNET - don't kill service");
				break;
			case NOTCONNECTED_USERDISCONNECT:
				resetStuff();
				Log.w(getLocalClassName(), "StatusUpdateReceiver: NOTCONNECTED_USERDISCONNECT");
				// After a user disconnect the button is shown again and the not-running
				// instructions are restored.
				btn_stop_start.setVisibility(View.VISIBLE);
				tv_instructions.setText(getText(R.string.server_connect_instructions));
				break;
			case NOTCONNECTED_DATADISABLED:
				resetStuff();
				Log.w(getLocalClassName(), "StatusUpdateReceiver: NOTCONNECTED_DATADISABLED");
				break;
			case NOTCONNECTED_UNKNOWNREASON:
				resetStuff();
				Log.w(getLocalClassName(),"StatusUpdateReceiver: NOTCONNECTED_UNKNOWNREASON");
				break;
			}
		}
	}
}
