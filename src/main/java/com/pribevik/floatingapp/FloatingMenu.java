/*
 * Shows a side menu as a system-alert overlay window that the user pulls out from a 10dp strip at
 * the left or right screen edge. The constructor reads the side and size settings through
 * flPrepare, builds the rows with flApps and then adds the window. flPrepare must run before
 * flApps because the row layouts depend on the side it picks. All placement goes through the
 * shared menuParams, whose x switches between a hidden and an open position, with flShow recording
 * which one applies. The drag handler, show, showQuiet and hide move between these states, and row
 * clicks launch or bring something forward and then collapse the menu through showQuiet.
 */
package com.pribevik.floatingapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FloatingMenu {

	
	
	/**
	 * Layout of the menu window; flPrepare overwrites the width, height, x and y given here before
	 * the first addView. FLAG_NOT_TOUCH_MODAL lets touches beyond the window reach whatever is
	 * below it. FLAG_WATCH_OUTSIDE_TOUCH delivers those touches as ACTION_OUTSIDE so the open menu
	 * can collapse. FLAG_LAYOUT_NO_LIMITS allows the negative x that parks the left menu mostly
	 * off screen.
	 */
	private WindowManager.LayoutParams menuParams = new WindowManager.LayoutParams(
			0,0, 100, 100,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
	private WindowManager.LayoutParams listParams = new WindowManager.LayoutParams(
			0,0, 100, 100,
			WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | 
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT);
	
	private double startX = 0, startY = 0;
	private boolean wasMove = false;
	
	
	/**
	 * Order matters here: metrics must be filled before flPrepare computes sizes, flPrepare sets
	 * left before flApps picks left or right row layouts, and both need the inflated view. A
	 * failure to add the window is swallowed, so the menu then does not appear until show or
	 * showQuiet tries addView again.
	 */
	public FloatingMenu(Context context){
		ctx = context;
		instance = this;
		windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		view = inflater.inflate(R.layout.fm_grid, null);
		
		flPrepare();
		flApps();
		try { windowManager.addView(view, menuParams); }catch(Exception e){}
		
	}

	/**
	 * Set to the most recently constructed menu.
	 */
	private static FloatingMenu instance = null;
	private WindowManager windowManager = null;
	private View view = null, extraView = null;
    private LayoutInflater inflater = null;
	private Context ctx = null;
	private DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Raw screen coordinates of the last ACTION_DOWN taken while the menu was hidden; -1 before
	 * any touch.
	 */
	private int dragX = -1, dragY = -1;
	
	/**
	 * left is true unless FLOAT_MENU_RIGHT is set, and fullh makes the menu span the whole screen
	 * height; flPrepare rereads both.
	 */
	private boolean left = true, fullh = true;

	@SuppressLint("NewApi")
	public void flApps(){
		final LinearLayout layout = (LinearLayout)view.findViewById(R.id.fm_list);
		layout.removeAllViews();
		// MODE_MULTI_PROCESS makes getSharedPreferences recheck the file on disk, so settings
		// written from another process are seen.
		final SharedPreferences sharedPreferences = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		Vector<FMListItem> flist = new Vector<FMListItem>();
		for(AbstractApplication app: RegisterApplications.getApplications(ctx, false,true)){
			flist.add(new FMListItem(app.getInternal(), app.getName(ctx), sharedPreferences, app.getIconDrawable(ctx), FMListItem.TYPE_APP));
		}
		
		// Extra launcher activities, stored as "package&&class" entries separated by "~~~"
		String ftext = sharedPreferences.getString("FLOATMAPPS", null);
		if(ftext!=null){
			// Example: "p1&&p1.Main~~~p2&&p2.Start" gives two entries. An entry without "&&" fails
			// on _fapp[1], and one whose activity is not installed fails in getActivityInfo; the
			// empty catch drops both.
			String[] fapps = ftext.split("\\~\\~\\~");
			for(String _fapl : fapps ){
				_fapl = _fapl.trim();
				if(_fapl.length()==0){ continue; }
				try {
					String[] _fapp = _fapl.split("\\&\\&");
				    ComponentName cn=new ComponentName(_fapp[0],_fapp[1]);
				    ActivityInfo aInfo = ctx.getPackageManager().getActivityInfo(cn,0);
					// The "special_app_" prefix keeps these keys apart from registered apps. The
					// TYPE_NAPP click handler strips it to get package and class back.
					flist.add(new FMListItem("special_app_"+_fapl, aInfo.loadLabel(ctx.getPackageManager()).toString(), sharedPreferences, aInfo.loadIcon(ctx.getPackageManager()), FMListItem.TYPE_NAPP));
				} catch (Exception e) {
				}
				
				
			}
			
		}
		
		
		
		// The special entries are added after all apps here, so without a stored order they appear
		// last. Their internal names are matched again below to decide how each one is drawn.
		flist.add(new FMListItem("special_actives", ctx.getString(R.string.fm_show_actives), sharedPreferences, null, FMListItem.TYPE_SPECIAL));
		flist.add(new FMListItem("special_recent", ctx.getString(R.string.fm_show_recents), sharedPreferences, null, FMListItem.TYPE_SPECIAL));
		flist.add(new FMListItem("special_close", ctx.getString(R.string.fm_show_close), sharedPreferences, null, FMListItem.TYPE_SPECIAL));
		
		Vector<FMListItem> clist = new Vector<FMListItem>();
		
		// Items named in the stored order come first, the rest keep their original order
		String orderstr = sharedPreferences.getString("FLOATMSORT", null);
		if(orderstr!=null){
			// Example: the order "special_close|app2" over [app1, app2, special_actives,
			// special_recent, special_close] gives [special_close, app2, app1, special_actives,
			// special_recent]. Names that match nothing are ignored. A repeated name finds nothing
			// the second time, because matched items are removed from flist.
			String[] order = orderstr.split("\\|");
			for(String internal : order){
				Iterator<FMListItem> iter = flist.iterator();
				while(iter.hasNext()){
					FMListItem item = iter.next();
					if(item.getInternal().equals(internal)){
						clist.add(item);
						iter.remove();
					}
				}
			}
		}
		
		
		Iterator<FMListItem> iter = flist.iterator();
		while(iter.hasNext()){
			clist.add(iter.next());
			iter.remove();
		}
			
		for(FMListItem app : clist){

			// Disabled items get no row at all; the enabled flag comes from the FMListItem built
			// with the shared preferences.
			if(!app.getEnabled()){continue;}
			
			
			if(app.getType()==FMListItem.TYPE_APP){
				// Row layouts are mirrored for the right side; rows are 42dp tall, for example 84
				// px at density 2.
				final LinearLayout extra = (LinearLayout) inflater.inflate(left?R.layout.layout_menu_item:R.layout.layout_menu_item_right, null);
				extra.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, (int)(42 * metrics.density)));
				((TextView)extra.findViewById(R.id.menu_app_text)).setText(app.getName());
				((ImageView)extra.findViewById(R.id.menu_app_icon)).setImageDrawable(app.getIcon());
				((ImageView)extra.findViewById(R.id.menu_app_type)).setImageResource(R.drawable.ai_main);
				((ImageView)extra.findViewById(R.id.menu_app_type)).setVisibility(View.GONE);
				// The internal name stored as the tag is what the click handler sends to
				// FloatingService as APPID.
				extra.setTag(app.getInternal());
				
				extra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String tag = (String)v.getTag();
						Log.e("CLICK","TAG = "+tag);
						if(tag==null){ return; }
						
						Intent intent = new Intent(ctx, FloatingService.class);
						intent.putExtra("APPID", tag);
						ctx.startService(intent);
						showQuiet();
						
					}
				});
				layout.addView(extra);
			}

			if(app.getType()==FMListItem.TYPE_NAPP){
				final LinearLayout extra = (LinearLayout) inflater.inflate(left?R.layout.layout_menu_item:R.layout.layout_menu_item_right, null);
				extra.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, (int)(42 * metrics.density)));
				((TextView)extra.findViewById(R.id.menu_app_text)).setText(app.getName());
				((ImageView)extra.findViewById(R.id.menu_app_icon)).setImageDrawable(app.getIcon());
				((ImageView)extra.findViewById(R.id.menu_app_type)).setImageResource(R.drawable.ic_action_android);
				((ImageView)extra.findViewById(R.id.menu_app_type)).setVisibility(View.VISIBLE);
				extra.setTag(app.getInternal());
				
				extra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							final String tag = (String)v.getTag();
							Log.e("CLICK","TAG = "+tag);
							if(tag==null){ return; }
							
							// Turns "special_app_pkg&&cls" back into a package and class. Any
							// failure, including a launch that throws, is printed and leaves the
							// menu open, because showQuiet is then skipped.
							String _fapp =tag.replace("special_app_", "");
						    String[] _lapp = _fapp.split("\\&\\&");
							ComponentName component = new ComponentName(_lapp[0], _lapp[1]);
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							intent.setComponent(component);
							ctx.startActivity(intent);
							showQuiet();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				layout.addView(extra);
			}
			
			if(app.getType()==FMListItem.TYPE_SPECIAL){
				if(app.getInternal().equals("special_close")){
					
					final LinearLayout extra = (LinearLayout) inflater.inflate(left?R.layout.layout_menu_item:R.layout.layout_menu_item_right, null);
					ViewGroup.LayoutParams itemParams = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, (int)(42 * metrics.density)); 
					extra.setLayoutParams(itemParams);
					ImageView close = (ImageView)extra.findViewById(R.id.menu_app_icon);
					((TextView)extra.findViewById(R.id.menu_app_text)).setText(ctx.getString(R.string.fm_close_menu));
	                close.setScaleType(ImageView.ScaleType.CENTER);
	                close.setImageResource(left?R.drawable.ai_fmr:R.drawable.ai_fm);
					extra.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showQuiet();
						}
					});
					layout.addView(extra, itemParams);
				}
				if(app.getInternal().equals("special_actives")){
					// Window.windows is read live on each rebuild. The bold header and the empty
					// TextView spacer after the rows are added only when at least one window
					// exists.
					final Vector<Window> windows = Window.windows;
					if(windows.size()>0){
						TextView window = new TextView(ctx);
						window.setText(ctx.getString(R.string.app_actives)+":");
						window.setPadding((int)(10 * metrics.density), (int)(15 * metrics.density), (int)(10 * metrics.density), (int)(5 * metrics.density));
						window.setTextSize(12);
						window.setTypeface(null, Typeface.BOLD);
						window.setTextColor(ctx.getResources().getColor(R.color.window_content));
						layout.addView(window);
					}
					for(final Window _w : windows){
						LinearLayout row = (LinearLayout) inflater.inflate(left?R.layout.layout_menu_item_small:R.layout.layout_menu_item_small_right, null);
						row.setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT, (int)(32 * metrics.density)));
						((TextView)row.findViewById(R.id.menu_app_text)).setText(_w.ws.aplication.getName(ctx));
						ImageView icon = (ImageView)row.findViewById(R.id.menu_app_icon);
						((ImageView)row.findViewById(R.id.menu_app_type)).setVisibility(View.GONE);
						icon.setImageDrawable(_w.ws.aplication.getIconDrawable(ctx));
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Brings that window to the front, then collapses the menu.
									_w.bringToFront();
									showQuiet();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						layout.addView(row);
					}
					if(windows.size()>0){
						TextView window = new TextView(ctx);
						window.setTextSize(12);
						layout.addView(window);
					}
				}
				if(app.getInternal().equals("special_recent")){
					ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
					// Asks for at most 8 recent tasks that are still available. A row whose
					// component can't be resolved is skipped by the outer catch, while the header
					// and spacer still count it, so they can appear with no rows beneath them.
					List<RecentTaskInfo> procInfos = am.getRecentTasks(8, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
					if(procInfos!=null){
						if(procInfos.size()>0){
							TextView recent = new TextView(ctx);
							recent.setText(ctx.getString(R.string.fm_recent_title)+":");
							recent.setPadding((int)(10 * metrics.density), (int)(15 * metrics.density), (int)(10 * metrics.density), (int)(5 * metrics.density));
							recent.setTextSize(12);
							recent.setTypeface(null, Typeface.BOLD);
							recent.setTextColor(ctx.getResources().getColor(R.color.window_content));
							layout.addView(recent);
						}
						for(final RecentTaskInfo info : procInfos){
							try {
								LinearLayout row = (LinearLayout) inflater.inflate(left?R.layout.layout_menu_item_small:R.layout.layout_menu_item_small_right, null);
								row.setLayoutParams(new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT, (int)(32 * metrics.density)));
			
								ComponentName cn=info.baseIntent.getComponent();
								
							    ActivityInfo aInfo = ctx.getPackageManager().getActivityInfo(cn,0);
							    ((TextView)row.findViewById(R.id.menu_app_text)).setText(aInfo.loadLabel(ctx.getPackageManager()).toString());
							    ((ImageView)row.findViewById(R.id.menu_app_icon)).setImageDrawable(aInfo.loadIcon(ctx.getPackageManager()));
								((ImageView)row.findViewById(R.id.menu_app_type)).setImageResource(R.drawable.ic_action_android);
								((ImageView)row.findViewById(R.id.menu_app_type)).setVisibility(View.VISIBLE);
								
								row.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Log.e("TASKID", "IS "+info.id);
											// moveTaskToFront needs API 11 and a real task id; a
											// negative id or an older platform falls to the else
											// branch.
											if(Build.VERSION.SDK_INT>=11 && info.id>=0){
												ActivityManager activitymanager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
									    		activitymanager.moveTaskToFront(info.id, ActivityManager.MOVE_TASK_WITH_HOME);
											}else{
												// Task is not running: relaunch it from its base intent
												try {
										            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
										            // instance of the activity forward instead of
										            // stacking a new one, and a missing activity is
										            // ignored.
										            Intent intent = new Intent(info.baseIntent);
										            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
										            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										            ctx.startActivity(intent);
										        } catch (ActivityNotFoundException e) {}
											}
											showQuiet();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
								layout.addView(row);
							} catch (Exception e) {}
						}
						if(procInfos!=null){
							if(procInfos.size()>0){
								TextView recent = new TextView(ctx);
								recent.setTextSize(12);
								layout.addView(recent);
							}
						}
					}
					
				}
				
			}
			
		}

		
	}

	private boolean flShow =false;
	/**
	 * Reloads the side, height and transparency settings and puts the menu in its hidden position,
	 * then reinstalls the touch listener and applies the layout. If the view is not attached yet,
	 * as inside the constructor, updateViewLayout throws and the catch ignores it.
	 */
	public void flPrepare(){
		
		left = !ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("FLOAT_MENU_RIGHT", false);
		fullh = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("FLOAT_MENU_FHEIGHT", false);
	
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		menuParams.gravity = Gravity.TOP | Gravity.LEFT;
		menuParams.width = (int) (190 * metrics.density);
		if(fullh){
			menuParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			menuParams.y = 0;
		}else{
			// Without full height the menu takes two thirds of the screen and is centred
			// vertically. Subtraction binds before the shift, so with 1920 px the height is 1280
			// and y is 640 >> 1 = 320.
			menuParams.height = metrics.heightPixels * 2/3;
			menuParams.y = metrics.heightPixels - menuParams.height >> 1;
		}
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		// FLOAT_MENU_TRANS plus 10, taken as a fraction: the default 80 gives a window alpha of
		// 0.9.
		menuParams.alpha = (sharedPreferences.getInt("FLOAT_MENU_TRANS", 80)+10)/100f;
		// Hidden state: only a 10dp strip of the menu stays on screen
		if(left){ menuParams.x =  - (int)(180 * metrics.density);
		}else{
			// The window is 190dp wide. With density 2 and a 1080 px screen, the left menu sits at
			// x -360 and the right one at 1060, leaving 20 px visible in each case.
			menuParams.x = metrics.widthPixels - (int)(metrics.density*10);
		}

		flShow = false;
		
		if(left){
			view.setBackgroundResource(R.drawable.fm_menu_normal);
			// The 10dp padding on the screen-facing edge covers exactly the strip left visible
			// when hidden, so that strip holds no rows and touches there reach the root view's
			// listener.
			view.setPadding(0, 0, (int)(metrics.density*10), 0);
			
		}
		else{
			view.setBackgroundResource(R.drawable.fm_menu_normal_right);
			view.setPadding((int)(metrics.density*10), 0, 0, 0);
		}
		// FLOAT_MENU_BGTRANS is a percentage scaled to 0–255; the default 100 gives a fully opaque
		// background of 255.
		view.getBackground().setAlpha((int)(sharedPreferences.getInt("FLOAT_MENU_BGTRANS",100)*2.55f));
		
		// Each call replaces the previous listener, so repeated flPrepare calls don't stack
		// handlers.
		flOnTouch();
		
		try {windowManager.updateViewLayout(view, menuParams);}catch(Exception e){}
	}
	
	/**
	 * Installs the pull-out gesture on the root view: a drag from the edge strip follows the
	 * finger, the release decides open or closed, and a touch outside the open window closes it.
	 * Metrics are refreshed on every event, so a rotation between touches uses the current width.
	 */
	public void flOnTouch(){
		view.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				windowManager.getDefaultDisplay().getMetrics(metrics);
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// While the menu is open, DOWN, MOVE and UP return false before changing
					// anything, so only ACTION_OUTSIDE acts on an open menu.
					if(flShow){ return false; }
					// Rebuilding on DOWN means the rows are fresh by the time the menu is pulled
					// out.
					flApps();
					dragX = (int)event.getRawX(); dragY = (int)event.getRawY();
					
				}
				
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					if(flShow){ return false; }
					int rX = (int)event.getRawX() - dragX;
					if(left){
						if(rX>0){
							// Only rightward drags count. The offset starts from -190dp and is
							// clamped to [-180dp, 0]. With density 2, rX 10 gives -370, clamped to
							// -360, so the first 10dp of drag leaves the strip in place. rX 200
							// gives -180, and rX 400 gives 20, clamped to 0.
							menuParams.x = - (int)(190 * metrics.density) + rX;
							if(menuParams.x>0) menuParams.x=0;
							if(menuParams.x< - (int)(180 * metrics.density)) menuParams.x= -(int)(180 * metrics.density);
						}
					}else{
						if(rX<0){
							// Mirror of the left case for leftward drags, clamped to [widthPixels
							// - 190dp, widthPixels - 10dp]. At 1080 px and density 2, rX -300
							// gives 760.
							menuParams.x = metrics.widthPixels - (int)(metrics.density*10) + rX;
							if(menuParams.x>metrics.widthPixels - (int)(metrics.density*10)) menuParams.x=metrics.widthPixels - (int)(metrics.density*10);
							if(menuParams.x< metrics.widthPixels - (int)(metrics.density*190)) menuParams.x=metrics.widthPixels - (int)(metrics.density*190);
						}
					}
					try {windowManager.updateViewLayout(view, menuParams); } catch(Exception e){}
				}
				
				// Releasing after a drag of more than 65dp opens the menu, otherwise it snaps back
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(flShow){ return false; }
					if(left){
						// With density 2 the threshold is 130 px of rightward travel from the DOWN
						// point; a shorter pull returns x to -180dp.
						if((event.getRawX() - dragX) > metrics.density * 65){
							menuParams.x = 0;
							flShow = true;
						}else{
							menuParams.x = -(int)(180 * metrics.density);
							flShow = false;
						}
					}else{
						if( ( dragX - event.getRawX() ) > metrics.density * 65){
							// The open position aligns the window's right edge with the screen
							// edge, for example 1080 - 380 = 700.
							menuParams.x = metrics.widthPixels - (int)(190 * metrics.density);
							flShow = true;
						}else{
							menuParams.x = metrics.widthPixels - (int)(metrics.density*10);
							flShow = false;
						}
					}
					try {windowManager.updateViewLayout(view, menuParams); } catch(Exception e){}
				}
				
				// ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. It collapses only an
				// open menu, to the same hidden x that flPrepare uses.
				if(event.getAction()==MotionEvent.ACTION_OUTSIDE){
					if(!flShow){ return false; }
					if(left){
						menuParams.x = -(int)(180 * metrics.density);
					}else{
						menuParams.x = metrics.widthPixels - (int)(metrics.density*10);
					}
					flShow = false;
					try {windowManager.updateViewLayout(view, menuParams); } catch(Exception e){}
				}
				
				// Events handled while hidden, and ACTION_OUTSIDE while open, are reported as
				// consumed.
				return true;
			}
			
		});
	}
	
	/**
	 * Opens the menu at once without a drag: it reloads settings and rows, then overrides
	 * flPrepare's hidden x with the open one. addView throws when the view is already attached and
	 * updateViewLayout throws when it is not, so calling both, with exceptions swallowed, covers
	 * either state.
	 */
	public void show(){
		flPrepare();
		flApps();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		if(left){ menuParams.x = 0;}
		else{ menuParams.x = metrics.widthPixels - (int)(190 * metrics.density); }
		flShow = true;
		try {windowManager.addView(view, menuParams); } catch(Exception e){}
		try {windowManager.updateViewLayout(view, menuParams); } catch(Exception e){}
	}
	
	/**
	 * Collapses the menu to the edge strip without reloading settings or rows, adding the window
	 * first if hide had removed it; the row click handlers call this after acting.
	 */
	public void showQuiet(){
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		if(left){ menuParams.x =  - (int)(180 * metrics.density); }
		else{
			menuParams.x = metrics.widthPixels - (int)(10 * metrics.density);
		}
		flShow = false;
		try {windowManager.addView(view, menuParams); } catch(Exception e){}
		try {windowManager.updateViewLayout(view, menuParams);}catch(Exception e){}
	}
	
	/**
	 * Resets x and flShow to the hidden state before removing the window, so a later showQuiet
	 * re-adds it collapsed. A view that is not attached makes removeView throw, and that exception
	 * is ignored.
	 */
	public void hide(){
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		if(left){ menuParams.x =  - (int)(180 * metrics.density); }
		else{
			menuParams.x = metrics.widthPixels - (int)(10 * metrics.density);
		}
		flShow = false;
		try {windowManager.removeView(view);} catch(Exception e){}
	}
}
