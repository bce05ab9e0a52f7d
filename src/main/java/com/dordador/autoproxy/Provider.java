/*
 * Stores proxies, networks and proxy rules in one SQLite database and serves them through content
 * URIs under AUTHORITY. The static block maps each table path to a collection code and each
 * table/# path to a row code. query, update and delete run collection codes directly and rewrite
 * row codes into a collection call restricted to that _id; insert takes only collection URIs.
 * Changes made through these methods notify observers of a URI. addAuthInfo and
 * associateProxyToNetwork write through mDb, which onCreate opens, and send no notification.
 */
package com.dordador.autoproxy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

public class Provider extends ContentProvider {
	public static final String AUTHORITY = "com.dordador.autoproxy_lite.proxyprovider";
	public static final String KEY_ROWID = "_id";
	public static final String DATABASE_TABLE_P = "proxies";
	public static final String DATABASE_TABLE_N = "networks";
	public static final String DATABASE_TABLE_R = "proxy_rules";
    public static final String KEY_PROXY_HOST 		= "host";
    public static final String KEY_PROXY_PORT 		= "port";
    public static final String KEY_PROXY_TYPE 		= "type";
    public static final String KEY_PROXY_AUTH 		= "auth";
    public static final String KEY_PROXY_USER 		= "user";
    public static final String KEY_PROXY_PASS 		= "pass";
    public static final String KEY_PROXY_NAME 		= "friendlyname";    
    public static final String KEY_NETWORK_GATEWAY 	= "gateway";
    public static final String KEY_NETWORK_SERVER_IP= "serverip";
    public static final String KEY_NETWORK_SUBNET 	= "subnet";
    public static final String KEY_NETWORK_SSID 	= "ssid";
    public static final String KEY_NETWORK_BSSID 	= "bssid";
    /**
     * Networks and rules both name their proxy column "proxyid" and store in it the _id of a row
     * in proxies.
     */
    public static final String KEY_NETWORK_PROXY_ID = "proxyid";
    public static final String KEY_RULES_TYPE 					= "ruletype";
    public static final String KEY_RULES_SKIPPED_NETWORK 		= "skippednetwork";
    public static final String KEY_RULES_FORWARDED_PORT 		= "forwardedport";
    public static final String KEY_RULES_DESTINATION_PORT 		= "destport";
    public static final String KEY_RULES_PROXY_ID 				= "proxyid";
    
    private static final String TAG = "tproxy-DB";
    private static final String DATABASE_NAME 		= "data";
    /**
     * Raising this makes onUpgrade drop and rebuild every table on existing installs.
     */
    private static final int DATABASE_VERSION 		= 5;
    private static final String DATABASE_CREATE_P	= 
    		"create table if not exists " + 
    		DATABASE_TABLE_P + " (" + 
    		KEY_ROWID + " integer primary key autoincrement, " + 
    		KEY_PROXY_HOST + " text not null, " +
    		KEY_PROXY_PORT + " integer not null, " + 
    		KEY_PROXY_TYPE + " text not null," + 
    		KEY_PROXY_AUTH + " integer, " +
    		KEY_PROXY_USER + " text, " +
    		KEY_PROXY_PASS + " text, " +
    		KEY_PROXY_NAME + " text" +
    		");";
    /**
     * Every network column except _id may be null, so a network can be stored with only some of
     * its details.
     */
    private static final String DATABASE_CREATE_N	= 
    		"create table if not exists " + 
    		DATABASE_TABLE_N + " (" + 
    		KEY_ROWID + " integer primary key autoincrement, " + 
    		KEY_NETWORK_GATEWAY + " text, " +
    		KEY_NETWORK_SSID + " text, " + 
    		KEY_NETWORK_BSSID + " text, " + 
    		KEY_NETWORK_SUBNET + " text, " +
    		KEY_NETWORK_SERVER_IP + " text, " +
    		KEY_NETWORK_PROXY_ID + " integer, " +
    		"foreign key(" + KEY_NETWORK_PROXY_ID + ") references " + 
    		DATABASE_TABLE_P + "(" + KEY_ROWID + ")" +
    		");";
	private static final String DATABASE_CREATE_R	= 
    		"create table if not exists " + 
    		DATABASE_TABLE_R + " (" + 
    		KEY_ROWID + " integer primary key autoincrement, " + 
    		KEY_RULES_TYPE + " text not null, " +
    		KEY_RULES_SKIPPED_NETWORK + " text not null, " + 
    		KEY_RULES_FORWARDED_PORT + " integer not null, " + 
    		KEY_RULES_DESTINATION_PORT + " integer, " +
    		KEY_RULES_PROXY_ID + " integer, " +
    		"foreign key(" + KEY_RULES_PROXY_ID + ") references " + 
    		DATABASE_TABLE_P + "(" + KEY_ROWID + ")" +
    		");";
	
