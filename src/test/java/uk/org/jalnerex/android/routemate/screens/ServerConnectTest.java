/*
 * Runs the ServerConnect screen against a real local mosquitto broker and a ConsoleServer stub,
 * both started before each test and stopped after it. The screen reaches the console through the
 * URL stored in shared preferences and asks for MQTTService. The test creates that service itself
 * from the recorded intent, publishes console messages on topics under the device id, and checks
 * the routes uploaded, the files written and deleted, and the stop path. The second test checks
 * that an unreachable console starts no service and gives the button back.
 */
package uk.org.jalnerex.android.routemate.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.org.jalnerex.android.routemate.Phone.click;
import static uk.org.jalnerex.android.routemate.Phone.waitFor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import uk.org.jalnerex.android.routemate.FileOperations;
import uk.org.jalnerex.android.routemate.MQTTService;
import uk.org.jalnerex.android.routemate.R;
import uk.org.jalnerex.android.routemate.stubs.ConsoleServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectTest {
	/**
	 * Device id given to the TelephonyManager shadow; the console stub keys sessions and uploaded
	 * routes by it, and every topic published starts with it.
	 */
	private static final String DEVICE = "356938035643809";
	private Process broker;
	private int port;
	private ConsoleServer console;
	private Application app;

	@Before
	public void startBrokerAndConsole() throws Exception {
		// Binding to port 0 lets the system pick a free port; the socket is closed at once so the
		// broker can listen on that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File conf = File.createTempFile("mosquitto", ".conf");
		conf.deleteOnExit();
		// Listens on loopback only and allows anonymous clients, as publish connects without
		// credentials.
		Files.writeString(conf.toPath(), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
		// Broker output is discarded; if the binary is missing at this path, start throws and
		// setup fails.
		broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		console = new ConsoleServer("127.0.0.1", port);
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the console URL is already stored when a screen is set
		// up.
		app.getSharedPreferences("uk.org.jalnerex.android.routemate", Context.MODE_PRIVATE).edit()
				.putString("console_url", console.url()).commit();
		// The permission and the device id let the app read this device id.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE);
		// The broker process starts before it listens, so setup waits until a TCP connection
		// succeeds.
		waitFor(() -> {
			try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@After
	public void stop() throws Exception {
		console.stop();
		broker.destroy();
		// Waiting for the destroyed broker to exit frees its port before the next test starts
		// another one.
		broker.waitFor();
	}

	private void publish(String topic, String body) throws Exception {
		// Each message uses a fresh client with in-memory persistence, is sent at QoS 1 without
		// retain, and only reaches subscribers already connected.
		MqttClient c = new MqttClient("tcp://127.0.0.1:" + port, "console", new MemoryPersistence());
		c.connect();
		c.publish(topic, body.getBytes("UTF-8"), 1, false);
		c.disconnect();
		c.close();
	}

	private static String text(ServerConnect s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void consoleSessionUpdatesAndDeletesRoutes() throws Exception {
		// A name with a dot and a Greek waypoint title; a route without an end point.
		FileOperations.saveInternal(app, "St.Walk.route", "\nAnn Carer\n30002\nDowning Street\n51503396\n-127640\n8:05\nnull\n0\n"
				+ "30001\n\u03a6\u03bf\u03cd\u03c1\u03bd\u03bf\u03c2\n51505000\n-127800\nnull\nnull\n1\n"
				+ "30003\nTrafalgar Square\n51508039\n-128068\n8:40\nnull\n0\n");
		FileOperations.saveInternal(app, "Shop.route", "\nAnn Carer\n30002\nnull\n51508039\n-128068\n9:00\nnull\n0\n");
		ServerConnect screen = Robolectric.setupActivity(ServerConnect.class);
		assertEquals(app.getString(R.string.server_connect_start), text(screen, R.id.server_connect_button_stop_start));
		click(screen, R.id.server_connect_button_stop_start);

		// The system starts the service the screen asked for.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MQTTService.class.getName(), start.getComponent().getClassName());
		// Robolectric records started services without running them, so the test creates and
		// starts the service from that intent, then lists it as running in ActivityManager.
		ServiceController<MQTTService> service = Robolectric.buildService(MQTTService.class, start).create().startCommand(0, 1);
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MQTTService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

		// The session id is shown only once the console stub holds a session for this device.
		waitFor(() -> console.sessions.containsKey(DEVICE) && screen.findViewById(R.id.server_connect_session_id).getVisibility() == View.VISIBLE);
		assertEquals(console.sessions.get(DEVICE), text(screen, R.id.server_connect_session_id));
		assertEquals("Connected. Open " + console.url() + " and enter this session id:", text(screen, R.id.server_connect_instructions));
		assertEquals(app.getString(R.string.server_connect_stop), text(screen, R.id.server_connect_button_stop_start));

		publish(DEVICE + "/message", "GET_ROUTES");
		waitFor(() -> text(screen, R.id.server_connect_output).contains("Uploaded 2 route(s)"));
		assertEquals(2, console.routes.get(DEVICE).size());
		// The route whose name contains a dot keeps its full name, and its second waypoint keeps
		// the non-ASCII title.
		assertTrue(console.routes.get(DEVICE).stream().anyMatch(r -> r.optString("name").equals("St.Walk")
				&& r.optJSONArray("waypoints").optJSONObject(1).optString("title").equals("\u03a6\u03bf\u03cd\u03c1\u03bd\u03bf\u03c2")));

		publish(DEVICE + "/update", "{\"route_idx\":1,\"route_name\":\"Park\",\"route_json\":{\"status\":\"new\","
				+ "\"source\":\"console\",\"contact\":\"Ann Carer\",\"name\":\"Park\",\"waypoints\":["
				+ "{\"type\":\"30002\",\"title\":\"Start\",\"lat\":\"51503396\",\"lng\":\"-127640\",\"time\":\"8:05\",\"idx\":\"0\",\"icon\":\"start\"},"
				+ "{\"type\":\"30001\",\"title\":\"Ship\",\"lat\":\"51505000\",\"lng\":\"-127800\",\"idx\":\"1\",\"icon\":\"marker_pirate_ship\"},"
				+ "{\"type\":\"30003\",\"title\":\"End\",\"lat\":\"51508039\",\"lng\":\"-128068\",\"time\":\"8:40\",\"idx\":\"2\",\"icon\":\"end\"}]}}");
		// Park.json is the sign the update was handled. The route file leaves out the icons and
		// ends each waypoint with the idx given in the JSON.
		waitFor(() -> new File(app.getFilesDir(), "Park.json").exists());
		// substring(1) skips the leading newline that every route file starts with.
		assertEquals("Ann Carer\n30002\nStart\n51503396\n-127640\n8:05\nnull\n0\n30001\nShip\n51505000\n-127800\nnull\nnull\n1\n"
				+ "30003\nEnd\n51508039\n-128068\n8:40\nnull\n2\n", FileOperations.readInternal(app, "Park.route").substring(1));

		// A route name with a parent-directory part; the assertion further down finds no
		// Evil.route in the directory above the files directory.
		publish(DEVICE + "/update", "{\"route_idx\":2,\"route_name\":\"../Evil\",\"route_json\":{\"status\":\"new\","
				+ "\"source\":\"console\",\"contact\":\"x\",\"name\":\"x\",\"waypoints\":[]}}");
		publish(DEVICE + "/delete", "{\"name\":\"Shop\"}");
		waitFor(() -> !new File(app.getFilesDir(), "Shop.route").exists());
		assertFalse(new File(app.getFilesDir().getParentFile(), "Evil.route").exists());

		click(screen, R.id.server_connect_button_stop_start);
		// Stopping stops the service and finishes the screen; destroying the service controller
		// afterwards must not start it again.
		assertEquals(MQTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		service.destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void consoleOutOfReachLetsTheUserTryAgain() throws Exception {
		// Stopping the console before any click makes the connect attempt fail.
		console.stop();
		ServerConnect screen = Robolectric.setupActivity(ServerConnect.class);
		click(screen, R.id.server_connect_button_stop_start);
		// The button is hidden while the attempt runs and comes back once it fails, with no
		// service started.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.server_connect_button_stop_start).getVisibility());
		waitFor(() -> screen.findViewById(R.id.server_connect_button_stop_start).getVisibility() == View.VISIBLE);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
