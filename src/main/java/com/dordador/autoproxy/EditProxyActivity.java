/*
 * Edits one stored proxy on a preference screen. onCreate picks the row id from the intent, the
 * saved state or a new blank row, loads it, and fillData fills the fields and attaches one change
 * listener per field. Each listener passes its value to a setter on the Proxy object and refreshes
 * that field's summary. Leaving through the back key or the action bar runs isProxyIncomplete,
 * which sets m_errorCode; getErrorMessage turns that code into the text of a confirm dialog, so
 * the check must run before the message is built.
 */
package com.dordador.autoproxy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

public class EditProxyActivity extends SherlockPreferenceActivity {
	private final String TAG = "tproxy-EP";
	/**
	 * Boxed id of the edited row; onSaveInstanceState stores it so that a recreated editor reuses
	 * the row.
	 */
	private Long proxyId;
	private Proxy m_proxy;
	/**
	 * Set only by isProxyIncomplete and read by the back dialog; it is meaningful only right after
	 * that call.
	 */
	private int m_errorCode;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.edit_options, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Opens the rules list for this proxy's row id.
		case R.id.advancedSettingsButton:
			Intent i = new Intent(getApplicationContext(),
					RulesListActivity.class);
			i.putExtra("_id", m_proxy.getRowId());
			startActivity(i);
			return true;
		// The action bar's up arrow goes through the same validation as the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.v(TAG, "EditProxyActivity onCreate");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.editproxy);
		setTitle(R.string.title_editProxy);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Without extras, a blank row is created first (empty host, port 0, type http) so that
		// edits have a row to write to. That row fails the check with code 1, so it is deleted if
		// the user confirms leaving. A recreated editor (the phone turned) goes on with its row.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// An intent with extras but no "_id" gives -1.
			proxyId = extras.getLong("_id", -1);
		} else if (savedInstanceState != null) {
			proxyId = savedInstanceState.getLong("_id");
		} else {
			proxyId = Proxy.createProxy(getContentResolver(), "", 0, "http", "",
					"");
		}

		m_proxy = Proxy.findById(getContentResolver(), proxyId);
		fillData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", proxyId);
	}

	@Override
	protected void onStart() {
		android.util.Log.v(TAG, "EditProxyActivity onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		android.util.Log.v(TAG, "EditProxyActivity onStop");
		super.onStop();
	}

	private void fillData() {
		EditTextPreference proxyHostPref = (EditTextPreference) findPreference("proxyHost");
		EditTextPreference proxyPortPref = (EditTextPreference) findPreference("proxyPort");
		ListPreference proxyTypePref = (ListPreference) findPreference("proxyType");
		CheckBoxPreference authEnabledPref = (CheckBoxPreference) findPreference("isAuthEnabled");
		EditTextPreference proxyUserPref = (EditTextPreference) findPreference("username");
		EditTextPreference proxyPassPref = (EditTextPreference) findPreference("password");

		proxyHostPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object value) {
						// An empty host falls back to the default summary text.
						String newHost = (String) value;
						if (m_proxy != null) {
							m_proxy.setHost(newHost);
						}
						if (!newHost.equals("")) {
							pref.setSummary(newHost);
						} else {
							pref.setSummary(R.string.editproxy_host_summary);
						}
						return true;
					}
				});

		proxyPortPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object value) {
						// An empty port is stored as 0, which isProxyIncomplete treats as a
						// missing port for every type except pac.
						String newPort = (String) value;
						if (m_proxy != null)
							if (newPort.equals(""))
								m_proxy.setPort(0);
							else
								m_proxy.setPort(Integer.valueOf(newPort));
						if (!newPort.equals("")) {
							pref.setSummary(newPort);
						} else {
							pref.setSummary(R.string.editproxy_port_summary);
						}
						return true;
					}
				});

		proxyTypePref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object value) {
						String type = (String) value;
						if (m_proxy != null) {
							m_proxy.changeType(type);
						}
						// The summary shows the list's display entry for the chosen value, not the
						// raw value.
						if (!type.equals("")) {
							ListPreference listpref = (ListPreference) pref;
							CharSequence entry = listpref.getEntries()[listpref
									.findIndexOfValue(type)];
							pref.setSummary(entry);
							Preference portPref = findPreference("proxyPort");
							// A pac proxy needs no port, so the field is greyed out; the port
							// check in isProxyIncomplete also skips pac.
							if (type.equals("pac")) {
								portPref.setEnabled(false);
							} else {
								portPref.setEnabled(true);
							}
						} else
							pref.setSummary(R.string.editproxy_type_summary);
						return true;
					}
				});

		authEnabledPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object value) {
						// Only the stored flag changes; the username and password summaries are
						// not updated here.
						boolean auth = (Boolean) value;
						if (m_proxy != null) {
							m_proxy.setAuth(auth);
						}
						return true;
					}
				});

		proxyUserPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object value) {
						String username = (String) value;
						if (m_proxy != null) {
							m_proxy.setUsername(username);
						}
						// The username summary is set on every change, even when auth is off.
						pref.setSummary(username);
						return true;
					}
				});

		proxyPassPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference pref,
							Object value) {
						// The password is stored but never shown in its summary.
						String password = (String) value;
						if (m_proxy != null) {
							m_proxy.setPassword(password);
						}
						return true;
					}
				});

		// The fields always show the stored values, not those another proxy left in them. For an
		// incomplete proxy only the default summaries are shown.
		proxyHostPref.setText(m_proxy.getHost());
		// A new blank row shows "0" in the port field.
		proxyPortPref.setText(String.valueOf(m_proxy.getPort()));
		proxyTypePref.setValue(m_proxy.getType());
		authEnabledPref.setChecked(m_proxy.getAuth());
		proxyUserPref.setText(m_proxy.getUsername());
		proxyPassPref.setText(m_proxy.getPassword());
		// Besides choosing the summaries, this call also sets m_errorCode.
		if (isProxyIncomplete()) {
			proxyHostPref.setSummary(R.string.editproxy_host_summary);
			proxyPortPref.setSummary(R.string.editproxy_port_summary);
			proxyTypePref.setSummary(proxyTypePref.getEntry());
			proxyUserPref.setSummary(R.string.editproxy_username_summary);
			proxyPassPref.setSummary(R.string.editproxy_password_summary);
		} else {
			proxyHostPref.setSummary(m_proxy.getHost());

			proxyPortPref.setSummary(String.valueOf(m_proxy.getPort()));

			if (m_proxy.getType().equals("pac")) {
				proxyPortPref.setEnabled(false);
			} else {
				proxyPortPref.setEnabled(true);
			}

			proxyTypePref.setSummary(proxyTypePref.getEntry());

			// Username and password are shown in the summaries only when auth is on. The password
			// summary is masked.
			if (m_proxy.getAuth()) {
				proxyUserPref.setSummary(m_proxy.getUsername());
				proxyPassPref.setSummary("*****");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the key and hands it to onBackPressed, so the activity does not finish before
		// validation runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Cancel closes the dialog and keeps the editor open; Continue always finishes.
		if (isProxyIncomplete()) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.editproxy_confirmcontinue)
					.setMessage(getErrorMessage(m_errorCode))
					.setPositiveButton(R.string.button_continue,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Any proxy that fails with code 1 is deleted, an existing one
									// with a cleared host as well as a new blank row. Other codes
									// keep the row.
									if (m_errorCode == 1) {
										Proxy.deleteById(getContentResolver(),
												proxyId);
									}
									finish();
								}

							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		} else
			finish();
	}

	private boolean isProxyIncomplete() {
		if (m_proxy.getHost().equals("")
				|| (!m_proxy.getType().equals("pac") && m_proxy.getPort() <= 0)) {
			m_errorCode = 1;
		} else {
			if (m_proxy.getType().equals("pac")) {
				String host = m_proxy.getHost();
				if ((host.lastIndexOf("/") == -1)
						|| (!host.substring(host.lastIndexOf("/")).contains(
								"."))) {
					m_errorCode = 4;
					return true;
				}
			}
			// An ntlm proxy with both credentials set returns right away, so the generic
			// credential check below never runs for it.
			if (m_proxy.getType().equals("ntlm")) {
				if (!m_proxy.getAuth()) {
					m_errorCode = 2;
					return true;
				} else {
					// Missing credentials are reported by the generic auth check below
					if (!m_proxy.getUsername().equals("")
							&& !m_proxy.getPassword().equals("")) {
						// The ntlm username must contain "@", or the check fails with code 3.
						if (!m_proxy.getUsername().contains("@")) {
							m_errorCode = 3;
							return true;
						} else {
							return false;
						}
					}
				}
			}
			// With auth on, an empty username or password fails with code 0.
			if (m_proxy.getAuth()) {
				if (m_proxy.getUsername().equals("")
						|| m_proxy.getPassword().equals("")) {
					m_errorCode = 0;
					return true;
				} else
					return false;
			}
			return false;
		}
		// Reached only through the code 1 branch.
		return true;
	}

	/**
	 * Appends the "will not be saved" line to each known code; an unknown code returns an empty
	 * string without that line.
	 */
	public String getErrorMessage(int errorCode) {
		String errorMessage = "";
		switch (errorCode) {
		case 0:
			errorMessage = getString(R.string.editproxy_error_nouserorpassword);
			break;
		case 1:
			errorMessage = getString(R.string.editproxy_error_nohostorport);
			break;
		case 2:
			errorMessage = getString(R.string.editproxy_error_ntlmneedsauth);
			break;
		case 3:
			errorMessage = getString(R.string.editproxy_error_ntlmincorrectuserformat);
			break;
		case 4:
			errorMessage = getString(R.string.editproxy_error_pacincorrecthostformat);
			break;
		default:
			return errorMessage;
		}

		errorMessage += "\n"
				+ getString(R.string.editproxy_error_willnotbesaved);
		return errorMessage;
	}
}
