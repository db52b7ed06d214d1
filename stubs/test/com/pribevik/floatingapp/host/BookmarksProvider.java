/*
 * Stand-in for the stock browser's bookmarks provider (authority browser), which the platform no
 * longer has. It keeps the bookmarks in SQLite with only the columns that the bookmarks and
 * add-bookmark mini-apps use. It sits with the tests, not in the app: the tests and tries register
 * it as the host's provider; the app's manifest does not.
 */
package com.pribevik.floatingapp.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps every row in one in-memory table, whatever the URI, so the bookmarks last only until the
 * provider is created again, unlike the browser's stored bookmarks.
 */
public class BookmarksProvider extends ContentProvider
{
	private SQLiteDatabase db = null;

	@Override
	public boolean onCreate()
	{
		db = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			public void onCreate(SQLiteDatabase d)
			{
				d.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, bookmark INTEGER, favicon BLOB)");
			}

			public void onUpgrade(SQLiteDatabase d, int from, int to)
			{
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
	{
		return db.query("bookmarks", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, db.insert("bookmarks", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return db.delete("bookmarks", selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return db.update("bookmarks", values, selection, args);
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
