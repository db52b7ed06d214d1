/*
 * Shows a floating launcher listing every activity that answers the launcher intent, with a text
 * filter and per-app favourites. AppAdapter holds the rows, keeping favourites first and the rest
 * alphabetical by label. It also keeps an unsorted copy of the full list for ContactsFilter to
 * search. Favourites are stored as a JSON array of "activityName@packageName" strings in the
 * default shared preferences. They are re-read on every bind, click and sort, so each view of them
 * stays current. Tapping a row starts that activity in its own task and closes the window.
 */
package com.pribevik.floatingapp.app10;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.texts.TextTools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;

public class Application extends AbstractApplication {
	private Context ctx = null;
	/**
	 * Key under which the favourite set is stored, as JSON text produced by convertToStringSet.
	 */
	public static final String FAVOURITE_APPS_PREF_TAG = "app10_favourite_apps";
	/**
	 * Must be assigned before AppAdapter is built, because the adapter's constructor sorts and
	 * sort calls list.setSelection.
	 */
	private ListView list;
	private EditText filter = null;

	@Override
	public int getID() {
		return 10;
	}

	@Override
	public String getInternal() {
		return "launcher";
	}

	@Override
	public String getName(Context c) {
		return c.getString(R.string.app_launcher);
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(true);
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_launcher;
	}

	@Override
	public WindowMenu getContextMenu(Context c) {
		WindowMenu menu = new WindowMenu(c, this);
		menu.addWindowSet();
		return menu;
	}

