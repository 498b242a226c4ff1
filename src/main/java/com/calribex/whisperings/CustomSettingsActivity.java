/*
 * Keeps three account options in step with AccountPrefs: onCreate inflates the layout and wires
 * one click listener per box, then onResume copies the stored values back into the boxes. Each
 * listener writes its own box's value. When a box is turned on, its listener first unticks and
 * stores false for any box it conflicts with, so this screen never saves the exclusive option
 * alongside either of the other two.
 */
package com.calribex.whisperings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import common.AccountPrefs;

/**
 * Settings screen with three checkboxes. The exclusive option cannot be on together with the
 * primary or secondary option. Every click writes straight to AccountPrefs and sets
 * PlayerState.reloadRequired.
 */
public class CustomSettingsActivity extends Activity
{
	private CheckBox primaryOption = null;
	private CheckBox secondaryOption = null;

	private CheckBox exclusiveOption = null;

	/**
	 * Must run after setContentView, because findViewById only searches the inflated layout and a
	 * view not found would leave a null field. The primary and secondary listeners refer to
	 * exclusiveOption before it is assigned further down. That works because clicks can only
	 * arrive after this method has returned.
	 */
	private void bindCheckBoxes()
	{
	    primaryOption = (CheckBox)findViewById(R.id.setting_primary_option);
	    primaryOption.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				PlayerState.reloadRequired = true;
	            CheckBox cb = (CheckBox) v;
	        	if(cb.isChecked())
	        	{
	        		exclusiveOption.setChecked(false);
	        		AccountPrefs.setExclusiveOption(getApplicationContext(), false);
	        	}
	        	// Stores the box's state after the click, so unticking primary saves false and
	        	// leaves the exclusive option as it was.
	        	AccountPrefs.setPrimaryOption(getApplicationContext(), cb.isChecked());
	        }
	    });

	    secondaryOption = (CheckBox)findViewById(R.id.setting_secondary_option);
	    secondaryOption.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				PlayerState.reloadRequired = true;
	            CheckBox cb = (CheckBox) v;
	        	if(cb.isChecked())
	        	{
	        		exclusiveOption.setChecked(false);
	        		AccountPrefs.setExclusiveOption(getApplicationContext(), false);
	        	}
	        	AccountPrefs.setSecondaryOption(getApplicationContext(), cb.isChecked());
	        }
	    });

	    exclusiveOption = (CheckBox)findViewById(R.id.setting_exclusive_option);
	    exclusiveOption.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				PlayerState.reloadRequired = true;
	            CheckBox cb = (CheckBox) v;
	        	if(cb.isChecked())
	        	{
	        		secondaryOption.setChecked(false);
	        		primaryOption.setChecked(false);
	        		AccountPrefs.setSecondaryOption(getApplicationContext(), false);
	        		AccountPrefs.setPrimaryOption(getApplicationContext(), false);
	        	}
	        	AccountPrefs.setExclusiveOption(getApplicationContext(), cb.isChecked());
	        }
	    });

	}

	@Override	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);
        
        bindCheckBoxes();
	}
	
	protected void onResume()
	{
        // Reloaded from prefs on every resume. setChecked does not fire the click listeners, so
        // this does not set reloadRequired.
        primaryOption.setChecked(AccountPrefs.isPrimaryOption(getApplicationContext()));
        secondaryOption.setChecked(AccountPrefs.isSecondaryOption(getApplicationContext()));
        exclusiveOption.setChecked(AccountPrefs.isExclusiveOption(getApplicationContext()));
        
        super.onResume();
	}
}
