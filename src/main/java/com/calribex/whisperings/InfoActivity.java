/*
 * Displays the app's label followed by its installed version name in one text view, reading the
 * version from the package manager for this app's own package when the activity is created.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		// Stays empty if the lookup throws, so the text then shows the name and a trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the app always finds itself
		}
		((TextView) findViewById(R.id.info_text)).setText(getString(R.string.app_name) + " " + version);
	}
}
