/*
 * Drives ConnectionStatusActivity on the main looper's fake clock. A progress broadcast and a
 * proxy-changed broadcast are sent first. Virtual time is then advanced in steps to check each
 * status text and the countdown that ends with the activity finishing.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dordador.autoproxy_lite.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStatusActivityTest {
	/**
	 * Advances the main looper's clock by the given milliseconds and runs every message due in
	 * that span, so the activity's timed updates fire without real waiting.
	 */
	private static void tick(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void showsProgressOneATickThenCountsDownAndCloses() {
		ConnectionStatusActivity activity = Robolectric.buildActivity(ConnectionStatusActivity.class).setup().get();
		TextView status = (TextView) activity.findViewById(R.id.StatusText);
		activity.sendBroadcast(new Intent("com.dordador.autoproxy.PROXY_CONNECTION_PROGRESS").addCategory(Intent.CATEGORY_DEFAULT).putExtra("statMessage", "Starting redsocks"));
		activity.sendBroadcast(new Intent("com.dordador.autoproxy.PROXY_CHANGED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("newproxy", 3L));
		AppHost.idle();

		// The first 100 ms shows the progress message as it came in; the next second replaces it
		// with the connected text.
		tick(100);
		assertEquals("Starting redsocks", status.getText().toString());
		tick(1000);
		assertEquals(activity.getString(R.string.connectionProgress_connected), status.getText().toString());
		tick(1000);
		// The countdown starts at 12. At 14100 ms in total the activity is still open, and one
		// more second makes it finish, so it closes 12 to 13 seconds after the countdown first
		// shows.
		assertEquals(activity.getString(R.string.connectionProgress_closing_in, 12), status.getText().toString());
		tick(12000);
		assertFalse(activity.isFinishing());
		tick(1000);
		assertTrue(activity.isFinishing());
	}
}
