/*
 * Binds the settings screen's account fields, two option checkboxes and three mutually exclusive
 * radio buttons to AccountPrefs, saving each user change at once and setting PlayerState.stopped
 * when a change is saved. onCreateView inflates the layout, registers LoginResultReceiver on the
 * host activity and attaches the listeners. onResume then loads the saved values into the widgets,
 * and onDestroyView unregisters the receiver. A login check shows a static wait dialog that the
 * receiver replaces with a success or error dialog. On both pause and resume the fragment
 * broadcasts ADD_FAVORITES_TAB_INTENT inside this package, with the KEY_USE_PURESTREAM_CUSTOM
 * preference as AddFavorites.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import common.AccountPrefs;

public class SettingsFragment extends Fragment {

	private EditText usernameField = null;
	private EditText passwordField = null;
	private CheckBox optionCheckBox = null;
	private RadioButton defaultRadio = null;
	private RadioButton secondRadio = null;
	private RadioButton thirdRadio = null;
	private CheckBox secondOptionCheckBox = null;
	private Button loginButton = null;
	private Button signUpButton = null;
	private Button togglePasswordButton = null;
	private Button clearButton = null;
	private Button infoButton = null;
	/**
	 * Looked up with the same signup_button id as signUpButton, so it refers to the same view;
	 * onResume recolours part of its text.
	 */
	private Button accentButton = null;
	
	private Activity activity;
	
    /**
     * Static and set in onCreateView, so log calls made before the first view is created get a
     * null tag.
     */
    private static String logTag = null;
    
    /**
     * Static, so one wait dialog is shared by every instance of this fragment; dismissLoginDialog
     * resets it to null.
     */
    private static AlertDialog loginDialog = null;
    
	/**
	 * Non-null only between registration in onCreateView and unregistration in onDestroyView.
	 */
	private LoginResultReceiver loginReceiver;

	
    /**
     * Handles CHECKLOGIN_INTENT broadcasts while the view exists: a broadcast whose auth_only
     * extra is false or missing is ignored; otherwise the wait dialog is closed and a result
     * dialog is shown.
     */
    private class LoginResultReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(logTag,"received com.calribex.whisperings.CHECKLOGIN_INTENT");
			
			Bundle bundle = intent.getExtras();
			
			// getBoolean returns false for an absent key, so only broadcasts that set auth_only to
			// true reach the dialog code.
			if (!bundle.getBoolean("auth_only"))
			{
				return;
			}
			
			boolean success = bundle.getBoolean("successful");
			
			// Closes the wait dialog from showLoginDialog before the result dialog opens, so the
			// two are not stacked.
			dismissLoginDialog();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});					
			
			// A missing successful extra reads as false and lands in the error branch.
			if (success) {
				builder.setTitle(Html.fromHtml("<font color='#000000'>SUCCESS!</font>"));

				builder.setMessage("Username and password are good!");
				
				AlertDialog dialog = builder.create();

				dialog.show();
				
			}
			else {
				builder.setTitle(Html.fromHtml("<font color='#000000'>ERROR!</font>"));

				builder.setMessage("Please check username and password!");
				
				AlertDialog dialog = builder.create();

				dialog.show();

			}

		}
	}
	/**
	 * Only user clicks reach this listener; setChecked calls do not fire it, so the value restored
	 * in onResume is not written back.
	 */
	private void bindSecondOptionCheckBox(View view) {
		secondOptionCheckBox = (CheckBox)view.findViewById(R.id.check_box);

		secondOptionCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any user toggle marks playback stopped, whether the box ends up checked or
				// unchecked.
				PlayerState.stopped = true;
				// Get value of the checkbox

				boolean isChecked = ((CheckBox) v).isChecked();

				// Save as shared preference

				AccountPrefs.setSecondOptionEnabled(activity
						.getApplicationContext(), isChecked);
			}
		});

	}

	private void bindOptionCheckBox(View view) {
		optionCheckBox = (CheckBox)view.findViewById(R.id.option_checkbox);
		optionCheckBox.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				PlayerState.stopped = true;
				// Get value of the checkbox

				boolean isChecked = ((CheckBox) v).isChecked();

				// Save as shared preference

				AccountPrefs.setOptionEnabled(activity
						.getApplicationContext(), isChecked);
			}
		});
	}

	/**
	 * Each text change is saved as it happens; there is no separate save step.
	 */
	private void bindPasswordField(View view) {

		passwordField = (EditText)view.findViewById(R.id.password_field);
		passwordField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// get current saved password

				String savedPassword = AccountPrefs
						.getPassword(activity.getApplicationContext());

				// Compare with the string in the password field

				if (!savedPassword.contentEquals(s.toString())) {
					// Only a real difference is saved. onResume's setText loads the stored value,
					// and this comparison turns that restore into a no-op instead of a save that
					// would also set the stop flag and change the radios.
					PlayerState.stopped = true;
					AccountPrefs
							.setPassword(activity
									.getApplicationContext(), s
									.toString());
					// If neither secondRadio nor thirdRadio is on, editing the credentials selects
					// secondRadio and saves that. setChecked does not fire the click listener, so
					// onRadioChecked does not run, and these lines leave defaultRadio and its
					// saved state untouched.
					if (!secondRadio.isChecked()
							&& !thirdRadio.isChecked()) {
						secondRadio.setChecked(true);
						AccountPrefs
								.setSecondRadioChecked(activity
										.getApplicationContext(),
										true);
					}

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
	}

	/**
	 * Same compare-before-save rule and secondRadio switch as bindPasswordField, applied to the
	 * username.
	 */
	private void bindUsernameField(View view) {
		usernameField = view.findViewById(R.id.username_field);
		usernameField.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// get current saved username

				String savedUsername = AccountPrefs
						.getUsername(activity.getApplicationContext());

				// Compare with the string in the username field

				if (!savedUsername.contentEquals(s.toString())) {
					PlayerState.stopped = true;
					AccountPrefs
							.setUsername(activity
									.getApplicationContext(), s
									.toString());
					if (!secondRadio.isChecked()
							&& !thirdRadio.isChecked()) {
						secondRadio.setChecked(true);
						AccountPrefs
								.setSecondRadioChecked(activity
										.getApplicationContext(),
										true);
					}

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
	}

	/**
	 * The wait dialog opens before the check starts, so a result broadcast that arrives quickly
	 * finds a dialog to dismiss.
	 */
	private void startLogin() {
		showLoginDialog();
		
		PlayerState.checkLoginAsync(true);
	}
	
	/**
	 * After the first call the field is null, so repeat calls do nothing; a dialog that is no
	 * longer showing is dropped without calling dismiss.
	 */
	private void dismissLoginDialog() {
		if (loginDialog != null)
		{
			if (loginDialog.isShowing()) {
				loginDialog.dismiss();
			}
			loginDialog = null;
		}
	}

	private void bindClearButton(View view) {

		clearButton = (Button)view.findViewById(R.id.clear_button);
		// Asks for confirmation first. On Yes, emptying the fields fires their text watchers,
		// which save the empty strings and may select and save secondRadio.
		clearButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				new android.app.AlertDialog.Builder(activity).setMessage("Clear username and password fields?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						usernameField.setText("");

						passwordField.setText("");
						// These radio changes happen on screen only. None of these setChecked
						// calls write to AccountPrefs, so a secondRadio value saved by the
						// watchers above stays stored.
						defaultRadio.setChecked(true);
						secondRadio.setChecked(false);
						thirdRadio.setChecked(false);
					}

				})
				.setNegativeButton("No", null).show();
				
			}
		});

	}

	/**
	 * Any earlier wait dialog is dismissed first, so the static field tracks one dialog at a time.
	 * STOP only closes the dialog and does not reset loginDialog; if a result broadcast arrives
	 * later, the receiver still shows its result dialog.
	 */
	private void showLoginDialog()
	{
		if (loginDialog != null)
		{
			dismissLoginDialog();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

		builder.setPositiveButton("STOP", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setTitle("");
		builder.setMessage("Checking login.  Please wait...");
				
		loginDialog = builder.create();

		loginDialog.show();

		
	}

	/**
	 * The button label is the only record of the current mode. A label containing Show switches to
	 * visible input and relabels the button Hide; any other label returns to masked input.
	 */
	private void bindTogglePasswordButton(View view) {
		togglePasswordButton = (Button)view.findViewById(R.id.toggle_password_button);
		togglePasswordButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String text = togglePasswordButton.getText().toString();

				if (text.contains("Show")) {
					togglePasswordButton.setText("Hide");
					passwordField
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					togglePasswordButton.setText("Show");
					passwordField
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});

	}


	/**
	 * Opens the sign-up page through a chooser, so the user picks a browser on each tap.
	 */
	private void bindSignUpButton(View view) {

		signUpButton = (Button)view.findViewById(R.id.signup_button);
		signUpButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// open the sign-up page in a browser

				Intent webintent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri
								.parse("http://www.music-service.example/account/signup.htm"));
				startActivity(Intent.createChooser(webintent,
						"Choose browser"));

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode,
			Intent intentResult) {
		super.onActivityResult(requestCode, responseCode, intentResult);
	}

	/**
	 * activity is set only when the context is an Activity; the listeners and lifecycle methods
	 * below all use it.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);
		
		if (context instanceof Activity){
			activity=(Activity) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      logTag = this.getClass().getName();

		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		// Registered with the view and unregistered in onDestroyView, which also nulls loginReceiver
		// so it is never unregistered twice.
		IntentFilter intentFilter = new IntentFilter();
		
		intentFilter.addAction("com.calribex.whisperings.CHECKLOGIN_INTENT");
    	
		// A fresh receiver is made for each view, so onDestroyView unregisters the one registered
		// here.
		loginReceiver = new LoginResultReceiver();
    	
		// From API 33, runtime receivers must say whether they are exported; RECEIVER_NOT_EXPORTED
		// accepts only this app's broadcasts, while older releases take no flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			activity.registerReceiver(loginReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			activity.registerReceiver(loginReceiver, intentFilter);
		}

		// These watchers read secondRadio and thirdRadio, which are assigned further down. This
		// order works because the watchers fire only on text changes, and the first change comes
		// from onResume after this method returns.
		bindUsernameField(v);

		bindPasswordField(v);

		bindOptionCheckBox(v);

		// All three radios route clicks to onRadioChecked, which keeps a single selection by
		// unchecking the other two.
		defaultRadio = (RadioButton)v.findViewById(R.id.default_radio);
		defaultRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRadioChecked(v);
			}
		});

		secondRadio = (RadioButton)v.findViewById(R.id.second_radio);
		secondRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRadioChecked(v);
			}
		});

		thirdRadio = (RadioButton)v.findViewById(R.id.third_radio);
		thirdRadio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRadioChecked(v);
			}
		});

		loginButton = (Button) v.findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLogin();
			}
		});

		infoButton = (Button) v.findViewById(R.id.info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent(activity
						.getApplicationContext(), InfoActivity.class);
				
				startActivity(i);
			}
		});

		accentButton = (Button) v.findViewById(R.id.signup_button);

		bindSecondOptionCheckBox(v);

		bindSignUpButton(v);

		bindTogglePasswordButton(v);

		bindClearButton(v);
		
		return v;
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	}


	

	/**
	 * AddFavorites carries the KEY_USE_PURESTREAM_CUSTOM preference, which is false when unset;
	 * setPackage keeps the broadcast inside this app.
	 */
	@Override
	public void onPause() {
		Log.e("SettingsTableFragment", "OnPause");

		super.onPause();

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
	}

	@Override
	public void onDestroyView() {
		if (loginReceiver != null) {
			activity.unregisterReceiver(loginReceiver);
        	loginReceiver = null;
		}
		// loginDialog is static, so it is dismissed and cleared here to keep the wait dialog from
		// outliving the view.
		dismissLoginDialog();
		super.onDestroyView();
	}

	/**
	 * Restores every widget from AccountPrefs. setText fires the watchers, but they save nothing
	 * because the text matches what is stored. setChecked does not fire the click listeners, so
	 * checkboxes and radios load without being written back.
	 */
	@Override
	public void onResume() {
		Log.e(logTag,"onResume()");
		
		usernameField.setText(AccountPrefs.getUsername(activity.getApplicationContext()));

		passwordField.setText(AccountPrefs.getPassword(activity.getApplicationContext()));

		optionCheckBox.setChecked(AccountPrefs.isOptionEnabled(activity.getApplicationContext()));

		defaultRadio.setChecked(AccountPrefs.isDefaultRadioChecked(activity.getApplicationContext()));
		secondRadio.setChecked(AccountPrefs.isSecondRadioChecked(activity.getApplicationContext()));
		thirdRadio.setChecked(AccountPrefs.isThirdRadioChecked(activity.getApplicationContext()));

		secondOptionCheckBox.setChecked(AccountPrefs.isSecondOptionEnabled(activity.getApplicationContext()));
		
		// Cleared after the restore, so only edits made from here on mark playback stopped.
		PlayerState.stopped = false;

		// get the current value of the show warning preference

		boolean showWarning = AccountPrefs.getShowWarning(activity);

		// Shown on every resume until the user taps Do not show again, which stores false through
		// setShowWarning.
		if (showWarning)
		{
		
			AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);

			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
								
					public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
	
			});

			builder.setNegativeButton("Do not show again",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								AccountPrefs.setShowWarning(activity, false);

								dialog.dismiss();
							}

					});
					
					builder.setTitle("");
					builder.setMessage("After you have finished making changes (or not) in the Settings tab, just tap the Now Playing tab (the music notes icon on the bottom of the screen) to return to the main screen to restart the stream with any new changes you made applied.");


					AlertDialog dialog = builder.create();

					dialog.show();				

			}

			
			
			// Sends the same favorites-tab broadcast as onPause, so the host reflects the current
			// preference after a resume.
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

			
		// Highlight part of the sign-up button text
		SpannableString string = new SpannableString(accentButton.getText());
		// Colours characters 12 through 30, since the end index 31 is exclusive. The button text
		// must be at least 31 characters long, or setSpan throws IndexOutOfBoundsException.
		string.setSpan(new ForegroundColorSpan(Color.parseColor("#FCD20F")), 12, 31, 0);
		accentButton.setText(string);

		super.onResume();
	}

	/**
	 * Acts as a manual radio group: the clicked button's state is saved, and the other two are
	 * unchecked in both the UI and prefs. Only a check sets the stop flag. StreamCache.currentSong
	 * is cleared on every click, even on the button already selected.
	 */
	public void onRadioChecked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {

		// A user click never unchecks a RadioButton, so checked is true for clicks; the false path
		// applies only when this method is called some other way.
		case R.id.default_radio:
			if (checked) {
				PlayerState.stopped = true;
			}
			AccountPrefs.setDefaultRadioChecked(activity
					.getApplicationContext(), checked);
			StreamCache.currentSong = null;
			thirdRadio.setChecked(false);
			AccountPrefs.setThirdRadioChecked(activity.getApplicationContext(),
					false);
			secondRadio.setChecked(false);
			AccountPrefs.setSecondRadioChecked(activity.getApplicationContext(),
					false);
			break;
		case R.id.second_radio:
			if (checked) {
				PlayerState.stopped = true;
			}
			AccountPrefs.setSecondRadioChecked(activity.getApplicationContext(),
					checked);
			StreamCache.currentSong = null;
			thirdRadio.setChecked(false);
			AccountPrefs.setThirdRadioChecked(activity.getApplicationContext(),
					false);
			defaultRadio.setChecked(false);
			AccountPrefs.setDefaultRadioChecked(activity.getApplicationContext(),
					false);
			break;
		case R.id.third_radio:
			if (checked) {
				PlayerState.stopped = true;
			}
			AccountPrefs.setThirdRadioChecked(activity.getApplicationContext(),
					checked);
			StreamCache.currentSong = null;
			secondRadio.setChecked(false);
			AccountPrefs.setSecondRadioChecked(activity.getApplicationContext(),
					false);
			defaultRadio.setChecked(false);
			AccountPrefs.setDefaultRadioChecked(activity.getApplicationContext(),
					false);
			break;
		}
	}


} // class
