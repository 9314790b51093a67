/*
 * Holds one process-wide object that shares GPS display strings, references to the app's activity,
 * fragments, Bluetooth GPS manager and NMEA parser, and the chosen units. Callers reach it through
 * getInstance and then read and write its fields directly with no locking, so only instance
 * creation and the volatile references are ordered across threads.
 */
package com.obdetia.xgps150.common;

import android.R;

import com.obdetia.xgps150.gpsmanager.BluetoothGpsManager;
import com.obdetia.xgps150.gpsmanager.NmeaParser;
import com.obdetia.xgps150.page.MainActivity;
import com.obdetia.xgps150.page.Preferredunits_Activity;
import com.obdetia.xgps150.page.Section1Fragment;
import com.obdetia.xgps150.page.Section2Fragment;

import java.util.HashMap;

public class CommonValue {
    private volatile static CommonValue instance = null;
    /**
     * Takes the class lock on every call, so the first caller creates the instance and every later
     * caller gets that same object.
     */
    public static CommonValue getInstance()
    {
        synchronized (CommonValue.class){
            if(instance==null){
                instance = new CommonValue();
            }
        }
        return instance;
    }

    //first page values
    public String deviceNameString;
    public String latiString;
    public String longString;
    public String horizontalString;
    public String verticalString;
    public String threeDString;
    public String speedString;
    public String headingString;
    public String altiString;
    public String utcString;

    //second page value
    public String firmwareString;

    public String uuidString = null;
    public String deviceAddressString = null;


    //pages
    public volatile MainActivity mainActivity = null;
    public volatile Section1Fragment section1Fragment = null;
    public volatile Section2Fragment section2Fragment = null;
    public volatile BluetoothGpsManager gpsManager = null;
    public volatile Preferredunits_Activity preferredActivity = null;
    public volatile NmeaParser parser = null;

    /**
     * Starts at zero, the first position.
     */
    public int lastFragmentPosition = 0;


    //common values
    public int Select_Speed=0;
    public int Select_Altitude=0;
    public int Select_Position=0;
    /**
     * By default knots, feet and the first position mark are chosen; each group is kept as
     * separate Boolean flags.
     */
    public Boolean knots=true;
    public Boolean mph=false;
    public Boolean kph=false;
    public Boolean feet=true;
    public Boolean meters=false;
    public Boolean positionMark1=true;
    public Boolean positionMark2=false;
    public Boolean positionMark3=false;
    public Boolean positionEnable = false;
    public Boolean overWrite=false;
    public Boolean isPWR=false;


    R.bool connected;

    private HashMap<String,Integer> savedFileHashMap = new HashMap<String, Integer>();


}
