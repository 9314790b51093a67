/*
 * The start: runs the app as the phone would, under Robolectric, with the XGPS150 stand-in
 * paired and streaming an NMEA session. mvn test -Dtest=AppStart [-Dnmea=FILE]
 * It opens each page with the app's own buttons, prints what the page shows and writes a
 * screenshot of it to target/page-*.png. Its static steps are the ones the tests take too.
 */
package com.obdetia.xgps150.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdetia.xgps150.R;
import com.obdetia.xgps150.page.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * run builds the receiver before launch, so the device is already bonded when the activity starts,
 * and it calls startRequestedService only after launch, because that method takes the next intent
 * recorded by startService. runFor idles the main looper against the wall clock because the
 * receiver's writer thread sleeps in real time. show finds the current pager page by the tag
 * FragmentPagerAdapter gives it, then prints its visible text and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class AppStart {

	/**
	 * Launches the app; its user has granted it the location permission that its manifest asks for.
	 */
	public static MainActivity launch() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Starts the service that the intent which the app passed to startService resolves to, as
	 * the phone resolves it from the manifest (Robolectric only records startService).
	 */
	public static Service startRequestedService() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedService();
		String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
				.create().startCommand(0, 1).get();
	}

	/**
	 * Runs the main looper for that long, as the sentences arrive.
	 */
	public static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		List<String> session = Xgps150Receiver.session();
		Xgps150Receiver receiver = new Xgps150Receiver();
		MainActivity activity = launch();
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Service service = startRequestedService();
		receiver.stream(session, 1000);
		long epochs = session.stream().filter(line -> line.startsWith("$GPRMC")).count();
		// past the service's 10 s check, which registers the mock provider
		runFor(Math.max(epochs * 1000 + 1500, 11000));

		show(activity, activity.imgBtnStatus, "status");
		show(activity, activity.imgBtnSatellites, "satellites");
		show(activity, activity.imgBtnAbout, "about");
		show(activity, activity.imgBtnMenu, "units");
		// Robolectric tells a provider switch only to the listeners of the LocationManager it is
		// made on, so the phone's user reaches the service through the service's
		LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		System.out.println("phone's gps location: " + locations.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		// the phone's user switches the gps provider off
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		runFor(100);
		System.out.println("gps switched off; service stopped itself: " + shadowOf(service).isStoppedBySelf());
	}

	private static void show(MainActivity activity, View button, String page) throws Exception {
		button.performClick();
		// lets the pager's page animation run its course
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// the tag that FragmentPagerAdapter gives each page
		View pageView = activity.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":" + MainActivity.mViewPager.getCurrentItem()).getView();
		System.out.println("== " + page + " page ==");
		print(pageView);
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/page-" + page + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
