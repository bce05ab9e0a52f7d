/*
 * Binds rule rows from a cursor to list items, filling an info label from the rule's type and
 * wiring a remove button on each row. The adapter keeps its own reference to the current cursor so
 * getView can read extra columns, and swapCursor keeps that reference in step. Clicking remove
 * deletes the rule through the content resolver and then tells the registered RuleChangedListener,
 * if any.
 */
package com.dordador.autoproxy;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dordador.autoproxy_lite.R;

public class RulesCursorAdapter extends SimpleCursorAdapter {
	
	Context m_Context;
	/**
	 * Same cursor the base adapter is given; getView repositions it to read columns that the
	 * from/to mapping does not cover.
	 */
	Cursor m_Cursor;
	RuleChangedListener listener;

	public RulesCursorAdapter(Context context,
			int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		m_Context = context;
		m_Cursor = c;
	}
	
	@Override
	public Cursor swapCursor(Cursor c) {
		m_Cursor = c;
		return super.swapCursor(c);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View thisView = super.getView(position, convertView, parent);
        
        m_Cursor.moveToPosition(position);
        
        final TextView ruleInfo;
        ruleInfo = (TextView) thisView.findViewById(R.id.ruleitem_info);
	    // The ruletype column stores a Rule.Type constant name; a forwardedport of 8080 shows
	    // "8080", while 0 or a negative value shows "All".
	    Rule.Type type = Rule.Type.valueOf(m_Cursor.getString(m_Cursor.getColumnIndex("ruletype")));
	    switch (type) {
	    case forwardPort: {
	    	Integer forwardedPort = m_Cursor.getInt(m_Cursor.getColumnIndex("forwardedport"));
			
	    	if (forwardedPort > 0) {
		    	ruleInfo.setText(forwardedPort.toString());
	    	} else {
		    	ruleInfo.setText("All");
	    	}
			break;
		}
	    case skipHost:
	    	ruleInfo.setText( m_Cursor.getString(m_Cursor.getColumnIndex("skippednetwork")) );
	    	break;
	    }
        
        final ImageButton deleteRule = (ImageButton) thisView.findViewById(R.id.ruleitem_remove_button);
        deleteRule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ListView items = (ListView) parent;
				// The row id is looked up on click, using the position captured when this view was
				// bound.
				long id = items.getItemIdAtPosition(position);
				
				Rule.deleteById( m_Context.getContentResolver(), id );
				
				onRuleChanged(id);
			}
        });

		
		return thisView;
	}

	private void onRuleChanged(long id) {
		if (listener != null)
			listener.removeRule(id);
		
	}

	public void setOnRuleChangedListener(RuleChangedListener l) {
		listener = l;
	}

}
