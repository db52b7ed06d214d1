/*
 * Builds a settings dialog that lists floating-menu entries from three sources: registered
 * applications, launcher activities stored in the "FLOATMAPPS" preference, and three fixed special
 * actions. The list is ordered by the "|"-separated ids in "FLOATMSORT". Dragging a row rewrites
 * FLOATMSORT, and the kill button on an added activity cuts it out of FLOATMAPPS. The add-app
 * button opens a picker that loads launcher activities on a background task into a sorted,
 * filterable adapter. Picking one appends "package&&activity" to FLOATMAPPS and shows a fresh menu
 * dialog, so the list is rebuilt from the "FLOAT" preferences, which hold all the state.
 */
package com.pribevik.floatingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Settings dialog for the floating menu. It lists registered apps (TYPE_APP), launcher activities
 * the user added (TYPE_NAPP) and the special actions (TYPE_SPECIAL). The user can reorder rows by
 * dragging and tick each row on or off.
 */
public class FloatingMenuDialog {

	/**
	 * Kept so that listeners and the adapter, which run after the constructor returns, can reach
	 * resources, services and the package manager.
	 */
	private Context ctx = null;
	/**
	 * Built at the end of the constructor and only shown by show().
	 */
	private Dialog dialog = null;
	
	public FloatingMenuDialog(Context context) {
		ctx = context;
		// Multi-process mode makes reads pick up values that another process wrote to the same
		// "FLOAT" file.
		final SharedPreferences prefs = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(context.getString(R.string.main_settings_floatingmenu));
    	dialogBuilder.setPositiveButton(ctx.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
    	
    	// Both exits from the picker, the close button and a pick, build and show a new menu
    	// dialog instead of reusing this one.
    	dialogBuilder.setNeutralButton(ctx.getString(R.string.fm_add_app), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			//Dialogo para seleccionar una app para agregar
    			AlertDialog.Builder appDialogBuilder = new AlertDialog.Builder(ctx);
    			appDialogBuilder.setTitle(ctx.getString(R.string.fm_add_app));
    			appDialogBuilder.setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					//Vuelve al dialogo Original
            			new FloatingMenuDialog(ctx).show();
    				}
    			});
    			// While the activities load, the contacts layout is hidden and this spinner is
    			// shown in its place. onPostExecute swaps the two back.
    			ProgressBar progressbar = new ProgressBar(ctx);
    			progressbar.setIndeterminate(true);

     	    	LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     	    	final View v = li.inflate(R.layout.app28_bookmarks, null);
     	    	v.findViewById(R.id.app5_contactsLayout).setVisibility(View.GONE);
     	    	v.findViewById(R.id.app5_contactsLayout).setBackgroundColor(Color.WHITE);
     	    	v.findViewById(R.id.app28_dialog).setVisibility(View.VISIBLE);
     	    	((LinearLayout)v.findViewById(R.id.app28_dialog)).addView(progressbar);
     	    	appDialogBuilder.setView(v);
     	    	
     	    	// The dialog is shown before the list has data. The adapter is attached later, on
     	    	// the UI thread.
     	    	final Dialog appDialog = appDialogBuilder.create();
     	    	appDialog.show();
     	    	
     	    	ListView list = (ListView)v.findViewById(R.id.app28_list);
     	    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
     				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
     					appDialog.dismiss();
     					
     					// Rows come from AppAdapter, so each item is a launcher ResolveInfo.
     					ResolveInfo row = (ResolveInfo)parent.getItemAtPosition(position);
     					String actual = prefs.getString("FLOATMAPPS","");
     					boolean add = true;
     					// An activity already stored is not added twice. The check matches whole
     					// "package&&activity" entries between the "~~~" separators.
     					if (("~~~" + actual + "~~~").contains("~~~" + row.activityInfo.applicationInfo.packageName + "&&" + row.activityInfo.name + "~~~")) add = false;
     					
     					if (add) {
     						// The separator goes only between entries. For example, "" becomes
     						// "a", and then "a~~~b".
     						if (actual.length() > 0) actual += "~~~";
     						actual += row.activityInfo.applicationInfo.packageName + "&&" + row.activityInfo.name;
     						prefs.edit().putString("FLOATMAPPS",actual).commit();
     					}
     					
