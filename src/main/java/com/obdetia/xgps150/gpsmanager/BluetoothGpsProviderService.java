/*
 * Runs as a started Android service that owns one BluetoothGpsManager for the device address held
 * in XGPS150.deviceMacAddress. A start intent creates the manager, publishes it through the static
 * field and CommonValue, enables it and arms a one-shot timer. Ten seconds later the timer either
 * turns on mock locations under the standard GPS provider name or stops the service if the manager
 * is no longer enabled. A stop intent, a disabled provider or an invalid address each end in
 * stopSelf, and onDestroy clears the shared references before disabling the manager.
 */
package com.obdetia.xgps150.gpsmanager;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.common.XGPS150;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A simple service that connects to a bluetooth GPS device and exposes its
 * data as Android location data.
 */
public class BluetoothGpsProviderService extends Service
		implements GpsStatus.NmeaListener, LocationListener {
	private static final String LOG_TAG = "XGPS150";

	/**
	 * Static so MainActivity's Bluetooth receiver can test it without binding to the service; null
	 * means no manager is running, and only then does a start intent create one.
	 */
	public static BluetoothGpsManager gpsManager = null;
	/**
	 * One-shot timer armed by a start intent; onDestroy cancels it so a pending task is dropped.
	 */
	private Timer timer = null;

	/**
	 * Of the keys and actions declared here, onStart reads only ACTION_START_GPS_PROVIDER and
	 * ACTION_STOP_GPS_PROVIDER.
	 */
	public static final String PREF_BLUETOOTH_DEVICE = "bluetoothDevice";
	public static final String PREF_CONNECTION_RETRIES = "connectionRetries";

	public static final String ACTION_CONFIGURE_SIRF_GPS = "com.obdetia.xgps150.gpsmanager.intent.action.CONFIGURE_SIRF_GPS";
	public static final String ACTION_START_GPS_PROVIDER = "com.obdetia.xgps150.gpsmanager.intent.action.START_GPS_PROVIDER";
	public static final String ACTION_STOP_GPS_PROVIDER = "com.obdetia.xgps150.gpsmanager.intent.action.STOP_GPS_PROVIDER";
	public static final String ACTION_START_TRACK_RECORDING = "org.obdetia.android.gps.bluetooth.tracker.nmea.intent.action.START_TRACK_RECORDING";
	public static final String ACTION_STOP_TRACK_RECORDING = "org.obdetia.android.gps.bluetooth.tracker.nmea.intent.action.STOP_TRACK_RECORDING";

	public static final String PREF_GPS_LOCATION_PROVIDER = "gpsLocationProviderKey";
	public static final String PREF_SIRF_GPS = "sirfGps";
	public static final String PREF_MOCK_GPS_NAME = "mockGpsName";
	public static final String PREF_TRACK_FILE_DIR = "trackFileDirectory";
	public static final String PREF_TRACK_FILE_PREFIX = "trackFilePrefix";
	public static final String PREF_TRACK_RECORDING = "trackRecording";
	public static final String PREF_SIRF_ENABLE_GGA = "enableGGA";
	public static final String PREF_SIRF_ENABLE_GLL = "enableGLL";
	public static final String PREF_SIRF_ENABLE_GSA = "enableGSA";
	public static final String PREF_SIRF_ENABLE_GSV = "enableGSV";
	public static final String PREF_SIRF_ENABLE_NMEA = "enableNMEA";
	public static final String PREF_SIRF_ENABLE_RMC = "enableRMC";
	public static final String PREF_SIRF_ENABLE_SBAS = "enableSBAS";
	public static final String PREF_SIRF_ENABLE_VTG = "enableVTG";
	public static final String PREF_SIRF_ENABLE_ZDA = "enableZDA";
	public static final String PREF_SIRF_ENABLE_STATIC_NAVIGATION = "enableStaticNavigation";
	public static final String PREF_REPLACE_STD_GPS = "replaceStdtGps";
	public static final String PREF_FORCE_ENABLE_PROVIDER = "forceEnableProvider";
	public static final String PREF_START_GPS_PROVIDER = "startGps";
	public static final String PREF_ABOUT = "about";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart brings no intent, so no action.
		if (intent == null) {
			return;
		}
		String deviceAddress = XGPS150.deviceMacAddress;
		// maximum number of connection retries
		int maxConRetries = 100;

		if (ACTION_START_GPS_PROVIDER.equals(intent.getAction())) {
			// A start intent that arrives while a manager already exists does nothing, so repeated
			// starts never create a second manager.
			if (gpsManager == null) {
				// An address that fails Android's format check stops the service instead of
				// creating a manager.
				if (BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
					gpsManager = new BluetoothGpsManager(this, deviceAddress,
							maxConRetries);
					// Also stored in CommonValue so other screens reach the same instance.
					CommonValue.getInstance().gpsManager = gpsManager;
					gpsManager.enable();
					timer = new Timer();
					TimerTask myTask = new TimerTask() {
						@Override
						public void run() {
							// Runs once on the timer's own thread, ten seconds after start. If the
							// manager is still enabled by then, mock locations are turned on for
							// the standard GPS provider name; otherwise the service shuts itself
							// down.
							if (gpsManager.enabled) {
								gpsManager.enableMockLocationProvider(LocationManager.GPS_PROVIDER);
							} else {
								stopSelf();
							}
						}
					};

					// 10초 뒤에 Task 실행, 매개변수 1000 은 1초를 뜻 합니다.
					timer.schedule(myTask, 10000);
				} else {
					stopSelf();
				}
			}
		} else if (ACTION_STOP_GPS_PROVIDER.equals(intent.getAction())) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		BluetoothGpsManager savedGpsManager = gpsManager;
		// first set the gpsManager to null and then remove the listener to make
		// sure we don't have problems with events from the manager once we got
		// "destroyed"
		gpsManager = null;
		CommonValue.getInstance().gpsManager = null;
		if (timer != null) {
			// Cancelling drops the ten-second task if it has not run yet.
			timer.cancel();
		}
		if (null != savedGpsManager) {
			savedGpsManager.removeNmeaListener(this);
			savedGpsManager.disable();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "trying access IBinder");
		// Binding is not supported; clients only start and stop this service through intents.
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// not interested here...we only produce locations and don't consume
		// them...
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i(LOG_TAG,
				"The GPS has been disabled.....stopping the NMEA tracker service.");
		// Losing the provider ends the service, which runs the cleanup in onDestroy.
		stopSelf();
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing interesting here
	}

	@Override
	public void onNmeaReceived(long timestamp, String nmeaSentence) {
		// not interested in NMEA sentences at the moment
		// nothing interesting here
	}
}
