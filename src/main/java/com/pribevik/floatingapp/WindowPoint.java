/*
 * Manages two small overlay views drawn over other apps through WindowManager: a badge showing a
 * count of minimized windows from Window.windows, and a launcher button. Each view's position is
 * kept as a percentage of screen width and height in the "FLOAT" preferences. It is converted to
 * pixels against the current display metrics whenever the view is shown, refreshed or dragged.
 * Taps on either view send an APPID extra to FloatingService. The constructor stores itself as the
 * static instance that runAnimate and hide use, and show should run before launcherActivate so the
 * launcher has its size, gravity and position.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class WindowPoint
{
	/**
	 * Set by each constructor call; the static runAnimate and hide act on the latest one and throw
	 * a NullPointerException if none was built.
	 */
	private static WindowPoint instance = null;
	private int 	winX = -999;
	private int 	winW = 0;
	private int 	winH = 0;
	/**
	 * Badge params; width and height start at 0 and only get the status bar height during
	 * animation ticks, and x starts at -999 until refresh or animate sets it.
	 */
	private WindowManager.LayoutParams 	pointLayoutParams = new WindowManager.LayoutParams( winW,winH,winX,0,WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
	private WindowManager.LayoutParams 	launcherLayoutParams = new WindowManager.LayoutParams( winW,winH,winX,0,WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
	private WindowManager 	wm = null;
	private View 			view = null;
	private View 			viewLauncher = null;
	private LayoutInflater 	inflater = null;
	private Context 		ctx = null;
	private DisplayMetrics 	dm = new DisplayMetrics();
	
	/**
	 * Animation step counter, 60 down to 0, written on the Timer thread and used for the badge
	 * alpha.
	 */
	public int 			big = 0;
	private Timer 		animation = null;
	/**
	 * True once animate has added the badge view; hideDo clears it when it removes the view.
	 */
	public boolean 		shown = false;
	
	private int 		posLauncherX = 0;
	private int 		posLauncherY = 0;
	
	/**
	 * Badge position in percent of screen width and height, 0 to 100 after a drag; the default x
	 * of 100 puts it at the right edge.
	 */
	private int 		posPointX = 0;
	private int 		posPointY = 0;
	
	public WindowPoint(Context ctx)
	{
		this.ctx = ctx;
		this.instance = this;
		this.wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        view = inflater.inflate(R.layout.app21_notify, null);
    	viewLauncher = inflater.inflate(R.layout.app21_launcher, null);
    	
    	SharedPreferences pref = ctx.getSharedPreferences("FLOAT", Context.MODE_PRIVATE);
    	posLauncherX = pref.getInt("POS_LAUNCHER_X",0);
    	posLauncherY = pref.getInt("POS_LAUNCHER_Y",0);
    	posPointX = pref.getInt("POS_POINT_X",100);
    	posPointY = pref.getInt("POS_POINT_Y",0);
    	
    	setOnTouch();
    	setOnTouchLauncher();
	}
	
	public static void runAnimate()
	{
		instance.animate();
	}
	
	public static void hide()
	{
		instance.hideDo();
	}
	
	/**
	 * Recounts minimized windows into the badge text, and removes the badge only when none is
	 * minimized and it is showing.
	 */
	private void hideDo()
	{
		int count = 0;
		boolean minimized = false;
		for( Window window : Window.windows ) 
		{
			minimized |= window.minimized;
			count = (window.minimized) ? count+1 : count;
		}
	    TextView countView = (TextView) view.findViewById(R.id.notify_count);
	    countView.setText( String.valueOf( count ) );
	    
		if( ! minimized && shown ) {
			windowClose();
			shown = false;
		}
	}
	
	/**
	 * Starts the pop-in effect. Each call makes a new Timer and cancels the one of a running
	 * animation, restarting it from big 60.
	 */
	private void animate()
	{
		if( animation != null ) animation.cancel();
		big = 60;
		// Starts at 1 rather than 0, so with two minimized windows the badge reads 3.
		int count = 1;
		for( Window window : Window.windows ) {
			count = (window.minimized) ? count+1 : count;
		}
	    TextView countView = (TextView) view.findViewById(R.id.notify_count);
	    countView.setText( String.valueOf( count ) );

		// Added only once; a repeated call while shown just restarts the timer and the fade.
		if( ! shown ){
			shown = true;
			try {
			    wm.addView(view,pointLayoutParams);
			} catch(Exception e){}
		}
		
		final Timer timer = animation = new Timer();
	    // After 50 ms, ticks every 30 ms on the Timer thread. big steps 60, 58, ..., 0; a step
	    // below 0 ends the animation as well.
	    timer.scheduleAtFixedRate( new TimerTask() {
	        public void run()	{
	        	// Reached on the tick after big hits 0, about 30 ticks in; alpha keeps its last
	        	// value of 0.5.
	        	if( big <= 0 ) {
	        		pointLayoutParams.width = getStatusBarHeight();
	        		pointLayoutParams.height = getStatusBarHeight();
	        		windowRefresh();
	        		timer.cancel();
	        	} else {
	        		big -= 2;
	        		pointLayoutParams.width = getStatusBarHeight();
	        		pointLayoutParams.height = getStatusBarHeight();
	        		wm.getDefaultDisplay().getMetrics(dm);
	        	
	        		// Fades from 0.964 on the first tick (big 58) to 0.5 at big 0.
	        		pointLayoutParams.alpha = 0.5f + 0.008f * big ;
	        		// Percent to pixels: on a 1080-pixel-wide screen, posPointX 100 gives x 1080
	        		// and 50 gives 540.
	        		pointLayoutParams.x = (int)(((float)dm.widthPixels/100) * posPointX);
	        		pointLayoutParams.y = (int)(((float)dm.heightPixels/100) * posPointY);
	        	
	        		windowRefresh();
	        	}
	        }
	    },50,30);
	}
	
	/**
	 * Rereads both saved positions, converts them to pixels for the current display and pushes
	 * both layouts; updates for views not yet added are dropped by the catches.
	 */
	public void refresh()
	{
    	SharedPreferences pref = ctx.getSharedPreferences("FLOAT", Context.MODE_PRIVATE);
    	posLauncherX = pref.getInt("POS_LAUNCHER_X",0);
    	posLauncherY = pref.getInt("POS_LAUNCHER_Y",0);
    	posPointX = pref.getInt("POS_POINT_X",100);
    	posPointY = pref.getInt("POS_POINT_Y",0);
    	
        wm.getDefaultDisplay().getMetrics(dm);
    	
    	launcherLayoutParams.x = (int)(((float)dm.widthPixels/100) * posLauncherX);
    	launcherLayoutParams.y = (int)(((float)dm.heightPixels/100) * posLauncherY);
		
    	pointLayoutParams.x = (int)(((float)dm.widthPixels/100) * posPointX);
		pointLayoutParams.y = (int)(((float)dm.heightPixels/100) * posPointY);
    	    	
		launcherRefresh();
		windowRefresh();
	}
	
	/**
	 * Prepares the launcher params only. Top-left gravity makes x and y offsets from the top-left
	 * corner, the size is the status bar height and the alpha is half. It adds neither view;
	 * launcherActivate and animate do that.
	 */
	public void show()
	{
		refresh();
		pointLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		launcherLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		
		launcherLayoutParams.width = getStatusBarHeight();
		launcherLayoutParams.height  = getStatusBarHeight();
		
        wm.getDefaultDisplay().getMetrics(dm);
		launcherLayoutParams.alpha = 0.5f;
    	launcherLayoutParams.x = (int)(((float)dm.widthPixels/100) * posLauncherX);
    	launcherLayoutParams.y = (int)(((float)dm.heightPixels/100) * posLauncherY);
	}
	
	/**
	 * Adding the launcher again while it is attached throws, and the error is ignored.
	 */
	public void launcherActivate()
	{
		try {
			wm.addView(viewLauncher,launcherLayoutParams);
		} catch(Exception e){}
	}
	
	public void launcherDeactivate()
	{
		try {
			wm.removeView(viewLauncher);
		} catch(Exception e){}
	}
	
	/**
	 * Status bar height in pixels, or 0 when the platform has no such dimen; both overlays use it
	 * as their side length and the drag code uses it as an edge margin.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = ctx.getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	} 
	
	private void setOnTouch()
	{
		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
	    		Intent svc = new Intent( ctx, FloatingService.class );
	    		svc.putExtra( "APPID", "actives" );
	    		ctx.startService(svc);
			}
		});		
		
		view.setOnTouchListener( new View.OnTouchListener() {
			// Raw screen coordinates of the last ACTION_DOWN, the origin for the drag threshold.
			private float posPStartX = 0;
			private float posPStartY = 0;
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE) {
				}
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					posPStartX = event.getRawX();
					posPStartY = event.getRawY();
				}
				if(event.getAction()==MotionEvent.ACTION_MOVE) {
					wm.getDefaultDisplay().getMetrics(dm);					
					float dx = Math.abs( event.getRawX() - posPStartX );
					float dy = Math.abs( event.getRawY() - posPStartY );
					// Ignores moves until the finger is farther than the badge's width from where
					// it went down on either axis, so small jitter still counts as a tap.
					if( Math.max( dx, dy ) > pointLayoutParams.width )
					{
						float x = event.getRawX();
						float y = event.getRawY();
						
						// Snaps to an edge when within one status bar height of the left or top,
						// or two of the right or bottom; with a 1080-wide screen and a 63-pixel
						// bar, any x above 954 becomes 1080 and gives posX 100.
						if( x < getStatusBarHeight() ) x = 0;
						if( x > dm.widthPixels - getStatusBarHeight()*2 ) x = dm.widthPixels;
						if( y < getStatusBarHeight() ) y = 0;
						if( y > dm.heightPixels - getStatusBarHeight()*2 ) y = dm.heightPixels;
						
						// Truncated percent of the screen: x 540 of 1080 gives 50.
						int posX = (int)( x / dm.widthPixels * 100 );
						int posY = (int)( y / dm.heightPixels * 100 );
						
						if( posX < 0 ) posX = 0;
						if( posX > 100 ) posX = 100;
						if( posY < 0 ) posY = 0;
						if( posY > 100 ) posY = 100;
						
						posPointX = posX;
						posPointY = posY;
						
						pointLayoutParams.x = (int)(((float)dm.widthPixels/100) * posX);
						pointLayoutParams.y = (int)(((float)dm.heightPixels/100) * posY);
						
				    	// Saved on every move past the threshold; commit writes synchronously on
				    	// the UI thread.
				    	SharedPreferences pref = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
				    	SharedPreferences.Editor edt = pref.edit();
				    	edt.putInt( "POS_POINT_X", posX );
				    	edt.putInt( "POS_POINT_Y", posY );
				    	edt.commit();
						
						windowRefresh();
					}
				}
				if(event.getAction()==MotionEvent.ACTION_UP) {
				}
				// Returning false lets the view's own touch handling run too, and that handling
				// delivers the click listener on a tap.
				return false;
			}
		});
	}

	private void setOnTouchLauncher()
	{
		// The FLOAT_STATOVER_FM flag chooses the request sent to FloatingService: refresh_menu
		// when set, allapps otherwise.
		viewLauncher.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
		    	SharedPreferences pref = ctx.getSharedPreferences("FLOAT", Context.MODE_PRIVATE);
		    	if( pref.getBoolean("FLOAT_STATOVER_FM", false) ) {
		    		Intent svc = new Intent( ctx, FloatingService.class );
		    		svc.putExtra( "APPID", "refresh_menu" );
		    		ctx.startService(svc);
		    	}
		    	else {
		    		Intent svc = new Intent( ctx, FloatingService.class );
		    		svc.putExtra("APPID", "allapps" );
		    		ctx.startService(svc);
		    	}
			}
		});		
		viewLauncher.setOnTouchListener( new View.OnTouchListener() {
			private float posLStartX = 0;
			private float posLStartY = 0;
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE) {
				}
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					posLStartX = event.getRawX();
					posLStartY = event.getRawY();
				}
				if(event.getAction()==MotionEvent.ACTION_MOVE) {
					wm.getDefaultDisplay().getMetrics(dm);					
					float dx = Math.abs( event.getRawX() - posLStartX );
					float dy = Math.abs( event.getRawY() - posLStartY );
					// Same drag handling as the badge, using the launcher's width as threshold and
					// saving under the launcher keys.
					if( Math.max( dx, dy ) > launcherLayoutParams.width )
					{
						float x = event.getRawX();
						float y = event.getRawY();
						
						if( x < getStatusBarHeight() ) x = 0;
						if( x > dm.widthPixels - getStatusBarHeight()*2 ) x = dm.widthPixels;
						if( y < getStatusBarHeight() ) y = 0;
						if( y > dm.heightPixels - getStatusBarHeight()*2 ) y = dm.heightPixels;
						
						int posX = (int)( x / dm.widthPixels * 100 );
						int posY = (int)( y / dm.heightPixels * 100 );
						
						if( posX < 0 ) posX = 0;
						if( posX > 100 ) posX = 100;
						if( posY < 0 ) posY = 0;
						if( posY > 100 ) posY = 100;
						
						posLauncherX = posX;
						posLauncherY = posY;
						
						launcherLayoutParams.x = (int)(((float)dm.widthPixels/100) * posX);
						launcherLayoutParams.y = (int)(((float)dm.heightPixels/100) * posY);
						
				    	SharedPreferences pref = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
				    	SharedPreferences.Editor edt = pref.edit();
				    	edt.putInt( "POS_LAUNCHER_X", posX );
				    	edt.putInt( "POS_LAUNCHER_Y", posY );
				    	edt.commit();
						
						launcherRefresh();
					}
				}
				if(event.getAction()==MotionEvent.ACTION_UP) {
				}
				return false;
			}
		});
	}
	private void launcherRefresh()
	{
		try {
			wm.updateViewLayout( viewLauncher, launcherLayoutParams );
		} catch(Exception e){}
	}
	/**
	 * Goes through view.post because the animation calls this from the Timer thread; errors such
	 * as the badge not being attached are dropped.
	 */
	private void windowRefresh()
	{
		try {
			view.post(
				new Runnable() 
				{
					@Override
					public void run() 
					{
						try {
							wm.updateViewLayout( view, pointLayoutParams );
						} catch(Exception e){}
					}
				}
			);
		} catch(Exception e){}
	}

	/**
	 * Removal is posted to the view's thread as well; removing a view that was never added throws
	 * inside the runnable and is ignored.
	 */
	public void windowClose()
	{
		view.post(
			new Runnable() 
			{
				@Override
				public void run() 
				{
					try {
						wm.removeView( view );
					} catch(Exception e){}
				}
			}
		);
	}
}
