/*
 * Exercises RulesListActivity for one stored proxy. The list must show the proxy's rules, drop a
 * rule when its remove button is clicked, bring the set back from the restore menu item, and grow
 * when RuleAddActivity hands back a new rule. rows polls the ListView until its loader-filled
 * adapter reaches a given count. addRule plays both sides of the add flow and feeds
 * RuleAddActivity's result back into the list activity by hand.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordador.autoproxy_lite.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RulesListActivityTest {
	/**
	 * Lets the test read the stored rules through RuleList, so it checks what was saved and not
	 * only what the list shows.
	 */
	private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	/** The rows' info texts, once the list's loader has delivered the expected number of rules. */
	private static List<String> rows(ListView list, int expected) throws InterruptedException {
		// Polls at most 100 times at 20 ms each, about two seconds. If the count never matches, it
		// returns the rows as they are, so the caller's size assertion reports the mismatch
		// instead of hanging.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != expected; i++) {
			Thread.sleep(20);
			AppHost.idle();
		}
		List<String> info = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			info.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ruleitem_info)).getText().toString());
		return info;
	}

	/** RuleAddActivity, opened by the add item, saves a rule of the given type position and hands it back. */
	private static void addRule(RulesListActivity rules, int type, String text) {
		AppHost.clickMenuItem(rules, R.id.ruleslist_add_button);
		// Robolectric does not start the requested activity. The test builds RuleAddActivity from
		// the recorded intent, then passes that activity's result code and intent to
		// receiveResult, which calls the list activity's onActivityResult.
		ShadowActivity.IntentForResult request = shadowOf(rules).getNextStartedActivityForResult();
		RuleAddActivity add = Robolectric.buildActivity(RuleAddActivity.class, request.intent).setup().get();
		((Spinner) add.findViewById(R.id.addrule_type)).setSelection(type);
		AppHost.idle();
		((EditText) add.findViewById(R.id.addrule_textfield)).setText(text);
		AppHost.clickMenuItem(add, R.id.addrule_save_button);
		shadowOf(rules).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	@Test
	public void listsRemovesRestoresAndAddsRules() throws Exception {
		// The proxy's row id goes in as "_id". The test expects this proxy to list four rules,
		// with "All" last.
		Proxy proxy = AppHost.storeProxy("socks.example", 1080, "socks");
		RulesListActivity activity = Robolectric.buildActivity(RulesListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RulesListActivity.class).putExtra("_id", proxy.getRowId())).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		List<String> shown = rows(list, 4);
		assertEquals(4, shown.size());
		assertEquals("All", shown.get(shown.size() - 1));

		// Removal clicks the button inside an adapter-built row, and both the list and the stored
		// rules must drop to 3.
		list.getAdapter().getView(shown.indexOf("All"), null, list).findViewById(R.id.ruleitem_remove_button).performClick();
		assertEquals(3, rows(list, 3).size());
		assertEquals(3, RuleList.getByProxyId(cr, proxy.getRowId()).size());

		AppHost.clickMenuItem(activity, R.id.ruleslist_restore_button);
		assertEquals("All", rows(list, 4).get(3));

		addRule(activity, 1, "proxy.local");
		assertEquals("proxy.local", rows(list, 5).get(4));
		// Saving type 0 with empty text must leave the stored count at 5.
		addRule(activity, 0, "");
		assertEquals(5, RuleList.getByProxyId(cr, proxy.getRowId()).size());
	}
}
