/*
 * Shows a floating overlay column of app icons through the WindowManager, paired with a thin strip
 * window that pulls the column open when swipe mode is on. The constructor inflates both views,
 * setZoom and setPosition configure size and placement, and show builds the items through refresh
 * and adds both windows; hide or windowClose remove them. A drag on the column snaps it to the
 * nearest side and stores the side and a vertical percentage under the FLOAT preferences. A tap
 * without a drag launches the touched item after a brief highlight. Three LayoutParams are shared
 * by every handler and pushed to the windows through the window* helpers.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class ContextMenu
{
	//Default variables
	private int winX = -999;
	/**
	 * Vertical position as the percentage of screen height where the column's center sits (0 to
	 * 100 as convertDifY produces it); setYPosToWin and getCurrentY turn it into a top pixel.
	 */
	private double winY = 0;
	private int winW = 0;
	private int winH = 0;
	private int zoom = 0;
	/**
	 * Set by setZoom; once true, every refresh pushes the recomputed sizes into all three layouts
	 * before positioning.
	 */
	private boolean refreshZoom = false;
	
	//Drag reference variables
	private double windowDifX = 0;
	/**
	 * Pixel position the column was last dragged to; meActionMove writes it and meActionUp turns
	 * it into winX and winY.
	 */
	private double windowDifY = 0;

	//Window manager params
	private LayoutParams layoutNormal      = new LayoutParams(winW, winH, winX, 0, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|LayoutParams.FLAG_NOT_TOUCH_MODAL|LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	/**
	 * Same flags as layoutNormal minus FLAG_NOT_FOCUSABLE; windowActivate applies it while a
	 * finger is down, and windowRefresh and windowDeactivate go back to layoutNormal.
	 */
	private LayoutParams layoutActive      = new LayoutParams(winW, winH, winX, 0, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
	private LayoutParams layoutSwipe       = new LayoutParams(winW, winH, winX, 0, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH|LayoutParams.FLAG_NOT_TOUCH_MODAL|LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
	
	//Internal variables
	private WindowManager wm = null;	
	private View view = null;
	private View viewps = null;	
	private LayoutInflater inflater = null;
	private Context ctx = null;
	private DisplayMetrics dm = new DisplayMetrics();
	
	private double windowStartX = 0;
	private double windowStartY = 0;
	/**
	 * windowWasMove becomes true once a touch passes the drag threshold, and windowOpMove marks a
	 * press in progress; meActionUp resets both after a drag.
	 */
	private boolean windowWasMove = false;
	private boolean windowOpMove = false;
	
	/**
	 * Raw x where the finger went down on the strip, the origin for the swipe distance.
	 */
	private double swipex = 0;
	private boolean swipe = false;
	
	public ContextMenu(Context ctx)
	{
		this.ctx = ctx;
		
		wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		view = inflater.inflate(R.layout.layout_menu, null);
		viewps = new View(ctx);
		
		wm.getDefaultDisplay().getMetrics(dm);
	}
	
	public void refresh()
	{
		// winX keeps its -999 start value until the first refresh unless setPosition replaced it;
		// the sizes are zeroed so the first pass starts from nothing.
		if(winX == -999) //FIRST RUN
		{
			winW = 0;
			winH = 0;
			winY = 0;
		}
		
		LinearLayout v = (LinearLayout)view;
		// Items are rebuilt from scratch on each refresh, so a changed application list shows up
		// here.
		v.removeAllViews();
		
		wm.getDefaultDisplay().getMetrics(dm);
		
		Vector<AbstractApplication> al = RegisterApplications.getFloatApplications(ctx);
		
		int sz = al.size();
		for(int i = 0; i < sz; i++)
		{
			View vi = inflater.inflate(R.layout.layout_menu_item, null);
			// Each icon is 32 dp scaled by zoom/50: at density 2 and zoom 50 it is 64 px, at zoom
			// 100 it is 128 px; zoom stays 0 until setZoom, which gives zero-size icons.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int)(32 * dm.density * zoom / 50), (int)(32 * dm.density * zoom / 50));
			vi.setLayoutParams(p);
			ImageButton ib = (ImageButton)vi;
			// The tag carries the application's internal id, which the tap handler passes to
			// FloatingService.runApp.
			ib.setTag(al.get(i).getInternal());
			ib.setImageResource(al.get(i).getIcon());
			v.addView(vi);
		}
		
		// The column is one icon wide and sz icons tall plus padding, e.g. 3 icons of 64 px with 8
		// px top and bottom padding give a winH of 208.
		winW = (int)(32 * dm.density * zoom / 50 + view.getPaddingLeft() + view.getPaddingRight());
		winH = (int)(sz * 32 * dm.density * zoom / 50 + view.getPaddingTop() + view.getPaddingBottom());
		
		if(refreshZoom)
		{
			layoutNormal.width   = winW;
			layoutNormal.height  = winH;
			
			layoutActive.width   = winW;
			layoutActive.height  = winH;
			
			// The strip is 7 dp wide (14 px at density 2) and spans the full screen height.
			layoutSwipe.width   = (int)(7 * dm.density);
			layoutSwipe.height  = dm.heightPixels;
			
			windowRefresh();
		}
		
		// First placement is the left side with the center at 50 percent of the height.
		if(winX == -999) //FIRST RUN
		{
			winX = -10000;
			winY = 50;
		}
		
		setYPosToWin();
		
		setOnTouch();
		setOnTouchSwipe();

		// In swipe mode the column stays collapsed to zero width until it is pulled open from the
		// strip.
		if(swipe)
		{
			layoutNormal.width = 0;
			layoutActive.width = 0;	
		}
		
		windowRefresh();
	}

	public void show()
	{
		refresh();
		
		layoutNormal.gravity = Gravity.TOP | Gravity.LEFT;
		layoutActive.gravity = Gravity.TOP | Gravity.LEFT;
		layoutSwipe.gravity  = Gravity.TOP | Gravity.LEFT;
		
		layoutNormal.width   = winW;
		layoutNormal.height  = winH;
		
		layoutActive.width   = winW;
		layoutActive.height  = winH;
		
		// After a drag winX is -10000 for the left side or 10000 for the right, and the strip
		// takes the same x so it sits on the column's side.
		layoutNormal.x       = winX;
		layoutActive.x       = winX;
		layoutSwipe.x        = winX;
		
		if(swipe)
		{
			layoutNormal.width = 0;
			layoutActive.width = 0;	
		}
		
		setYPosToWin();
		
		layoutNormal.alpha   = 0.85f;
		layoutActive.alpha   = 0.85f;
		
		// The strip is added before the column; any failure, such as the views already being
		// attached, is ignored.
		try
	    {
		    wm.addView(viewps, layoutSwipe);
	    	wm.addView(view, layoutNormal);
	    }
	    catch(Exception e) {}
	}
	
	/**
	 * Turns a top-edge pixel y into the percentage of screen height where the column's center
	 * lies, pinned to 0 at or above the top and to 100 once the bottom reaches the height minus
	 * the status bar. Example: screen 1920 px, winH 200 and y 860 give a center of 960, which is
	 * 50 percent.
	 */
	public double convertDifY(int y)
	{
		wm.getDefaultDisplay().getMetrics(dm);
		double y2 = y + (winH >> 1);
		double maxh = dm.heightPixels - getStatusBarHeight();
		double ret = 0;
		
		if(y <= 0) ret = 0;
		else if((y + winH) >= maxh) ret = 100;
		else ret = y2 / dm.heightPixels * 100.0;
		
		Log.e("DIFY", "DIFY: " + y + " // " + (y+winH) + " // " + ret);
		 
		return ret;
	}
	
	/**
	 * Inverse of convertDifY without clamping: 50 percent of 1920 px with winH 200 gives a top of
	 * 860; the strip always starts at the top.
	 */
	public void setYPosToWin()
	{
		wm.getDefaultDisplay().getMetrics(dm); //Just in case
		layoutNormal.y = (int)((dm.heightPixels * winY / 100) - (winH >> 1));
		layoutActive.y = (int)((dm.heightPixels * winY / 100) - (winH >> 1));
		layoutSwipe.y  = 0;
	}
	
	/**
	 * Same top pixel as setYPosToWin but kept between 0 and maxh minus winH: a 1920 px screen, 50
	 * px status bar, winH 200 and winY 100 give a raw 1820, clamped to 1670.
	 */
	public int getCurrentY()
	{
		wm.getDefaultDisplay().getMetrics(dm); //Just in case
		int maxh = dm.heightPixels - getStatusBarHeight();
		int res = (int)((dm.heightPixels * winY / 100) - (winH >> 1));
		if(res < 0) res = 0;
		if(res > (maxh-winH)) res = maxh-winH;
		return res;
	}
	
	/**
	 * Starts a press by switching the column to focusable params and recording the raw start point
	 * for the drag threshold.
	 */
	private void meActionDown(MotionEvent event)
	{
		windowActivate();
		windowOpMove = true;
		windowWasMove = false;
		windowStartX = event.getRawX();
		windowStartY = event.getRawY();
	}
	
	private void meActionMove(MotionEvent event)
	{
		// A drag begins only after the finger moves more than 16 dp on either axis (32 px at
		// density 2), so small jitter still counts as a tap.
		if((int)Math.max(Math.abs(event.getRawX() - windowStartX), Math.abs(event.getRawY() - windowStartY)) > (16 * dm.density))
			windowWasMove = true;
					
		if(windowOpMove && windowWasMove)
		{
			wm.getDefaultDisplay().getMetrics(dm); //Just in case
			// While dragging, x snaps to the left edge or to the right edge minus the column
			// width, by which half of the screen the finger is in; y follows the finger from the
			// clamped current top.
			if(event.getRawX() > (dm.widthPixels >> 1)) windowDifX = dm.widthPixels - view.getWidth();
			else windowDifX = 0;
			windowDifY = getCurrentY() + (event.getRawY() - windowStartY);
				
			layoutNormal.x = (int)windowDifX;
			layoutNormal.y = (int)windowDifY;
			layoutActive.x = (int)windowDifX;
			layoutActive.y = (int)windowDifY;
			layoutSwipe.x  = (int)windowDifX;
			layoutActive.dimAmount = 0.5f;
			windowRefresh();
		}
			
	}
	
	private boolean meActionUp(MotionEvent event)
	{
		// Returning whether a drag happened lets the item handler skip the launch after a drag.
		boolean consumed = windowWasMove;
		
		if(windowWasMove)
		{
			if(windowOpMove)
			{
				winX = (int)windowDifX;
				winY = convertDifY((int)windowDifY);
				
				// A left snap sets windowDifX to 0, so anything under 10 counts as the left side.
				if(winX < 10) winX = -10000;
				else winX = 10000;
				layoutNormal.x = winX;
				layoutActive.x = winX;
				layoutSwipe.x = winX;
					
				Log.e("SAVING", "Y = " + winY);
				
				setYPosToWin();
				windowRefresh();
				
				//Save to settings
				SharedPreferences stg = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
				// Written to the FLOAT preferences in multi-process mode; commit writes
				// synchronously before the handler returns.
				SharedPreferences.Editor editor = stg.edit();
				
				editor.putInt("FLOAT_X", winX);
				editor.putFloat("FLOAT_Y", (float)winY);
				editor.commit();	
			}
			
			windowOpMove = false;
			windowWasMove = false;	
			
			windowDeactivate();
		}
		
		return consumed;
	}
	
	/**
	 * Attaches the tap-and-drag listener to v and all its descendants, children first; setOnTouch
	 * then replaces the root's listener with its own.
	 */
	private void setOnTouchRec(View v)
	{
		//Rec
		if(v instanceof ViewGroup)
		{
			ViewGroup vv = (ViewGroup)v;
			for(int i = 0; i < vv.getChildCount(); i++)
				setOnTouchRec(vv.getChildAt(i));
		}
			
		//Events		
		v.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(final View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					meActionDown(event);
				
				if(event.getAction() == MotionEvent.ACTION_MOVE)
					meActionMove(event);
				
				if(event.getAction() == MotionEvent.ACTION_UP)
				{
					// A release without a drag is a tap: the item is highlighted, and 150 ms later
					// the highlight is removed and its app launched.
					if(!meActionUp(event))
					{
						// The timer runs on its own thread, so the view change and the launch are
						// posted to the main looper.
						final Handler h = new Handler(Looper.getMainLooper());
						v.setBackgroundResource(R.drawable.menu_selected);
						
						final Timer timer = new Timer();
						//Show the selection briefly, then launch the app
						TimerTask task = new TimerTask()
						{
							@Override
							public void run() 
							{
								h.post(new Runnable()
								{
									public void run()
									{
										v.setBackgroundResource(R.drawable.menu_normal);
										Object o = v.getTag();
										if(o != null) FloatingService.runApp((String)o, null);
									}
								});
								// One run only, so the timer's thread ends here.
								timer.cancel();
							}
						};
						
						timer.schedule(task, 150);		
					}
					
					windowDeactivate();
				}
				// Consuming every event keeps the following moves and the release coming to this
				// view.
				return true;
			}
		});
	}
	
	private void setOnTouch()
	{
		//Recursive here
		setOnTouchRec(view);
		
		//Events
		view.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				// ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH; a touch elsewhere
				// collapses the column in swipe mode and drops back to the non-focusable params.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					if(swipe)
					{
						layoutNormal.width = 0;
						layoutActive.width = 0;
					}
					
					windowDeactivate();
				}
				if(event.getAction() == MotionEvent.ACTION_DOWN)
					meActionDown(event);
				
				if(event.getAction() == MotionEvent.ACTION_MOVE)
					meActionMove(event);
				
				if(event.getAction() == MotionEvent.ACTION_UP)
					meActionUp(event);
				
				return true;
			}
		});
	}
	
	private void setOnTouchSwipe()
	{
		viewps.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				// In swipe mode the strip takes the touch, so the moves and the release that follow
				// the press come to it too; otherwise its touches are not consumed.
				if(swipe)
				{
	
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						swipex = event.getRawX();
					
					if(event.getAction() == MotionEvent.ACTION_MOVE)
					{
						int difx = (int)(winX <= 0 ? event.getRawX() - swipex : swipex - event.getRawX());
						if(difx < 0) difx = 0;
						if(difx > (winW)) difx = winW;
					}
					
					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						// The swipe distance is measured toward the screen center, rightward when
						// the column is on the left (winX <= 0) and leftward otherwise, clamped to
						// 0..winW.
						int difx = (int)(winX <= 0 ? event.getRawX() - swipex : swipex - event.getRawX());
						if(difx < 0) difx = 0;
						if(difx > (winW)) difx = winW;
						
						// Opens fully if pulled past half the column width, otherwise closes: with
						// winW 80, a 50 px swipe opens it and a 30 px swipe does not.
						int neww = (difx > (winW >> 1) ? winW : 0);
						
						layoutNormal.width = neww;
						layoutActive.width = neww;
						windowRefresh();		
					}
				}
				return swipe;
			}
		});
		
	}
	
	/**
	 * Pushes the non-focusable column params and the strip params to the windows; errors, for
	 * example before show or after hide, are ignored.
	 */
	private void windowRefresh()
	{
		try
		{ 
			wm.updateViewLayout(view, layoutNormal); 
			wm.updateViewLayout(viewps, layoutSwipe); 
		}
		catch(Exception e) { }
		
	}
	
	private void windowActivate()
	{
		try
		{ 
			wm.updateViewLayout(view, layoutActive); 
			wm.updateViewLayout(viewps, layoutSwipe);
		}
		catch(Exception e) 
		{ 
		}
		
	}
	
	public void windowClose()
	{
		try
		{ 
			wm.removeView(view);
			wm.removeView(viewps);
		}
		catch(Exception e) 
		{ 
		}	
	}
	
	private void windowDeactivate()
	{
		try
		{ 
			wm.updateViewLayout(view, layoutNormal); 
			wm.updateViewLayout(viewps, layoutSwipe);

		}
		catch(Exception e) { }
		
	}
	
	public void hide()
	{
		try
		{ 
			wm.removeView(view); 
			wm.removeView(viewps);
		}
		catch(Exception e) { }
	}
	
	/**
	 * Takes effect on the next refresh or show, which recompute icon and window sizes; 50 gives 32
	 * dp icons.
	 */
	public void setZoom(int zoom)
	{
		this.zoom = zoom;
		refreshZoom = true;
	}
	
	/**
	 * x is used directly as the window x, and in swipe mode winX <= 0 counts as the left side; y
	 * is a percentage of screen height. Any x other than -999 skips the first-run placement.
	 */
	public void setPosition(int x, double y)
	{
		winX = x;
		winY = y;
	}
	
	/**
	 * Looks up the platform status_bar_height dimension by name and gives 0 if the resource is not
	 * found.
	 */
	public int getStatusBarHeight() 
	{ 
		int result = 0;
		int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			result = ctx.getResources().getDimensionPixelSize(resourceId);
		return result;
	}

	/**
	 * Enabling takes effect at the next refresh, show or outside touch, each of which collapses
	 * the column; disabling restores full width at once.
	 */
	public void setSwipe(boolean enabled)
	{
		swipe = enabled;
		if(!enabled)
		{
			layoutNormal.width = winW;
			layoutActive.width = winW;	
			windowRefresh();
		}
	}
}
