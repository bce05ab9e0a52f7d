/*
 * Drives RuleAddActivity under Robolectric. Choosing a rule type in the spinner must swap the text
 * field's key listener and clear the field. The save menu item must then finish the activity with
 * RESULT_OK and an intent that carries the chosen type position and the text.
 */
package com.dordador.autoproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.widget.EditText;
import android.widget.Spinner;

import com.dordador.autoproxy_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleAddActivityTest {
	@Test
	public void ruleTypeSwitchesTheFieldAndSaveHandsBackTypeAndText() {
		RuleAddActivity activity = Robolectric.buildActivity(RuleAddActivity.class).setup().get();
		Spinner type = (Spinner) activity.findViewById(R.id.addrule_type);
		EditText text = (EditText) activity.findViewById(R.id.addrule_textfield);

		// Position 1 gives free text. Going back to position 0 must both empty the field ("80"
		// becomes "") and restrict it to digits. AppHost.idle() comes before each check because
		// Android reports a spinner selection after setSelection returns.
		type.setSelection(1);
		AppHost.idle();
		assertTrue(text.getKeyListener() instanceof TextKeyListener);
		text.setText("80");
		type.setSelection(0);
		AppHost.idle();
		assertEquals("", text.getText().toString());
		assertTrue(text.getKeyListener() instanceof DigitsKeyListener);

		type.setSelection(1);
		AppHost.idle();
		text.setText("proxy.example");
		AppHost.clickMenuItem(activity, R.id.addrule_save_button);

		// Robolectric records setResult on the shadow instead of delivering it. The "type" extra
		// is the spinner position (1 here), not its label.
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, result.getIntExtra("type", -1));
		assertEquals("proxy.example", result.getStringExtra("text"));
		assertTrue(activity.isFinishing());
	}
}
