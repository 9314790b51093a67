/*
 * A Fragment that shows radio-button choices for speed unit, altitude unit and position display
 * format, keeps them as integer codes in the shared CommonValue singleton, and saves them to a
 * serialized HashMap file in the app's private files directory. onCreateView inflates the layout,
 * registers the fragment in CommonValue, and runs loadFile to fill the singleton codes, or reset
 * them to 0 when loading fails. It then runs InitUI to paint the radio images from those codes and
 * attaches click handlers. Each handler sets one code and rewrites the whole file through
 * saveFile. The position-rate radios are hidden, and their clicks only swap images.
 */
package com.obdetia.xgps150.page;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.common.CommonValue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Preferredunits_Activity extends Fragment {

    public TextView firmwareTextView;
    Context pContext;

    ImageButton knotsButton, mphButton, kphButton;
    TextView kphTextView;
    ImageButton feetButton, meterButton;
    ImageButton displayButton1, displayButton2, displayButton3;
    ImageButton PositionRateRadio1, PositionRateRadio2;

    TextView OTText, FTText;
    TextView PUText;

    RelativeLayout TextOne, TextTwo;
    TextView pLine1, pLine2, pLine3;
    LinearLayout pLay;

    /**
     * Holds the keys "speed", "altitude" and "position" mapped to their integer codes; a failed
     * loadFile sets it to null, and both saveFile and InitUI recreate it when they find it null.
     */
    private HashMap<String, Integer> savedFileHashMap = new HashMap<String, Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.preferred_units, container, false);

        // Runs on every view creation, so the singleton's reference is replaced by whichever
        // instance built its view last.
        CommonValue.getInstance().preferredActivity = Preferredunits_Activity.this;

        Log.i("", "Preferredunits_Activity  onCreateView");

        kphTextView = (TextView) view.findViewById(R.id.kphText);

        knotsButton = (ImageButton) view.findViewById(R.id.knotsRadio);
        mphButton = (ImageButton) view.findViewById(R.id.mphRadio);
        kphButton = (ImageButton) view.findViewById(R.id.kphRadio);

        feetButton = (ImageButton) view.findViewById(R.id.feetRadio);
        meterButton = (ImageButton) view.findViewById(R.id.meterRadio);

        displayButton1 = (ImageButton) view.findViewById(R.id.displayRadio1);
        displayButton2 = (ImageButton) view.findViewById(R.id.displayRadio2);
        displayButton3 = (ImageButton) view.findViewById(R.id.displayRadio3);

        PositionRateRadio1 = (ImageButton) view.findViewById(R.id.fiveTimesRadio1);
        PositionRateRadio2 = (ImageButton) view.findViewById(R.id.oneTimeRadio2);

        // Both position-rate radios and their enclosing layout are hidden; their click handlers
        // change only images and store nothing in CommonValue or the file.
        PositionRateRadio1.setVisibility(View.INVISIBLE);
        PositionRateRadio2.setVisibility(View.INVISIBLE);

        pLay = (LinearLayout) view.findViewById(R.id.PositionLayout);
        pLay.setVisibility(View.INVISIBLE);

        // Order matters: InitUI reads the Select_* values from the singleton, and loadFile is what
        // sets them from the file or zeroes them on failure.
        loadFile(view);
        InitUI();

        knotsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knotsButton.setImageResource(R.drawable.radio_button_selected);
                mphButton.setImageResource(R.drawable.radio_button_unselected);
                kphButton.setImageResource(R.drawable.radio_button_unselected);

                // Speed codes are 0 for knots, 1 for mph and 2 for kph, matching the switch in
                // InitUI; saveFile then writes all three current codes, not only this one.
                CommonValue.getInstance().Select_Speed = 0;
                saveFile(v);
            }
        });

        mphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knotsButton.setImageResource(R.drawable.radio_button_unselected);
                mphButton.setImageResource(R.drawable.radio_button_selected);
                kphButton.setImageResource(R.drawable.radio_button_unselected);

                CommonValue.getInstance().Select_Speed = 1;
                saveFile(v);
            }
        });

        kphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knotsButton.setImageResource(R.drawable.radio_button_unselected);
                mphButton.setImageResource(R.drawable.radio_button_unselected);
                kphButton.setImageResource(R.drawable.radio_button_selected);

                CommonValue.getInstance().Select_Speed = 2;
                saveFile(v);
            }
        });

        feetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feetButton.setImageResource(R.drawable.radio_button_selected);
                meterButton.setImageResource(R.drawable.radio_button_unselected);

                // Altitude codes are 0 for feet and 1 for meters; InitUI treats any value other
                // than 1 as feet.
                CommonValue.getInstance().Select_Altitude = 0;
                saveFile(v);
            }
        });

        meterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feetButton.setImageResource(R.drawable.radio_button_unselected);
                meterButton.setImageResource(R.drawable.radio_button_selected);

                CommonValue.getInstance().Select_Altitude = 1;
                saveFile(v);
            }
        });

        displayButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayButton1.setImageResource(R.drawable.radio_button_selected);
                displayButton2.setImageResource(R.drawable.radio_button_unselected);
                displayButton3.setImageResource(R.drawable.radio_button_unselected);

                // Position codes are 0, 1 and 2 for display buttons 1, 2 and 3; InitUI shows
                // button 1 for any other value.
                CommonValue.getInstance().Select_Position = 0;
                saveFile(v);
            }
        });

        displayButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayButton1.setImageResource(R.drawable.radio_button_unselected);
                displayButton2.setImageResource(R.drawable.radio_button_selected);
                displayButton3.setImageResource(R.drawable.radio_button_unselected);

                CommonValue.getInstance().Select_Position = 1;
                saveFile(v);
            }
        });

        displayButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayButton1.setImageResource(R.drawable.radio_button_unselected);
                displayButton2.setImageResource(R.drawable.radio_button_unselected);
                displayButton3.setImageResource(R.drawable.radio_button_selected);

                CommonValue.getInstance().Select_Position = 2;
                saveFile(v);
            }
        });

        // Unlike the other groups, this selection sets no CommonValue field and calls no saveFile,
        // so it is lost when the view is rebuilt.
        PositionRateRadio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PositionRateRadio1.setImageResource(R.drawable.radio_button_selected);
                PositionRateRadio2.setImageResource(R.drawable.radio_button_unselected);
            }
        });

        PositionRateRadio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PositionRateRadio1.setImageResource(R.drawable.radio_button_unselected);
                PositionRateRadio2.setImageResource(R.drawable.radio_button_selected);
            }
        });

        return view;
    }

    /**
     * Writes the three current singleton codes into savedFileHashMap and serializes the whole map
     * to preferredFileName.dat under getActivity().getFilesDir(), which requires the fragment to
     * be attached to an activity.
     */
    public void saveFile(View v)
    {
        String fileName="preferredFileName";
        File fullNameFile = new File(getActivity().getFilesDir().getPath()+"/" + fileName+".dat");

        Log.i("","" + fullNameFile.getPath());
        // The existing file is removed before writing, so if the write below fails, no file
        // remains and the next loadFile falls back to all zeros.
        fullNameFile.delete();
        {
            if(!fullNameFile.getParentFile().exists())
            {
                fullNameFile.getParentFile().mkdirs();
            }
        }

        // a failed load leaves the map null
        if (savedFileHashMap == null) {
            savedFileHashMap = new HashMap<String, Integer>();
        }

        // Values come from the singleton rather than the map, so the file matches the latest
        // in-memory state; e.g. clicking mph while altitude is 1 and position is 2 stores speed=1,
        // altitude=1, position=2.
        savedFileHashMap.put("speed", CommonValue.getInstance().Select_Speed);
        savedFileHashMap.put("altitude", CommonValue.getInstance().Select_Altitude);
        savedFileHashMap.put("position", CommonValue.getInstance().Select_Position);

        // Any exception while opening or writing is only logged; the in-memory codes and radio
        // images keep the new choice even though nothing was saved.
        try{
            FileOutputStream fos = new FileOutputStream(fullNameFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            oos.writeObject(savedFileHashMap);

            fos.flush();
            fos.close();

            oos.flush();
            oos.close();
        }catch(Exception e){
            Log.i("", "저장에러: " + e.getMessage());
        }

    }

    /**
     * Returns true only if the file opens, deserializes to a HashMap and all three assignments
     * succeed. Any exception, including a missing file on first run, lands in the catch, which
     * zeroes every code even when some were already assigned, and sets the map to null. In that
     * case InitUI shows knots, feet and display option 1.
     */
    public Boolean loadFile(View v){

        Boolean bReturn = false;
        String fileName="preferredFileName";
        File fullNameFile = new File(getActivity().getFilesDir().getPath()+"/" + fileName+".dat");

        try {
            FileInputStream fis = new FileInputStream(fullNameFile);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(bis);

            Object object = ois.readObject();
            ois.close();
            // An object that is not a HashMap fails here with a ClassCastException; the generic
            // key and value types are not checked by this cast, so wrong entry types fail only
            // when the values are read below.
            savedFileHashMap = (HashMap<String, Integer>) object;

            CommonValue.getInstance().Select_Speed = savedFileHashMap.get("speed");
            CommonValue.getInstance().Select_Altitude = savedFileHashMap.get("altitude");
            CommonValue.getInstance().Select_Position = savedFileHashMap.get("position");
            bReturn = true;
        }catch (Exception e) {
            // Zero is the default code for each group, which is also what InitUI's default
            // branches display.
            CommonValue.getInstance().Select_Speed = 0;
            CommonValue.getInstance().Select_Altitude = 0;
            CommonValue.getInstance().Select_Position = 0;
            savedFileHashMap = null;
            Log.i("", "Preferredunits_Activity 설정파일 로드에러: " + e.getMessage());
        }
        return bReturn;

    }

    /**
     * Repaints the radios only when CommonValue.gpsManager is non-null; otherwise the images stay
     * as the layout inflated them and the map is not touched. Each group is first cleared, then
     * exactly one button is marked selected from its singleton code.
     */
    public void InitUI(){

        if(CommonValue.getInstance().gpsManager != null) {
            // The label next to the kph radio is set to the text "km/h" here, only in the non-null
            // branch.
            kphTextView.setText("km/h");
            knotsButton.setImageResource(R.drawable.radio_button_unselected);
            mphButton.setImageResource(R.drawable.radio_button_unselected);
            kphButton.setImageResource(R.drawable.radio_button_unselected);
            feetButton.setImageResource(R.drawable.radio_button_unselected);
            meterButton.setImageResource(R.drawable.radio_button_unselected);
            displayButton1.setImageResource(R.drawable.radio_button_unselected);
            displayButton2.setImageResource(R.drawable.radio_button_unselected);
            displayButton3.setImageResource(R.drawable.radio_button_unselected);

            // Codes outside the handled cases fall to default; e.g. a stored speed of 5 shows
            // knots selected, although the singleton still holds 5 until a click overwrites it.
            switch (CommonValue.getInstance().Select_Speed) {
                case 1:
                    mphButton.setImageResource(R.drawable.radio_button_selected);
                    break;
                case 2:
                    kphButton.setImageResource(R.drawable.radio_button_selected);
                    break;
                default:
                    knotsButton.setImageResource(R.drawable.radio_button_selected);
                    break;
            }
            switch ( CommonValue.getInstance().Select_Altitude) {
                case 1:
                    meterButton.setImageResource(R.drawable.radio_button_selected);
                    break;
                default:
                    feetButton.setImageResource(R.drawable.radio_button_selected);
                    break;
            }
            switch ( CommonValue.getInstance().Select_Position) {
                case 1:
                    displayButton2.setImageResource(R.drawable.radio_button_selected);
                    break;
                case 2:
                    displayButton3.setImageResource(R.drawable.radio_button_selected);
                    break;
                default:
                    displayButton1.setImageResource(R.drawable.radio_button_selected);
                    break;
            }

            // After a failed load the map is null; it is recreated empty here so later puts work,
            // and saveFile repeats the check because this branch may not run.
            if (savedFileHashMap == null || savedFileHashMap.size() == 0) {
                savedFileHashMap = new HashMap<String, Integer>();
            }
        }
    }
}
