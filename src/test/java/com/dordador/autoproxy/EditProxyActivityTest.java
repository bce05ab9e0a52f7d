/*
 * Exercises EditProxyActivity along the paths the app itself uses: it is opened from
 * ProxyListActivity's add item or with a row id in the intent, and preferences are changed by
 * calling their change listeners directly. The provider's proxy table is read back to check each
 * write. A proxy row already exists as soon as the editor opens. Leaving an incomplete proxy shows
 * a dialog, and confirming it either drops the row or keeps it, depending on what is missing.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditProxyActivityTest {
	/**
	 * The editor writes through the same Robolectric application, so this resolver sees its rows
	 * at once.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/** Opens the editor as ProxyListActivity's add item does. */
	private ActivityController<EditProxyActivity> add() {
		// The list is launched so the editor gets the intent the add item really built, not one
		// written here.
		ProxyListActivity list = AppHost.launch();
		AppHost.clickMenuItem(list, com.dordador.autoproxy_lite.R.id.addProxyButton);
		return Robolectric.buildActivity(EditProxyActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/** What the preference does when the user closes its dialog with a new value. */
	private static void edit(EditProxyActivity editor, String key, Object value) {
		Preference pref = editor.findPreference(key);
		// Calling the listener skips the dialog. The assertion requires the editor to accept the
		// value, since a false return would leave the preference unchanged.
		assertTrue(pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value));
	}

	/**
	 * Sets every field of a complete proxy with authentication; the type is a parameter because it
	 * decides what leaving the editor does.
	 */
	private static void fill(EditProxyActivity editor, String type) {
		edit(editor, "proxyHost", "proxy.example");
		edit(editor, "proxyPort", "3128");
		edit(editor, "proxyType", type);
		edit(editor, "isAuthEnabled", true);
		edit(editor, "username", "bob");
		edit(editor, "password", "secret");
	}

	private long onlyProxyId() {
		// Every proxy row is queried, and the count must be one. In
		// leavingAnIncompleteProxyAsksFirst the first row is deleted before the second add, which
		// keeps the count at one.
		Cursor c = cr.query(Provider.PROXY_URI, new String[] { "_id" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private String leave(EditProxyActivity editor) {
		// Back on an incomplete proxy opens an alert instead of finishing; its message is read
		// before the positive button dismisses it.
		editor.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs whatever the click posted before the caller inspects the row.
		AppHost.idle();
		return message;
	}

	@Test
	public void addedProxyIsStoredAsItIsEdited() {
		ActivityController<EditProxyActivity> controller = add();
		long id = onlyProxyId();
		edit(controller.get(), "proxyHost", "proxy.example");

		// Turning the phone recreates the editor, which goes on with the same row.
		EditProxyActivity editor = controller.recreate().get();
		// The same id after recreation shows that the new editor inserted no second row.
		assertEquals(id, onlyProxyId());
		assertEquals("proxy.example", ((EditTextPreference) editor.findPreference("proxyHost")).getText());
		fill(editor, "socks");

		Proxy stored = Proxy.findById(cr, id);
		assertEquals("proxy.example", stored.getHost());
		assertEquals(3128, stored.getPort());
		assertEquals("socks", stored.getType());
		assertTrue(stored.getAuth());
		assertEquals("bob", stored.getUsername());
		assertEquals("secret", stored.getPassword());
		// The name is derived as host:port, so proxy.example and 3128 give proxy.example:3128.
		assertEquals("proxy.example:3128", stored.getName());
		assertEquals("SOCKS", editor.findPreference("proxyType").getSummary());
		// A socks proxy gets one forward-port rule holding -1; switching to http below replaces it
		// with three fixed ports.
		assertEquals("[-1]", forwardedPorts(stored).toString());

		edit(editor, "proxyType", "http");
		assertEquals("[80, 443, 5228]", forwardedPorts(Proxy.findById(cr, id)).toString());
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
	}

	/**
	 * Keeps only forward-port rules and sorts their ports, so the string comparison does not
	 * depend on the order of the rules.
	 */
	private static java.util.List<Integer> forwardedPorts(Proxy proxy) {
		java.util.List<Integer> ports = new java.util.ArrayList<Integer>();
		for (Rule rule : proxy.getRules())
			if (rule.get_type() == Rule.Type.forwardPort)
				ports.add(rule.get_forwarded_port());
		java.util.Collections.sort(ports);
		return ports;
	}

	@Test
	public void leavingAnIncompleteProxyAsksFirst() {
		EditProxyActivity editor = add().get();
		long id = onlyProxyId();
		// With nothing filled in, the message is error 1, and confirming deletes the blank row.
		assertEquals(editor.getErrorMessage(1), leave(editor));
		assertEquals(null, Proxy.findById(cr, id));
		assertTrue(editor.isFinishing());

		editor = add().get();
		id = onlyProxyId();
		fill(editor, "ntlm");
		// With every field filled for ntlm, the message is error 3, and the row survives the
		// confirmation.
		assertEquals(editor.getErrorMessage(3), leave(editor));
		assertNotNull(Proxy.findById(cr, id));
	}

	@Test
	public void editingShowsTheStoredValues() {
		// storeProxy writes the row field by field as the editor does, so the editor reads a row
		// built the same way.
		Proxy proxy = AppHost.storeProxy("proxy.example", 3128, "http");
		proxy.setAuth(true);
		proxy.setUsername("bob");
		proxy.setPassword("secret");

		EditProxyActivity editor = open(proxy);

		assertEquals("proxy.example", ((EditTextPreference) editor.findPreference("proxyHost")).getText());
		assertEquals("3128", ((EditTextPreference) editor.findPreference("proxyPort")).getText());
		assertEquals("http", ((ListPreference) editor.findPreference("proxyType")).getValue());
		assertTrue(((CheckBoxPreference) editor.findPreference("isAuthEnabled")).isChecked());
		assertEquals("bob", editor.findPreference("username").getSummary());
		// The password summary is masked rather than showing the stored value.
		assertEquals("*****", editor.findPreference("password").getSummary());

		// An incomplete proxy (auth on, no password) shows its own values, not the last proxy's.
		Proxy incomplete = AppHost.storeProxy("other.example", 8080, "socks");
		incomplete.setAuth(true);
		incomplete.setUsername("ann");
		editor = open(incomplete);
		assertEquals("other.example", ((EditTextPreference) editor.findPreference("proxyHost")).getText());
		assertEquals("socks", ((ListPreference) editor.findPreference("proxyType")).getValue());
		assertEquals("ann", ((EditTextPreference) editor.findPreference("username")).getText());
		// The empty password proves that the previous editor's value did not carry into this one.
		assertEquals("", ((EditTextPreference) editor.findPreference("password")).getText());
	}

	/**
	 * Opens the editor as the row dialog's edit button does, with the proxy's row id in the _id
	 * extra.
	 */
	private static EditProxyActivity open(Proxy proxy) {
		return Robolectric.buildActivity(EditProxyActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditProxyActivity.class).putExtra("_id", proxy.getRowId())).setup().get();
	}
}
