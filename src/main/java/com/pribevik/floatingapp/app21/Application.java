/*
 * Builds a list of the other open floating windows, one row per entry in Window.windows, skipping
 * windows whose application reports the internal name "actives". Each row shows the application's
 * icon and name, then either its current description or a minimized notice. A delete icon calls
 * closeWindow on that application. Tapping a row brings that window to the front and then closes
 * this list window.
 */
package com.pribevik.floatingapp.app21;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;

/** 
 * Aktivni aplikace
 */
public class Application extends AbstractApplication {

	@Override
	public int getID() {
		return 21;
	}

	@Override
	public String getInternal() {
		return "actives";
	}

	@Override
	public String getName(Context c) {		
		return c.getString(R.string.app_actives);
	}

	@Override
	public int getIcon() {		
		return R.drawable.ico_actives;
	}

	
	@Override
	public View getView(final Context context) {
		LayoutInflater inf=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inf.inflate(R.layout.app21_active, null);
		LinearLayout list=(LinearLayout)view.findViewById(R.id.app1_list);
		
		int count=0;
		
		// Rows are built fresh on each getView call, so the list shows the windows present at that
		// moment; nothing in this class updates it later.
		for (final Window w:Window.windows) {
			
			final AbstractApplication app=w.ws.aplication;
			// Skipping every actives window keeps this list, and any other open copy of it, out of
			// its own rows.
			if (app.getInternal().equals("actives")) continue;			
			View v=inf.inflate(R.layout.app21_oneapp, null);
			ImageView icon=(ImageView)v.findViewById(R.id.app1_delete);
			icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					app.closeWindow();				
				}
			});
			icon=(ImageView)v.findViewById(R.id.app1_icon);
			icon.setImageDrawable(app.getIconDrawable(context));
			String name=app.getName(context);
			
			// Notes get a fixed label instead of their application name. Their own title then
			// appears as the description, since the quick-note application returns its note name
			// from getCurrentDescription.
			if (app.getInternal().equals("quicknote")) name=context.getString(R.string.app_actives_note_override);

			((TextView)v.findViewById(R.id.app1_name1)).setText(name);
			((TextView)v.findViewById(R.id.app1_name2)).setText(name);
			
			String desc=app.getCurrentDescription();
			TextView vDesc=(TextView)v.findViewById(R.id.app1_desc);
						
			// A minimized window shows the minimized notice even when its application has a
			// description of its own.
			if (app.getWindow().minimized) desc=context.getString(R.string.app_actives_minimized);
						
			// With no description, only the single-line name view is shown. Otherwise the second
			// name view appears beside the description and the first is hidden, which is why both
			// name views get the same text above.
			if (desc==null) {
				vDesc.setVisibility(View.GONE);
				v.findViewById(R.id.app1_name1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.app1_name2view).setVisibility(View.GONE);
			} else {
				vDesc.setText(desc);
				vDesc.setVisibility(View.VISIBLE);				
				v.findViewById(R.id.app1_name1).setVisibility(View.GONE);
				v.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);
			}
			
			v.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					w.bringToFront();
					// This closeWindow belongs to the list itself, not to the row's application,
					// so picking a window dismisses the list.
					closeWindow();
				}
			});
			
			list.addView(v);
			count++;
		}
		
		// count stays 0 only when no window other than an actives window exists; a padded message
		// then fills the empty list.
		if (count==0) {
			TextView v=new TextView(context);
			v.setTextColor(0xff222222);
			
			DisplayMetrics dm=new DisplayMetrics();
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
						
			// Converts seven density-independent pixels to pixels, truncating the result: at
			// density 2.0 every side gets 14 px, and at 1.5 it gets 10 px.
			int px=(int) (7 * dm.density);
			v.setPadding(px, px, px, px);
			
			v.setText(context.getString(R.string.app_actives_only_actives));
			list.addView(v);
		}
		
		return view;
	}

	@Override
	public void destroy() {		
	}

	@Override
	public WindowMenu getContextMenu(Context c) {
		return new WindowMenu(c, this);
	}
	
	@Override
	public CustomSettings getSettings() {		
		return new CustomSettings(225, 300, true);
	}
}
