/*
 * Builds a launcher window that lists registered applications in two grids, favourites and others,
 * split by a per-app "ALLAPPS_F_" + internal-id flag in the "FLOAT" preferences. getView inflates
 * the layout and gives each grid an AppAdapter. Each adapter fills itself from getAppList and
 * reorders the records with AppRecord.compareTo. Tapping a real entry asks FloatingService to open
 * it, and long-pressing it flips its favourite flag and rebuilds both adapters. The context menu
 * keeps three service flags in the same preferences and tells FloatingService when one of them
 * changes.
 */
package com.pribevik.floatingapp.app29;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.MainActivity;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.RegisterApplications;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Launcher window that splits the registered applications into two grids: favourites in
 * favouritesGrid and all others in othersGrid. getView must run before processContextMenu or
 * getAppList, because they use ctx and prefs, which are only assigned there.
 */
public class Application extends AbstractApplication {

	/**
	 * Read by getAppList and written by the long-click handler; both depend on getView having set
	 * it first.
	 */
	private SharedPreferences prefs;
	private Context ctx = null;
	/**
	 * Both grids are kept as fields so that a long-click in either grid can replace the adapters
	 * of both.
	 */
	private GridView favouritesGrid = null;
	private GridView othersGrid = null;
	
	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_applications);
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_allapps;
	}
	
	@Override
	public WindowMenu getContextMenu(Context ctx)
	{
		WindowMenu ret = new WindowMenu(ctx, this);
		
		// Each of the three WMA_CHECKBOX entries mirrors one flag in the "FLOAT" preferences, and
		// its tag tells processContextMenu which flag to write. The defaults (false, true, false)
		// decide what the menu shows before a flag has ever been stored.
		WindowMenuAction stickyAction = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, ctx.getString(R.string.context_apps_notification));
		stickyAction.setEnabled(ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("NOTIFICATIONS_STICKY", false));
		stickyAction.setTag(0);		
		WindowMenuAction overlayAction = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, ctx.getString(R.string.context_apps_overlay));
		overlayAction.setEnabled(ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("FLOAT_STATOVER", true));
		overlayAction.setTag(1);		
		WindowMenuAction menuAction = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, ctx.getString(R.string.context_apps_floating_menu));
		menuAction.setEnabled(ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("FLOAT_MENU", false));
		menuAction.setTag(2);		
			
		ret.add(stickyAction);
		ret.add(overlayAction);
		ret.add(menuAction);
		
		return ret;
	}
	
	@Override
	public void processContextMenu(WindowMenuAction action)
	{
		if (action.getType() == WindowMenuAction.WMA_CHECKBOX)
		{
			// Tag 0 always sends "change_notify" whatever the new state, while tags 1 and 2 send
			// an enable or disable command that matches it. Non-checkbox actions and any other tag
			// do nothing.
			switch (action.getTag()) {
				case 0:
					// commit writes synchronously, so the new value is already stored when the
					// service intent below is sent.
					ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("NOTIFICATIONS_STICKY", action.getEnabled()).commit();
					Intent intent = new Intent(ctx, FloatingService.class);
					intent.putExtra("APPID", "change_notify");
					ctx.startService(intent);
					break;
				case 1:
					ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("FLOAT_STATOVER", action.getEnabled()).commit();
					Intent intent1 = new Intent(ctx, FloatingService.class);
					intent1.putExtra("APPID", (action.getEnabled())?"enable_statover":"disable_statover");
					ctx.startService(intent1);
					break;
				case 2:
					ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("FLOAT_MENU", action.getEnabled()).commit();
					Intent intent2 = new Intent(ctx, FloatingService.class);
					intent2.putExtra("APPID", (action.getEnabled())?"enable_menu":"disable_menu");
					ctx.startService(intent2);
					break;
			}
		}
	}
	
	@Override
	public void destroy() {}

	@Override
	public View getView(Context ctx) {
		
		this.ctx = ctx;
		this.prefs = this.ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View ret = inflater.inflate(R.layout.app1_grid, null);
		this.favouritesGrid = (GridView)ret.findViewById(R.id.app1_list);
		this.othersGrid = (GridView)ret.findViewById(R.id.app2_list);
		
		// The AppAdapter constructor declares UnsupportedEncodingException. On any failure the
		// stack trace is printed and the view is still returned, without the new adapter.
		try {
			this.favouritesGrid.setAdapter(new AppAdapter(this.ctx, true));
			this.othersGrid.setAdapter(new AppAdapter(this.ctx, false));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		ret.findViewById(R.id.app1_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWindow();
			}
		});
		
		ret.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only Back is consumed, and it closes the window. Other keys return false so
				// their normal handling goes on.
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					closeWindow();
					return true;
				}
                return false;
			}
		});
		
		return ret;
	}
	
	/**
	 * Display data for one grid cell. Its compareTo is called from the TreeSet comparator in
	 * AppAdapter.sort, not through Comparable.
	 */
	private class AppRecord 
	{
		public Drawable icon = null;
		public String name = null;
		public String tag = null;
		public AbstractApplication app = null;
		/**
		 * Puts real apps before fake ones, then orders by name ignoring case. A real "Notes"
		 * against a fake "Calc" gives -1, so Notes comes first. "alarm" against "Browser" compares
		 * "alarm" with "browser" and gives a negative result.
		 */
		public int compareTo( AppRecord other )
        {
			if( null == other ) {
	            return 0;
	        }

            if ( this.app.getIsFake() == other.app.getIsFake() )
            {
            	// Names that match ignoring case give 1 rather than 0, so the TreeSet keeps both
            	// records instead of dropping one as a duplicate.
            	if (name.equalsIgnoreCase(other.name))
            	{
            		return 1;	
            	}
            	else
            	{
            		return name.toLowerCase().compareTo(other.name.toLowerCase());
            	}
            }
	        else if (this.app.getIsFake())
	        {
	        	return 1;
	        }
	        else
	        {
	        	return -1;	
	        }
        }
	};

	public static String decode(String value) throws UnsupportedEncodingException {
		return new String(Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT)).trim();
	}
	
	private class AppAdapter extends ArrayAdapter<AppRecord> 
	{
		/**
		 * True for the favourites grid. The long-click handler stores its negation, which moves
		 * the entry to the other grid.
		 */
		private boolean favourites = false;
		
	    public AppAdapter(Context context, boolean favourites) throws UnsupportedEncodingException
	    {
	        // The records come from getAppList for the matching group, and sort then reorders them
	        // inside the adapter.
	        super(context, android.R.layout.simple_list_item_1, getAppList(favourites));
	        this.favourites = favourites;
	        sort();
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        final AppRecord item = getItem(position);
	        
	        // A recycled convertView still carries the previous row's colour, alpha, clickability
	        // and listeners, so both branches below set all of them.
	        View ret = (convertView != null)?convertView:((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app29_oneapp, null);
	        TextView t1 = (TextView)ret.findViewById(R.id.app1_name2);
	        t1.setText(item.name);
	        ImageView iv = (ImageView)ret.findViewById(R.id.app1_icon);
	        iv.setImageDrawable(item.icon);    
			// Fake entries are drawn grey with icon alpha 70 of 255. A tap on one opens
			// MainActivity with the "BUY_PAID" extra and closes the window.
			if (item.app.getIsFake())
			{
				t1.setTextColor(0xFFBBBBBB);
				iv.setAlpha(70);
				ret.setClickable(false);
				ret.setFocusable(false);
				ret.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("BUY_PAID", true);
						ctx.startActivity(intent);
						closeWindow();
					}
				});
				// A recycled row drops the long-click of the real entry it showed before.
				ret.setOnLongClickListener(null);
			}
			else
			{
				t1.setTextColor(0xFFFFFFFF);
				iv.setAlpha(255);
				ret.setClickable(true);
				ret.setFocusable(true);
				// A tap passes the entry's internal id as APPID so that FloatingService opens that
				// app, then this window closes.
				ret.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, FloatingService.class);
						intent.putExtra("APPID", item.tag);
						ctx.startService(intent);
						closeWindow();
					}
				});
				ret.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						SharedPreferences.Editor editor = prefs.edit();
						// Stores the opposite of this grid's group. In the favourites grid (true)
						// the flag becomes false, so the app moves to the others grid, and the
						// reverse happens in the others grid. Both adapters are then rebuilt from
						// the preferences, and a failure there is ignored.
						editor.putBoolean("ALLAPPS_F_" + item.app.getInternal(), !favourites);
						editor.commit();
						try {
							favouritesGrid.setAdapter(new AppAdapter(ctx, true));
							othersGrid.setAdapter(new AppAdapter(ctx, false));
						} catch (Exception e) {}
						return true;
					}
				});
			}
	        return ret;
	    }
	    
	    private void sort()
	    {
	        // Copies the items into a TreeSet ordered by AppRecord.compareTo, clears the adapter,
	        // and re-adds the items in that order.
	        Set<AppRecord> sortedSet = new TreeSet<AppRecord>(new Comparator<AppRecord>() {
	            @Override
	            public int compare(AppRecord item1, AppRecord item2)
	            {
	                return item1.compareTo( item2 );
	            }
	        });

	        for( int index = 0; index < this.getCount(); index++ ) {
	            sortedSet.add( this.getItem( index ) );
	        }

	        this.notifyDataSetChanged();
	        this.clear();

	        for( AppRecord item : sortedSet ) {
	            this.add( item );
	        }

	        this.notifyDataSetInvalidated();
	        favouritesGrid.setSelection(0);
	    }
	}
	
	/**
	 * Builds one record per registered app whose favourite flag fits the group, skipping the entry
	 * with internal id "allapps". The flag defaults to false and the two branches test opposite
	 * values, so an app falls into exactly one of the two lists.
	 */
	public List<AppRecord> getAppList(boolean favourites) throws UnsupportedEncodingException
	{
		List<AppRecord> ret = new LinkedList<AppRecord>();
		
		List<AbstractApplication> regApps = RegisterApplications.getApplications(ctx, false, true);
		for (AbstractApplication el: regApps)
		{
			if (el.getInternal().equals("allapps")) continue;
			
			boolean isFit = false;
			if (favourites)
			{
				isFit = prefs.getBoolean("ALLAPPS_F_" + el.getInternal(), false);
			}
			else
			{
				isFit = !prefs.getBoolean("ALLAPPS_F_" + el.getInternal(), false);
			}
			if (isFit)
			{
				AppRecord newApp = new AppRecord();
				newApp.name = el.getName(this.ctx);
				newApp.icon = el.getIconDrawable(this.ctx);
				newApp.tag = el.getInternal();
				newApp.app = el;
				ret.add(newApp);
			}
		}
		
		return ret;
	}

	@Override
	public String getInternal() {
		return "allapps2";
	}
	

	@Override
	public CustomSettings getSettings()
	{
		return new CustomSettings(225, 330, false, true, true);
	}
	
	@Override
	public int getID() {
		return 29;
	}

}
