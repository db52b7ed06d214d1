/*
 * Shows the browser's bookmarked rows (BOOKMARK = 1 in Browser.BOOKMARKS_URI) in a floating
 * window, sorted by title ignoring case, with a text box that filters them by title. getView
 * stores the context and list, then builds NotesAdapter, which reads the bookmarks twice: once as
 * the rows on screen and once as completeData, the unfiltered source that ContactsFilter searches.
 * Each row shows the title, the URL and a favicon read by a second query for that row. Tapping a
 * row starts the "browser" app with the URL and closes this window. The context menu starts the
 * "addbookmark" app, and refreshBookmarks rebuilds the list after a bookmark is added there.
 */
package com.pribevik.floatingapp.app27;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.Browser;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.texts.TextTools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

/**
 * Applications with Bookmarks and Bookmark actions
 */
public class Application extends AbstractApplication {
	/**
	 * Set by getView and used by getBookmarks, the favicon query and click handling, so getView must
	 * run before any of those.
	 */
	private Context ctx = null;
	/**
	 * Set by getView; NotesAdapter.sort and refreshBookmarks use it, so getView must assign it
	 * before the adapter is built.
	 */
	private ListView list;
	private EditText filter = null;

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_bookmarks);
	}

	@Override
	public int getID() {
		return 27;
	}

	@Override
	public void destroy() {

	}

	@Override
	public int getIcon() {
		return R.drawable.ico_bookmarks;
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu menu = new WindowMenu(ctx, this);
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_ADD, ctx.getString(R.string.app_addbookmark)));
		menu.addWindowSet();
		return menu;
	}

	/**
	 * WMA_ADD is the action type given in getContextMenu. "addbookmark" matches the getInternal value
	 * of the add-bookmark application.
	 */
	@Override
	public void processContextMenu(WindowMenuAction action) {
		if (action.getType() == WindowMenuAction.WMA_ADD) {
			Intent myIntent = new Intent(ctx, FloatingService.class);
			myIntent.putExtra("APPID", "addbookmark");
			ctx.startService(myIntent);
		}
	}

	@Override
	public View getView(Context ctx) {
		// Must be assigned before NotesAdapter is built, because its constructor reads ctx through
		// getBookmarks.
		this.ctx = ctx;
		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.app28_bookmarks, null);
		list = (ListView) view.findViewById(R.id.app28_list);
		filter = (EditText) view.findViewById(R.id.app28_filter);
		TextTools.addCopyPaste(filter, this, ctx);
		list.setDivider(null);
		list.setBackgroundColor(0xfff5f5f5);
		// If the query throws, the list is left without an adapter, which afterTextChanged checks
		// for.
		try {
			NotesAdapter adapter = new NotesAdapter(ctx);
			list.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A list whose bookmarks could not be read has no adapter to filter.
				if (list.getAdapter() != null) ((NotesAdapter) list.getAdapter()).getFilter().filter(s);
			}
		});
		return view;
	}

	/**
	 * Ordering is by name, ignoring case; a bookmark without a title sorts as an empty name. Names
	 * that are equal ignoring case return 1 rather than 0, so a TreeSet keeps both bookmarks
	 * instead of dropping one. A null argument returns 0.
	 */
	private class BookmarkData {
		public long id = 0;
		public String name = null;
		public String url = null;

		public int compareTo(BookmarkData another) {
			if (another == null) {
				return 0;
			}
			String name = this.name == null ? "" : this.name;
			String other = another.name == null ? "" : another.name;
			if (name.equalsIgnoreCase(other)) {
				return 1;
			} else {
				// For example "apple" against "Banana" compares "apple" with "banana" and is
				// negative, while "Apple" against "apple" takes the branch above and gives 1.
				return name.toLowerCase().compareTo(other.toLowerCase());
			}
		}
	}

	private class NotesAdapter extends ArrayAdapter<BookmarkData> {
		private List<BookmarkData> completeData = null;
		/**
		 * One filter instance serves every call to getFilter.
		 */
		private ContactsFilter filter = new ContactsFilter();

		/**
		 * getBookmarks is called twice. The adapter and completeData hold separate lists, so clear()
		 * during filtering never empties completeData.
		 */
		public NotesAdapter(Context context) throws UnsupportedEncodingException {
			super(context, android.R.layout.simple_list_item_1, getBookmarks());
			completeData = getBookmarks();
			// sort calls list.setSelection, so list must already be set; getView assigns it before
			// creating the adapter.
			sort();
		}

		@Override
		public Filter getFilter() {
			return filter;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final BookmarkData item = getItem(position);
			// A recycled row keeps its old views, so every text, icon and visibility below is set
			// again on each call.
			View row = convertView;
			if (row == null) {
				LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = mInflater.inflate(R.layout.app27_oneapp, null);
			}
			TextView tv = (TextView) row.findViewById(R.id.app1_name2);
			tv.setText(item.name);
			ImageView icon = (ImageView) row.findViewById(R.id.app1_icon);
			icon.setImageResource(R.drawable.file_file);
			try {
				// The favicon is queried each time a row is bound, matching the bookmark by its
				// _ID; column 0 is the favicon blob.
				String[] proj = new String[] { "favicon", Browser.BookmarkColumns._ID, Browser.BookmarkColumns.BOOKMARK };
				Cursor mCur = ctx.getContentResolver().query(Browser.BOOKMARKS_URI, proj, Browser.BookmarkColumns.BOOKMARK + " = 1 AND " + Browser.BookmarkColumns._ID + " = " + item.id, null, null);
				if (mCur.moveToNext()) {
					byte[] icondata = mCur.getBlob(0);
					// A bookmark without a stored favicon keeps the default icon.
					if (icondata != null) icon.setImageBitmap(BitmapFactory.decodeByteArray(icondata, 0, icondata.length));
				}
				mCur.close();
			} catch (Exception e) {
				// Any failure during the lookup or decoding falls back to the default file icon.
				icon.setImageResource(R.drawable.file_file);
			}
			TextView desc = (TextView) row.findViewById(R.id.app1_desc);
			desc.setText(item.url);
			desc.setVisibility(View.VISIBLE);
			// The shared row layout shows name2 and the description here and hides name1.
			row.findViewById(R.id.app1_name1).setVisibility(View.GONE);
			row.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent myIntent = new Intent(ctx, FloatingService.class);
					myIntent.putExtra("APPID", "browser");
					myIntent.putExtra("APPDATA", item.url);
					ctx.startService(myIntent);
					// The window closes after the browser app has been asked to open the URL.
					closeWindow();
				}
			});
			return row;
		}

		/**
		 * Rebuilds the adapter's rows in TreeSet order; because equal names compare as 1, a later
		 * duplicate goes after the earlier one and none is lost.
		 */
		private void sort() {
			TreeSet<BookmarkData> sort = new TreeSet<BookmarkData>(new Comparator<BookmarkData>() {
				@Override
				public int compare(BookmarkData lhs, BookmarkData rhs) {
					return lhs.compareTo(rhs);
				}
			});
			// Items are copied out through getItem before clear, since they are read from the
			// adapter's own list.
			for (int i = 0; i < getCount(); i++) {
				sort.add(getItem(i));
			}
			notifyDataSetChanged();
			clear();
			for (BookmarkData b : sort) {
				add(b);
			}
			notifyDataSetInvalidated();
			// Scrolls to the top after every sort, including each one that follows a filter
			// change.
			list.setSelection(0);
		}

		private class ContactsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// A null constraint counts as empty and restores all bookmarks; for example " News
				// " becomes "news" and matches a title "Daily News".
				String s = constraint == null ? "" : constraint.toString();
				s = s.toLowerCase().trim();
				FilterResults filterResults = new FilterResults();
				if (s != null && s.length() > 0) {
					ArrayList<BookmarkData> tempList = new ArrayList<BookmarkData>();
					// Filtering reads completeData, which is only assigned in the constructor, and
					// skips bookmarks without a title.
					for (BookmarkData book : completeData) {
						if (book.name != null && book.name.toLowerCase().contains(s)) {
							tempList.add(book);
						}
					}
					filterResults.count = tempList.size();
					filterResults.values = new ArrayList<BookmarkData>(tempList);
				} else {
					filterResults.count = completeData.size();
					// A copy is returned so the adapter's add calls in publishResults never change
					// completeData.
					filterResults.values = new ArrayList<BookmarkData>(completeData);
				}
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				notifyDataSetChanged();
				clear();
				// Replaces the visible rows with the matches.
				for (BookmarkData book : (ArrayList<BookmarkData>) results.values) {
					NotesAdapter.this.add(book);
				}
				// completeData is unsorted; the rows are sorted as when the list opens.
				NotesAdapter.this.sort();
			}
		}
	}

	/**
	 * Base64-decodes the UTF-8 bytes of the input and trims the result; input that is not valid
	 * Base64 makes Base64.decode throw.
	 */
	public static String decode(String encoded) throws UnsupportedEncodingException {
		return new String(Base64.decode(encoded.getBytes("UTF-8"), Base64.DEFAULT)).trim();
	}

	/**
	 * Uses the stored ctx, so getView must have run; each call returns a new list, and cursor
	 * columns follow proj, so 0 is _ID, 1 the title (which may be null) and 2 the URL.
	 */
	public List<BookmarkData> getBookmarks() throws UnsupportedEncodingException {
		List<BookmarkData> ret = new LinkedList<BookmarkData>();
		String[] proj = new String[] { Browser.BookmarkColumns._ID, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns.URL, Browser.BookmarkColumns.BOOKMARK };
		Cursor mCur = ctx.getContentResolver().query(Browser.BOOKMARKS_URI, proj, Browser.BookmarkColumns.BOOKMARK + " = 1", null, null);
		while (mCur.moveToNext()) {
			BookmarkData data = new BookmarkData();
			data.id = mCur.getLong(0);
			data.name = mCur.getString(1);
			data.url = mCur.getString(2);
			ret.add(data);
		}
		mCur.close();
		return ret;
	}

	@Override
	public String getInternal() {
		// The add-bookmark app matches this value to find open bookmark windows and starts it from
		// its own menu.
		return "bookmarks";
	}

	/**
	 * Called when finished adding a bookmark externally.
	 */
	public void refreshBookmarks() {
		// A new adapter rereads the bookmarks, then the text already typed is reapplied so the
		// rows still match it; on any exception the previous adapter stays.
		try {
			NotesAdapter adapter = new NotesAdapter(ctx);
			list.setAdapter(adapter);
			((NotesAdapter) list.getAdapter()).getFilter().filter(filter.getText());
		} catch (Exception e) {
		}
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(220, 300, true);
	}
}
