/*
 * Lists running app processes in the background or empty state, sorted by label, and kills the one
 * the user taps. `getApps` asks `ActivityManager` for running processes and filters them.
 * `getView` wraps the result in an `AppAdapter` on a new `ListView`. Each tap calls
 * `killBackgroundProcesses`, then builds a new adapter from a fresh `getApps` call. `AppAdapter`
 * reorders its items once at construction through a `TreeSet` keyed on label, then process name.
 * Favourites are kept in default shared preferences as a JSON array string, converted by the two
 * helpers at the end.
 */
package com.pribevik.floatingapp.app13;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;

public class Application extends AbstractApplication {
	/**
	 * Preference key whose value is a JSON array of strings, parsed by `convertFromStringSet`.
	 */
	public static final String FAVOURITE_APPS_PREF_TAG = "app10_favourite_apps";
	/**
	 * Shared with `AppAdapter.sort`, which calls `setSelection` on it, so it must be assigned
	 * before any adapter is built.
	 */
	private ListView list;

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_taskkiller);
	}

	@Override
	public int getID() {
		return 13;
	}
	
	@Override
	public String getInternal() {
		return "taskkiller";
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_task;
	}
	
	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(true);
	}
	
	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu wm = new WindowMenu(ctx, this);
		wm.addWindowSet();
		return wm;
	}
	
	// background and empty processes of labelled apps, excluding this app's own
	private List<RunningAppProcessInfo> getApps(Context ctx) {
		final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		Vector<RunningAppProcessInfo> runningApps = new Vector<RunningAppProcessInfo>();
		
		for (RunningAppProcessInfo p : procInfos) {
			// Starts true so that a process whose name is not a package, such as
			// "com.example:remote", makes the label lookup throw and is dropped.
			boolean isSystem = true;
			
			try {
				String appName = ctx.getPackageManager().getApplicationLabel(ctx.getPackageManager().getApplicationInfo(p.processName, PackageManager.GET_META_DATA)).toString().trim();
				// A label that is blank after trimming also counts as system and is skipped.
				isSystem = appName.length() == 0;
			} catch (Exception e) {	}
			
			if (!isSystem) {
				// This app's own processes are skipped.
				if (p.processName.startsWith(ctx.getPackageName())) continue;
				
				// Only background and empty importance are kept; foreground, visible and service
				// processes never appear. A process has one importance, so it is added at most
				// once.
				if (p.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					runningApps.add(p);
				}
				
				if (p.importance == RunningAppProcessInfo.IMPORTANCE_EMPTY) {
					runningApps.add(p);
				}
			}
		}
		
		return runningApps;
	}
	
	@Override
	public View getView(Context ctx) {
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    
	    final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// The returned `Vector` becomes the adapter's backing list, which `sort` clears and
		// refills, so it must be mutable.
		final List<RunningAppProcessInfo> procInfos = getApps(ctx);
	    
		list = new ListView(ctx);
		list.setDivider(null);
		list.setBackgroundColor(ctx.getResources().getColor(R.color.window_content));
		
	    AppAdapter adapter = new AppAdapter(ctx, procInfos);
	    list.setAdapter(adapter);
	    
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	try {        	 	
		        	RunningAppProcessInfo item = (RunningAppProcessInfo) parent.getAdapter().getItem(position);
		
		        	// `killBackgroundProcesses` needs the `KILL_BACKGROUND_PROCESSES` permission;
		        	// any exception is only printed, and the list is rebuilt anyway.
		        	activityManager.killBackgroundProcesses(item.processName);
	        	} catch (Exception e) {
	        		e.printStackTrace();
	        	}

	        	// The list is rebuilt from a new query rather than by removing the tapped row, so
	        	// it shows whatever processes remain afterwards.
	        	List<RunningAppProcessInfo> procInfos = getApps(ctx);
	        	AppAdapter adapter = new AppAdapter(ctx, procInfos);
	        	list.setAdapter(adapter);
	        }
	    }); 
	    
		return list;
	}
	
	private class AppAdapter extends ArrayAdapter<RunningAppProcessInfo> {

		public AppAdapter(Context context, List<RunningAppProcessInfo> appNames) {
			// The built-in row layout only satisfies the constructor; the overriding `getView`
			// inflates its own row layout.
			super(context, android.R.layout.simple_list_item_1, appNames);
			sort();
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			// A recycled row is reused; otherwise a fresh row is inflated.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.app13_app_row, null);
			}
			
			RunningAppProcessInfo app = getItem(position);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			Set<String> favourites = Application.this.convertFromStringSet(prefs.getString(FAVOURITE_APPS_PREF_TAG, ""));
			
			ImageView iconView = (ImageView) view.findViewById(R.id.app13_iconView);
			TextView nameView = (TextView) view.findViewById(R.id.app13_nameView);
			
			try {
				// The process name is used as the package name for both the label and the icon
				// lookups.
				nameView.setText(getContext().getPackageManager().getApplicationLabel(getContext().getPackageManager().getApplicationInfo(app.processName, PackageManager.GET_META_DATA)));
				iconView.setImageDrawable(getContext().getPackageManager().getApplicationIcon(app.processName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return view;
		}
		
		// re-fills the adapter ordered by application label
		private void sort() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			Set<String> favourites = Application.this.convertFromStringSet(prefs.getString(FAVOURITE_APPS_PREF_TAG, ""));
			
			Comparator<RunningAppProcessInfo> appCompare = new Comparator<RunningAppProcessInfo>() {
				public int compare(RunningAppProcessInfo p1, RunningAppProcessInfo p2) {
					// When a label lookup fails, the result stays 1, so the pair never compares
					// equal and the `TreeSet` keeps both entries.
					int result = 1;
					
					try {
						String n1 = getContext().getPackageManager().getApplicationLabel(getContext().getPackageManager().getApplicationInfo(p1.processName, PackageManager.GET_META_DATA)).toString();
						String n2 = getContext().getPackageManager().getApplicationLabel(getContext().getPackageManager().getApplicationInfo(p2.processName, PackageManager.GET_META_DATA)).toString();
						
						// `String.compareTo` is case-sensitive, so "Zebra" sorts before "apple"
						// because uppercase letters have lower code points.
						result = n1.compareTo(n2);
						// Apps sharing a label are told apart by process, so the set keeps both.
						if (result == 0) result = p1.processName.compareTo(p2.processName);
					} catch (Exception e) { }
					
					return result;
				}
			};
			
			// A `TreeSet` drops any element its comparator calls equal, which is why label ties
			// fall back to the process name.
			TreeSet<RunningAppProcessInfo> sortedApps = new TreeSet<RunningAppProcessInfo>(appCompare);
			
	        for (int i = 0; i < getCount(); i++) {
	        	sortedApps.add(getItem(i));
	        }

	        notifyDataSetChanged();
	        // With `ArrayAdapter`'s default notify-on-change, `clear` and each `add` notify
	        // observers as they go.
	        clear();
	        
	        for (RunningAppProcessInfo a : sortedApps) {
	        	add(a);
	        }
	        
	        notifyDataSetInvalidated();
	        // After every rebuild the list scrolls back to the first row.
	        list.setSelection(0);
		}
	}
	
	/**
	 * Parses a JSON array string into a set, so ["a","b","a"] gives {a, b}; malformed or non-array
	 * input yields an empty set.
	 */
	private Set<String> convertFromStringSet(String favouriteApps) {
		Set<String> savedSet;
		
		try {
			JSONArray set = new JSONArray(favouriteApps);
			savedSet = new HashSet<String>();
			
			for (int i = 0; i < set.length(); i++) {
				savedSet.add(set.getString(i));
			}
		} catch (Exception e) {
			savedSet = new HashSet<String>();
		}
		
		return savedSet;
	}
	
	/**
	 * Serialises the set as a JSON array string in the set's iteration order, so {a} gives ["a"];
	 * on an exception it returns an empty string.
	 */
	private String convertToStringSet(Set<String> set) {
		String resultStr = "";
		
		try {
			JSONArray result = new JSONArray();
			
			for (Object s : set) {
				result.put(s);
			}
			
			resultStr = result.toString();
		} catch (Exception e) { }
		
		return resultStr;
	}

	@Override
	public void destroy() {
	}
}
