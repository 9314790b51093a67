/*
 * Hosts the tool's single screen, a four-page ViewPager with two section pages, an about page and
 * a Preferredunits_Activity page. Because swiping is blocked, pages change only through the top
 * image buttons and the Menu key. On creation it registers itself in CommonValue, starts
 * BluetoothGpsProviderService with an explicit start intent and listens for Bluetooth ACL
 * broadcasts; when the device at XGPS150.deviceMacAddress disconnects, both section fragments are
 * marked not connected. CommonValue.lastFragmentPosition remembers the last tab page so that Back
 * from the other two pages returns there, while Back from a tab page stops the service and ends
 * the process. setColours builds layered gradient drawables for progress bars.
 */
package com.obdetia.xgps150.page;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.common.CommonValue;
import com.obdetia.xgps150.common.XGPS150;
import com.obdetia.xgps150.gpsmanager.BluetoothGpsProviderService;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {
	/**
	 * The {@link android.support.v4.view.PagerAdapter} that will provide
	 * fragments for each of the sections. We use a
	 * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which
	 * will keep every loaded fragment in memory.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * The fragment argument representing the section number for a fragment.
	 */
	public static final String ARG_SECTION_NUMBER = "section_number";
	public String deviceAddressString = null;
	Bundle args = new Bundle();
	/**
	 * Shared statically so showDialog can be called without an activity reference. It is only
	 * created in onCreate, so calling showDialog before that throws NullPointerException.
	 */
	public static android.app.ProgressDialog dialog = null,
			loglistDialog = null;
	/**
	 * True between onPause and onResume; showToast stays silent while it is set.
	 */
	boolean backgroundMode = false;
	/**
	 * Background strips behind the two tab buttons; the selected tab is painted red and the other
	 * grey.
	 */
	LinearLayout tabLayoutArr[] = new LinearLayout[2];

	TextView logoTextView = null;
	public ImageButton imgBtnStatus = null, imgBtnSatellites = null,
			imgBtnTopLogo = null, imgBtnMenu = null,
			imgBtnAbout = null;
	/**
	 * Static, so it always points at the pager of the most recently created activity.
	 */
	public static ViewPager mViewPager;
	/**
	 * Pages in pager order: 0 Section1Fragment, 1 Section2Fragment, 2 AboutActivity, 3
	 * Preferredunits_Activity. getItem hands out these same instances instead of creating new
	 * ones.
	 */
	Fragment[] fragmentList = new Fragment[4];

	/**
	 * Opaque ARGB colours; PROGRESS_BG_COLOR is the track colour used by the three-argument
	 * setColours.
	 */
	public static int PROGRESS_BG_COLOR        = 0xff2d2d2d;
	public static int PROGRESS_LEVEL1_COLOR    = 0xffd3161a;
	public static int PROGRESS_LEVEL2_COLOR    = 0xffeda315;
	public static int PROGRESS_LEVEL3_COLOR    = 0xff2ebc08;
	public static int PROGRESS_LEVEL4_COLOR    = 0xff007eff;

	boolean preferredOnce = false;
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		fragmentList[0] = new Section1Fragment();
		fragmentList[1] = new Section2Fragment();

		fragmentList[2] = new AboutActivity();
		fragmentList[3] = new Preferredunits_Activity();

	
		
		// Keeps the display on while this window is visible.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CommonValue.getInstance().mainActivity = this;

		// The secure setting mock_location reads "0" when mock locations are off; the user is only
		// warned and start-up continues.
		if ("0".equals(Settings.Secure.getString(getContentResolver(),
				"mock_location"))) {
			showToast("check for your mock_location setting");
		}

		logoTextView = (TextView) findViewById(R.id.textView);
		imgBtnSatellites = (ImageButton) findViewById(R.id.imgBtnSatellites);
		imgBtnStatus = (ImageButton) findViewById(R.id.imgBtnStatus);
		imgBtnTopLogo = (ImageButton) findViewById(R.id.imgBtnTopLogo);
		imgBtnMenu = (ImageButton) findViewById(R.id.imgBtnMenu);
		imgBtnAbout = (ImageButton) findViewById(R.id.imgBtnAbout);
		
		
		// Not cancellable by Back or by touches outside it, so whoever shows it must dismiss it in
		// code.
		dialog = new android.app.ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		logoTextView.setText("XGPS150 Status Tool");

		new XGPS150();

		Toast.makeText(getApplicationContext(), "...connecting XGPS150",
				Toast.LENGTH_LONG).show();

		// setPackage makes the intent explicit, which newer Android releases require for
		// startService.
		Intent serviceIntent = new Intent(
				BluetoothGpsProviderService.ACTION_START_GPS_PROVIDER);

		serviceIntent.setPackage("com.obdetia.xgps150");

		// If a manager already exists, the service's onStart ignores this start intent.
		startService(serviceIntent);

		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		// Register the BroadcastReceiver
		IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_FOUND);

		IntentFilter filter3 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);

		// One receiver is registered for all three actions; the exit path in onBackPressed and
		// onDestroy unregister it.
		registerReceiver(mReceiver, filter); // Don't forget to unregister
												// during onDestroy
		registerReceiver(mReceiver, filter2); // Don't forget to unregister
												// during onDestroy
		registerReceiver(mReceiver, filter3); // Don't forget to unregister
												// during onDestroy

		// Create the adapter that will return a fragment for each of the
		// sections of the activity.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// With four pages, a limit of 4 keeps every page alive once created, so switching never
		// destroys a fragment's view.
		mViewPager.setOffscreenPageLimit(4);
		
		// Receives only ACTION_MOVE events below, and its result is ignored; the listener returns
		// true for every event regardless.
		final GestureDetector gd = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener()
        );
		
		// swallow touch events so the pager cannot be swiped
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        gd.onTouchEvent(event);
                        break;
                }

                return true;
            }
        });
		
		tabLayoutArr[0] = (LinearLayout) findViewById(R.id.layoutImgBtnStatus);
		
		tabLayoutArr[1] = (LinearLayout) findViewById(R.id.layoutImgBtnSatellites);

		// Page 0 is shown first, so its tab starts highlighted.
		tabLayoutArr[0].setBackgroundColor(Color.RED);
		mViewPager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {

					}

					@Override
					public void onPageScrolled(int position,
							float positionOffest, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {

					}
				});

		// image button definition
		imgBtnStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("", "GPS 상태탭 클릭");
				mViewPager.setCurrentItem(0, true);
				tabLayoutArr[0].setBackgroundColor(Color.parseColor("#ff0000"));
				tabLayoutArr[1].setBackgroundColor(Color.parseColor("#464646"));

				// Only the two tab pages are recorded, so Back from pages 2 and 3 can return to
				// the last one used.
				CommonValue.getInstance().lastFragmentPosition = mViewPager
						.getCurrentItem();
			}
		});

		imgBtnSatellites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mViewPager.setCurrentItem(1, true);
				tabLayoutArr[0].setBackgroundColor(Color.parseColor("#464646"));

				tabLayoutArr[1].setBackgroundColor(Color.parseColor("#ff0000"));

				CommonValue.getInstance().lastFragmentPosition = mViewPager
						.getCurrentItem();
			}
		});
		imgBtnTopLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The logo and About buttons both switch to page 2 without animation and do
				// nothing if it is already showing.
				if (mViewPager.getCurrentItem() != 2) {
					mViewPager.setCurrentItem(2, false);
					
					if ((mViewPager.getCurrentItem() == 0)
							|| (mViewPager.getCurrentItem() == 1)){
					CommonValue.getInstance().lastFragmentPosition = mViewPager
							.getCurrentItem();
					}
					
				}
			}
		});
		imgBtnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPager.getCurrentItem() != 2) {
					mViewPager.setCurrentItem(2, false);
					
					if ((mViewPager.getCurrentItem() == 0)
							|| (mViewPager.getCurrentItem() == 1)){
					CommonValue.getInstance().lastFragmentPosition = mViewPager
							.getCurrentItem();
					}
					
				}
			}
		});
		imgBtnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPager.getCurrentItem() != 3) {
					mViewPager.setCurrentItem(3, false);
					
					// Requires CommonValue.preferredActivity to be set already, otherwise this
					// throws NullPointerException. The units page re-initialises its UI each time
					// it is opened from another page.
					CommonValue.getInstance().preferredActivity.InitUI();					
				}
				
				if ((mViewPager.getCurrentItem() == 0)
						|| (mViewPager.getCurrentItem() == 1)){
				CommonValue.getInstance().lastFragmentPosition = mViewPager
						.getCurrentItem();
				}
			}
		});

	}

	/**
	 * Sets the message of the one shared dialog and shows it; a second call while it is showing
	 * updates the text.
	 */
	public static void showDialog(String msg) {
		dialog.setMessage(msg);
		dialog.show();
	}

	public static void showDialogDebug(StringBuilder msg) {
		dialog.setMessage(msg);
		dialog.show();
	}

	/**
	 * Shows a toast only while the activity is in the foreground, as tracked by backgroundMode.
	 */
	public void showToast(String message) {

		if (!this.backgroundMode) {
			Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG).show();

		}
	}

	// ---------------------------------------------------------------------------------------------
	//
	// BluetoothReceiver : 블루투스 관련 통신 변화를 감지함
	// ---------------------------------------------------------------------------------------------
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// Device has connected
				if (BluetoothGpsProviderService.gpsManager == null) {

				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)
					&& ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress().equals(XGPS150.deviceMacAddress)) {
				// Only a disconnect of the device whose address matches XGPS150.deviceMacAddress
				// reaches this branch. The UI reset is posted to the main looper, so it runs after
				// onReceive returns. Connect and found events are received but change nothing.
				new Handler(Looper.getMainLooper()).post(new Runnable() { // 핸들러 선언
					@Override
					public void run() {

						// Both fragments are read from CommonValue, so each must already be stored
						// there when a disconnect arrives.
						CommonValue.getInstance().section1Fragment
								.notConnectedUI();

						CommonValue.getInstance().section2Fragment
								.notConnectedUI();

					}
				});
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

			}
		}
	};
	
	
	/**
	 * Single-colour form: grey background, both foreground layers in fg1Col, progress taken from
	 * value and secondary value zero.
	 */
	public static void setColours(ProgressBar
			progressBar, int fg1Col, int
			value) {
			setColours(progressBar, PROGRESS_BG_COLOR, PROGRESS_BG_COLOR,
			fg1Col, fg1Col, value, fg1Col, fg1Col, 0);
			}
			/**
			 * Replaces the bar's drawable with three layers, each left-anchored, clipped
			 * horizontally and rounded by 5 pixels: background, secondary and primary. The layer
			 * ids tell ProgressBar which layer to clip by progress and which by secondary
			 * progress.
			 */
			public static void setColours(ProgressBar progressBar,
			int bgCol1, int bgCol2, int fg1Col1, int
			fg1Col2, int value1, int fg2Col1, int
			fg2Col2, int value2) {
			GradientDrawable.Orientation fgGradDirection = GradientDrawable.Orientation.
			TOP_BOTTOM;
			GradientDrawable.Orientation bgGradDirection = GradientDrawable.Orientation.
			TOP_BOTTOM;
			GradientDrawable bgGradDrawable = new
			GradientDrawable(bgGradDirection, new
			int[] { bgCol1, bgCol2 });
			bgGradDrawable.setShape(GradientDrawable.
			RECTANGLE);
			bgGradDrawable.setCornerRadius(5.0f);
			ClipDrawable bgclip = new ClipDrawable(bgGradDrawable,
			Gravity.LEFT, ClipDrawable.HORIZONTAL);
			// Level 10000 is a ClipDrawable's full width, so the background layer always shows
			// whole.
			bgclip.setLevel(10000);
			GradientDrawable fg2GradDrawable = new
			GradientDrawable(fgGradDirection, new
			int[] { fg2Col1, fg2Col2 });
			fg2GradDrawable.setShape(GradientDrawable.
			RECTANGLE);
			fg2GradDrawable.setCornerRadius(5.0f);
			ClipDrawable fg2clip = new ClipDrawable(fg2GradDrawable,
			Gravity.LEFT, ClipDrawable.HORIZONTAL);
			GradientDrawable fg1GradDrawable = new
			GradientDrawable(fgGradDirection, new
			int[] { fg1Col1, fg1Col2 });
			fg1GradDrawable.setShape(GradientDrawable.
			RECTANGLE);
			fg1GradDrawable.setCornerRadius(5.0f);
			ClipDrawable fg1clip = new ClipDrawable(fg1GradDrawable,
			Gravity.LEFT, ClipDrawable.HORIZONTAL);
			Drawable[] progressDrawables = { bgclip,
			fg2clip, fg1clip };
			LayerDrawable progressLayerDrawable = new
			LayerDrawable(progressDrawables);
			progressLayerDrawable.setId(0,
			android.R.id.background);
			progressLayerDrawable.setId(1,
			android.R.id.secondaryProgress);
			progressLayerDrawable.setId(2, android.R.id.
			progress);
			// Bounds are read from the old drawable before the swap and put on the new one, so it
			// draws at the bar's size at once instead of waiting for a layout pass.
			Rect bounds = progressBar.getProgressDrawable
			().getBounds();
			progressBar.setProgressDrawable
			(progressLayerDrawable);
			progressBar.getProgressDrawable().setBounds(
			bounds);
			// Progress is shifted up by one and is never zero: value1 0 gives 1, and value1 40
			// gives 41.
			if (value1 == 0) {
			progressBar.setProgress(1);
			} else {
			progressBar.setProgress(value1 + 1);
			}
			if (value2 == 0) {
			progressBar.setSecondaryProgress(1);
			} else {
			progressBar.setSecondaryProgress(0);
			}
			progressBar.setSecondaryProgress(value2 + 1);
			progressBar.invalidate();
			}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}

		/**
		 * Positions come from the pager and stay within 0..3, because getCount reports the array
		 * length.
		 */
		@Override
		public Fragment getItem(int position) {
			return fragmentList[position];
		}

		@Override
		public int getCount() {
			// Show total pages.
			return fragmentList.length;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// A Menu key press opens page 2 and is consumed; every other key, and every key
			// release, goes to the default handling.
			case KeyEvent.KEYCODE_MENU:
				Log.i("", "KEYCODE_MENU");
				
				if(mViewPager.getCurrentItem()!=2){
					mViewPager.setCurrentItem(2, false);
					if ((mViewPager.getCurrentItem() == 0)
							|| (mViewPager.getCurrentItem() == 1)){
					CommonValue.getInstance().lastFragmentPosition = mViewPager
							.getCurrentItem();
					}
				}
				
				
				return true;

			default:
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	 @Override
	 public void onBackPressed() {
		// On pages 2 and 3, Back returns to the last tab page recorded in CommonValue instead of
		// leaving.
		if( (mViewPager.getCurrentItem()==2) || (mViewPager.getCurrentItem()==3) ){
			 mViewPager.setCurrentItem(CommonValue.getInstance().lastFragmentPosition,false);
		}else{

				// Any exception is swallowed, including a missing parser, so shutdown continues.
				try {
				CommonValue.getInstance().parser.disableMockLocationProvider();
				} catch (Exception e) {
				}

		
				Intent serviceIntent = new Intent(
						BluetoothGpsProviderService.ACTION_START_GPS_PROVIDER);

				serviceIntent.setPackage("com.obdetia.xgps150");

				// Stopping the service runs its onDestroy, which disables the Bluetooth manager.
				stopService(serviceIntent);

				unregisterReceiver(mReceiver);

				 // Ends the whole process at once, so this activity's normal finish and onDestroy
				 // path does not run.
				 System.exit(0);
		}
		 

	 }

	@Override
	public void onPause() {
		super.onPause();
		Log.i("", "onPause");
		this.backgroundMode = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("", "onResume");
		this.backgroundMode = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The same cleanup as the Back path, for when the activity is destroyed by other means.
		// No parser exists when no receiver was found.
		if (CommonValue.getInstance().parser != null) {
			CommonValue.getInstance().parser.disableMockLocationProvider();
		}
		Intent serviceIntent = new Intent(
				BluetoothGpsProviderService.ACTION_START_GPS_PROVIDER);

		serviceIntent.setPackage("com.obdetia.xgps150");

		stopService(serviceIntent);

		unregisterReceiver(mReceiver);
	}
}
