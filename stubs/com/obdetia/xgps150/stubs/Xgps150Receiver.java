/*
 * Stand-in for the XGPS150 receiver, a Bluetooth device that these machines lack. Under
 * Robolectric it pairs a device whose name holds XGPS150 and streams the lines of an NMEA text
 * file into the RFCOMM socket that the app opens. Everything shown is computed by the app's own
 * classes from these lines.
 */
package com.obdetia.xgps150.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The constructor bonds the device and fixes link, the feeder of the shared RFCOMM socket's input.
 * stream writes the lines into link from a daemon thread, pausing epochMillis before each $GPRMC.
 * switchOff interrupts that thread before closing link, and it works whether or not stream has
 * run.
 */
public class Xgps150Receiver {
	public static final String NAME = "XGPS150-5B3A";
	public static final String ADDRESS = "02:00:00:15:5B:3A";

	public final BluetoothDevice device;
	private final OutputStream link;
	private Thread writer;

	/**
	 * Pairs the receiver with the phone, and grants the app the Bluetooth permission as its user
	 * would.
	 */
	public Xgps150Receiver() throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		device = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
		// Robolectric hands every RFCOMM socket of a device out as one shared socket.
		link = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
	}

	/**
	 * The NMEA file named by the system property nmea, by default the session shipped beside
	 * this file.
	 */
	public static List<String> session() throws IOException {
		return Files.readAllLines(Paths.get(System.getProperty("nmea", "stubs/session.nmea")), StandardCharsets.US_ASCII);
	}

	/**
	 * Sends the lines, each $GPRMC (the start of a second's fix) after epochMillis, then stays on
	 * without sending: a pipe whose writer has ended is read as broken.
	 */
	public void stream(final List<String> lines, final long epochMillis) {
		writer = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (String line : lines) {
						if (line.startsWith("$GPRMC")) {
							Thread.sleep(epochMillis);
						}
						link.write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
						link.flush();
					}
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException | IOException e) {
				}
			}
		});
		writer.setDaemon(true);
		writer.start();
	}

	/**
	 * Switches the receiver off: the link ends, and the phone broadcasts that it is lost.
	 */
	public void switchOff() throws IOException {
		if (writer != null) {
			writer.interrupt();
		}
		link.close();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}
}
