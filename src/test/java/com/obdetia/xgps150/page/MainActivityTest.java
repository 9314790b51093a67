/*
 * Robolectric tests of MainActivity's four-page layout. They cover the launch sequence with its
 * toasts and receiver lookup, the about page and its buttons, tab switching with highlight colours
 * and back navigation. They also check how the pages return to their empty state when the
 * receiver's link is lost. Each test resets static state, launches through AppStart and inspects
 * views through the activity's fields and the static view pager.
 */
package com.obdetia.xgps150.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.common.XGPS150;
import com.obdetia.xgps150.gpsmanager.BluetoothGpsProviderService;
import com.obdetia.xgps150.stubs.AppStart;
import com.obdetia.xgps150.stubs.Xgps150Receiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    private static int colour(android.view.View view) {
        // Tab highlights are plain colour backgrounds; any other drawable would make the cast
        // throw.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void launchShowsStatusPageFindsReceiverAndStartsService() throws Exception {
        // The mock_location setting is present but 0, which brings the second toast; the next test
        // leaves it unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mock_location", "0");
        // Built only so that a paired receiver exists for the launch to find.
        new Xgps150Receiver();
        MainActivity activity = AppStart.launch();

        assertEquals("XGPS150 Status Tool", activity.logoTextView.getText().toString());
        assertEquals(4, activity.mSectionsPagerAdapter.getCount());
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
        assertTrue(CommonValue.getInstance().section1Fragment.isVisible());
        // The selected tab is red.
        assertEquals(Color.RED, colour(activity.tabLayoutArr[0]));
        assertTrue(ShadowToast.showedToast("...connecting XGPS150"));
        assertTrue(ShadowToast.showedToast("check for your mock_location setting"));
        assertEquals(Xgps150Receiver.ADDRESS, XGPS150.deviceMacAddress);
        assertEquals(BluetoothGpsProviderService.class, AppStart.startRequestedService().getClass());
    }

    @Test
    public void noMockLocationToastWhileTheSettingIsUnset() {
        AppStart.launch();

        assertTrue(ShadowToast.showedToast("...connecting XGPS150"));
        assertFalse(ShadowToast.showedToast("check for your mock_location setting"));
    }

    @Test
    public void aboutPageOpensFromLogoAboutAndMenuKeyAndItsButtonsOpenTheWebPages() {
        MainActivity activity = AppStart.launch();
        // The logo, the about button and the menu key each open page 2; back returns to page 0
        // between them.
        activity.imgBtnTopLogo.performClick();
        assertEquals(2, MainActivity.mViewPager.getCurrentItem());
        activity.onBackPressed();
        activity.imgBtnAbout.performClick();
        assertEquals(2, MainActivity.mViewPager.getCurrentItem());
        activity.onBackPressed();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(2, MainActivity.mViewPager.getCurrentItem());

        AboutActivity about = (AboutActivity) activity.fragmentList[2];
        assertEquals("Ver: 3.2.2", about.verTextView.getText().toString());
        assertTrue(about.ContactUsText.getText().toString().startsWith("For more information, contact us"));
        String[] opened = new String[3];
        int i = 0;
        // Each button starts one VIEW activity, read back in click order.
        for (android.view.View button : Arrays.asList(about.xgps150Button, about.otherProductButton, about.OwnManual)) {
            button.performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            opened[i++] = intent.getDataString();
        }
        assertEquals(Arrays.asList("http://gps.vendor.example/explore-by-product/xgps150a/", "http://gps.vendor.example",
                "http://gps.vendor.example/wp-content/uploads/xgps150_om.pdf"), Arrays.asList(opened));
    }

    @Test
    public void tabsSwitchAndHighlightSwipesAreSwallowedAndBackReturnsToTheLastTab() {
        MainActivity activity = AppStart.launch();
        activity.imgBtnSatellites.performClick();
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        assertEquals(Color.RED, colour(activity.tabLayoutArr[1]));
        // The unselected tab returns to grey.
        assertEquals(Color.parseColor("#464646"), colour(activity.tabLayoutArr[0]));

        long t = SystemClock.uptimeMillis();
        // A drag from x 300 to 10 that would otherwise turn the page; the pager ignores it and
        // stays on page 1.
        for (int[] move : new int[][] {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 150},
                {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_UP, 10}}) {
            MainActivity.mViewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, move[0], move[1], 200, 0));
        }
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());

        activity.imgBtnMenu.performClick();
        assertEquals(3, MainActivity.mViewPager.getCurrentItem());
        // Back from the menu page goes to the last tab shown, page 1, not to page 0.
        activity.onBackPressed();
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());

        activity.imgBtnStatus.performClick();
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
        assertEquals(Color.RED, colour(activity.tabLayoutArr[0]));
        activity.imgBtnTopLogo.performClick();
        // Back from the about page now returns to page 0, the last tab shown.
        activity.onBackPressed();
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
    }

    @Test
    public void lostLinkTurnsPagesToNotConnected() throws Exception {
        Xgps150Receiver receiver = new Xgps150Receiver();
        MainActivity activity = AppStart.launch();
        AppStart.startRequestedService();
        // One tracked satellite, a fix and a time, so both pages have something to clear later.
        receiver.stream(Arrays.asList("$GPGSV,1,1,01,07,40,090,35",
                "$GPRMC,120000.00,A,3733.0000,N,12658.0000,E,010.0,045.0,151226,,,A",
                "$GPGGA,120000.00,3733.0000,N,12658.0000,E,1,05,1.0,50.0,M,,M,,"), 0);
        AppStart.runFor(500);
        assertEquals("12:00:00", CommonValue.getInstance().section1Fragment.txtUTC.getText().toString());
        android.view.ViewGroup map = CommonValue.getInstance().section2Fragment.getView().findViewById(R.id.linerMap);
        // One tracked satellite gives two children on the sky map.
        assertEquals(2, map.getChildCount());

        // another paired device, not the receiver, disconnects
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("02:00:00:AA:BB:CC")));
        // A disconnect from another device leaves the pages as they were.
        AppStart.runFor(200);
        assertEquals("12:00:00", CommonValue.getInstance().section1Fragment.txtUTC.getText().toString());

        // The receiver going away turns the status to Not Connected, empties the fields to -- and
        // clears the sky map.
        receiver.switchOff();
        AppStart.runFor(200);

        Section1Fragment status = CommonValue.getInstance().section1Fragment;
        assertEquals("Not Connected", status.txtStatus.getText().toString());
        assertEquals("--", status.txtLatitude.getText().toString());
        assertEquals("--", status.txtUTC.getText().toString());
        Section2Fragment satellites = CommonValue.getInstance().section2Fragment;
        assertEquals("--", ((TextView) satellites.getView().findViewById(R.id.txtView1)).getText().toString());
        assertEquals(0, map.getChildCount());
    }
}
