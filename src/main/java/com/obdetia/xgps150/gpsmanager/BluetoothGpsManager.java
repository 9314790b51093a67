/*
 * Runs the receiver link on a background thread started by enable(). That thread connects, reads
 * lines until the link ends, and reconnects until the retry count is spent or disable() clears the
 * enabled flag. Every line read is posted with its receipt time to the main looper, where the
 * parser and the NMEA listeners handle it, so they and the pages they update run only on the main
 * thread. disable() closes the current socket from the caller's thread, which ends a blocked read,
 * and then removes the service's location listener and the mock provider.
 */
package com.obdetia.xgps150.gpsmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obdetia.xgps150.common.CommonValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth link to the receiver behind BluetoothGpsProviderService: an RFCOMM socket to its
 * serial port, read line by line on a thread of its own. Each NMEA sentence goes to the parser
 * and to the listeners on the main thread.
 */
public class BluetoothGpsManager {
	private static final String LOG_TAG = "XGPS150";
	/**
	 * The standard Serial Port Profile service UUID, through which the receiver's serial port is
	 * reached.
	 */
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * True while the manager runs, false once it has given up or been disabled.
	 */
	public volatile boolean enabled = false;

	private final BluetoothGpsProviderService service;
	private final String deviceAddress;
	private final int maxConnectionRetries;
	private final NmeaParser parser;
	/**
	 * The service is the first listener, and every listener is called on the main thread in list
	 * order.
	 */
	private final List<GpsStatus.NmeaListener> nmeaListeners = new ArrayList<GpsStatus.NmeaListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile, and written by the reader thread, so that disable() on another thread can close
	 * whichever socket is in use.
	 */
	private volatile BluetoothSocket socket;

	public BluetoothGpsManager(BluetoothGpsProviderService service, String deviceAddress, int maxConRetries) {
		this.service = service;
		this.deviceAddress = deviceAddress;
		this.maxConnectionRetries = maxConRetries;
		parser = new NmeaParser(service);
		// Shared through CommonValue so that other code and the tests reach the parser that this
		// manager feeds.
		CommonValue.getInstance().parser = parser;
		nmeaListeners.add(service);
	}

	public void enable() {
		enabled = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// the first connection, then one retry for each failed or lost link
				for (int tries = 0; tries <= maxConnectionRetries && enabled; tries++) {
					readSentences();
				}
				// Reached after at most maxConnectionRetries + 1 links, e.g. three for a count of
				// 2, or sooner once disable() has cleared the flag.
				Log.e(LOG_TAG, "giving up on " + deviceAddress + " after " + maxConnectionRetries + " retries");
				enabled = false;
			}
		}).start();
	}

	private void readSentences() {
		BluetoothSocket socket = null;
		try {
			// Kept both locally, so that finally closes the socket this attempt made, and in the
			// field, so that disable() can close it during the blocking connect or read.
			socket = this.socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress)
					.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
			String sentence;
			// The flag is checked after each line, so a line read once disabled is dropped; a null
			// from readLine() means the stream has ended.
			while ((sentence = reader.readLine()) != null && enabled) {
				handOn(sentence);
			}
			Log.w(LOG_TAG, "link lost");
		} catch (IOException e) {
			Log.w(LOG_TAG, "link failed: " + e.getMessage());
		} finally {
			close(socket);
		}
	}

	/**
	 * Close failures are ignored because the socket is being dropped in any case.
	 */
	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
	}

	private void handOn(final String sentence) {
		// Taken on the reader thread when the line arrives, so listeners get the receipt time
		// rather than the time the main thread runs the post.
		final long timestamp = System.currentTimeMillis();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Parsed before the listeners are told, so listeners already see the parser's
				// static fields updated for this sentence.
				parser.parseNmeaSentence(sentence);
				for (GpsStatus.NmeaListener listener : nmeaListeners) {
					listener.onNmeaReceived(timestamp, sentence);
				}
			}
		});
	}

	/**
	 * From then on, each fix is set as the location of the provider of that name, and the service
	 * listens to that provider.
	 */
	public void enableMockLocationProvider(final String name) {
		// Posted to the main looper like the sentences, so it runs after lines already queued and
		// before later ones, on the parser's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				parser.enableMockLocationProvider(name);
				((LocationManager) service.getSystemService(Context.LOCATION_SERVICE))
						.requestLocationUpdates(name, 0, 0, service);
			}
		});
	}

	/**
	 * Ends the link and its reading, and takes away the mock provider and the service's listener.
	 */
	public void disable() {
		// Clearing the flag first stops the reader loop from handing on a line it may still get
		// and from starting another attempt.
		enabled = false;
		close(socket);
		((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(service);
		parser.disableMockLocationProvider();
	}

	public void removeNmeaListener(GpsStatus.NmeaListener listener) {
		nmeaListeners.remove(listener);
	}
}