     					//Creo el dialogo original denuevo
     					new FloatingMenuDialog(ctx).show();
     				}
     			});
     	    	
     	    	// The package query and the adapter's constructor sort, which loads every label,
     	    	// run off the UI thread. Views are only touched in onPostExecute.
     	    	new AsyncTask<Object, Object, Object>() {
     				@Override protected Object doInBackground(Object... params) {
     					Intent anintent = new Intent(Intent.ACTION_MAIN, null);
     					anintent.addCategory(Intent.CATEGORY_LAUNCHER);
     					List<ResolveInfo> data = ctx.getPackageManager().queryIntentActivities(anintent, 0);

     					adapter = new AppAdapter(ctx, data);
     					
     					return data;
     				}
     				
     				private AppAdapter adapter = null;
     				
     				@Override protected void onPostExecute(Object result) {
     					super.onPostExecute(result);
     					
     					// Must run before the text watcher fires, because getFilter returns null
     					// until the filter exists.
     					adapter.initFilter();

     					((ListView)v.findViewById(R.id.app28_list)).setAdapter(adapter);
     					
     					v.findViewById(R.id.app5_contactsLayout).setVisibility(View.VISIBLE);
     					v.findViewById(R.id.app28_dialog).setVisibility(View.GONE);
     					
     			    	((EditText)v.findViewById(R.id.app28_filter)).addTextChangedListener(new TextWatcher() {
     						public void onTextChanged(CharSequence s, int start, int before, int count) {}
     						public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
     						public void afterTextChanged(Editable s) {
     							// Filtering runs on a worker thread through performFiltering, and
     							// results come back on the UI thread through publishResults.
     							adapter.getFilter().filter(s);
     						}
     					});
     				}
     				
     			}.execute();
    		}
    	});
    	
    	// Final because the kill-button listeners call invalidateViews on it after removing a row.
    	final DragNDropListView tabsList = new DragNDropListView(ctx);
    	
    	// Collects every candidate in a fixed order: registered apps, then stored activities, then
    	// the three specials. Saved order is applied afterwards.
    	final Vector<FMListItem> data = new Vector<FMListItem>();
    	
    	List<AbstractApplication> apps = RegisterApplications.getApplications(context, false, true);
    	for (AbstractApplication app : apps) data.add(new FMListItem(app.getInternal(), app.getName(ctx), prefs, app.getIconDrawable(ctx), FMListItem.TYPE_APP));

    	String actual = prefs.getString("FLOATMAPPS",null);
    	if (actual != null) {
    		// Splits on the literal "~~~". Blank pieces, such as one from an empty string, are
    		// skipped below.
    		String[] actuales = actual.split("\\~\\~\\~");
    		for (String a : actuales) {
    			a = a.trim();
    			if (a.length() == 0) continue;
    			// An entry without "&&" (p[1] is out of range) or one naming an activity the
    			// package manager cannot find throws here. It is skipped silently, so it is not
    			// listed, but it stays in FLOATMAPPS.
    			try {
					String[] p = a.split("\\&\\&");
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setComponent(new ComponentName(p[0], p[1]));
					ActivityInfo activityInfo = ctx.getPackageManager().getActivityInfo(intent.getComponent(), 0);
					
					// The id is the raw stored entry prefixed with "special_app_". The kill button
					// strips this prefix to find the entry again.
					data.add(new FMListItem("special_app_" + a, activityInfo.loadLabel(ctx.getPackageManager()).toString(), prefs, activityInfo.loadIcon(ctx.getPackageManager()), FMListItem.TYPE_NAPP));
				}
				catch (Exception e) {}
    		}
    	}
    	
    	// Specials have no icon, so getView hides their image view.
    	data.add(new FMListItem("special_actives", ctx.getString(R.string.fm_show_actives), prefs, null, FMListItem.TYPE_SPECIAL));
    	data.add(new FMListItem("special_recent", ctx.getString(R.string.fm_show_recents), prefs, null, FMListItem.TYPE_SPECIAL));
    	data.add(new FMListItem("special_close", ctx.getString(R.string.fm_show_close), prefs, null, FMListItem.TYPE_SPECIAL));

    	//Ordeno las aplicaciones segun lo ordenado por el usuario
    	final Vector<FMListItem> sorted = new Vector<FMListItem>();
    	String sort = prefs.getString("FLOATMSORT",null);
    	//la lista de ordenados no es nula
    	if (sort != null) {
        	// For each saved id, in saved order, the matching items move from data to sorted. Ids
        	// that match nothing are ignored. For example, sort "special_close|x" with data [A,
        	// special_close] gives sorted [special_close] and leaves [A].
        	String[] a = sort.split("\\|");
        	for (String b : a) {
        		Iterator<FMListItem> it = data.iterator();
        		while(it.hasNext()) {
        			FMListItem item = it.next();
        			//encontre el item
        			if (item.getInternal().equals(b)) {
        				sorted.add(item);
        				it.remove();
        			}
        		}
        	}
    	}
    	//sino me fijo lo que me queda para agregar por separado las ultimas
    	Iterator<FMListItem> it = data.iterator();
		while(it.hasNext()) {
			sorted.add(it.next());
			it.remove();
		}
		
    	tabsList.setDragNDropAdapter(new DragNDropAdapter() {

			// Observers are dropped. The list is refreshed by explicit invalidateViews calls
			// instead.
			public void registerDataSetObserver(DataSetObserver observer) {}
			public void unregisterDataSetObserver(DataSetObserver observer) {}

			public int           getCount()                 { return sorted.size(); }
			public Object        getItem(int i)             { return sorted.get(i); }
			public long          getItemId(int i)           { return i; }
			public boolean     hasStableIds()               { return false; }
			public int           getItemViewType(int i)     { return 0; }
			public int           getViewTypeCount()         { return 1; }
			public boolean     areAllItemsEnabled()         { return true; }
			public boolean     isEnabled(int i)             { return true; }
			public boolean	   isEmpty()                    { return sorted.isEmpty(); }

			public void onItemDrag(DragNDropListView parent, View view, int position, long id){}
			// Moves the dragged item and saves the whole order. For example, [A,B,C,D] with start
			// 0 and end 2 becomes [B,C,D] after removal and [B,C,A,D] after insertion. Every
			// current id is written, so after one drag all rows have a saved position.
			public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
				//Roto los items
		    	FMListItem item = sorted.get(startPosition);
		    	sorted.removeElementAt(startPosition);
		    	sorted.insertElementAt(item, endPosition);
		    	
		    	parent.invalidateViews();
		    	
		    	StringBuffer sb = new StringBuffer(); 
		    	for (FMListItem s : sorted) {
		    		if (sb.length() > 0) sb.append("|");
		    		sb.append(s.getInternal());
		    	}
		    	prefs.edit().putString("FLOATMSORT",sb.toString()).commit();
			}
			
			public View getView(int position, View convertView, ViewGroup parent) {
				final FMListItem item = sorted.get(position);
				View v = convertView;
		        // Rows are recycled, so every property below is set on each call; otherwise a
		        // reused view would keep a previous row's state.
		        if (v == null) v = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fmd_row, null);
		        
		        ((TextView)v.findViewById(R.id.text)).setText(item.getName());
		        if (item.getType() == FMListItem.TYPE_NAPP) {
		        	v.findViewById(R.id.kill).setVisibility(View.VISIBLE);
		        	// The listener captures this bind's item. Rebinding a recycled row replaces
		        	// it.
		        	v.findViewById(R.id.kill).setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							String apps = prefs.getString("FLOATMAPPS", null);
							if (apps != null) {
								// Cuts the whole entry out between its separators, then trims
								// the separators left at the ends. For example, removing b from
								// "a~~~b~~~c" gives "~~~a~~~c~~~" and then "a~~~c". FLOATMSORT is
								// not touched, and its stale id is ignored on the next load.
								apps = ("~~~" + apps + "~~~").replace("~~~" + item.getInternal().replace("special_app_", "") + "~~~", "~~~");
								apps = apps.replace("~~~~~~", "~~~").trim();
								if (apps.startsWith("~~~")) apps = apps.substring(3);
								if (apps.endsWith("~~~")) apps = apps.substring(0, apps.length() - 3);
								if (apps.equals("~~~")) apps = "";
								prefs.edit().putString("FLOATMAPPS",apps).commit();
							}

				    		// Removing the item from the in-memory list makes the row disappear
				    		// without rebuilding the dialog.
				    		sorted.remove(item);
				    		tabsList.invalidateViews();
						}
					});
		        }
		        else v.findViewById(R.id.kill).setVisibility(View.GONE);
		        
		        // Specials and added activities get a light grey background, and registered apps a
		        // transparent one.
		        if (item.getType() == FMListItem.TYPE_SPECIAL || item.getType() == FMListItem.TYPE_NAPP) v.setBackgroundColor(0xFFEEEEEE);
		        else v.setBackgroundColor(0x00000000);
		        
		        if (item.getIcon() == null) ((ImageView)v.findViewById(R.id.image)).setVisibility(View.GONE);
		        else {
		        	((ImageView)v.findViewById(R.id.image)).setVisibility(View.VISIBLE);
		        	((ImageView)v.findViewById(R.id.image)).setImageDrawable(item.getIcon());
		        }
		        
		        CheckBox check = (CheckBox)v.findViewById(R.id.enabler);
		        // Cleared first so that setChecked on a recycled row does not fire the old
		        // listener and write this state into the previous item.
		        check.setOnCheckedChangeListener(null);
	        	check.setChecked(item.getEnabled());
		        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						item.setEnabled(isChecked);
					}
				});
				
		        return v;
			}

			// Rows are dragged by the view with this id in the fmd_row layout.
			public int getDragHandler() {
				return R.id.handler;
			}
    		
    	});
    	
		dialogBuilder.setView(tabsList);
		dialog = dialogBuilder.create();
	}

	/**
	 * Shows launcher activities for the picker. completeData holds every row for filtering, while
	 * the adapter's own list holds the rows currently shown.
	 */
	private class AppAdapter extends ArrayAdapter<ResolveInfo> {

		private List<ResolveInfo> completeData = null;
		private ContactsFilter filter = null;
		
		public AppAdapter(Context context, List<ResolveInfo> data) {
			super(context, android.R.layout.simple_list_item_1, data);
			
			// The copy is taken before sort, so completeData keeps query order. publishResults
			// therefore sorts again.
			if (completeData == null) completeData = new ArrayList<ResolveInfo>(data);
			
			sort();
		}

		public void initFilter() {
			filter = new ContactsFilter();
		}
		
		@Override public Filter getFilter() {
			return filter;
		}
		
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	        // Each bind sets the label and icon again and hides the favourite checkbox, which the
	        // picker does not use.
	        if (v == null) v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app10_app_row, null);
	        
	        final ResolveInfo item = getItem(position);
	        ImageView imgview = (ImageView)v.findViewById(R.id.app10_iconView);
	        TextView txtview = (TextView)v.findViewById(R.id.app10_nameView);
	        v.findViewById(R.id.app10_favouriteCheckBox).setVisibility(View.GONE);
	        
	        txtview.setText(item.loadLabel(getContext().getPackageManager()).toString());
	        imgview.setImageDrawable(item.loadIcon(getContext().getPackageManager()));
            
	        return v;
		}
		
		private void sort() {
			// Rows are ordered by label, then by activity name, then by package. Two activities
			// both labelled "Mail" are ordered by class name. String.compareTo is case-sensitive,
			// so "Zoo" sorts before "apple". Rows equal on all three keys collapse into one.
			TreeSet<ResolveInfo> treeSet = new TreeSet<ResolveInfo>(new Comparator<ResolveInfo>() {
				public int compare(ResolveInfo object1, ResolveInfo object2) {
					int compare = object1.loadLabel(getContext().getPackageManager()).toString().compareTo(object2.loadLabel(getContext().getPackageManager()).toString());
					if (compare == 0) {
						compare = object1.activityInfo.name.compareTo(object2.activityInfo.name);
						if (compare == 0) {
							compare = object1.activityInfo.packageName.compareTo(object2.activityInfo.packageName);
						}
					}
					return compare;
				}
			});
			// Copies the current rows into the ordered set, then clears the adapter and refills it
			// in that order.
			for (int f=0; f<getCount(); f++) treeSet.add(getItem(f));
			
			clear();
			
			Iterator<ResolveInfo> it = treeSet.iterator();
			while (it.hasNext()) add(it.next());
		}
		
		private class ContactsFilter extends Filter {
	        
	        /**
	         * Lowercases and trims the constraint. A blank constraint returns everything.
	         * Otherwise a row is kept when its lowercased label contains the constraint, so "ma"
	         * keeps both "Maps" and "Gmail".
	         */
	        @Override protected FilterResults performFiltering(CharSequence constraint) {
	        	constraint = (constraint==null?"":constraint).toString().toLowerCase().trim();
	        	FilterResults filterResults = new FilterResults();
	        	if (constraint != null && constraint.length() > 0) {
	        		ArrayList<ResolveInfo> tempList = new ArrayList<ResolveInfo>();
	        		int count = completeData.size();
	        		for (int i=0; i<count; i++) {
	        			ResolveInfo encoded = completeData.get(i);
	        			
	        			String name = encoded.loadLabel(getContext().getPackageManager()).toString();
	        			if (name != null && name.toLowerCase().contains(constraint)) tempList.add(encoded);
	        		}
	        		
	        		filterResults.count = tempList.size();
	        		filterResults.values = new ArrayList<ResolveInfo>(tempList);
	        	}
	        	else {
	        		filterResults.count = completeData.size();
	        		filterResults.values = new ArrayList<ResolveInfo>(completeData);
	        	}
	        	return filterResults;
	        }

	        @SuppressWarnings("unchecked")
	        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
	        	// Replaces the shown rows with the results and sorts them, because completeData is
	        	// in query order rather than sorted order.
	        	notifyDataSetChanged();
	        	clear();
    			for (ResolveInfo row : (ArrayList<ResolveInfo>)results.values) add(row);
    			sort();
	        	notifyDataSetInvalidated();
	        }
	    }


	}
	
	public void show() {
		dialog.show();
	}
}
