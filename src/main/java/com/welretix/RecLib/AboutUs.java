/*
 * Shows the about screen: the app name, a frame animation, a tappable vendor link, the installed
 * version name and a license line. The license line has three cases. License type "2" shows "Pro"
 * with the stored key. An expired demo shows the expired text. Any other demo shows its formatted
 * expiration date. The animation is built here and started later, in onWindowFocusChanged.
 */
package com.WelreTix.RecLib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.WelreTix.DigitalCallRecorder.R;

public class AboutUs extends Activity {


	private AnimationDrawable animation;

	@Override
	protected void onStart() {
		super.onStart();
		Ini.tracker.trackScreen("AboutUs");
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);		
		TextView version = (TextView) findViewById(R.id.version);
		TextView textInfo = (TextView) findViewById(R.id.textInfo);
		TextView t2 = (TextView) findViewById(R.id.textView2);
		t2.setText(getString(R.string.app_name));
		ImageView dsPic = (ImageView) findViewById(R.id.dsPic);
		dsPic.setBackgroundResource(R.anim.ds);
		// Kept in a field so onWindowFocusChanged can start it once the window is attached; an
		// AnimationDrawable started this early in onCreate may not run.
		animation = (AnimationDrawable) dsPic.getBackground();

		TextView t3 = (TextView) findViewById(R.id.textView3);
		String url = "http://www.vendor.example";
		String link = "<a href=\"" + url + "\">" + url + "</a>";
		t3.setText(Html.fromHtml(link));
		// Html.fromHtml only turns the anchor into a link span; without LinkMovementMethod a tap
		// on the text would not open the URL.
		t3.setMovementMethod(LinkMovementMethod.getInstance());


		String versionStr = "";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionStr = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		version.setText(getString(R.string.versionname) + ": " + versionStr);

		
		// The Pro check comes first, so the expiry state is never consulted for that license type.
		if (AppHelper.getLicenseType().equals("2")) {
			textInfo.setText("Pro" + "\n" + "L: " + AppHelper.getLicenseKey());
		} else if (AppHelper.isExpired()) {
			textInfo.setText(getString(R.string.expired) + "\n" + "DEMO");
			
		} else {
			SharedPreferences prefManager = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// The raw expiration value comes from the "reda" preference, defaulting to empty, and
			// AppHelper formats it.
			String exp_date = getString(R.string.expiration_date) + " " + AppHelper.formatExpirationDate(prefManager.getString("reda", ""));
			textInfo.setText(exp_date + "\n" + "DEMO");
		}

	}

	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);
	    if (hasFocus) {
	        // Start animation
	        try {
	        	animation.start();
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}
	    }
	}

}
