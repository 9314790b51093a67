/*
 * Displays GPS satellite status on one page: SNR bars and labels for up to 13 satellites, an
 * average-SNR bar, the in-use satellite counts, and a polar sky map that draws each satellite as a
 * coloured pointer with its number. onCreateView inflates the layout, fills the fixed view arrays,
 * picks label size and pointer offsets from the screen metrics and registers this fragment in the
 * CommonValue singleton. updateWithNewSatData then rebuilds every view from the static NmeaParser
 * state, and notConnectedUI blanks them. Both need onCreateView to have run first, because they
 * dereference the arrays, layout and resources it sets.
 */
package com.obdetia.xgps150.page;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.gpsmanager.NmeaParser;

import java.util.ArrayList;

public class Section2Fragment extends Fragment {

    private TextView txtViewCal1, txtViewCal2;
    private TextView txtViewAvr;

    /**
     * Slot i of txtViewArr (SNR text), satViewArr (satellite number) and progressbarArr always
     * describes the same satellite.
     */
    private TextView [] txtViewArr = null;
    private TextView[] satViewArr = null;
    /**
     * Holds 14 bars: indices 0 to 12 match the 13 satellite slots and index 13 is the average-SNR
     * bar.
     */
    private ProgressBar[] progressbarArr = null;
    private ScrollView scrollView;
    private RelativeLayout imgMapRelativeLayout = null;

    View rootView = null;
    Resources resources = null;

    /**
     * Reused for every plotted satellite; each update overwrites it with the pointer decoded for
     * the current entry.
     */
    Bitmap bm = null;
    public Section2Fragment() {
    }

