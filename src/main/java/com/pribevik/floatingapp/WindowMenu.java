/*
 * Builds a floating context menu as a system-alert overlay window: callers add WindowMenuAction
 * items (each gets a back-reference to this menu), then call show, which inflates nothing new but
 * reuses the view built in the constructor, binds this object as the list's own adapter, sizes the
 * window from the item count and adds it to the WindowManager. Item clicks either change the
 * owning application's window (maximize, halve, save size or position to the "FLOAT" preferences)
 * or are passed to the application and an optional CustomActionListener. The transparency flag
 * chosen at construction picks the layout and whether the opacity SeekBar exists and whether the
 * application sees item actions. windowClose removes the overlay, triggered by clicks, outside
 * touches or a release on the menu view.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.Vector;

public class WindowMenu implements ListAdapter
  {
	/**
	 * Shared by show, the SeekBar callback and the posted resize, so each updateViewLayout sees
	 * the latest size and alpha; FLAG_WATCH_OUTSIDE_TOUCH is what delivers ACTION_OUTSIDE to
	 * setOnTouch, and FLAG_NOT_TOUCH_MODAL lets touches outside the menu reach windows behind it.
	 */
	private LayoutParams layoutParams = new LayoutParams(0, 0, 0, 0, LayoutParams.TYPE_SYSTEM_ALERT, LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
	
	private WindowManager wm = null;
	private View v = null;
	private LayoutInflater inflater = null;
	private Context ctx = null;
	private DisplayMetrics dm = new DisplayMetrics();
	
	public boolean shown = false;
	
	private Vector <WindowMenuAction> items = new Vector<WindowMenuAction>();
	
	private AbstractApplication app = null;
	private Window win = null;
	
	private CustomActionListener listener = null;
	private boolean transparency = false;
	
	public WindowMenu(Context c, AbstractApplication a)
      {
		this(c, a, true);
      }
	
	/**
	 * Selects the layout once; with transparency false the menu_trans and menu_empty views are
	 * never looked up, so that layout need not contain them.
	 */
	public WindowMenu(Context c, AbstractApplication a, boolean transparency)
      {
		ctx = c;
		app = a;
		this.transparency = transparency;
		
		wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		inflater = (LayoutInflater)  c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(transparency)
			{
			v = inflater.inflate(R.layout.menu_main, null);
			}
		else
			{
			v = inflater.inflate(R.layout.menu_main_notrans, null);
			}
		
		setOnTouch();
      }
	
	public void setCustomActionListener(CustomActionListener l)
      {
		listener = l;
      }
	
	/**
	 * Order of add is the order rows appear, since getView indexes items by list position.
	 */
	public void add(WindowMenuAction a)
      {
		a.setWindowMenu(this);
		items.add(a);
      }
	
	public void show(int x, int y, int maxHeight)
      {
		ListView lv = (ListView) v.findViewById(R.id.menu_list);
		
		lv.setDivider(null);
        lv.setPadding(0,0,0,0);
      
		lv.setOnItemClickListener(new OnItemClickListener()
          {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
              {
				// Faded items fall through every branch, so clicking one neither closes the menu
				// nor triggers any action.
				final WindowMenuAction a = items.get(position);
				if(a.getFade() == false)
					{
					windowClose();
					// Toggles a stored position: if no "_x" is saved (-1) the window's current x,y
					// (size array slots 2 and 3) are stored and the label becomes "center on
					// start"; otherwise both are reset to -1 and the label goes back to "save
					// position". Nothing happens while maximized.
					if(a.getType() == WindowMenuAction.WMA_REMEMBER_POSITION)
						{
						if(!app.getWindow().maximized)
							{
							SharedPreferences prefs = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
							int re[] = app.getWindow().getSize();
							
							SharedPreferences.Editor et = prefs.edit();
							if(prefs.getInt(app.getInternal() + "_x", -1) == -1)
								{
								//save current position
								et.putInt(app.getInternal() + "_x", re[2]);
								et.putInt(app.getInternal() + "_y", re[3]);
							
								a.setText(ctx.getString(R.string.context_center_on_start));
								}
							else
								{
								//forget position, center on start
								et.putInt(app.getInternal() + "_x", -1);
								et.putInt(app.getInternal() + "_y", -1);
								
								a.setText(ctx.getString(R.string.context_save_position));
								}
							et.commit();
					
							}
						}
					else
					if(a.getType() == WindowMenuAction.WMA_REMEMBER_SIZE)
						{
						if(!app.getWindow().maximized)
							{
							SharedPreferences prefs = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
							int re[] = app.getWindow().getSize();
							
							SharedPreferences.Editor et = prefs.edit();
							// Slots 0 and 1 of getSize are written as width and height; skipped
							// while maximized so the full-screen size is not remembered.
							et.putInt(app.getInternal() + "_width", re[0]);
							et.putInt(app.getInternal() + "_height", re[1]);
							et.commit();
							}
						}
					else
					if(a.getType() == WindowMenuAction.WMA_MINIMIZE)
						{app.getWindow().windowMinimize();}
					else
					if(a.getType() == WindowMenuAction.WMA_MAXIMIZE)
						{app.getWindow().windowMaximize();}
					else
					if(a.getType() == WindowMenuAction.WMA_UNMAXIMIZE)
						{app.getWindow().windowSwitchToNormal();}
					else
					if(a.getType() == WindowMenuAction.WMA_BOTTOM)
						{app.getWindow().windowHalf(true);}
					else
					if(a.getType() == WindowMenuAction.WMA_TOP)
						{app.getWindow().windowHalf(false);}
					else
					if(a.getType() == WindowMenuAction.WMA_CHECKBOX)
					  {
						// Flipped before notifying, so the application and listener both see the
						// new checked state.
						a.setEnabled(!a.getEnabled());
						if(transparency && app != null)
							app.processContextMenu(a);
							
						if(listener != null)
							listener.action(a);
						}
					else
						{
						if(transparency && app != null)
							app.processContextMenu(a);
							
						if(listener != null)
							listener.action(a);
						}
					} //check for fade
                           
        		}
          });
        
        // This object serves as the adapter; getView reads items directly, so items added after
        // this point appear only when rows are re-bound.
        lv.setAdapter(this);
        
	    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
	    wm.getDefaultDisplay().getMetrics(dm);
	    
	    layoutParams.width = (int)(190*dm.density);
	    if(items.size() > 0)
	      {
	    	lv.setVisibility(View.VISIBLE);
	    	if(transparency)
	    		this.v.findViewById(R.id.menu_empty).setVisibility(View.VISIBLE);
	    	// Roughly 26dp per row plus 6dp, capped at maxHeight less 16dp; e.g. 4 items at
	    	// density 2 give 4*26*2+12 = 220 px, and maxHeight 200 caps it to 200-32 = 168 px.
	    	layoutParams.height = Math.min((int)Math.ceil(items.size() * 26 * dm.density + dm.density*6), maxHeight - (int)(16*dm.density));
	      }
	    else
	      {
	    	lv.setVisibility(View.GONE);
	    	if(transparency)
	    		this.v.findViewById(R.id.menu_empty).setVisibility(View.GONE);
	    	// With no items the list is hidden and a fixed 52dp+6dp box is reserved instead.
	    	layoutParams.height = (int)Math.ceil(52*dm.density + dm.density*6);
	      }
		
	    if(transparency)
		    {
	    	SeekBar trans = (SeekBar) v.findViewById(R.id.menu_trans);
			// Progress runs 0..90 and alpha is (progress+10)/100, so opacity stays between 0.1 and
			// 1.0; e.g. progress 40 gives 0.5.
			trans.setMax(90);
			trans.setProgress(app.getWindow().getTransparency());
			trans.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			  {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
			      {
			      }
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
			      {
			      }
				
				@Override
				public void onProgressChanged(SeekBar trans, int progress, boolean fromUser)
				  {
					app.getWindow().setTransparency(progress);
			        layoutParams.alpha = (progress + 10) / 100.0f;
					
			        try
					    {
					    // Exceptions are swallowed, so dragging before the view is attached or
					    // after it was removed does nothing.
					    wm.updateViewLayout(v, layoutParams);
					    }
			        catch (Exception e) {}
			      }
			  });
		    }
	    
	    layoutParams.x = x;
	    layoutParams.y = y;
	    
	    // Opacity starts at the window's saved transparency using the same mapping as the SeekBar.
	    layoutParams.alpha = (app.getWindow().getTransparency() + 10) / 100.0f;
	    try
	      {
	    	wm.addView(v, layoutParams);
	      }
	    catch (Exception e) {}
	    
	    // The SeekBar's height is only known after layout, so the resize is posted to run once the
	    // view has been measured.
	    if(transparency)
	    	v.post(new Runnable()
	          {
				@Override
				public void run()
				  {
					  // grow the window by the measured height of the transparency bar
					  if(items.size() > 0)
					    {
					  	  // With items present the bar's height plus 1dp is added to the list
					  	  // height computed above; with none, the fixed empty height is replaced
					  	  // by just the bar plus 6dp.
					  	  layoutParams.height += v.findViewById(R.id.menu_trans).getHeight() + 1*dm.density;
					    }
					  else
					    {
					  	  layoutParams.height =  (int)Math.ceil(6*dm.density + v.findViewById(R.id.menu_trans).getHeight());
					    }
					  try
	              	    {
	              		wm.updateViewLayout(v, layoutParams);
	              	    }
					  catch (Exception e) {}
				  }
				});
	    
      }
	
	private void setOnTouch()
      {
		v.setOnTouchListener(new View.OnTouchListener()
          {
			@Override
			public boolean onTouch(View v, MotionEvent e)
              {
				// Returning false for outside touches leaves the event unconsumed; down and move
				// are consumed without action.
				if(e.getAction() == MotionEvent.ACTION_OUTSIDE)
					{
					windowClose();
					return false;
					}
				else
				if(e.getAction() == MotionEvent.ACTION_DOWN)
					{
					}
				else
				if(e.getAction() == MotionEvent.ACTION_MOVE)
					{
					}
				else
				if(e.getAction() == MotionEvent.ACTION_UP)
					{
					// A release on the menu view itself asks FloatingService to handle the
					// "actives" id, then closes the menu.
					Intent intent = new Intent(ctx, FloatingService.class);
					intent.putExtra("APPID", "actives");
					ctx.startService(intent);
					
					windowClose();
					}
				
                    return true;
              }
          }
          );
      }
	
	/**
	 * Removal is posted to the view's queue, so a click handler can finish first; any failure from
	 * removing a view that is not attached is caught and ignored.
	 */
	public void windowClose()
	  {
		v.post(new Runnable()
          {
			@Override
			public void run()
          {
			try
		    {wm.removeView(v);}
			catch (Exception e) {}
          }
          });
	  }
	
	@Override
	public int getCount()
      {
		return items.size();
      }
	
	@Override
	public Object getItem(int position)
      {
		return items.get(position);
      }
	
	@Override
	public long getItemId(int position)
      {
		// Ids are just positions and hasStableIds is false, so ids change when items are
		// reordered.
		return position;
      }
	
	@Override
	public int getItemViewType(int arg0)
      {
		return 0;
      }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
      {
		// Reuses a recycled row when the list supplies one; otherwise inflates a fresh row.
		View v = convertView;
		if(convertView == null)
          {
            v = inflater.inflate(R.layout.menu_list_item, null);
          }
		
		final WindowMenuAction item = items.get(position);
		if(item.getType() == WindowMenuAction.WMA_TOP)
	    {
	    	DisplayMetrics dm = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(dm);
	        
	        // Labels for top/bottom actions follow orientation at bind time: landscape (width
	        // greater than height) shows left/right, portrait shows top/bottom.
	        if(dm.widthPixels > dm.heightPixels)
	        	item.setText(app.getWindowSettings().service.getString(R.string.context_left));
	        else
	        	item.setText(app.getWindowSettings().service.getString(R.string.context_top));
	    }
		if(item.getType() == WindowMenuAction.WMA_BOTTOM)
	    {
	    	DisplayMetrics dm = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(dm);
	        
	        if(dm.widthPixels > dm.heightPixels)
	        	item.setText(app.getWindowSettings().service.getString(R.string.context_right));
	        else
	        	item.setText(app.getWindowSettings().service.getString(R.string.context_bottom));
	    }
		
		((TextView)v.findViewById(R.id.menu_item_text)).setText(item.getName());
		ImageView bg_image = ((ImageView)v.findViewById(R.id.menu_item_icon));
		bg_image.setImageResource(item.getIcon());
		
		if(item.getFade())
			{
			// 76 is about 30% of 255, matching the 0.3 alpha that getAlpha gives unchecked
			// checkboxes, so faded items and unchecked boxes look equally dim.
			bg_image.setAlpha(76);
			((TextView)v.findViewById(R.id.menu_item_text)).setTextColor(0xFF777777);
			}
		else
			{
			((TextView)v.findViewById(R.id.menu_item_text)).setTextColor(0xFF222222);
			bg_image.setAlpha((int) (255 * item.getAlpha()));
			}
		return v;
      }
	
	@Override
	public int getViewTypeCount()
      {
		return 1;
      }
	
	@Override
	public boolean hasStableIds()
      {
		return false;
      }
	
	@Override
	public boolean isEmpty()
      {
		return items.isEmpty();
      }
	
	/**
	 * Observer registration is a no-op, so the list is never told when items change.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver arg0)
      {
      }
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver arg0)
      {
      }
	
	@Override
	public boolean areAllItemsEnabled()
      {
		return true;
      }
	
	@Override
	public boolean isEnabled(int arg0)
      {
		return true;
      }
	
	public void addWindowSet()
	  {
		add(new WindowMenuAction(WindowMenuAction.WMA_MAXIMIZE, ctx.getString(R.string.context_maximize)));
		add(new WindowMenuAction(WindowMenuAction.WMA_BOTTOM, ctx.getString(R.string.context_bottom)));
    	add(new WindowMenuAction(WindowMenuAction.WMA_TOP, ctx.getString(R.string.context_top)));
    	
        add(new WindowMenuAction(WindowMenuAction.WMA_REMEMBER_SIZE, ctx.getString(R.string.context_save_size)));
        
        SharedPreferences prefs = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
        // The position item's initial label reflects whether a position is already stored,
        // matching the toggle logic in show.
        if(prefs.getInt(app.getInternal() + "_x", -1) != -1)
            add(new WindowMenuAction(WindowMenuAction.WMA_REMEMBER_POSITION, ctx.getString(R.string.context_center_on_start)));
                    else
            add(new WindowMenuAction(WindowMenuAction.WMA_REMEMBER_POSITION, ctx.getString(R.string.context_save_position)));
	  }
	
	/**
	 * Swaps both type and label of every maximize item, so the next click unmaximizes;
	 * changeNormalToMaximize reverses it.
	 */
	public void changeMaximizeToNormal()
	  {
		for(WindowMenuAction wa : items)
			if(wa.getType() == WindowMenuAction.WMA_MAXIMIZE)
				wa.update(WindowMenuAction.WMA_UNMAXIMIZE, ctx.getString(R.string.context_unmaximize));
	  }
	
	public void changeNormalToMaximize()
	  {
		for(WindowMenuAction wa : items)
			if(wa.getType() == WindowMenuAction.WMA_UNMAXIMIZE)
				wa.update(WindowMenuAction.WMA_MAXIMIZE, ctx.getString(R.string.context_maximize));
	  }
	
	/**
	 * Returns the live vector, not a copy; changes through it affect the shown menu.
	 */
	public Vector <WindowMenuAction> getItems()
	  {
		return items;
	  }
	
	public static interface CustomActionListener
      {
		public void action(WindowMenuAction a);
      }
  }
