/*
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps raw contacts and their data rows in SQLite and serves only the URIs and
 * columns that the contacts and add-contact mini-apps use. One raw contact is one contact, and
 * its structured name is its display name. It sits with the tests, not in the app: the tests and
 * tries register it as the host's provider; the app's manifest does not.
 */
package com.pribevik.floatingapp.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

/**
 * Keeps its rows in an in-memory database, and each contact is simply its raw contact. The
 * platform instead joins raw contacts into separate contacts with ids of their own.
 */
public class ContactsProvider extends ContentProvider
{
	private static final int CONTACTS = 1, CONTACT = 2, RAW_CONTACTS = 3, DATA = 4, PHONES = 5, EMAILS = 6;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteDatabase db = null;

	@Override
	public boolean onCreate()
	{
		db = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			public void onCreate(SQLiteDatabase d)
			{
				d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, display_name TEXT)");
				d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
			}

			public void onUpgrade(SQLiteDatabase d, int from, int to)
			{
			}
		}.getWritableDatabase();
		return true;
	}

	/** Prepends a condition with its own arguments to the caller's selection. */
	private static String[] where(String condition, String[] values, String selection, String[] args, String[] out)
	{
		out[0] = condition + (selection == null ? "" : " AND (" + selection + ")");
		String[] all = new String[values.length + (args == null ? 0 : args.length)];
		System.arraycopy(values, 0, all, 0, values.length);
		if (args != null)
			System.arraycopy(args, 0, all, values.length, args.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		String[] sql = new String[1];
		switch (MATCHER.match(uri))
		{
			case CONTACTS:
				return db.query("raw_contacts", projection, selection, args, null, null, sortOrder);
			case CONTACT:
				args = where("_id = ?", new String[] { uri.getLastPathSegment() }, selection, args, sql);
				return db.query("raw_contacts", projection, sql[0], args, null, null, sortOrder);
			case PHONES:
				args = where("mimetype = ?", new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, selection, args, sql);
				break;
			case EMAILS:
				args = where("mimetype = ?", new String[] { CommonDataKinds.Email.CONTENT_ITEM_TYPE }, selection, args, sql);
				break;
			default:
				sql[0] = selection;
		}
		// Here contact_id is the raw contact's own id; on the platform it is the id of the joined
		// contact.
		return db.query("(SELECT _id, raw_contact_id, raw_contact_id AS contact_id, mimetype, data1, data2 FROM data)", projection, sql[0], args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		if (MATCHER.match(uri) == RAW_CONTACTS)
			return ContentUris.withAppendedId(uri, db.insert("raw_contacts", "account_name", values));
		long id = db.insert("data", null, values);
		if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
		{
			ContentValues name = new ContentValues();
			name.put("display_name", values.getAsString("data1"));
			db.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString("raw_contact_id") });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		// Ignores the selection and takes the raw contact id from the URI's last segment, whatever
		// the path, and also drops that contact's data rows.
		String id = uri.getLastPathSegment();
		db.delete("data", "raw_contact_id = ?", new String[] { id });
		return db.delete("raw_contacts", "_id = ?", new String[] { id });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		// Changes nothing and always returns 0, unlike the platform provider.
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
