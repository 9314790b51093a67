/*
 * Cuts off the checksum, splits each sentence at commas and picks a branch by its first field.
 * Each branch stores the fields in public static members, then tells the status or satellites page
 * through CommonValue to redraw. $GPGSV satellite lists are built across the messages of one cycle
 * and published only when its last message arrives. A $GPRMC with status A also turns the stored
 * fix into a Location for the mock provider, which enableMockLocationProvider() must have
 * registered first.
 */
package com.obdetia.xgps150.gpsmanager;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.page.Section1Fragment;
import com.obdetia.xgps150.page.Section2Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads the receiver's NMEA sentences into the values that the status and satellites pages show,
 * and updates those pages. Runs on the main thread. Once a mock provider is enabled, each fix is
 * also set as that provider's location.
 */
public class NmeaParser {
	private static final String LOG_TAG = "XGPS150";

	// $GPRMC and $GPGGA: the raw fields, "" while the receiver has no fix
	public static String time, latString, longString, latDirString, lonDirString;
	public static String speedString, headingString, altString;
	public static int latDeg, lonDeg, numOfSatInUse;
	public static float latMins, lonMins;

	// $GPGSA: fix mode "1" none, "2" 2D, "3" 3D
	public static String fixMode, pdopString, hdopString, vdopString;
	/**
	 * Replaced rather than cleared for each $GPGSA, so a reader holding the old list keeps a whole
	 * one.
	 */
	public static List<Integer> satsUsedInPosCalc = new ArrayList<Integer>();

	// $GPGSV: per satellite 0 azimuth, 1 elevation, 2 SNR (0 when not tracked), 3 unused, 4 PRN
	public static List<ArrayList<Integer>> dictOfSatInfo = new ArrayList<ArrayList<Integer>>();
	/**
	 * The cycle being filled; it is the same list as dictOfSatInfo from the moment a cycle is
	 * published until the next message numbered 1 starts a new one.
	 */
	private static List<ArrayList<Integer>> satInfoCycle = new ArrayList<ArrayList<Integer>>();

	// $PXGPS,<firmware version>,<battery percent>,<charging 1|0>: the receiver's status report
	public static String firmwareVerString;
	public static float batteryVoltage;
	public static boolean isCharging;

	private final LocationManager locationManager;
	private String mockProviderName = null;
	/**
	 * ddmmyy from the last $GPRMC, paired with time to give the fix time of a mock location.
	 */
	private String fixDate = "";

