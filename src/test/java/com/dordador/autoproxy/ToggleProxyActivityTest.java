/*
 * Checks that ToggleProxyActivity sets no content view, leaving android.R.id.content empty, and
 * logs "Works without a gui." under the tag "tproxy".
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ToggleProxyActivityTest {
	@Test
	public void startsWithoutAScreenAndLogs() {
		ToggleProxyActivity activity = Robolectric.buildActivity(ToggleProxyActivity.class).setup().get();
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		// ShadowLog keeps every log call of the test, so the message is matched among all entries
		// under that tag.
		assertTrue(ShadowLog.getLogsForTag("tproxy").stream().anyMatch(item -> item.msg.equals("Works without a gui.")));
	}
}