    /**
     * The tens digit picks the table and the units digit says collection (0) or single row (1).
     */
    private static final int PROXIES 	= 10;
    private static final int PROXY_ID 	= 11;
    private static final int NETWORKS 	= 20;
    private static final int NETWORK_ID = 21;
    private static final int RULES		= 30;
    private static final int RULE_ID	= 31;

    /**
     * Collection MIME types; getType derives the single-row types from these.
     */
    private static String PROXY_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.dordador.proxies";
    private static String NETWORK_CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.dordador.networks";
    private static String RULE_CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.dordador.rules";
    
    /**
     * The paths equal the table names, which tableUri relies on to turn a row URI back into its
     * table URI.
     */
    public static Uri PROXY_URI		= Uri.parse ("content://" + AUTHORITY + "/" + DATABASE_TABLE_P);
    public static Uri RULE_URI		= Uri.parse ("content://" + AUTHORITY + "/" + DATABASE_TABLE_R);
    public static Uri NETWORK_URI	= Uri.parse ("content://" + AUTHORITY + "/" + DATABASE_TABLE_N);
	
    private static final UriMatcher sUriMatcher;
    /**
     * Identity maps from requested column to table column; SQLiteQueryBuilder rejects a projection
     * column missing from the map and uses all mapped columns when the projection is null.
     */
    private static HashMap<String, String> proxyProjectionMap;
    private static HashMap<String, String> networkProjectionMap;
    private static HashMap<String, String> ruleProjectionMap;
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

    	DatabaseHelper(Context context) {
    		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
		public void onCreate(SQLiteDatabase db) {
	        db.execSQL(DATABASE_CREATE_P);
	        db.execSQL(DATABASE_CREATE_N);
	        db.execSQL(DATABASE_CREATE_R);	        

		}

		/**
		 * Every version change discards all stored proxies, networks and rules, including the
		 * older forwarded_ports table, and recreates the empty schema.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
            Log.i (TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_P);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_N);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_R);
            db.execSQL("DROP TABLE IF EXISTS forwarded_ports");
            
            onCreate(db);
		}
    }
    
    private DatabaseHelper mDbHelper;
    /**
     * Opened once in onCreate and used only by the two helper methods below; the URI methods fetch
     * the database from mDbHelper on each call.
     */
    private SQLiteDatabase mDb;
    
    
    // DB Methods
    public boolean addAuthInfo (long rowId, String user, String pass) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_PROXY_USER, user);
    	args.put(KEY_PROXY_PASS, pass);
    	// Sets user and pass on the proxy with that _id; returns true only if such a row existed.
    	return mDb.update(DATABASE_TABLE_P, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    public boolean associateProxyToNetwork (long proxyId, long networkId) {
    	ContentValues args = new ContentValues();
    	args.put(KEY_NETWORK_PROXY_ID, proxyId);
    	// Points a network at a proxy by writing its proxyid; returns false when no network has
    	// that _id.
    	return mDb.update(DATABASE_TABLE_N, args, KEY_ROWID + "=" + networkId, null) > 0;
    }

    public void close() {
    	mDbHelper.close();
    }
    
    
    // STANDARD CONTENT PROVIDER METHODS
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        // Collection URIs delete whatever where selects; a null where deletes the whole table.
        switch (sUriMatcher.match(uri)) {
        case PROXIES:
            count = db.delete(Provider.DATABASE_TABLE_P, where, whereArgs);
            break;

        case NETWORKS:
            count = db.delete(Provider.DATABASE_TABLE_N, where, whereArgs);
            break;
            
        case RULES:
            count = db.delete(Provider.DATABASE_TABLE_R, where, whereArgs);
            break;
            
        case PROXY_ID:
        case NETWORK_ID:
        case RULE_ID:
            // A row's URI asks its table for the row with that _id.
            return delete(tableUri(uri), DatabaseUtils.concatenateWhere(where, KEY_ROWID + "=?"), DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() }));

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached only for collection URIs, so observers are notified on the table URI even when a
        // single row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case PROXIES:
            return PROXY_CONTENT_TYPE;

