/*
 * Robolectric tests of the provider service and BluetoothGpsManager against a simulated receiver,
 * covering start, stop, lost links and mock locations. Most tests build an Xgps150Receiver before
 * launching so that a paired receiver exists. They then start the service the app requested,
 * stream NMEA lines and advance time with AppStart.runFor. Results are read from the static fields
 * of NmeaParser and BluetoothGpsProviderService, from the shadow service and from the log.
 */
package com.obdetia.xgps150.gpsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.page.AppState;
import com.obdetia.xgps150.page.MainActivity;
import com.obdetia.xgps150.stubs.AppStart;
import com.obdetia.xgps150.stubs.Xgps150Receiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGpsProviderServiceTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    private static long logged(String message) {
        // Counts log entries on the manager's tag whose text starts with the prefix, so the
        // outcome of each link attempt can be counted.
        return ShadowLog.getLogsForTag("XGPS150").stream().filter(log -> log.msg.startsWith(message)).count();
    }

    @Test
    public void startConnectsToTheReceiverAndReadsItsSentences() throws Exception {
        Xgps150Receiver receiver = new Xgps150Receiver();
        AppStart.launch();
        Service service = AppStart.startRequestedService();
        // The first line ends in a checksum, which the parser cuts off; the $GPGGA after it sets
        // the time last.
        receiver.stream(Arrays.asList("$GPRMC,101010.00,A,3733.0000,N,12658.0000,E,000.0,,151226,,,A*00",
                "$GPGGA,101011.00,3733.0000,N,12658.0000,E,1,07,1.0,50.0,M,,M,,"), 0);
        AppStart.runFor(500);

        assertFalse(shadowOf(service).isStoppedBySelf());
        assertSame(BluetoothGpsProviderService.gpsManager, CommonValue.getInstance().gpsManager);
        assertTrue(BluetoothGpsProviderService.gpsManager.enabled);
        assertNotNull(CommonValue.getInstance().parser);
        // The $GPGGA came second, so its time and its satellite field 07 are what remain.
        assertEquals("101011.00", NmeaParser.time);
        assertEquals(7, NmeaParser.numOfSatInUse);
    }

    @Test
    public void noPairedReceiverStopsTheService() throws Exception {
        // No Xgps150Receiver is built, so no receiver is paired.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Service service = AppStart.startRequestedService();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(BluetoothGpsProviderService.gpsManager);
        // the app is closed or turned with no parser made
        app.destroy();
    }

    @Test
    public void stopActionStopsTheService() {
        Intent stop = new Intent(BluetoothGpsProviderService.ACTION_STOP_GPS_PROVIDER);
        // Built directly with the stop action, without launching the app.
        Service service = Robolectric.buildService(BluetoothGpsProviderService.class, stop).create().startCommand(0, 1).get();

        assertTrue(shadowOf(service).isStoppedBySelf());

        // the phone restarts the sticky service without an intent
        service.onStartCommand(null, 0, 2);
        assertNull(BluetoothGpsProviderService.gpsManager);
    }

    @Test
    public void stoppingTheServiceEndsTheLinkAndTheCheck() throws Exception {
        List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Xgps150Receiver receiver = new Xgps150Receiver();
            AppStart.launch();
            // only this service's threads; earlier tests' services are never destroyed
            Set<Thread> earlier = Thread.getAllStackTraces().keySet();
            // Only exceptions from threads started after this point are recorded, so a thread of
            // this service that fails after onDestroy() makes the test fail.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                if (!earlier.contains(thread)) {
                    crashes.add(e);
                }
            });
            Service service = AppStart.startRequestedService();
            BluetoothGpsManager manager = BluetoothGpsProviderService.gpsManager;
            receiver.stream(Arrays.asList("$GPGGA,101011.00,3733.0000,N,12658.0000,E,1,07,1.0,50.0,M,,M,,"), 0);
            AppStart.runFor(300);
            // Called directly, as the system would on stopping the service; the sentence streamed
            // after it must not reach the parser.
            service.onDestroy();
            receiver.stream(Arrays.asList("$GPGGA,101012.00,3733.0000,N,12658.0000,E,1,08,1.0,50.0,M,,M,,"), 0);
            // Long enough for both the reader thread and the service's later check to have acted
            // after destruction.
            AppStart.runFor(10500);

            assertFalse(manager.enabled);
            assertNull(CommonValue.getInstance().gpsManager);
            // Still the time of the line sent before onDestroy(), so the later line was never
            // parsed.
            assertEquals("101011.00", NmeaParser.time);
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void lostLinkIsRetriedUpToTheRetryCountThenTheCheckStopsTheService() throws Exception {
        Xgps150Receiver receiver = new Xgps150Receiver();
        AppStart.launch();
        Service service = AppStart.startRequestedService();
        // A no-fix line, so the link is up and reading before the receiver goes away.
        receiver.stream(Arrays.asList("$GPGGA,101011.00,,,,,0,00,,,M,,M,,"), 0);
        AppStart.runFor(300);
        receiver.switchOff();
        AppStart.runFor(1000);

        // One lost link, then 100 refused reconnections: the lost link used the first try, so
        // every retry ends in link failed before the manager gives up.
        assertEquals(1, logged("link lost"));
        assertEquals(100, logged("link failed"));
        assertFalse(BluetoothGpsProviderService.gpsManager.enabled);
        // The manager giving up does not stop the service at once; the check does so within the
        // next 9.5 s.
        assertFalse(shadowOf(service).isStoppedBySelf());
        AppStart.runFor(9500);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void afterTheCheckEachFixIsThePhoneLocationUntilTheAppEnds() throws Exception {
        Xgps150Receiver receiver = new Xgps150Receiver();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
        // Granted before setup, so the activity starts with fine location permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        app.setup();
        Service service = AppStart.startRequestedService();
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        receiver.stream(Arrays.asList("$GPRMC,101010.00,A,3733.0000,N,12658.0000,E,001.0,010.0,151226,,,A"), 0);
        AppStart.runFor(10500);
        // The fix parsed before the check is not set as a location, even once the check has run.
        assertNull(locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        assertFalse(shadowOf(service).isStoppedBySelf());

        // GGA first, so its altitude is in place; GSA, so an HDOP exists; then the RMC with status
        // A sets the mock location.
        receiver.stream(Arrays.asList("$GPGGA,101011.00,3330.0000,S,07030.0000,W,1,07,1.0,520.5,M,,M,,",
                "$GPGSA,A,3,01,02,03,,,,,,,,,,2.0,1.2,1.6",
                "$GPRMC,101011.50,A,3330.0000,S,07030.0000,W,010.0,270.5,151226,,,A"), 0);
        AppStart.runFor(300);
        Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // 3330.0000 S and 07030.0000 W are 33.5 and 70.5 degrees, both negated.
        assertEquals(-33.5, fix.getLatitude(), 1e-9);
        assertEquals(-70.5, fix.getLongitude(), 1e-9);
        assertEquals(520.5, fix.getAltitude(), 1e-9);
        // 10.0 knots × 1852 / 3600 ≈ 5.144 m/s.
        assertEquals(5.144, fix.getSpeed(), 1e-3);
        assertEquals(270.5, fix.getBearing(), 1e-3);
        // The RMC date with 101011 in UTC, plus 500 ms from the .50 fraction.
        assertEquals(1797329411500L, fix.getTime());

        // Turning the GPS provider off stops the service within 100 ms; it is turned back on
        // before the app ends.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppStart.runFor(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // After the app is destroyed, the next fix is not set, so the last location stays at
        // -33.5.
        app.destroy();
        receiver.stream(Arrays.asList("$GPRMC,101012.00,A,3400.0000,S,07100.0000,W,010.0,270.5,151226,,,A"), 0);
        AppStart.runFor(300);
        assertEquals(-33.5, locations.getLastKnownLocation(LocationManager.GPS_PROVIDER).getLatitude(), 1e-9);
    }
}