    /**
     * Label size for sky-map numbers, passed to TextView.setTextSize, which treats an int as
     * scaled pixels.
     */
    int satelliteTextSize = 20;
    int satelliteCoord = 1;
    /**
     * Subtracted from the plotted point when translating the pointer bitmap, so the bitmap's
     * top-left sits this far up and left of the satellite position.
     */
    int pointerImg_satelNum_distance_X = 7;
    int pointerImg_satelNum_distance_Y = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.section2_fragment, container, false);

        // Makes this instance reachable through the shared CommonValue singleton.
        CommonValue.getInstance().section2Fragment = this;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        int dpi = displayMetrics.densityDpi;

        Log.i("", "width: "+width+", height: "+height);
        Log.i("", "dpi: "+dpi);

        // Screens above 190 dpi get half-size labels; a 2560-pixel-high screen then overrides this
        // back to 20 and also moves the pointer offsets to 25 and -5.
        if(dpi > 190) {
            satelliteTextSize = 10;
            satelliteCoord = 2;
        }
        if(height == 2560) {
            satelliteTextSize = 20;
            satelliteCoord = 1;
            pointerImg_satelNum_distance_X = 25;
            pointerImg_satelNum_distance_Y = -5;
        }

        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
        scrollView.setOnTouchListener(
                new View.OnTouchListener(){

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Disallow the touch request for parent scroll on touch of child view
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // Returning false leaves the event to the ScrollView itself; the line
                        // above only stops ancestors from taking over the gesture.
                        return false;
                    }
        });

        txtViewAvr = (TextView) rootView.findViewById(R.id.txtViewAvr);
        txtViewCal1 = (TextView) rootView.findViewById(R.id.txtViewCal1);
        txtViewCal2 = (TextView) rootView.findViewById(R.id.txtViewCal2);

        txtViewArr = new TextView[13];
        satViewArr = new TextView[13];
        progressbarArr = new ProgressBar[14];
        imgMapRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.linerMap);

        txtViewArr[0] = (TextView)rootView.findViewById(R.id.txtView1);
        txtViewArr[1] = (TextView)rootView.findViewById(R.id.txtView2);
        txtViewArr[2] = (TextView)rootView.findViewById(R.id.txtView3);
        txtViewArr[3] = (TextView)rootView.findViewById(R.id.txtView4);
        txtViewArr[4] = (TextView)rootView.findViewById(R.id.txtView5);
        txtViewArr[5] = (TextView)rootView.findViewById(R.id.txtView6);
        txtViewArr[6] = (TextView)rootView.findViewById(R.id.txtView7);
        txtViewArr[7] = (TextView)rootView.findViewById(R.id.txtView8);
        txtViewArr[8] = (TextView)rootView.findViewById(R.id.txtView9);
        txtViewArr[9] = (TextView)rootView.findViewById(R.id.txtView10);
        txtViewArr[10] = (TextView)rootView.findViewById(R.id.txtView11);
        txtViewArr[11] = (TextView)rootView.findViewById(R.id.txtView12);
        txtViewArr[12] = (TextView)rootView.findViewById(R.id.txtView13);

        satViewArr[0] = (TextView)rootView.findViewById(R.id.textView1);
        satViewArr[1] = (TextView)rootView.findViewById(R.id.textView2);
        satViewArr[2] = (TextView)rootView.findViewById(R.id.textView3);
        satViewArr[3] = (TextView)rootView.findViewById(R.id.textView4);
        satViewArr[4] = (TextView)rootView.findViewById(R.id.textView5);
        satViewArr[5] = (TextView)rootView.findViewById(R.id.textView6);
        satViewArr[6] = (TextView)rootView.findViewById(R.id.textView7);
        satViewArr[7] = (TextView)rootView.findViewById(R.id.textView8);
        satViewArr[8] = (TextView)rootView.findViewById(R.id.textView9);
        satViewArr[9] = (TextView)rootView.findViewById(R.id.textView10);
        satViewArr[10] = (TextView)rootView.findViewById(R.id.textView11);
        satViewArr[11] = (TextView)rootView.findViewById(R.id.textView12);
        satViewArr[12] = (TextView)rootView.findViewById(R.id.textView13);

        progressbarArr[0] = (ProgressBar)rootView.findViewById(R.id.progressBar1);
        progressbarArr[1] = (ProgressBar)rootView.findViewById(R.id.progressBar2);
        progressbarArr[2] = (ProgressBar)rootView.findViewById(R.id.progressBar3);
        progressbarArr[3] = (ProgressBar)rootView.findViewById(R.id.progressBar4);
        progressbarArr[4] = (ProgressBar)rootView.findViewById(R.id.progressBar5);
        progressbarArr[5] = (ProgressBar)rootView.findViewById(R.id.progressBar6);
        progressbarArr[6] = (ProgressBar)rootView.findViewById(R.id.progressBar7);
        progressbarArr[7] = (ProgressBar)rootView.findViewById(R.id.progressBar8);
        progressbarArr[8] = (ProgressBar)rootView.findViewById(R.id.progressBar9);
        progressbarArr[9] = (ProgressBar)rootView.findViewById(R.id.progressBar10);
        progressbarArr[10] = (ProgressBar)rootView.findViewById(R.id.progressBar11);
        progressbarArr[11] = (ProgressBar)rootView.findViewById(R.id.progressBar12);
        progressbarArr[12] = (ProgressBar)rootView.findViewById(R.id.progressBar13);
        progressbarArr[13] = (ProgressBar)rootView.findViewById(R.id.progressBarAvr);

        // Every bar, including the average bar, uses a 0 to 50 scale, the same upper bound as the
        // SNR colour bands below.
        for( int i = 0 ; i < 14 ; i++) {
            progressbarArr[i].setMax(50);
            progressbarArr[i].setProgress(0);
            MainActivity.setColours(progressbarArr[i], MainActivity.PROGRESS_LEVEL3_COLOR, 0);
        }

        resources = this.getActivity().getBaseContext().getResources();

        return rootView;
    }

    public void updateWithNewSatData() {

        // Shows the in-use count straight from the parser's static field.
        txtViewCal1.setText("GPS: " + NmeaParser.numOfSatInUse);

        String tempString = "";
        // Builds a comma list with a trailing comma, e.g. satellites 5 and 12 give "GPS: 5,12,";
        // an empty list gives "GPS: ".
        int i; for( i=0; i<NmeaParser.satsUsedInPosCalc.size(); i++ ){
            tempString = String.format("%s%s,", tempString, NmeaParser.satsUsedInPosCalc.get(i));
        }
        txtViewCal2.setText("GPS: " + tempString);

        NmeaParser.avgUsableSatSNR();
        // The average is shown both as text and on bar 13, whose maximum is 50.
        txtViewAvr.setText(""+NmeaParser.avgUsableSatSNR());
        progressbarArr[13].setProgress(NmeaParser.avgUsableSatSNR());

        ArrayList<ArrayList<Integer>> gpsInfoArrayList = new ArrayList<ArrayList<Integer>>();
        // Entries are lists read by index: 0 azimuth, 1 elevation, 2 SNR, 4 satellite number. Only
        // entries with a non-null, non-zero SNR are kept for the bar list, in parser order.
        for( i=0; i<NmeaParser.dictOfSatInfo.size(); i++ ){
            if(NmeaParser.dictOfSatInfo.get(i).get(2) != null && NmeaParser.dictOfSatInfo.get(i).get(2) != 0) {
                gpsInfoArrayList.add(NmeaParser.dictOfSatInfo.get(i));
            }
        }

        // Only the first 13 kept satellites get a slot; slots past the kept count are cleared so
        // stale values from a previous update do not linger.
        for( i=0; i<13; i++ ){
            if(i >= gpsInfoArrayList.size()) {
                txtViewArr[i].setText("");
                progressbarArr[i].setProgress(0);
                satViewArr[i].setText("");
            }
            else {
                int snr = gpsInfoArrayList.get(i).get(2);
                txtViewArr[i].setText(""+snr);
                satViewArr[i].setText(""+ gpsInfoArrayList.get(i).get(4));

                // Bands: below 15 uses LEVEL1, 15 to 24 LEVEL2, 25 to 49 LEVEL3; an SNR of 50 or
                // more makes no setColours call for that slot.
                if(snr < 15) {
                    MainActivity.setColours(progressbarArr[i], MainActivity.PROGRESS_LEVEL1_COLOR, snr);
                }
                else if(snr < 25) {
                    MainActivity.setColours(progressbarArr[i], MainActivity.PROGRESS_LEVEL2_COLOR, snr);
                }
                else if(snr < 50) {
                    MainActivity.setColours(progressbarArr[i], MainActivity.PROGRESS_LEVEL3_COLOR, snr);
                }
            }
        }

        // The map is rebuilt from scratch on every update, so pointers from earlier data are
        // removed first.
        imgMapRelativeLayout.removeAllViews();
        float rX,rY;

        // The layout size is read at update time, so before layout has happened both are 0 and
        // every point collapses to the origin.
        float layout_width = imgMapRelativeLayout.getWidth();
        float layout_height = imgMapRelativeLayout.getHeight();

        float screenX = layout_width / 2;
        float screenY = layout_height / 2;

        float posx, posy;

        for( i=0; i<NmeaParser.dictOfSatInfo.size(); i++ ){

            int azimuth = NmeaParser.dictOfSatInfo.get(i).get(0);
            int elevation = NmeaParser.dictOfSatInfo.get(i).get(1);
            int snr = NmeaParser.dictOfSatInfo.get(i).get(2);

            if(snr != 0) { // SNR check

                // distance from the map centre shrinks as elevation grows
                rX = (float)(1.0 - (0.011111111f * elevation));

                // Subtracting 90 degrees puts azimuth 0 at the top and 90 at the right, since
                // screen y grows downward. Both axes scale by half the width, so the plot is a
                // circle. Example: width 400, azimuth 90, elevation 45 gives a factor of 0.5, posx
                // 100, posy 0, so the point is 100 pixels right of centre.
                posx = (float)Math.cos(radians(azimuth - 90.0f)) * rX * (layout_width / 2);
                posy = (float)Math.sin(radians(azimuth - 90.0f)) * rX * (layout_width / 2);

                // rX is reused here as the absolute screen x, no longer the radius factor.
                rX = screenX + posx;
                rY = screenY + posy;

                Matrix m = new Matrix();
                // Continuing the example with default offsets, the bitmap is shifted to (293,
                // centreY - 7).
                m.postTranslate(rX - pointerImg_satelNum_distance_X, rY - pointerImg_satelNum_distance_Y);

                TextView textView = new TextView(CommonValue.getInstance().mainActivity);

                // An SNR of 50 or more gives a null bitmap, so no pointer is drawn and the label
                // keeps the default text colour.
                if (snr < 15) { // red
                    bm = BitmapFactory.decodeResource(resources, R.drawable.satellites_map_pointer3);
                    textView.setTextColor(Color.parseColor("#FFD31615"));
                } else if (snr < 25) { // orange
                    bm = BitmapFactory.decodeResource(resources, R.drawable.satellites_map_pointer2);
                    textView.setTextColor(Color.parseColor("#FFEDA315"));
                } else if (snr < 50) { // green
                    bm = BitmapFactory.decodeResource(resources, R.drawable.satellites_map_pointer1);
                    textView.setTextColor(Color.parseColor("#FF2EBC08"));
                }
                else {
                    bm = null;
                }

                ImageView image = new ImageView(this.getActivity().getBaseContext());
                // The ImageView fills the whole map layout and the matrix alone positions the
                // small bitmap inside it.
                image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
                image.setScaleType(ImageView.ScaleType.MATRIX);
                image.setImageBitmap(bm);
                image.setImageMatrix(m);
                imgMapRelativeLayout.addView(image);


                textView.setText(""+ NmeaParser.dictOfSatInfo.get(i).get(4));
                textView.setTextSize(satelliteTextSize);
                textView.bringToFront();

                RelativeLayout.LayoutParams paramtext;
                paramtext = new
                        RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

                // The label's top-left is placed 8 pixels right of and 22 pixels above the
                // satellite point, beside the pointer.
                paramtext.setMargins((int)rX+15-7, (int)rY-15-7, 25, 20);
                imgMapRelativeLayout.addView(textView, paramtext);

                // Raising the pointer after adding the label keeps the pointer drawn above this
                // satellite's label.
                image.bringToFront();
            }
        }

        imgMapRelativeLayout.bringToFront();
    }

    static double radians(double x)
    {
        // Converts degrees to radians for Math.cos and Math.sin.
        return x * Math.PI / 180.0f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void notConnectedUI() {

        // Resets all 14 bars, including the average bar, and marks the 13 slots with "--"; the
        // count and average labels keep their last text.
        for(int i=0 ; i<14 ; i++)
            progressbarArr[i].setProgress(0);

        for(int i=0 ; i<13 ; i++) {
            txtViewArr[i].setText("--");
            satViewArr[i].setText("--");
        }

        // Clears every pointer and label from the sky map.
        imgMapRelativeLayout.removeAllViews();
    }
}
