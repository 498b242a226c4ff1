/*
 * Shows a splash layout, then waits on a background thread for up to splashDuration milliseconds,
 * or less if the screen is touched. It then finishes itself and starts MainActivity.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

public class LaunchScreenActivity extends Activity {

	// Set Duration of the Splash Screen
	protected volatile boolean splashActive = true;
	protected int splashDuration = 2000;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);

		// Thread for displaying the Splash Screen
		Thread splashThread = new Thread() {
			public void run() {
				try {
					int waited = 0;
					// Polls in 100 ms steps, so 2000 ms means 20 sleeps. A touch clears the
					// volatile flag from the UI thread, and the loop ends within one step.
					while (splashActive && (waited < splashDuration)) {
						sleep(100);
						if (splashActive) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					Log.i("LaunchScreenActivity", e.getMessage());
				} finally {
					// The finally block runs after a normal wait, a touch or an interruption, so
					// MainActivity is started in each case.
					finish();
					Intent newActivity = new Intent(getApplicationContext(), MainActivity.class);
					newActivity.setPackage("com.calribex.whisperings");
					startActivity(newActivity);
				}
			}
		};
		splashThread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			splashActive = false;
		}
		return true;
	}
}
