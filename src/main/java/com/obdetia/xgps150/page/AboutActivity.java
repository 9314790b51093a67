/*
 * Shows the about page inside MainActivity's pager. It inflates the about layout, fills in the
 * version, title and contact text, and wires three buttons that each open a fixed web address in
 * whatever app handles ACTION_VIEW.
 */
package com.obdetia.xgps150.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdetia.xgps150.R;

/**
 * This is a Fragment, not an Activity; MainActivity creates one instance as pager page 2, and its
 * About and logo buttons switch to it.
 */
public class AboutActivity extends Fragment {
	
	Button OwnManual = null;
	Button xgps150Button = null;
	Button otherProductButton = null;
	TextView verTextView = null;
	TextView ContactUsText = null;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the pager, not this method, adds the returned view to the
		// container.
		View rootView = inflater.inflate(
				R.layout.about, container, false);
		xgps150Button = (Button) rootView.findViewById(R.id.button1);
		otherProductButton = (Button) rootView.findViewById(R.id.button2);		
		OwnManual = (Button) rootView.findViewById(R.id.ownsmanual);
		verTextView = (TextView) rootView.findViewById(R.id.textView2);
		ContactUsText = (TextView) rootView.findViewById(R.id.contactus);

		verTextView.setText("Ver: 3.2.2");
		xgps150Button.setText("What's the XGPS150?");
		ContactUsText.setText("For more information, contact us at support@vendor.example or +1-555-010-0100.");
		
		xgps150Button.setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {
				  Uri uri = Uri.parse("http://gps.vendor.example/explore-by-product/xgps150a/");
				  Intent it = new Intent(Intent.ACTION_VIEW, uri);

				  // If no installed app handles ACTION_VIEW for this address, startActivity throws
				  // ActivityNotFoundException.
				  startActivity(it);
			 }

			});
		otherProductButton.setOnClickListener(new View.OnClickListener() {

			 @Override
			public void onClick(View v) {
				  Uri uri = Uri.parse("http://gps.vendor.example");
				  Intent it = new Intent(Intent.ACTION_VIEW, uri);
				  startActivity(it);
			 }

			});
		OwnManual.setOnClickListener(new View.OnClickListener() {

			 @Override
			 public void onClick(View v) {

				  Uri uri = Uri.parse("http://gps.vendor.example/wp-content/uploads/xgps150_om.pdf");
				  Intent it = new Intent(Intent.ACTION_VIEW, uri);
				  startActivity(it);

			 }

			});

		
		return rootView;
	}

}