        case NETWORKS:
            return NETWORK_CONTENT_TYPE;

        case RULES:
            return RULE_CONTENT_TYPE;

        // E.g. a networks row gives vnd.android.cursor.item/vnd.dordador.networks.
        case PROXY_ID:
        case NETWORK_ID:
        case RULE_ID:
            // A row's URI is one item of its table's type.
            return getType(tableUri(uri)).replace("cursor.dir", "cursor.item");

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;
		// Works on a copy, leaving the caller's object as it was.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		
		long rowID 			= 0;
		SQLiteDatabase db 	= mDbHelper.getWritableDatabase();
		String tableName;
		
		switch (sUriMatcher.match(uri)) {
		case PROXIES:
			tableName	= Provider.DATABASE_TABLE_P;
			// The second argument is the column SQLite sets to null when values is empty; an empty
			// insert into proxies or proxy_rules still fails on their not-null columns, while
			// networks accepts it.
			rowID 			= db.insert(Provider.DATABASE_TABLE_P, Provider.KEY_PROXY_NAME, values);
			break;
			
		case NETWORKS:
			tableName	= Provider.DATABASE_TABLE_N;
			rowID 			= db.insert(Provider.DATABASE_TABLE_N, Provider.KEY_NETWORK_SERVER_IP, values);
			break;
			
		case RULES:
			tableName	= Provider.DATABASE_TABLE_R;
			rowID 			= db.insert(Provider.DATABASE_TABLE_R, Provider.KEY_RULES_TYPE, values);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// SQLiteDatabase.insert returns -1 on failure, and autoincrement ids start at 1, so any
		// positive id is a stored row.
		if (rowID > 0) {
			Uri rowUri = ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + tableName), rowID);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Keeps only the first path segment, e.g. .../proxy_rules/4 becomes .../proxy_rules.
	 */
	private static Uri tableUri(Uri rowUri) {
		return Uri.parse("content://" + AUTHORITY + "/" + rowUri.getPathSegments().get(0));
	}

