/*
 * Runs a started service that reads the broker host, port and topic from the app's private
 * preferences, then connects on a background thread with an in-memory MQTT client and subscribes.
 * Each connection state is broadcast as a STATUS intent carrying a readable message and the status
 * name. Each incoming message is broadcast as a MSGRECVD intent carrying its topic and body.
 * Receivers of both broadcasts must hold PERMISSION. The connector thread is started once per
 * service instance. onDestroy waits for that thread, disconnects if connected, and broadcasts a
 * user disconnect.
 */
package uk.org.jalnerex.android.routemate;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the connection to the console's MQTT broker: connects to the broker that ServerConnect
 * stored, subscribes to the device's topic and broadcasts each status change and each message.
 */
public class MQTTService extends Service implements MqttCallback {

	/** The log ServerConnect shows again when it is reopened. */
	public static CharSequence tv_output = "";

	public enum MQTTConnectionStatus {
		INITIAL, CONNECTING, CONNECTED, NOTCONNECTED_WAITINGFORINTERNET, NOTCONNECTED_USERDISCONNECT,
		NOTCONNECTED_DATADISABLED, NOTCONNECTED_UNKNOWNREASON
	}

	private static final String APP = "uk.org.jalnerex.android.routemate";
	/** Held by this app alone (signature): only it may send or receive the console's broadcasts. */
	public static final String PERMISSION = APP + ".permission.CONSOLE";

	private MqttClient client;
	private Thread connector;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The thread is made only once per service instance, so later start requests reuse the
		// first attempt. Settings saved after that are not read until the service is created
		// again.
		if (connector == null) {
			SharedPreferences settings = getSharedPreferences(APP, MODE_PRIVATE);
			final String broker = settings.getString("broker", "");
			final String port = settings.getString("port", "1883");
			// '#' is the MQTT multi-level wildcard, so with no saved topic every topic on the
			// broker is received.
			final String topic = settings.getString("topic", "#");
			// Connecting and subscribing block on the network, so they run off the main thread.
			connector = new Thread(new Runnable() {
				public void run() {
					connect(broker, port, topic);
				}
			});
			connector.start();
		}
		// Sticky: if the system kills the service, it recreates it later.
		return START_STICKY;
	}

	private void connect(String broker, String port, String topic) {
		report(MQTTConnectionStatus.CONNECTING, R.string.msg_status_connecting);
		try {
			// A new client id is generated for each attempt, and session state is kept only in
			// memory, not on disk.
			client = new MqttClient("tcp://" + broker + ":" + port, MqttClient.generateClientId(),
					new MemoryPersistence());
			// The callback is set before connect so that connectionLost and messageArrived reach
			// this service from the first moment of the session.
			client.setCallback(this);
			client.connect();
		} catch (MqttException e) {
			Log.w("MQTTService", "connect: " + e);
			// Cleared so that onDestroy does not try to disconnect a client that never connected.
			client = null;
			report(MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON, R.string.msg_status_unable_to_connect);
			return;
		}
		try {
			client.subscribe(topic);
			report(MQTTConnectionStatus.CONNECTED, R.string.msg_status_connected);
		} catch (MqttException e) {
			Log.w("MQTTService", "subscribe: " + e);
			// A failed subscribe still reports CONNECTED, because the connection itself stays up;
			// only the message says the subscription failed.
			report(MQTTConnectionStatus.CONNECTED, R.string.msg_unable_to_subscribe);
		}
	}

	private void report(MQTTConnectionStatus status, int msgId) {
		Intent i = new Intent(APP + ".STATUS");
		i.putExtra(APP + ".STATUS_MSG", getString(msgId));
		i.putExtra(APP + ".STATUS_CODE", status.name());
		// Only receivers holding PERMISSION get the status broadcast.
		sendBroadcast(i, PERMISSION);
	}

	public void messageArrived(String topic, MqttMessage message) {
		Intent i = new Intent(APP + ".MSGRECVD");
		i.putExtra(APP + ".MSGRECVD_TOPIC", topic);
		// The payload bytes are decoded with the platform's default charset.
		i.putExtra(APP + ".MSGRECVD_MSGBODY", new String(message.getPayload()));
		sendBroadcast(i, PERMISSION);
	}

	public void connectionLost(Throwable cause) {
		report(MQTTConnectionStatus.NOTCONNECTED_UNKNOWNREASON, R.string.msg_status_disconnected);
	}

	/**
	 * Left empty because this service only subscribes and never publishes.
	 */
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void onDestroy() {
		try {
			// Waits at most 10 s for a connect still in progress, so the client field is settled
			// before it is checked.
			if (connector != null)
				connector.join(10000);
			if (client != null && client.isConnected())
				client.disconnect();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers up the stack can still see the interrupt.
			Thread.currentThread().interrupt();
		} catch (MqttException e) {
			Log.w("MQTTService", "disconnect: " + e);
		}
		// Sent whether or not a connection was ever made, so listeners always learn the service
		// has stopped.
		report(MQTTConnectionStatus.NOTCONNECTED_USERDISCONNECT, R.string.msg_status_disconnected);
		super.onDestroy();
	}
}
