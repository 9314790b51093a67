/*
 * Shows the live status page for a GPS receiver: battery or charging state, position-accuracy
 * bars, position, UTC time, speed, heading, altitude and a blinking connection label. onCreateView
 * inflates the layout, binds every view and registers the fragment in the CommonValue singleton,
 * so other code can then call the update methods. Those methods keep no position data of their
 * own; they read static fields of NmeaParser and the display choices in CommonValue. They do keep
 * counters across calls (the charging animation step, the battery average and the status blink),
 * so each method is meant to be called repeatedly, and only after onCreateView has filled the view
 * fields.
 */
package com.obdetia.xgps150.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.common.XGPS150;
import com.obdetia.xgps150.gpsmanager.NmeaParser;

public class Section1Fragment extends Fragment {

    public TextView txtStatus, txtVersion, txtProgress, txtHorizontal, txtVertical, txt3D, txtLatitude, txtLongitude, txtAltitude, txtUTC, txtHeading, txtSpeed;
    public ProgressBar progressBar, progressBarHorizontal, progressBarVertical, progressBar3D;
    public ScrollView scrollView;

    /**
     * Flipped on every updateInformation call, so the status label alternates between the device
     * name with and without a leading dot.
     */
    public boolean connectedFlasher = false;

    /**
     * Charging animation step, from 0 to 3. It is not reset when charging stops, so the next
     * charging spell resumes at the step where the last one ended.
     */
    int shifter = 0;

    //LOCAL MODE BATTERY AVERAGE
    static int batteryAvr = 0;
    /**
     * batteryAvr counts samples and batteryAvrValue sums them. Both are static, so they are shared
     * by all instances and survive a recreated fragment.
     */
    static int batteryAvrValue = 0;
    /**
     * Makes the first non-charging reading appear at once instead of after seven samples.
     */
    static boolean batteryAvrFirstStart = true;

    int secs = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate( R.layout.section1_fragment, container, false );

        scrollView = (ScrollView)rootView.findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Stops the parent from taking over the gesture, so drags scroll this view.
                // Returning false lets the scroll view still handle the event itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);

        txtVersion = (TextView) rootView.findViewById(R.id.txtVersion);
        // Needed for the anchor that firmwareLinkSetting puts in this text to respond to taps.
        txtVersion.setMovementMethod(LinkMovementMethod.getInstance());

        txtProgress = (TextView) rootView.findViewById(R.id.txtProgress);
        txtHorizontal = (TextView) rootView.findViewById(R.id.txtHorizontal);
        txtVertical = (TextView)rootView.findViewById(R.id.txtVertical);
        txt3D = (TextView) rootView.findViewById(R.id.txt3D);
        txtLatitude = (TextView) rootView.findViewById(R.id.txtLatitude);
        txtLongitude = (TextView) rootView.findViewById(R.id.txtLongitude);
        txtAltitude = (TextView) rootView.findViewById(R.id.txtAltitude);
        txtUTC = (TextView) rootView.findViewById(R.id.txtUTC);
        txtHeading = (TextView) rootView.findViewById(R.id.txtHeading);
        txtSpeed = (TextView) rootView.findViewById(R.id.txtSpeed);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarHorizontal = (ProgressBar) rootView.findViewById(R.id.progressBarHorizontal);
        progressBarVertical = (ProgressBar)rootView.findViewById(R.id.progressBarVertical);
        progressBar3D = (ProgressBar) rootView.findViewById(R.id.progressBar3D);

        MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBarVertical, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBar3D, MainActivity.PROGRESS_LEVEL3_COLOR,0);

        // From here on, code holding the CommonValue singleton can drive this fragment's update
        // methods.
        CommonValue.getInstance().section1Fragment = this;

        return rootView;
    }

    public void firmwareSetting(){

        txtVersion.setText(NmeaParser.firmwareVerString);
    }

    public void firmwareLinkSetting(){

        // Html.fromHtml turns the markup into styled text, so the version string shows in white as
        // a link.
        txtVersion.setText(Html.fromHtml("<font color ='#ffffff'><a href = \"http://gps.vendor.example/firmware/xgps150\" >"+NmeaParser.firmwareVerString+"</font>"));
    }

    public void updateVoltage(){



        // Each call while charging advances the animation by one step. Four calls make one cycle,
        // filling the bar to 25, 50, 75 and then 100.
        if (NmeaParser.isCharging) {


            switch (shifter) {
                case 0:
                    txtProgress.setText("Charging   ");
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL3_COLOR,25);
                    shifter++;
                    break;
                case 1:
                    txtProgress.setText("Charging.  ");
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL3_COLOR,50);
                    shifter++;
                    break;
                case 2:
                    txtProgress.setText("Charging.. ");
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL3_COLOR,75);
                    shifter++;
                    break;
                case 3:
                    txtProgress.setText("Charging...");
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL3_COLOR,100);
                    shifter = 0;
                    break;
            }


        } else {
            // NOT CHARGING
            int battery = (int) (NmeaParser.batteryVoltage * 100);
            // The value is shown only on every seventh call, as a whole-number average. For
            // example, seven readings summing to 581 display "83%". The bar colour and level use
            // the latest reading, not the average: 50 or more gets level 3, 25 to 49 gets level 2,
            // and below 25 gets level 1.
            batteryAvr++;
            batteryAvrValue += battery;

            if (batteryAvr == 7 || batteryAvrFirstStart) {
                txtProgress.setText(batteryAvrValue / batteryAvr + "%"); //average
                if (battery >= 50) {
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL3_COLOR,battery);
                }
                else if (battery >= 25) {
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL2_COLOR,battery);
                }
                else {
                    MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL1_COLOR,battery);
                }
                // Starts the next batch of seven. The first-start shortcut is used once only.
                batteryAvr = 0;
                batteryAvrValue = 0;
                batteryAvrFirstStart = false;
            }
        }

    }

    public void updatePosition() {

        //Point accuracy calculation
        if (NmeaParser.hdopString != null && NmeaParser.vdopString != null && NmeaParser.pdopString != null) {
            // In NMEA GSA data, a fix mode of 1 means no fix, so the bars are left as they are.
            // fixMode must be numeric text here, because parseFloat throws on anything else and
            // this method has no catch.
            if (Float.parseFloat(NmeaParser.fixMode) <= 1)
                return;

            // Maps a dilution value from 0 to 20 onto a percentage using (20 - d) / 20 * 100. For
            // example, 1.0 gives 95, 5.0 gives 75, 10.0 gives 50, and values above 20 give
            // negative numbers.
            Integer hdop = (int) ((20.0 - Float.parseFloat(NmeaParser.hdopString)) / 20.0 * 100);
            Integer vdop = (int) ((20.0 - Float.parseFloat(NmeaParser.vdopString)) / 20.0 * 100);
            Integer pdop = (int) ((20.0 - Float.parseFloat(NmeaParser.pdopString)) / 20.0 * 100);

            // Given the mapping above, Excellent means a DOP of 1 or less, Good up to 5, Fair up
            // to 10, and Poor anything worse.
            if (hdop >= 95) {
                MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL3_COLOR,hdop);
                txtHorizontal.setText("Excellent");
            } else if (hdop >= 75) {
                MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL3_COLOR,hdop);

                txtHorizontal.setText("Good");
            } else if (hdop >= 50) {
                MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL2_COLOR,hdop);
                txtHorizontal.setText("Fair");
            } else {
                MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL1_COLOR,hdop);
                txtHorizontal.setText("Poor");
            }

            // Vertical and 3D accuracy are shown only for a 3D fix. These bars are set directly
            // with setProgress and setBackgroundColor, while the horizontal bar goes through
            // MainActivity.setColours.
            if (NmeaParser.fixMode.equals("3")) {
                progressBarVertical.setProgress(vdop);
                progressBar3D.setProgress(pdop);

                if (vdop >= 95) {
                    progressBarVertical.setBackgroundColor(MainActivity.PROGRESS_LEVEL3_COLOR);
                    txtVertical.setText("Excellent");
                } else if (vdop >= 75) {
                    progressBarVertical.setBackgroundColor(MainActivity.PROGRESS_LEVEL3_COLOR);
                    txtVertical.setText("Good");
                } else if (vdop >= 50) {
                    progressBarVertical.setBackgroundColor(MainActivity.PROGRESS_LEVEL2_COLOR);
                    txtVertical.setText("Fair");
                } else {
                    progressBarVertical.setBackgroundColor(MainActivity.PROGRESS_LEVEL1_COLOR);
                    txtVertical.setText("Poor");
                }

                if (pdop >= 95) {
                    progressBar3D.setBackgroundColor(MainActivity.PROGRESS_LEVEL3_COLOR);
                    txt3D.setText("Excellent");
                } else if (pdop >= 75) {
                    progressBar3D.setBackgroundColor(MainActivity.PROGRESS_LEVEL3_COLOR);
                    txt3D.setText("Good");
                } else if (pdop >= 50) {
                    progressBar3D.setBackgroundColor(MainActivity.PROGRESS_LEVEL2_COLOR);

                    txt3D.setText("Fair");
                } else {
                    progressBar3D.setBackgroundColor(MainActivity.PROGRESS_LEVEL1_COLOR);
                    txt3D.setText("Poor");
                }
            } else {
                // With a 2D fix, the vertical and 3D bars are emptied and marked "--" in the
                // lowest colour.
                progressBarVertical.setProgress(0);
                progressBar3D.setProgress(0);
                progressBarVertical.setBackgroundColor(MainActivity.PROGRESS_LEVEL1_COLOR);
                txtVertical.setText("--");
                progressBar3D.setBackgroundColor(MainActivity.PROGRESS_LEVEL1_COLOR);
                txt3D.setText("--");

            }
        }
    }

    public void updateInformation(){

        // Any exception thrown below is swallowed. The views updated before the failure keep their
        // new text, and the rest, including the status blink, stay unchanged for this call.
        try {
            // Only empty strings lead to the waiting layout. A null field fails "".equals, reaches
            // the formatting below, and ends in the swallowed exception.
            if ("".equals(NmeaParser.latString) || "".equals(NmeaParser.longString) || "".equals(NmeaParser.speedString) || "".equals(NmeaParser.time) || "".equals(NmeaParser.altString)) {
                layoutInit(true);


            } else {
                // Takes the first six characters as hhmmss, so "123519.00" shows as 12:35:19.
                txtUTC.setText(NmeaParser.time.substring(0, 2) + ":" + NmeaParser.time.substring(2, 4) + ":" + NmeaParser.time.substring(4, 6));



                //POSITION DISPLAY MODE
                switch (CommonValue.getInstance().Select_Position) {
                    // Degrees and decimal minutes: 48 degrees and 7.0380 minutes north show as
                    // 48˚7.038'N.
                    case 1:
                        txtLatitude.setText(NmeaParser.latDeg + "˚" + String.format("%.3f", NmeaParser.latMins) + "'" + NmeaParser.latDirString);
                        txtLongitude.setText(NmeaParser.lonDeg + "˚" + String.format("%.3f", NmeaParser.lonMins) + "'" + NmeaParser.lonDirString);
                        break;
                    case 2:
                        // Decimal degrees: 48 + 7.038 / 60 shows as 48.11730˚N.
                        txtLatitude.setText(String.format("%.5f˚", NmeaParser.latDeg + NmeaParser.latMins / 60.0) + NmeaParser.latDirString);
                        txtLongitude.setText(String.format("%.5f˚", NmeaParser.lonDeg + NmeaParser.lonMins / 60.0) + NmeaParser.lonDirString);
                        break;
                    default: //case 0:
                        // Degrees, minutes and seconds. The minutes are floored and the fraction
                        // is turned into seconds, so 7.038 minutes becomes 7' and 0.038 * 60 =
                        // 2.3”, giving 48˚7'2.3”N.
                        txtLatitude.setText(NmeaParser.latDeg + "˚" + String.format("%.0f'", Math.floor(NmeaParser.latMins))
                                + String.format("%1.1f”", (NmeaParser.latMins - Math.floor(NmeaParser.latMins)) * 60) + NmeaParser.latDirString);

                        txtLongitude.setText(NmeaParser.lonDeg + "˚" + String.format("%.0f'", Math.floor(NmeaParser.lonMins))
                                + String.format("%1.1f”", (NmeaParser.lonMins - Math.floor(NmeaParser.lonMins)) * 60) + NmeaParser.lonDirString);
                }

                //SPEED DISPLAY MODE
                switch (CommonValue.getInstance().Select_Speed) {
                    case 0:
                        // speedString holds knots. Any Select_Speed other than 0, 1 or 2 leaves
                        // the speed text unchanged.
                        txtSpeed.setText(String.format("%.0f knots", Float.parseFloat(NmeaParser.speedString)));
                        break;
                    case 1:
                        // Converts knots to km/h and then to mph: 10 knots becomes 18.52 km/h,
                        // which becomes 11.5 mph and is shown as "12 mph".
                        txtSpeed.setText(String.format("%.0f", Float.parseFloat(NmeaParser.speedString) * 1.852f * 0.6213712f) + " mph");
                        break;
                    case 2:
                        txtSpeed.setText(String.format("%.0f", Float.parseFloat(NmeaParser.speedString) * 1.852f) + " km/h");
                        break;
                }

                // The heading is shown only above 1.6 km/h (about 0.86 knots). Below that speed
                // the label shows "--".
                if (Float.parseFloat(NmeaParser.speedString) * 1.852f > 1.6f )
                    txtHeading.setText(NmeaParser.headingString + "˚ T");
                else
                    txtHeading.setText("--");

                //ALTITUDE DISPLAY MODE
                switch (CommonValue.getInstance().Select_Altitude) {
                    case 1:
                        // altString holds metres. The default branch converts to feet, so 100 m
                        // shows as "328 ft".
                        txtAltitude.setText(String.format("%.0f", Float.parseFloat(NmeaParser.altString)) + " m");
                        break;
                    default: //case 0:
                        txtAltitude.setText(String.format("%.0f", Float.parseFloat(NmeaParser.altString) * 3.28084f) + " ft");
                        break;
                }

            }

            //DISCONNECTED or CONNECTED INDICATION
            if (connectedFlasher) {
                // This also runs in the waiting case, so the status label overwrites the "--" that
                // layoutInit just wrote.
                txtStatus.setText(XGPS150.deviceName);
                connectedFlasher = false;
            } else {
                txtStatus.setText("● " + XGPS150.deviceName);
                connectedFlasher = true;
            }

        } catch(Exception e) {
        }
    }


    /**
     * Resets the text fields and the three accuracy bars, but not the battery text or battery bar.
     * When isWaiting is true, the position, time, speed, heading and altitude fields show a
     * waiting message instead of "--".
     */
    public void layoutInit(Boolean isWaiting){

        txtStatus.setText("--");
        txtHorizontal.setText("--");
        txtVertical.setText("--");
        txt3D.setText("--");
        txtLatitude.setText("--");
        txtLongitude.setText("--");
        txtAltitude.setText("--");
        txtUTC.setText("--");
        txtHeading.setText("--");
        txtSpeed.setText("--");

        if(isWaiting){
            txtLatitude.setText("Waiting for sat data");
            txtLongitude.setText("Waiting for sat data");
            txtAltitude.setText("Waiting for sat data");
            txtUTC.setText("Waiting for sat data");
            txtHeading.setText("Waiting for sat data");
            txtSpeed.setText("Waiting for sat data");
        }

        MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBarVertical, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBar3D, MainActivity.PROGRESS_LEVEL3_COLOR,0);
    }

    /**
     * Puts the page into its disconnected state and also blanks the version, the battery text and
     * the battery bar. The charging step and battery-average counters keep their values, so a
     * later non-charging reading continues the partial batch of seven.
     */
    public void notConnectedUI(){

        txtStatus.setText("Not Connected");
        txtVersion.setText("");
        txtProgress.setText("");
        txtHorizontal.setText("--");
        txtVertical.setText("--");
        txt3D.setText("--");
        txtLatitude.setText("--");
        txtLongitude.setText("--");
        txtAltitude.setText("--");
        txtUTC.setText("--");
        txtHeading.setText("--");
        txtSpeed.setText("--");

        txtLatitude.setText("--");
        txtLongitude.setText("--");
        txtAltitude.setText("--");
        txtUTC.setText("--");
        txtHeading.setText("--");
        txtSpeed.setText("--");

        MainActivity.setColours(progressBar, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBarHorizontal, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBarVertical, MainActivity.PROGRESS_LEVEL3_COLOR,0);
        MainActivity.setColours(progressBar3D, MainActivity.PROGRESS_LEVEL3_COLOR,0);
    }
}
