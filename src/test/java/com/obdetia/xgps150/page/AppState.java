/*
 * Called by each test's setUp, it returns CommonValue, the manager, the chosen receiver, the
 * parser's satellite lists and the battery average to their starting values.
 */
package com.obdetia.xgps150.page;

import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.common.XGPS150;
import com.obdetia.xgps150.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.xgps150.gpsmanager.NmeaParser;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Clears the app's static state, which Robolectric keeps from one test to the next.
 */
public class AppState {
    public static void reset() throws Exception {
        // Set through reflection with access checks turned off, because the test cannot assign the
        // field directly.
        Field instance = CommonValue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BluetoothGpsProviderService.gpsManager = null;
        XGPS150.deviceMacAddress = null;
        XGPS150.deviceName = null;
        NmeaParser.dictOfSatInfo = new ArrayList<ArrayList<Integer>>();
        NmeaParser.satsUsedInPosCalc = new ArrayList<Integer>();
        Section1Fragment.batteryAvr = 0;
        Section1Fragment.batteryAvrValue = 0;
        Section1Fragment.batteryAvrFirstStart = true;
    }
}
