/*
 * Robolectric tests of what the status, satellites and units pages show for given NMEA sentences.
 * startWith() runs the whole path once, from the simulated receiver through the service and parser
 * to the pages. parse() then feeds further sentences straight to the same parser, so each step's
 * effect can be checked at once. Expected texts trace unit conversions, rounding, coordinate
 * formats, dilution grades, satellite bars and sky-map positions, battery averaging, and how
 * incomplete or unreadable input is handled.
 */
package com.obdetia.xgps150.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.gpsmanager.NmeaParser;
import com.obdetia.xgps150.stubs.AppStart;
import com.obdetia.xgps150.stubs.Xgps150Receiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * 37°33.612'N 126°58.441'E at 24.6 knots heading 084.0, with status A.
     */
    private static final String FIX = "$GPRMC,031505.00,A,3733.6120,N,12658.4410,E,024.6,084.0,151226,,,A";
    /**
     * Same time and place, four satellites, HDOP 0.9 and 41.5 m altitude.
     */
    private static final String FIX_ALTITUDE = "$GPGGA,031505.00,3733.6120,N,12658.4410,E,1,04,0.9,41.5,M,,M,,";

    private MainActivity activity;
    private NmeaParser parser;
    private Section1Fragment status;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    /** The app with the receiver paired and its service running, the receiver streaming these lines. */
    private void startWith(String... lines) throws Exception {
        Xgps150Receiver receiver = new Xgps150Receiver();
        activity = AppStart.launch();
        AppStart.startRequestedService();
        receiver.stream(Arrays.asList(lines), 0);
        AppStart.runFor(500);
        // Read after the service start, since the manager registers its parser in CommonValue when
        // it is made.
        parser = CommonValue.getInstance().parser;
        status = CommonValue.getInstance().section1Fragment;
    }

    private void parse(String... lines) {
        for (String line : lines) {
            // Straight to the parser on the test's main thread, so the pages are updated before
            // this returns.
            parser.parseNmeaSentence(line);
        }
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static int barColour(ProgressBar bar) {
        LayerDrawable layers = (LayerDrawable) bar.getProgressDrawable();
        // Layer 2 is the progress layer, a clip around a gradient; its first gradient colour is
        // compared with the level colours.
        return ((GradientDrawable) ((ClipDrawable) layers.getDrawable(2)).getDrawable()).getColors()[0];
    }

    @Test
    public void statusPageShowsTheReceiversFixBatteryAndFirmware() throws Exception {
        // The GSA values are PDOP 1.5, HDOP 0.9 and VDOP 1.2.
        startWith("$PXGPS,1.3.2,64,0", "$GPGSA,A,3,01,02,03,04,,,,,,,,,1.5,0.9,1.2", FIX, FIX_ALTITUDE);

        assertTrue(text(status.txtStatus).endsWith(Xgps150Receiver.NAME));
        assertEquals("03:15:05", text(status.txtUTC));
        // 33.612' is 33' plus 0.612 × 60 = 36.72", shown as 36.7"; 58.441' gives 26.46", shown as
        // 26.5".
        assertEquals("37˚33'36.7”N", text(status.txtLatitude));
        assertEquals("126˚58'26.5”E", text(status.txtLongitude));
        // 24.6 knots rounds to 25.
        assertEquals("25 knots", text(status.txtSpeed));
        assertEquals("084.0˚ T", text(status.txtHeading));
        // 41.5 m × 3.28084 ≈ 136.2 ft, shown as a whole number.
        assertEquals("136 ft", text(status.txtAltitude));
        // Horizontal uses HDOP 0.9, vertical VDOP 1.2 and 3D PDOP 1.5.
        assertEquals("Excellent", text(status.txtHorizontal));
        assertEquals("Good", text(status.txtVertical));
        assertEquals("Good", text(status.txt3D));
        assertEquals("64%", text(status.txtProgress));
        assertEquals(MainActivity.PROGRESS_LEVEL3_COLOR, barColour(status.progressBar));
        assertEquals("1.3.2", text(status.txtVersion));
        // The five characters of the version carry one link span.
        assertEquals(1, ((Spanned) status.txtVersion.getText()).getSpans(0, 5, URLSpan.class).length);
    }

    @Test
    public void satellitesPageShowsEachTrackedSatelliteItsBarAndItsPlaceOnTheSkyMap() throws Exception {
        // Satellite 11 has no SNR, so four of the five satellites are tracked.
        startWith("$GPGGA,031505.00,3733.6120,N,12658.4410,E,1,02,0.9,41.5,M,,M,,",
                "$GPGSA,A,3,07,09,,,,,,,,,,,1.5,0.9,1.2",
                "$GPGSV,2,1,05,07,00,090,40,09,45,180,20,11,30,270,,13,90,000,10",
                "$GPGSV,2,2,05,15,10,045,30");
        View page = CommonValue.getInstance().section2Fragment.getView();
        int[][] rows = {{R.id.textView1, R.id.txtView1, R.id.progressBar1}, {R.id.textView2, R.id.txtView2, R.id.progressBar2},
                {R.id.textView3, R.id.txtView3, R.id.progressBar3}, {R.id.textView4, R.id.txtView4, R.id.progressBar4},
                {R.id.textView5, R.id.txtView5, R.id.progressBar5}};
        // Rows follow the order of the tracked satellites; the fifth row stays empty.
        String[][] shown = {{"7", "40"}, {"9", "20"}, {"13", "10"}, {"15", "30"}, {"", ""}};
        // SNR 40 and 30 take level 3, 20 takes level 2 and 10 takes level 1.
        int[] colours = {MainActivity.PROGRESS_LEVEL3_COLOR, MainActivity.PROGRESS_LEVEL2_COLOR, MainActivity.PROGRESS_LEVEL1_COLOR,
                MainActivity.PROGRESS_LEVEL3_COLOR};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(shown[i][0], text((TextView) page.findViewById(rows[i][0])));
            assertEquals(shown[i][1], text((TextView) page.findViewById(rows[i][1])));
            if (i < colours.length) {
                assertEquals(colours[i], barColour((ProgressBar) page.findViewById(rows[i][2])));
            }
        }
        // (40 + 20 + 10 + 30) / 4 = 25.
        assertEquals("25", text((TextView) page.findViewById(R.id.txtViewAvr)));
        assertEquals(25, ((ProgressBar) page.findViewById(R.id.progressBarAvr)).getProgress());
        // From the satellite count 02 in the $GPGGA.
        assertEquals("GPS: 2", text((TextView) page.findViewById(R.id.txtViewCal1)));
        // From the $GPGSA satellites 07 and 09, each followed by a comma.
        assertEquals("GPS: 7,9,", text((TextView) page.findViewById(R.id.txtViewCal2)));

        ViewGroup map = page.findViewById(R.id.linerMap);
        // Two children for each of the four tracked satellites.
        assertEquals(8, map.getChildCount());
        List<String> pointers = new ArrayList<String>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView) {
                float[] m = new float[9];
                ((ImageView) map.getChildAt(i)).getImageMatrix().getValues(m);
                // The translation terms of each image matrix give where the pointer was placed.
                pointers.add(Math.round(m[2]) + "," + Math.round(m[5]));
            }
        }
        float w = map.getWidth(), h = map.getHeight();
        // east on the rim, the zenith at the centre, south half way out
        assertTrue(pointers.toString(), pointers.contains(Math.round(w - 7) + "," + Math.round(h / 2 - 7)));
        // Satellite 13, at elevation 90.
        assertTrue(pointers.toString(), pointers.contains(Math.round(w / 2 - 7) + "," + Math.round(h / 2 - 7)));
        // Satellite 9, at elevation 45 and azimuth 180; w / 4 is half of the radius w / 2 that
        // separates the rim from the centre above.
        assertTrue(pointers.toString(), pointers.contains(Math.round(w / 2 - 7) + "," + Math.round(h / 2 + w / 4 - 7)));
    }

    @Test
    public void chosenUnitsAreSavedShownAndReadBackAtTheNextStart() throws Exception {
        startWith();
        activity.imgBtnMenu.performClick();
        assertEquals(3, MainActivity.mViewPager.getCurrentItem());
        Preferredunits_Activity units = CommonValue.getInstance().preferredActivity;
        // mph, metres and the third position format.
        units.mphButton.performClick();
        units.meterButton.performClick();
        units.displayButton3.performClick();
        assertEquals(R.drawable.radio_button_selected, shadowOf(units.mphButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.radio_button_unselected, shadowOf(units.knotsButton.getDrawable()).getCreatedFromResId());
        // Choosing a unit writes the settings file at once.
        assertTrue(new File(activity.getFilesDir(), "preferredFileName.dat").exists());

        parse(FIX, FIX_ALTITUDE);
        // 24.6 knots × 1.15078 ≈ 28.3 mph.
        assertEquals("28 mph", text(status.txtSpeed));
        // 41.5 m rounds to 42.
        assertEquals("42 m", text(status.txtAltitude));
        // 37 + 33.612 / 60 = 37.56020 and 126 + 58.441 / 60 ≈ 126.97402, shown to five decimals.
        assertEquals("37.56020˚N", text(status.txtLatitude));
        assertEquals("126.97402˚E", text(status.txtLongitude));

        // Static state is cleared and the app started again, so the values below come from the
        // saved file.
        AppState.reset();
        startWith();
        // The stored choices for mph, metres and the third format read back as 1, 1 and 2.
        assertEquals(1, CommonValue.getInstance().Select_Speed);
        assertEquals(1, CommonValue.getInstance().Select_Altitude);
        assertEquals(2, CommonValue.getInstance().Select_Position);
        activity.imgBtnMenu.performClick();
        units = CommonValue.getInstance().preferredActivity;
        assertEquals(R.drawable.radio_button_selected, shadowOf(units.meterButton.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.radio_button_selected, shadowOf(units.displayButton3.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void otherFormatsHemispheresAndHeadingOnlyWhenMoving() throws Exception {
        startWith();
        // Format 1 shows degrees and decimal minutes, and speed choice 2 is km/h.
        CommonValue.getInstance().Select_Position = 1;
        CommonValue.getInstance().Select_Speed = 2;
        parse("$GPGGA,101010.00,3330.0000,S,07030.5000,W,1,05,1.0,50.0,M,,M,,",
                "$GPRMC,101010.00,A,3330.0000,S,07030.5000,W,010.0,270.0,151226,,,A");
        assertEquals("33˚30.000'S", text(status.txtLatitude));
        assertEquals("70˚30.500'W", text(status.txtLongitude));
        // 10.0 knots × 1.852 = 18.52 km/h, shown as 19.
        assertEquals("19 km/h", text(status.txtSpeed));
        assertEquals("270.0˚ T", text(status.txtHeading));

        parse("$GPRMC,101011.00,A,3330.0000,S,07030.5000,W,000.5,270.0,151226,,,A");
        // 0.5 knots is 0.926 km/h, shown as 1, and at that speed the heading is hidden.
        assertEquals("1 km/h", text(status.txtSpeed));
        assertEquals("--", text(status.txtHeading));
    }

    @Test
    public void withoutAFixThePageWaitsForSatData() throws Exception {
        startWith(FIX, FIX_ALTITUDE);
        assertEquals("03:15:05", text(status.txtUTC));

        // Status V with empty position fields, and a GGA with no fix.
        parse("$GPRMC,031506.00,V,,,,,,,151226,,,N", "$GPGGA,031506.00,,,,,0,00,,,M,,M,,");
        for (TextView view : Arrays.asList(status.txtLatitude, status.txtLongitude, status.txtAltitude, status.txtUTC,
                status.txtSpeed, status.txtHeading)) {
            assertEquals("Waiting for sat data", text(view));
        }
        // The horizontal grade shows -- rather than the waiting text.
        assertEquals("--", text(status.txtHorizontal));
    }

    @Test
    public void fixModeDecidesWhichAccuracyBarsShowAndUnreadableSentencesAreSkipped() throws Exception {
        startWith();
        // 1.0 for PDOP, HDOP and VDOP.
        parse("$GPGSA,A,3,01,02,03,,,,,,,,,,1.0,1.0,1.0");
        assertEquals(Arrays.asList("Excellent", "Excellent", "Excellent"),
                Arrays.asList(text(status.txtHorizontal), text(status.txtVertical), text(status.txt3D)));

        // Fix mode 1 with empty values leaves the grades shown before.
        parse("$GPGSA,A,1,,,,,,,,,,,,,,,");
        assertEquals("Excellent", text(status.txtHorizontal));

        // Mode 2 grades only the horizontal, from HDOP 6.0; vertical and 3D show --.
        parse("$GPGSA,A,2,01,02,03,,,,,,,,,,7.0,6.0,9.0");
        assertEquals(Arrays.asList("Fair", "--", "--"),
                Arrays.asList(text(status.txtHorizontal), text(status.txtVertical), text(status.txt3D)));

        // HDOP 12 and PDOP 15 read Poor, and VDOP 3 reads Good.
        parse("$GPGSA,A,3,01,02,03,,,,,,,,,,15.0,12.0,3.0");
        assertEquals(Arrays.asList("Poor", "Good", "Poor"),
                Arrays.asList(text(status.txtHorizontal), text(status.txtVertical), text(status.txt3D)));
        assertEquals(Arrays.asList(1, 2, 3), NmeaParser.satsUsedInPosCalc);

        // A GSA with no fix mode still replaces the satellite list; the RMC and PXGPS are too
        // short, so their index errors are logged and the grade stays.
        parse("$GPGSA,A,,01,,,,,,,,,,,,15.0,12.0,3.0", "$GPRMC,1", "$PXGPS,1.3.2");
        assertEquals("Poor", text(status.txtHorizontal));
        assertEquals(Arrays.asList(1), NmeaParser.satsUsedInPosCalc);
    }

    @Test
    public void satelliteListChangesOnlyWithACompleteCycleAndUntrackedSatellitesCountForNothing() throws Exception {
        // A complete two-message cycle of five satellites.
        startWith("$GPGSV,2,1,05,07,00,090,40,09,45,180,20,11,30,270,,13,90,000,10", "$GPGSV,2,2,05,15,10,045,30");
        assertEquals(5, NmeaParser.dictOfSatInfo.size());
        // Satellite 11 without SNR, stored as azimuth, elevation, SNR, 0, PRN.
        assertEquals(Arrays.asList(270, 30, 0, 0, 11), NmeaParser.dictOfSatInfo.get(2));
        assertEquals(25, NmeaParser.avgUsableSatSNR());

        // The first message of a new cycle is collected but not yet published.
        parse("$GPGSV,2,1,02,07,00,090,,09,45,180,");
        assertEquals(5, NmeaParser.dictOfSatInfo.size());
        // The closing message has only a padding group, so the new list holds the two untracked
        // satellites from the first message.
        parse("$GPGSV,2,2,02,,,,");
        assertEquals(2, NmeaParser.dictOfSatInfo.size());
        assertEquals(0, NmeaParser.avgUsableSatSNR());
        View page = CommonValue.getInstance().section2Fragment.getView();
        // With no tracked satellite, the first row is empty and the sky map has no pointers.
        assertEquals("", text((TextView) page.findViewById(R.id.txtView1)));
        assertEquals(0, ((ViewGroup) page.findViewById(R.id.linerMap)).getChildCount());
    }

    @Test
    public void batteryShowsTheAverageOfSevenReportsOrTheChargingAnimation() throws Exception {
        // A single report is shown as it is.
        startWith("$PXGPS,1.3.2,80,0");
        assertEquals("80%", text(status.txtProgress));

        // These reports do not change the shown value.
        parse("$PXGPS,1.3.2,70,0", "$PXGPS,1.3.2,70,0", "$PXGPS,1.3.2,70,0");
        assertEquals("80%", text(status.txtProgress));
        // A charging report replaces the percentage with the animation.
        parse("$PXGPS,1.3.2,70,1");
        assertEquals("Charging   ", text(status.txtProgress));
        assertEquals(26, status.progressBar.getProgress());
        // Three more charging reports step the animation to full dots and a full bar; the next
        // report starts it over.
        parse("$PXGPS,1.3.2,70,1", "$PXGPS,1.3.2,70,1", "$PXGPS,1.3.2,70,1");
        assertEquals("Charging...", text(status.txtProgress));
        assertEquals(100, status.progressBar.getProgress());
        parse("$PXGPS,1.3.2,70,1");
        assertEquals("Charging   ", text(status.txtProgress));

        // Reports without charging do not end the animation at once.
        parse("$PXGPS,1.3.2,70,0", "$PXGPS,1.3.2,70,0", "$PXGPS,1.3.2,70,0");
        assertEquals("Charging   ", text(status.txtProgress));
        // 62 fits the whole-number average of the last seven reports, six of 70 and this 20: 440 /
        // 7 ≈ 62.9.
        parse("$PXGPS,1.3.2,20,0");
        assertEquals("62%", text(status.txtProgress));
        // At 62% the bar takes the level 1 colour.
        assertEquals(MainActivity.PROGRESS_LEVEL1_COLOR, barColour(status.progressBar));
    }
}
