/*
 * Lets the user pick a sleep-timer duration on a 24-hour TimePicker and start or stop it with a
 * Switch. Switching on turns the picked hours and minutes, plus one minute, into milliseconds. It
 * then starts SleepTimerService if it is not running and broadcasts SLEEP_TIMER_START with that
 * value; switching off cancels a running timer. The switch state is kept in the KEY_SLEEP_TIMER_ON
 * preference and the picked time in PlaybackFlags. While the fragment is resumed, a receiver for
 * SLEEP_TIMER_FINISH_INTENT turns the switch off when the timer ends.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TimePicker;

import common.PlaybackFlags;

public class SleepTimerFragment extends Fragment {
	
	private String firstArgument;
	private String secondArgument;
	private Activity activity;
	
	TimePicker timePicker = null;
	
	Switch timerSwitch = null;
	
	/**
	 * Registered in onResume, then unregistered and nulled in onPause.
	 */
	public SleepTimerFinishReceiver finishReceiver;

	/**
	 * The saved state is applied before the listener is attached, so restoring a switch that was
	 * on does not start a new timer.
	 */
	public void bindTimerSwitch(View view) {

		// Get a reference to the view

		timerSwitch = (Switch)view.findViewById(R.id.timer_switch);

		// Get last saved settings

		SharedPreferences prefs = activity.getSharedPreferences("com.calribex.whisperings.preferences",
				Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = prefs.edit();

		boolean savedChecked = prefs.getBoolean("KEY_SLEEP_TIMER_ON", false);

		if (!savedChecked) {
			timerSwitch.setChecked(false);

		} else {
			timerSwitch.setChecked(true);

		}
		// When on, the thumb is green and the track white; when off, the colours swap. The
		// listener reapplies this after every change.
		timerSwitch.getThumbDrawable().setColorFilter(timerSwitch.isChecked() ? Color.GREEN : Color.WHITE, PorterDuff.Mode.MULTIPLY);
		timerSwitch.getTrackDrawable().setColorFilter(timerSwitch.isChecked() ? Color.WHITE : Color.GREEN, PorterDuff.Mode.MULTIPLY);

		// Bind the change listener

		 timerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	          
	         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Determine what the change was

				if (isChecked) {

					int hour = timePicker.getHour();
					int minute = timePicker.getMinute();

					// 00:00 is rejected. setChecked(false) re-enters this listener through the off
					// branch, which clears the flag, cancels a running timer and saves false; the
					// explicit write below repeats that.
					if (hour == 0 && minute == 0) {
						AlertDialog dialog = new AlertDialog.Builder(SleepTimerFragment.this
								.getActivity()).create();
						dialog.setMessage("Invalid Time!");
						dialog.show();
						timerSwitch.setChecked(false);
						editor.putBoolean(
								"KEY_SLEEP_TIMER_ON", false);
						editor.commit();

						return;
					}

					// Set the flag so other parts know

					PlaybackFlags.sleepTimerActive = true;

					// Check if the timer needs to be shutdown before setting
					// the new timer

					if (SleepTimerService.running) {
						SleepTimerService.cancelTimer();
					}

					// Add one minute to the selected time

					minute++;

					// Example: a pick of 1:30 becomes 1:31, so timerMillis is 1*3600000 + 31*60000
					// = 5460000 ms; the log shows the minute after the increment.
					Log.e("TimersTabFragment", "time :" + String.valueOf(hour)
							+ " : " + String.valueOf(minute));

					// Convert the hour and minute to milliseconds and schedule
					// the sleep timer

					SleepTimerService.timerMillis = hour * 60 * 60 * 1000
							+ minute * 60 * 1000;

					if (!SleepTimerService.running) {
						getActivity().startService(
								new Intent(getActivity(),
										SleepTimerService.class));
					}

					// The duration is passed both in the static timerMillis and as the broadcast
					// extra.
					Intent intent = new Intent("com.calribex.whisperings.SLEEP_TIMER_START");
					intent.setPackage("com.calribex.whisperings");

					intent.putExtra("com.calribex.whisperings.SLEEP_TIMER_START_TIME",
							SleepTimerService.timerMillis);

					getActivity().sendBroadcast(intent);

					// commit writes synchronously. The editor was captured when the switch was
					// bound and is reused for every change.
					editor.putBoolean("KEY_SLEEP_TIMER_ON", true);
					editor.commit();
				} else {

					// Set the flag so other parts know

					PlaybackFlags.sleepTimerActive = false;

					// cancel the timer if it is running

					if (SleepTimerService.running) {
						SleepTimerService.cancelTimer();
					}

					editor.putBoolean("KEY_SLEEP_TIMER_ON", false);
					editor.commit();
				}
				
				timerSwitch.getThumbDrawable().setColorFilter(timerSwitch.isChecked() ? Color.GREEN : Color.WHITE, PorterDuff.Mode.MULTIPLY);
				timerSwitch.getTrackDrawable().setColorFilter(timerSwitch.isChecked() ? Color.WHITE : Color.GREEN, PorterDuff.Mode.MULTIPLY);

			}
		});
	}

	/**
	 * Must run before bindTimerSwitch, whose listener reads timePicker.
	 */
	public void bindTimePicker(View view) {

		timePicker = (TimePicker)view.findViewById(R.id.time_picker);

		timePicker.setCurrentHour(PlaybackFlags.hour);
		timePicker.setCurrentMinute(PlaybackFlags.minute);
		timePicker.setIs24HourView(true);
		// Attached after the stored hour and minute are applied, so restoring them does not fire
		// it.
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			public void onTimeChanged(TimePicker view, int hour, int minute) {

				// Turn the timer off

				if (timerSwitch.isChecked()) {
					// While the timer is on, toggling off and on runs the switch listener twice.
					// The off pass cancels the timer, and the on pass reschedules from the new
					// time, or switches back off if the new time is 00:00.
					timerSwitch.setChecked(false);

					// Turn the timer on

					timerSwitch.setChecked(true);
				}

				// Save the hour and minute

				PlaybackFlags.hour = timePicker.getHour();
				PlaybackFlags.minute = timePicker.getMinute();
			}

		});

	}

	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The host must implement the empty TimerFragmentListener interface; otherwise attaching
		// throws.
		if (!(context instanceof TimerFragmentListener)) 
		{
            throw new RuntimeException(context.toString() + 
                    " must implement OnFragmentInteractionListener");
        } 
		
		if (context instanceof Activity){
			activity=(Activity) context;
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both fields stay null when no arguments bundle was supplied.
		if (getArguments() != null) {
			firstArgument = getArguments().getString("param1");
			secondArgument = getArguments().getString("param2");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_timer, container, false);

		//Bind the time picker

		bindTimePicker(v);

		//Bind timer switch

		bindTimerSwitch(v);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private class SleepTimerFinishReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			SharedPreferences prefs = activity.getSharedPreferences("com.calribex.whisperings.preferences",
					Context.MODE_PRIVATE);

			final SharedPreferences.Editor editor = prefs.edit();

			// setChecked(false) runs the switch listener, which clears the flag and cancels a
			// timer still marked running; the preference is then written false here as well.
			timerSwitch.setChecked(false);

			editor.putBoolean("KEY_SLEEP_TIMER_ON", false);
			editor.commit();

		}

	}

	

	@Override
	public void onPause() {
		if (finishReceiver != null) {
			activity.unregisterReceiver(finishReceiver);
			// Nulling the field keeps a later onPause from unregistering the same receiver twice.
			finishReceiver = null;

		}
				
		super.onPause();
	}

	@Override
	public void onResume() {
		

		if (!activity.getSharedPreferences("com.calribex.whisperings.preferences", Context.MODE_PRIVATE)
				.getBoolean("KEY_USE_PURESTREAM_CUSTOM", false)) {
			Intent intent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
			intent.setPackage("com.calribex.whisperings");
			intent.putExtra("AddFavorites", false);
			activity.sendBroadcast(intent);
		} else {

			Intent intent = new Intent("com.calribex.whisperings.ADD_FAVORITES_TAB_INTENT");
			intent.setPackage("com.calribex.whisperings");

			intent.putExtra("AddFavorites", true);
			activity.sendBroadcast(intent);
		}

				// The receiver exists only while the fragment is resumed, so a finish broadcast
				// sent while it is paused is not received here.
				IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.calribex.whisperings.SLEEP_TIMER_FINISH_INTENT");

		finishReceiver = new SleepTimerFinishReceiver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(finishReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			activity.registerReceiver(finishReceiver, intentFilter);
		}

		super.onResume();
	}

	public interface TimerFragmentListener {
	}

}
