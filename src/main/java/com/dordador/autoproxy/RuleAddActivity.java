/*
 * Collects a new rule from a type spinner and a text field and returns it to the calling activity.
 * The result holds the spinner position under "type" and the typed value under "text". Saving from
 * the action bar sets RESULT_OK and finishes; going up or back finishes without setting a result,
 * so the caller gets the default cancelled code.
 */
package com.dordador.autoproxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dordador.autoproxy_lite.R;

public class RuleAddActivity extends SherlockActivity {
	
	private static final String TAG = "tproxy-RA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		android.util.Log.v(TAG, "RuleAddActivity onCreate");
		super.onCreate(savedInstanceState);
		setTitle(R.string.ruleslist_add_new);
		setContentView(R.layout.addrule);
		setCallbacks();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) { 
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.ruleadd_options, menu );
		return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	switch (item.getItemId()) {
    	//action bar goes up a level
        case android.R.id.home:
        	onBackPressed();
        	break;
    	// Save returns the form's data; any other item goes to the superclass.
    	case R.id.addrule_save_button:
    		saveRule();
    		break;
    	default:
    		return super.onMenuItemSelected(featureId, item);
    	}
        return true; 
    }
	
    /**
     * Switches the text field between digits and free text when the rule type changes.
     */
    private void setCallbacks() {
		final EditText text = (EditText) findViewById(R.id.addrule_textfield);		
		Spinner type = (Spinner) findViewById(R.id.addrule_type);
		type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 allows digits only and every other position allows free text; the
				// field is cleared on every change so text typed under the previous key listener
				// is not kept.
				switch (position) {
				case 0:
					text.setKeyListener(DigitsKeyListener.getInstance());
					break;
				default:
					text.setKeyListener(TextKeyListener.getInstance());
					break;
				}
				text.setText("");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	private void saveRule() {
		EditText text = (EditText) findViewById(R.id.addrule_textfield);		
		Spinner type = (Spinner) findViewById(R.id.addrule_type);
		
		Intent data = new Intent();
		// The position is sent unchanged, so the receiver must map it to a rule type in the order
		// of the spinner's entries; the text is sent as typed, an empty string included.
		data.putExtra("type", type.getSelectedItemPosition());
		data.putExtra("text", text.getText().toString());
		setResult(Activity.RESULT_OK, data);
		finish();
		
	}
}