	@Override
	public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        // Opening the writable database here creates or upgrades the schema when the provider
        // starts and gives the helper methods their mDb.
        mDb = mDbHelper.getWritableDatabase();
        return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Only the table and its projection map are chosen here; the selection, arguments and sort
        // order are passed through unchanged.
        switch (sUriMatcher.match(uri)) {
        case PROXIES:
            qb.setTables(DATABASE_TABLE_P);
            qb.setProjectionMap(proxyProjectionMap);            
            break;
            
        case NETWORKS:
            qb.setTables(DATABASE_TABLE_N);
            qb.setProjectionMap(networkProjectionMap);            
            break;
            
        case RULES:
            qb.setTables(DATABASE_TABLE_R);
            qb.setProjectionMap(ruleProjectionMap);            
            break;

        case PROXY_ID:
        case NETWORK_ID:
        case RULE_ID:
            // A row's URI asks its table for the row with that _id.
            return query(tableUri(uri), projection, DatabaseUtils.concatenateWhere(selection, KEY_ROWID + "=?"), DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }), sortOrder);

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = qb.query( 
        		db,
        		projection, 
        		selection, 
        		selectionArgs, 
        		null, 
        		null, 
        		sortOrder);
        // For row URIs this is the table URI from the recursive call, so the cursor watches its
        // whole table rather than one row.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        // Same dispatch as delete: collection URIs update whatever where selects, and row URIs are
        // narrowed to their _id.
        switch (sUriMatcher.match(uri)) {
        case PROXIES:
            count = db.update(Provider.DATABASE_TABLE_P, values, where, whereArgs);
            break;
        case NETWORKS:
            count = db.update(Provider.DATABASE_TABLE_N, values, where, whereArgs);
            break;
        case RULES:
            count = db.update(Provider.DATABASE_TABLE_R, values, where, whereArgs);
            break;
        case PROXY_ID:
        case NETWORK_ID:
        case RULE_ID:
            // A row's URI asks its table for the row with that _id.
            return update(tableUri(uri), values, DatabaseUtils.concatenateWhere(where, KEY_ROWID + "=?"), DatabaseUtils.appendSelectionArgs(whereArgs, new String[] { uri.getLastPathSegment() }));

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // As in delete, only collection URIs reach this notification.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	
    static {
        // # in a pattern matches only a numeric segment, so a non-numeric row path such as
        // proxies/abc is an unknown URI in every method.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "proxies", 			PROXIES);
        sUriMatcher.addURI(AUTHORITY, "proxies/#", 			PROXY_ID);
        sUriMatcher.addURI(AUTHORITY, "networks", 			NETWORKS);
        sUriMatcher.addURI(AUTHORITY, "networks/#", 		NETWORK_ID);
        sUriMatcher.addURI(AUTHORITY, "proxy_rules", 		RULES);
        sUriMatcher.addURI(AUTHORITY, "proxy_rules/#", 		RULE_ID);

        proxyProjectionMap = new HashMap<String, String>();
        proxyProjectionMap.put("_id", 				Provider.KEY_ROWID);
        proxyProjectionMap.put("host", 				Provider.KEY_PROXY_HOST);
        proxyProjectionMap.put("port", 				Provider.KEY_PROXY_PORT);
        proxyProjectionMap.put("type", 				Provider.KEY_PROXY_TYPE);
        proxyProjectionMap.put("auth", 				Provider.KEY_PROXY_AUTH);
        proxyProjectionMap.put("user", 				Provider.KEY_PROXY_USER);
        proxyProjectionMap.put("pass", 				Provider.KEY_PROXY_PASS);
        proxyProjectionMap.put("friendlyname", 		Provider.KEY_PROXY_NAME);

        networkProjectionMap = new HashMap<String, String>();
        networkProjectionMap.put("_id", 			Provider.KEY_ROWID);
        networkProjectionMap.put("gateway", 		Provider.KEY_NETWORK_GATEWAY);
        networkProjectionMap.put("ssid", 			Provider.KEY_NETWORK_SSID);
        networkProjectionMap.put("bssid", 			Provider.KEY_NETWORK_BSSID);
        networkProjectionMap.put("subnet", 			Provider.KEY_NETWORK_SUBNET);
        networkProjectionMap.put("serverip", 		Provider.KEY_NETWORK_SERVER_IP);
        networkProjectionMap.put("proxyid", 		Provider.KEY_NETWORK_PROXY_ID);
        
        ruleProjectionMap = new HashMap<String, String>();
        ruleProjectionMap.put("_id", 				Provider.KEY_ROWID);
        ruleProjectionMap.put("ruletype", 			Provider.KEY_RULES_TYPE);
        ruleProjectionMap.put("skippednetwork", 	Provider.KEY_RULES_SKIPPED_NETWORK);
        ruleProjectionMap.put("forwardedport", 		Provider.KEY_RULES_FORWARDED_PORT);
        ruleProjectionMap.put("destport", 			Provider.KEY_RULES_DESTINATION_PORT);
        ruleProjectionMap.put("proxyid", 			Provider.KEY_RULES_PROXY_ID);
    }
}
