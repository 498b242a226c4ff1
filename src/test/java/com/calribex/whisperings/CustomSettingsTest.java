/*
 * Checks the custom-settings screen under Robolectric. Its three check boxes act as two groups:
 * the exclusive box clears the primary and secondary boxes, and ticking either of those clears the
 * exclusive one. The ticks also survive the activity being destroyed and built again. The second
 * test follows the whole path from the main screen's wishlist button into the settings activity
 * and back. It pauses and resumes MainActivity by reflection, so that returning to it reloads the
 * playlist from the stubbed server. assertBoxes turns the three boxes into one short string, so
 * each step is checked with a single comparison.
 */
package com.calribex.whisperings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Stubs;

public class CustomSettingsTest extends AppTestBase {
	private static final String EMAIL = "cara@example.com";

	/** media3 keeps every unreleased session process-wide; the app's own pause releases this test's one. */
	/** "PSE" for primary, secondary, exclusive; "-" where a box is clear. */
	private static void assertBoxes(String expected, Activity settings) {
		// The order of ids matches the letters of "PSE": box i shows as "PSE".charAt(i) when
		// ticked. For example, only the secondary box ticked gives "-S-".
		int[] ids = {R.id.setting_primary_option, R.id.setting_secondary_option, R.id.setting_exclusive_option};
		String shown = "";
		for (int i = 0; i < ids.length; i++) {
			// Both branches of the conditional are chars, so one character is appended for each
			// box.
			shown += ((CheckBox) settings.findViewById(ids[i])).isChecked() ? "PSE".charAt(i) : '-';
		}
		assertEquals(expected, shown);
	}

	private static void click(Activity settings, int id) {
		settings.findViewById(id).performClick();
	}

	/** As the OS does while another activity covers MainActivity and then closes. */
	private void mainCovered(boolean covered) {
		if (covered) {
			// Pause comes before stop, the order the framework uses when an activity is covered.
			// These Activity methods are not public, so they are reached by reflection and given
			// the boolean and reason-string arguments they take.
			ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
			ReflectionHelpers.callInstanceMethod(Activity.class, main, "performStop",
					ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "covered"));
		} else {
			// Restart comes before resume, which mirrors the return path. The second test relies
			// on this resume to reload the playlist.
			ReflectionHelpers.callInstanceMethod(Activity.class, main, "performRestart",
					ClassParameter.from(boolean.class, true));
			ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
					ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
		}
	}

	@Test
	public void eachGroupClearsTheOtherAndTheBoxesStaySaved() {
		// setup() runs create, start and resume, so the boxes show the saved state as soon as it
		// returns.
		ActivityController<CustomSettingsActivity> c = Robolectric.buildActivity(CustomSettingsActivity.class).setup();
		click(c.get(), R.id.setting_exclusive_option);
		click(c.get(), R.id.setting_secondary_option);
		assertBoxes("-S-", c.get());
		// The activity is destroyed and a fresh one is built, which proves the ticks are stored
		// outside the instance and not only held in its views.
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(CustomSettingsActivity.class).setup();
		assertBoxes("-S-", c.get());
		click(c.get(), R.id.setting_primary_option);
		assertBoxes("PS-", c.get());
		// Clicking primary a second time unticks it, which leaves "-S-". The exclusive click that
		// follows then clears secondary.
		click(c.get(), R.id.setting_primary_option);
		click(c.get(), R.id.setting_exclusive_option);
		assertBoxes("--E", c.get());
		click(c.get(), R.id.setting_primary_option);
		assertBoxes("P--", c.get());
		c.pause().stop().destroy();
		assertBoxes("P--", Robolectric.buildActivity(CustomSettingsActivity.class).setup().get());
	}

	@Test
	public void wishlistButtonOpensCustomSettingsWhoseChoiceReloadsThePlaylist() {
		Stubs.registerAccount(EMAIL, "pw", "custom");
		launchApp();
		// The third radio signs in a custom account. The test then expects the wishlist button to
		// be visible once a song has played.
		signIn(EMAIL, "pw", R.id.third_radio);
		main.findViewById(R.id.play_button).performClick();
		waitFor(() -> Stubs.plays(EMAIL).size() == 1, 20000);
		View wishlist = main.findViewById(R.id.wishlist_button);
		assertEquals(View.VISIBLE, wishlist.getVisibility());

		wishlist.performClick();
		// Under Robolectric the click only records the intent, so the test builds the settings
		// activity itself from that intent.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomSettingsActivity.class.getName(), open.getComponent().getClassName());
		// MainActivity is marked as covered before the settings activity runs, as the OS would do.
		mainCovered(true);
		ActivityController<CustomSettingsActivity> first = Robolectric.buildActivity(CustomSettingsActivity.class, open).setup();
		assertBoxes("---", first.get());
		click(first.get(), R.id.setting_primary_option);
		click(first.get(), R.id.setting_secondary_option);
		assertBoxes("PS-", first.get());
		click(first.get(), R.id.setting_exclusive_option);
		assertBoxes("--E", first.get());
		first.pause().stop().destroy();

		// A second activity is built from the same intent, and it must show the exclusive tick
		// saved by the first.
		ActivityController<CustomSettingsActivity> again = Robolectric.buildActivity(CustomSettingsActivity.class, open).setup();
		assertBoxes("--E", again.get());
		again.pause();
		// The play count is taken before MainActivity resumes, so the play that the reload
		// triggers is the one at index before.
		int before = Stubs.plays(EMAIL).size();
		// MainActivity resumes before the settings activity stops, which is the order used when
		// the top activity closes.
		mainCovered(false);
		again.stop().destroy();

		// back on Now Playing the playlist reloads: exclusive alone asks for the second category only
		waitFor(() -> Stubs.plays(EMAIL).size() > before, 20000);
		assertEquals("2104", Stubs.plays(EMAIL).get(before));
		waitFor(() -> ((TextView) main.findViewById(R.id.artist_text_view)).getText().toString().equals("Slow Orchard"), 5000);
	}
}
