/*
 * Opens PrefActivity and calls the notification option's change listener directly. Choosing always
 * shows the Always summary and forces the persistent checkbox on and disabled; choosing never
 * enables it again. Clicking the networks preference must start NetworkListActivity.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
	@Test
	public void alwaysLocksThePersistentNotificationAndNetworksOpensTheList() {
		PrefActivity activity = Robolectric.buildActivity(PrefActivity.class).setup().get();
		ListPreference option = (ListPreference) activity.findPreference("notificationOption");
		CheckBoxPreference persistent = (CheckBoxPreference) activity.findPreference("notificationPersistent");
		// With no stored choice, the summary reads When connected.
		assertEquals("When connected", option.getSummary());

		assertTrue(option.getOnPreferenceChangeListener().onPreferenceChange(option, "always"));
		assertEquals("Always", option.getSummary());
		assertTrue(persistent.isChecked());
		assertFalse(persistent.isEnabled());

		assertTrue(option.getOnPreferenceChangeListener().onPreferenceChange(option, "never"));
		// After never, only the enabled state is asserted; whether the box stays checked is left
		// open.
		assertTrue(persistent.isEnabled());

		Preference networks = activity.findPreference("networks");
		networks.getOnPreferenceClickListener().onPreferenceClick(networks);
		assertEquals(NetworkListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
