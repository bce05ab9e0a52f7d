/*
 * Shows the settings screen loaded from the configscreen XML and wires two behaviours into it.
 * Tapping the networks entry opens NetworkListActivity. The notificationOption list shows its
 * selected entry as its summary. While its value is "always", the notificationPersistent checkbox
 * is forced on and greyed out. setCallback applies this rule once for the stored value and again
 * on each change.
 */
package com.dordador.autoproxy;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

public class PrefActivity extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configscreen);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setCallback();
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:                	
        	onBackPressed();
            return true;
        default:
            return super.onMenuItemSelected(featureId, item);
        }
    }
	
	private void setCallback () {
		PreferenceScreen viewNetworks = (PreferenceScreen) findPreference("networks");
		viewNetworks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent i = new Intent(getApplicationContext(), NetworkListActivity.class);
				startActivity(i);
				return true;
			}
		});
		
		ListPreference notificationOption = (ListPreference) findPreference("notificationOption");
		// The summary must be set here too, because the change listener runs only when the value
		// changes.
		notificationOption.setSummary(notificationOption.getEntry());
	    notificationOption.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final ListPreference listpref = (ListPreference) preference;
			    final CharSequence[] entries = listpref.getEntries();
			    // newValue is the chosen entry value; its index i in the values list picks the
			    // matching display text entries[i].
			    final CharSequence newEntry = entries[listpref.findIndexOfValue((String) newValue)];

			    preference.setSummary(newEntry);
			    
			    CheckBoxPreference notificationPersistent = (CheckBoxPreference) findPreference("notificationPersistent");
			    if (((String) newValue).equals("always")) {
			    	notificationPersistent.setChecked(true);
			    	notificationPersistent.setEnabled(false);
			    } else {
			    	notificationPersistent.setEnabled(true);
			    }
				
				// Returning true lets the new value be stored.
				return true;
			}
		});
	    // Same rule as in the listener, applied to the saved value so the checkbox state is right
	    // when the screen opens; choosing another value re-enables the box but leaves it checked.
	    CheckBoxPreference notificationPersistent = (CheckBoxPreference) findPreference("notificationPersistent");
	    if (notificationOption.getValue().equals("always")) {
	    	notificationPersistent.setChecked(true);
	    	notificationPersistent.setEnabled(false);
	    } else {
	    	notificationPersistent.setEnabled(true);
	    }
	}
}
