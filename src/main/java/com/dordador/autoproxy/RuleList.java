/*
 * Holds rules without duplicates, keeping skip-host rules ahead of port forwards, and joins them
 * into newline-separated command text. Example: adding forward 80, then skip A, then skip B gives
 * B, A, 80.
 */
package com.dordador.autoproxy;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;

public class RuleList extends ArrayList<Rule>{

	private static final long serialVersionUID = -7911532096739790911L;
	
	@Override
	public boolean add(Rule newRule){
		boolean result = false;
		// contains relies on Rule.equals, which includes the row id, so the same rule under a
		// different id is added again; a rule of any other type, such as a null type, is refused
		// and false returned.
		if (contains(newRule) == false){
			if (newRule.get_type() == Rule.Type.skipHost){
				//place skip host rules at head to assure proper functionality of port forwards
				super.add(0, newRule);
				result = true;
			}else if( newRule.get_type() == Rule.Type.forwardPort ){
				super.add(newRule);
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public String toString(){
		String rules = "";
		// Each non-empty line is followed by a newline; an empty list gives an empty string.
		for( Rule rule : this ){
			if( !rule.toString().equals("") )
				rules += rule.toString() + "\n";
		}
		return rules;
	}
	
	/**
	 * Returns null when the query gives no cursor, otherwise a list that may be empty;
	 * Type.valueOf throws IllegalArgumentException for a ruletype that is not a constant name.
	 */
	public static RuleList getByProxyId(ContentResolver cr, long proxyId) {
		Cursor rCursor;

		RuleList result = null;
		String[] projection = new String[] {
				"_id",
				"ruletype",
				"skippednetwork",
				"forwardedport",
				"destport"
		};

		rCursor = cr.query(Provider.RULE_URI,
				projection,
				"proxyid=" + proxyId,
				null,
				null);

		if (rCursor != null ){

			result = new RuleList();
			rCursor.moveToFirst();
			for (int i = 0; i < rCursor.getCount(); i++) {
				Long id = rCursor.getLong(0);
				String ruletype = rCursor.getString(1);
				String skippednetwork = rCursor.getString(2);
				int forwardedport = rCursor.getInt(3);
				int destport = rCursor.getInt(4);

				Rule r = null;
				switch (Rule.Type.valueOf(ruletype)) {
				case forwardPort:
					r = new Rule(forwardedport);
					r.set_destPort(destport);
					break;
				case skipHost:
					r = new Rule(skippednetwork);
					break;
				}
				if (r != null) {
					r.set_RowId(id);
					result.add(r);
					rCursor.moveToNext();
				}
			}
		}
		if (rCursor != null) {
			rCursor.close();
			rCursor = null;
		}

		return result;
	}
}