	public View getView(final Context ctx) {

		// MAIN plus LAUNCHER matches the activities that a home screen would show as icons.
		Intent launchIntent = new Intent(Intent.ACTION_MAIN, null);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> launchables = ctx.getPackageManager()
				.queryIntentActivities(launchIntent, 0);

		LayoutInflater m_inflater_apps = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = m_inflater_apps.inflate(R.layout.app28_bookmarks, null);
		list = (ListView) view.findViewById(R.id.app28_list);
		filter = (EditText) view.findViewById(R.id.app28_filter);
		TextTools.addCopyPaste(filter, this, ctx);

		list.setDivider(null);
		list.setBackgroundColor(ctx.getResources().getColor(
				R.color.window_content));

		// Building the adapter snapshots the full list for filtering and sorts it at once, so
		// favourites come first from the start.
		final AppAdapter adapter = new AppAdapter(ctx, launchables);

		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The item is taken from the adapter rather than from launchables, because
				// filtering and sorting reorder the rows.
				ResolveInfo launchable = (ResolveInfo) parent.getAdapter()
						.getItem(position);
				ActivityInfo activity = launchable.activityInfo;
				ComponentName name = new ComponentName(
						activity.applicationInfo.packageName, activity.name);
				Intent i = new Intent(Intent.ACTION_MAIN);

				i.addCategory(Intent.CATEGORY_LAUNCHER);
				// NEW_TASK is needed to start from this context. RESET_TASK_IF_NEEDED makes the
				// target come up as if it had been opened from a home screen.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.setComponent(name);

				ctx.startActivity(i);

				closeWindow();

			}
		});

		filter.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Each edit re-runs the filter with the whole current text, not just the change.
			@Override
			public void afterTextChanged(Editable s) {
				((AppAdapter) list.getAdapter()).getFilter().filter(s);
			}
		});

		return view;
	}

	@Override
	public void destroy() {

	}

	/**
	 * Any failure, including text that isn't a JSON array, yields an empty set. A bad or missing
	 * preference therefore just means no favourites.
	 */
	private Set<String> convertFromStringSet(String text) {
		Set<String> original = null;
		try {
			JSONArray myJSONArray = new JSONArray(text);
			original = new HashSet<String>();
			for (int i = 0; i < myJSONArray.length(); i++) {
				original.add(myJSONArray.getString(i));
			}
		} catch (Exception e) {
			original = new HashSet<String>();
		}
		return original;
	}

	/**
	 * Inverse of convertFromStringSet. The set's iteration order decides the array order, which
	 * nothing depends on.
	 */
	private String convertToStringSet(Set<String> set) {
		String text = "";
		try {
			JSONArray jsArray = new JSONArray();
			for (String s : set) {
				jsArray.put(s);
			}
			text = jsArray.toString();
		} catch (Exception e) {
		}
		return text;
	}

	private class AppAdapter extends ArrayAdapter<ResolveInfo> {

		public AppAdapter(Context context, List<ResolveInfo> apps) {
			super(context, android.R.layout.simple_list_item_1, apps);
			this.filter = new ContactsFilter();
            // ArrayAdapter uses the given list itself, and clear/add below change it. The copy
            // keeps every launchable available to the filter, whatever is currently shown.
            if (this.completeData == null) this.completeData = new ArrayList<ResolveInfo>(apps);
			sort();

		}

		/**
		 * These initializers run before the constructor body, so the values assigned in the
		 * constructor are the ones kept.
		 */
		private List<ResolveInfo> completeData = null;
		private Filter filter = null;

		@Override
		public Filter getFilter()
        {
            return this.filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when the ListView has no recycled row to reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater
						.inflate(R.layout.app10_app_row, null);
			}

			final ResolveInfo info = getItem(position);

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			// Read again on every bind, so a recycled row shows the current favourite state and
			// not that of the app it showed before.
			final Set<String> favourites = convertFromStringSet(sharedPreferences
					.getString(Application.FAVOURITE_APPS_PREF_TAG, ""));

			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.app10_iconView);
			TextView nameView = (TextView) convertView
					.findViewById(R.id.app10_nameView);
			final CheckBox favouriteCheckBox = (CheckBox) convertView
					.findViewById(R.id.app10_favouriteCheckBox);

			nameView.setText(info.loadLabel(getContext().getPackageManager())
					.toString());
			iconView.setImageDrawable(info.loadIcon(getContext()
					.getPackageManager()));
			favouriteCheckBox.setChecked(favourites.contains(info.activityInfo.name
					+ "@" + info.activityInfo.packageName));

			// A click listener, unlike a checked-change listener, doesn't fire when setChecked
			// runs during binding. Rebinding therefore never writes the preference.
			favouriteCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SharedPreferences sharedPreferences = PreferenceManager
							.getDefaultSharedPreferences(getContext());
					final Set<String> favourites = convertFromStringSet(sharedPreferences
							.getString(Application.FAVOURITE_APPS_PREF_TAG, ""));
					if (favouriteCheckBox.isChecked()) {
						favourites.add(info.activityInfo.name + "@"
								+ info.activityInfo.packageName);
					} else {
						favourites.remove(info.activityInfo.name + "@"
								+ info.activityInfo.packageName);
					}
					System.out.println(info.activityInfo.name + "@"
							+ info.activityInfo.packageName);

					sharedPreferences
							.edit()
							.putString(Application.FAVOURITE_APPS_PREF_TAG,
									convertToStringSet(favourites)).commit();

					// Re-sorting right away moves the toggled app into or out of the favourite
					// block at the top.
					sort();

				}
			});

			return convertView;

		}

		private void sort() {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			final Set<String> favourites = convertFromStringSet(sharedPreferences
					.getString(Application.FAVOURITE_APPS_PREF_TAG, ""));

			// Favourites sort before non-favourites, then by label, then by activity name, then by
			// package name. For example, if "a.Main@a" is a favourite and "b.Main@b" isn't, the
			// comparison returns -1 and a leads regardless of labels.
			final TreeSet<ResolveInfo> sortedTreeSet = new TreeSet<ResolveInfo>(
					new Comparator<ResolveInfo>() {

						@Override
						public int compare(ResolveInfo lhs, ResolveInfo rhs) {
							final boolean lhsFavourite = favourites
									.contains(lhs.activityInfo.name + "@"
											+ lhs.activityInfo.packageName);
							final boolean rhsFavourite = favourites
									.contains(rhs.activityInfo.name + "@"
											+ rhs.activityInfo.packageName);
							if (lhsFavourite != rhsFavourite) {
								if (lhsFavourite) {
									return -1;
								} else {
									return 1;
								}
							} else {
								final int i = lhs
										.loadLabel(getContext().getPackageManager())
										.toString()
										.compareTo(
												rhs.loadLabel(
														getContext().getPackageManager())
														.toString());
								if (i != 0) {
									return i;
								} else {
									final int j = lhs.activityInfo.name
											.compareTo(rhs.activityInfo.name);
									if (j != 0) {
										return j;
									} else {
										return lhs.activityInfo.packageName
												.compareTo(rhs.activityInfo.packageName);
									}
								}
							}

						}

					});
			// A TreeSet keeps one entry among any that compare equal, meaning same favourite
			// state, label, activity name and package.
			for (int i = 0; i < getCount(); i++) {
				sortedTreeSet.add(getItem(i));
			}

			notifyDataSetChanged();
			// The adapter's contents are replaced in sorted order. Because the set was filled from
			// the current rows, a filtered view stays filtered.
			clear();

			for (ResolveInfo entry : sortedTreeSet) {
				add(entry);
			}

			notifyDataSetInvalidated();

			// Scrolls back to the top, where the favourites are, after every re-sort.
			list.setSelection(0);
		}

        private class ContactsFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence text) {

                if (text == null) {
                    text = "";
                }
                // Matching ignores case and outer spaces: typing " Cam " looks for "cam" and would
                // keep a row labelled "Camera".
                final String filterString = text.toString().toLowerCase().trim();
                final FilterResults results = new FilterResults();

                // After the null check above, this string is never null. Empty text restores every
                // launchable from completeData.
                if (filterString != null && filterString.length() > 0) {
                    ArrayList<ResolveInfo> mResultValue = new ArrayList<ResolveInfo>();
                    // Always searches completeData, so narrowing and then widening the text brings
                    // back rows that an earlier filter removed.
                    for (final ResolveInfo value : completeData) {
                        final String data = value.loadLabel(getContext().getPackageManager()).toString();
                        if (data != null && data.toLowerCase().contains(filterString)) {
                            mResultValue.add(value);
                        }
                    }
                    results.count = mResultValue.size();
                    // Results are fresh lists, so publishResults can clear the adapter without
                    // touching completeData.
                    results.values = new ArrayList<ResolveInfo>(mResultValue);

                } else {
                    results.count = completeData.size();
                    results.values = new ArrayList<ResolveInfo>(completeData);
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                notifyDataSetChanged();
                clear();

                // After the filtered rows replace the contents, sort puts any favourites among
                // them first again.
                for (ResolveInfo entry : (ArrayList<ResolveInfo>) results.values) {
                    add(entry);
                }

                sort();

                notifyDataSetInvalidated();
            }

        };

	}

}