	public NmeaParser(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void parseNmeaSentence(String sentence) {
		// the checksum after '*' carries no value
		String[] fields = sentence.trim().split("\\*")[0].split(",", -1);
		Section1Fragment statusPage = CommonValue.getInstance().section1Fragment;
		// A sentence with too few fields or an unreadable number throws here and is logged by the
		// catch below; fields assigned before the failing one keep their new values.
		try {
			if (fields[0].equals("$GPRMC")) {
				time = fields[1];
				setPosition(fields[3], fields[4], fields[5], fields[6]);
				speedString = fields[7];
				headingString = fields[8];
				fixDate = fields[9];
				// The page may not exist yet; then only the static fields change.
				if (statusPage != null) {
					statusPage.updateInformation();
				}
				// The page is updated before the mock location, so an error while building the
				// Location does not keep the new values off the page; status V never sets a
				// location.
				if (fields[2].equals("A")) {
					setMockLocation();
				}
			} else if (fields[0].equals("$GPGGA")) {
				time = fields[1];
				setPosition(fields[2], fields[3], fields[4], fields[5]);
				// An empty count reads as 0.
				numOfSatInUse = toInt(fields[7]);
				altString = fields[9];
				if (statusPage != null) {
					statusPage.updateInformation();
				}
			} else if (fields[0].equals("$GPGSA")) {
				fixMode = fields[2];
				List<Integer> sats = new ArrayList<Integer>();
				// Fields 3 to 14 are the twelve satellite slots, and empty slots are skipped, so
				// 01,02,03 followed by nine empty slots gives [1, 2, 3].
				for (int i = 3; i <= 14; i++) {
					if (!fields[i].equals("")) {
						sats.add(Integer.valueOf(fields[i]));
					}
				}
				satsUsedInPosCalc = sats;
				pdopString = fields[15];
				hdopString = fields[16];
				vdopString = fields[17];
				if (statusPage != null) {
					statusPage.updatePosition();
				}
			} else if (fields[0].equals("$GPGSV")) {
				parseSatellites(fields);
			} else if (fields[0].equals("$PXGPS")) {
				firmwareVerString = fields[1];
				// The field is a percentage, so 64 is stored as 0.64.
				batteryVoltage = Float.parseFloat(fields[2]) / 100;
				isCharging = fields[3].equals("1");
				if (statusPage != null) {
					statusPage.updateVoltage();
					statusPage.firmwareLinkSetting();
				}
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "unreadable sentence: " + sentence, e);
		}
	}

	private void setPosition(String lat, String latDir, String lon, String lonDir) {
		latString = lat;
		longString = lon;
		latDirString = latDir;
		lonDirString = lonDir;
		// ddmm.mmmm and dddmm.mmmm
		if (!lat.equals("") && !lon.equals("")) {
			double latitude = Double.parseDouble(lat), longitude = Double.parseDouble(lon);
			// Example: 3733.6120 gives 37 degrees and 33.612 minutes; 12658.4410 gives 126 and
			// 58.441.
			latDeg = (int) (latitude / 100);
			latMins = (float) (latitude % 100);
			lonDeg = (int) (longitude / 100);
			lonMins = (float) (longitude % 100);
		}
	}

	/**
	 * $GPGSV,<messages>,<message number>,<in view>, then PRN, elevation, azimuth, SNR for up to
	 * four satellites. The last message of a cycle replaces the list.
	 */
	private void parseSatellites(String[] fields) {
		// A message numbered 1 starts a new cycle; a one-message cycle (1 of 1) both starts and
		// publishes in one call.
		if (fields[2].equals("1")) {
			satInfoCycle = new ArrayList<ArrayList<Integer>>();
		}
		// Each satellite takes four fields from index 4. A group is read only if its SNR slot
		// exists, so a short last group is ignored, and an empty PRN marks a padding group.
		for (int i = 4; i + 3 < fields.length; i += 4) {
			if (fields[i].equals("")) {
				continue;
			}
			ArrayList<Integer> sat = new ArrayList<Integer>();
			// Stored in the order azimuth, elevation, SNR, 0, PRN; e.g. 11,30,270 with no SNR
			// becomes [270, 30, 0, 0, 11].
			sat.add(toInt(fields[i + 2]));
			sat.add(toInt(fields[i + 1]));
			sat.add(toInt(fields[i + 3]));
			sat.add(0);
			sat.add(toInt(fields[i]));
			satInfoCycle.add(sat);
		}
		// Published only when the message number equals the message count, so the pages never see
		// a half-filled cycle.
		if (fields[2].equals(fields[1])) {
			dictOfSatInfo = satInfoCycle;
			Section2Fragment satellitesPage = CommonValue.getInstance().section2Fragment;
			if (satellitesPage != null) {
				satellitesPage.updateWithNewSatData();
			}
		}
	}

	private static int toInt(String field) {
		// Empty reads as 0; any other non-numeric text throws NumberFormatException into the catch
		// of parseNmeaSentence().
		return field.equals("") ? 0 : Integer.parseInt(field);
	}

	/**
	 * The average SNR of the satellites that are tracked, 0 when there are none.
	 */
	public static int avgUsableSatSNR() {
		// Example: SNRs 40, 20, 0, 10 and 30 give (40 + 20 + 10 + 30) / 4 = 25, in integer
		// division.
		int sum = 0, count = 0;
		for (ArrayList<Integer> sat : dictOfSatInfo) {
			if (sat.get(2) != 0) {
				sum += sat.get(2);
				count++;
			}
		}
		return count == 0 ? 0 : sum / count;
	}

	/**
	 * The name is kept only when registration succeeds, so a refused provider is never given
	 * locations.
	 */
	public void enableMockLocationProvider(String name) {
		try {
			// Android 12 and later refuse a power usage or accuracy of 0.
			locationManager.addTestProvider(name, false, false, false, false, true, true, true,
					Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
			locationManager.setTestProviderEnabled(name, true);
			mockProviderName = name;
		} catch (SecurityException e) {
			// the app is not the phone's mock location app
			Log.e(LOG_TAG, "mock location provider refused: " + e.getMessage());
		}
	}

	public void disableMockLocationProvider() {
		if (mockProviderName != null) {
			// The name is cleared, so a second call does nothing and setMockLocation() stops
			// setting fixes.
			locationManager.removeTestProvider(mockProviderName);
			mockProviderName = null;
		}
	}

	private void setMockLocation() throws ParseException {
		// Nothing is set until a provider is registered and both coordinates are present.
		if (mockProviderName == null || latString.equals("") || longString.equals("")) {
			return;
		}
		Location location = new Location(mockProviderName);
		// Example: 3330.0000 S gives 33 + 30 / 60 = 33.5, negated to -33.5.
		double latitude = latDeg + latMins / 60.0;
		double longitude = lonDeg + lonMins / 60.0;
		location.setLatitude(latDirString.equals("S") ? -latitude : latitude);
		location.setLongitude(lonDirString.equals("W") ? -longitude : longitude);
		if (altString != null && !altString.equals("")) {
			location.setAltitude(Double.parseDouble(altString));
		}
		// Example: 010.0 knots gives 10 × 1852 / 3600 ≈ 5.144 m/s.
		if (!speedString.equals("")) {
			// knots to m/s
			location.setSpeed(Float.parseFloat(speedString) * 1852f / 3600f);
		}
		if (!headingString.equals("")) {
			location.setBearing(Float.parseFloat(headingString));
		}
		// a nominal 5 m for each unit of horizontal dilution of precision
		location.setAccuracy(hdopString == null || hdopString.equals("") ? 0 : Float.parseFloat(hdopString) * 5);
		// Date and time were both just set by the same $GPRMC, so they describe one instant.
		location.setTime(utcMillis(fixDate, time));
		// Together with the time and accuracy, this makes the Location complete, which
		// setTestProviderLocation() requires.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		locationManager.setTestProviderLocation(mockProviderName, location);
	}

	/**
	 * ddmmyy and hhmmss[.sss], in UTC.
	 */
	private static long utcMillis(String date, String time) throws ParseException {
		// Made per call because SimpleDateFormat holds mutable parsing state.
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Example: time 101011.50 parses its first six digits with the date and adds 0.50 s as 500
		// ms; with no fraction, "0" + "" gives 0.
		return format.parse(date + time.substring(0, 6)).getTime()
				+ (long) (Double.parseDouble("0" + time.substring(6)) * 1000);
	}
}
