/*
 * Exercises the settings tab: the warning shown on entry, the username and password fields, the
 * account-type radios and option boxes, and the tab's buttons. One test checks that the entries
 * survive leaving and coming back, and that leaving reveals the add-favourites item. One checks
 * each button's behaviour. One runs the login check against Stubs with a right and a wrong
 * password. checks turns a row of compound buttons into a string of 0s and 1s.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Stubs;

public class SettingsTest extends AppTestBase {

	/** What is typed and ticked is kept, the warning can be silenced, and leaving shows the favourites tab. */
	@Test
	public void theAccountAndOptionsTypedAreKeptAndLeavingShowsTheFavoritesTab() {
		launchApp();
		selectTab(R.id.nav_settings);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(warning).getMessage().toString().startsWith("After you have finished making changes"));
		// The negative button answers the entry warning, and the later visit expects no warning to
		// appear.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		field(R.id.username_field).setText("dan@example.com");
		field(R.id.password_field).setText("secret");
		main.findViewById(R.id.third_radio).performClick();
		main.findViewById(R.id.option_checkbox).performClick();
		main.findViewById(R.id.check_box).performClick();

		// After these entries, leaving settings shows the add-favourites item in the navigation
		// bar and keeps the remove item gone.
		selectTab(R.id.nav_sleep_timer);
		View nav = main.findViewById(R.id.navigation);
		assertEquals(View.VISIBLE, nav.findViewById(R.id.nav_add_favorites).getVisibility());
		assertEquals(View.GONE, nav.findViewById(R.id.nav_remove_favorites).getVisibility());

		// Recorded dialogs are cleared, so a null afterwards proves that no new warning was shown.
		ShadowAlertDialog.reset();
		selectTab(R.id.nav_settings);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("dan@example.com", field(R.id.username_field).getText().toString());
		assertEquals("secret", field(R.id.password_field).getText().toString());
		// "001" means default, second and third radio in that order, with only the third checked.
		assertEquals("001", checks(R.id.default_radio, R.id.second_radio, R.id.third_radio));
		assertEquals("11", checks(R.id.option_checkbox, R.id.check_box));
	}

	/** Show/Hide, the exclusive radios, Clear after confirming, and Sign up's browser chooser. */
	@Test
	public void theTabsButtonsFollowTheirRules() {
		launchApp();
		openSettings();
		field(R.id.password_field).setText("secret");
		Button toggle = main.findViewById(R.id.toggle_password_button);
		toggle.performClick();
		assertEquals("Hide", toggle.getText().toString());
		// Show changes the field's input type to the visible-password variation, and Hide restores
		// the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, field(R.id.password_field).getInputType());
		toggle.performClick();
		assertEquals("Show", toggle.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(R.id.password_field).getInputType());

		main.findViewById(R.id.third_radio).performClick();
		assertEquals("001", checks(R.id.default_radio, R.id.second_radio, R.id.third_radio));
		main.findViewById(R.id.second_radio).performClick();
		assertEquals("010", checks(R.id.default_radio, R.id.second_radio, R.id.third_radio));

		field(R.id.username_field).setText("dan@example.com");
		// Clear asks first. Confirming empties both fields and sets the radios back to the
		// default, "100".
		main.findViewById(R.id.clear_button).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear username and password fields?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals("", field(R.id.username_field).getText().toString() + field(R.id.password_field).getText());
		assertEquals("100", checks(R.id.default_radio, R.id.second_radio, R.id.third_radio));

		main.findViewById(R.id.signup_button).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The sign-up link opens through a chooser, and the URL is carried by the wrapped intent.
		assertEquals("http://www.music-service.example/account/signup.htm",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void checkLoginSaysSuccessForARegisteredAccountAndErrorOtherwise() {
		Stubs.registerAccount("eve@example.com", "right", "purestream");
		launchApp();
		openSettings();
		field(R.id.username_field).setText("eve@example.com");
		field(R.id.password_field).setText("right");
		assertEquals("SUCCESS!", loginCheckTitle());
		field(R.id.password_field).setText("wrong");
		assertEquals("ERROR!", loginCheckTitle());
		// the app left and resumed without its views being rebuilt
		mainController.pause().resume();
		// After the pause and resume, the login button must still run a check and show the error.
		assertEquals("ERROR!", loginCheckTitle());
	}

	private String loginCheckTitle() {
		// Each check shows a wait dialog and then a result dialog titled SUCCESS! or ERROR!.
		main.findViewById(R.id.login_button).performClick();
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Checking login.  Please wait...", shadowOf(wait).getMessage().toString());
		// Polls until the latest dialog is no longer the wait dialog, and returns that new dialog.
		AlertDialog result = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != wait
				? ShadowAlertDialog.getLatestAlertDialog() : null, 10000);
		assertFalse(wait.isShowing());
		String title = shadowOf(result).getTitle().toString();
		// The result is dismissed so that the next check starts with no dialog open.
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return title;
	}

	private void openSettings() {
		selectTab(R.id.nav_settings);
		// The entry warning is accepted so that the tab's views can be used.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private EditText field(int id) {
		return main.findViewById(id);
	}

	private String checks(int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			// Appends 1 for a checked button and 0 otherwise, in argument order.
			b.append(((CompoundButton) main.findViewById(id)).isChecked() ? 1 : 0);
		}
		return b.toString();
	}
}
