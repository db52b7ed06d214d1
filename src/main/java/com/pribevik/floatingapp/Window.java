/*
 * Shows one application view as a floating overlay window through the Android WindowManager and
 * handles its header drag, resize handle, maximize, minimize, half-screen snap and close. The
 * constructor reads global preferences, inflates the frame in createWindow and wires touch
 * listeners, and show() then registers the instance in the static windows list and first attaches
 * it through windowRefresh. Two LayoutParams sets are kept in step: touchParams (focusable) is
 * applied while the window is active, and windowParams (not focusable, optionally dimmed alpha) is
 * applied by windowDeactivate. With ordering on, windowRefresh raises a window by deactivating
 * every other listed window and then removing, rebuilding and re-adding its own view. Touch
 * gestures pass state between the header, resize and root listeners through the windowOp*,
 * windowStart* and windowDif* fields.
 */
package com.pribevik.floatingapp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

@SuppressLint({ "DrawAllocation", "InlinedApi", "Override", "WrongCall" })
public class Window
{
	// Zoznam všetkých otvorených okien
	public static Vector<Window> windows = new Vector<Window>();



	// Geometry in pixels; these defaults only seed the three LayoutParams initializers below,
	// because fields initialize in textual order, and createWindow replaces them from
	// WindowSettings.
	private int winX = 100;
	private int winY = 100;
	private int winW = 200;
	private int winH = 250;

	// Parametre okna v neaktívnom stave
	private LayoutParams windowParams = new LayoutParams(
		winW,
		winH,
		winX,
		winY,
		WindowManager.LayoutParams.TYPE_PHONE,
		LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE,
		PixelFormat.TRANSLUCENT);

	// Parametre okna v aktívnom stave
	private LayoutParams touchParams = new LayoutParams(
		winW,
		winH,
		winX,
		winY,
		WindowManager.LayoutParams.TYPE_PHONE,
		LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL,
		PixelFormat.TRANSLUCENT);

	// Parametre pomocného view pri zmene veľkosti
	private LayoutParams resizeParams = new LayoutParams(
		winW,
		winH,
		winX,
		winY,
		WindowManager.LayoutParams.TYPE_PHONE,
		LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_NOT_FOCUSABLE,
		PixelFormat.TRANSLUCENT);

	// Handler menažéra okien
	public WindowManager wm = null;

	// Vlastní data okna
	public WindowSettings ws = null;

	// Odkaz na nadležný layout okna
	private View view = null;

	// Odkaz na pomocný view zobrazovaný počas zmeny veľkosti okna
	private View rview = null;

	// Nastavenia okien
	private boolean _wset_alpha = false;
	// Loaded once in the constructor; the WSET_SHADOW key controls whether show() adds the
	// hardware-acceleration flag.
	private boolean _wset_hardware = false;
	private boolean _wset_ordering = false;
	private boolean _wset_video_ordering = false;
	private boolean _wset_maximize = false;

	// True označuje, že okno je maximalizovateľné 
	private boolean maximizable = false;

	// True označuje, že okno je minimalizované
	public boolean minimized = false;

	// True označuje, že okno je maximalizované
	public boolean maximized = false;

	// Odkaz na kontextové menu okna
	private WindowMenu cm = null;

	// Dummy null-touch-lisitener
	private OnTouchListener nullTouchListener = new OnTouchListener()
	{
		// Returns false so events keep flowing to the view's own handling; removeOnTouch installs
		// it to detach the real listeners before a view is discarded.
		public boolean onTouch(View v, MotionEvent event)
		{
			return false;
		}
	};

	// Čas posledného kliknutia na hlavičku okna
	private long lastHeaderClick = 0;

	// True, ak bolo kliknuté na hlavičku okna
	private boolean headerClick = false;

	// Dočiastocné súradnice myši
	private int headerX = 0;
	// headerX and headerY hold the raw point of the current header press, and become -1 once the
	// finger travels more than 10 dp, marking the gesture as a drag, not a tap.
	private int headerY = 0;

	// Súradnice posledného kliknutia hlavičku okna
	private int lastHeaderX = 0;
	// Press point of the previous header tap, compared against the current one for double-tap
	// detection.
	private int lastHeaderY = 0;

	// True ak je okno najvyššie
	public boolean active = false;

	// True ak je okno aktivované
	private boolean activated = false;

	// Ak je okno vrstvené vo vnútorných parametroch, tak okno nastaví tuto hodnotu, na true
	private boolean lastActivated = false;

	// Dočasné dáta okna pre maxymalizáciu
	private int maximizeX = 0;
	// Geometry and frame padding saved by windowMaximize and restored by windowSwitchToNormal.
	private int maximizeY = 0;
	private int maximizeW = 0;
	private int maximizeH = 0;
	private int paddingL = 0;
	private int paddingR = 0;
	private int paddingT = 0;
	private int paddingB = 0;

	// True ak boli po poslednom refreshe menené rozmery/pozícia okna
	private boolean wasResizedOrMoved = true;

	// True ak bolo okno naposledy umiestnené do druhej polovice obrazovky (vpravo, resp. dole)
	private boolean wasWindowHalfLast = true;

	// Dočiastocné súradnice posunu a resize okna v PX
	private double windowDifX = 0;
	// Candidate position or size computed on each MOVE; they are copied into winX, winY, winW and
	// winH only on ACTION_UP.
	private double windowDifY = 0;
	private double windowDifW = 0;
	private double windowDifH = 0;

	// Počiatocné súradnice posunu/resize okna v PX
	private double windowStartX = 0;
	// Raw screen coordinates of the finger at ACTION_DOWN, the origin for the MOVE deltas.
	private double windowStartY = 0;

	// True znamená, že bol posun/resize okna
	private boolean windowWasMove = false;

	// True znamená, že bol stisknuný close button okna
	private boolean windowOpClose = false;

	// True znamená, že sa menia rozmery okna
	private boolean windowOpResize = false;

	// True znamená, že sa posúva okno
	private boolean windowOpMove = false;
	// While non-null, windowRefresh forwards to this window and returns false, and the close,
	// minimize and settings buttons ignore taps.
	private Window dialog = null;
	// Stored as percentage plus 10; getTransparency subtracts the 10 again.
	private int trans = 100;

	// Builds the frame but does not put it on screen; show() does that. The WindowManager must be
	// fetched before createWindow, which reads display metrics through it, and the content can
	// only be attached once createWindow has inflated the view.
	public Window(WindowSettings ws)
	{
		this.ws = ws;

		// Globálne konfigurácie okna
		SharedPreferences prefs = ws.service.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);

    	// Preference defaults: shadow, alpha and ordering on; video ordering and maximize button
    	// off.
    	wm = (WindowManager) ws.service.getSystemService(Context.WINDOW_SERVICE);

    	_wset_hardware = prefs.getBoolean("WSET_SHADOW", true);
    	_wset_alpha = prefs.getBoolean("WSET_ALPHA", true);
    	_wset_ordering = prefs.getBoolean("WSET_ORDERING", true);
    	_wset_video_ordering = prefs.getBoolean("WSET_VIDEO_ORDERING", false);
    	_wset_maximize = prefs.getBoolean("WSET_MAXIMIZE", false);

		createWindow();

	    // Content fills the window_content container in both directions.
	    LinearLayout ll = (LinearLayout) view.findViewById(R.id.window_content);
	    ws.content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    ll.addView(ws.content);

    	// Dotykové udalosti okna
    	setOnTouch();
	}

	// Navráti odkaz na layout okna
	public View getView()
	{
		return view;
	}

	// Navráti šírku a výšku okna v DP, X-pozíciu a Y-pozíciu okna v PX
	public int[] getSize()
	{
		// Width and height are converted to dp, position stays in px; with density 2 a 400 px wide
		// window reports 200. A MATCH_PARENT size (-1) gives -1/density truncated toward zero.
		int out[] = new int[4];

		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		out[0] = (int) (windowParams.width / metrics.density);
		out[1] = (int) (windowParams.height / metrics.density);
		out[2] = windowParams.x;
		out[3] = windowParams.y;

		return out;
	}

	// Vytvorí nanovo layout okna
	private void createWindow()
	{
		LayoutInflater li = (LayoutInflater) ws.service.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
	    // Inflated with no parent, since WindowManager becomes the view's root when it is added.
	    view = li.inflate(R.layout.layout_window_shadow, null);

    	// Pripraví parametre okna
    	DisplayMetrics metrics = new DisplayMetrics();
    	// createWindow also runs again from windowRefresh; there the winX/winY/winW/winH it
    	// computes here are overwritten afterwards by the posted runnable from touchParams.
    	wm.getDefaultDisplay().getMetrics(metrics);
 	
    	// Zkonvertuje DPI na PX
		winW = (int)(ws.width * metrics.density);
    	winH = (int)(ws.height * metrics.density);
    	winX = ((metrics.widthPixels - winW) >> 1);
    	winY = ((metrics.heightPixels - winH) >> 1);

    	// An x of -1 means no saved position; otherwise both ws.x and ws.y are used, already in
    	// pixels.
    	if (ws.x != -1)
    	{
    		winX = ws.x;
    		winY = ws.y;
    	}

    	// Overenie veľkosti a polohy
    	if (winW > metrics.widthPixels)
    	{
    		winW = metrics.widthPixels;
    		winX = 0;
    	}

    	// Height is capped at screen height minus 25 dp; 1920 px at density 3 allows at most 1845
    	// px, and the window then starts at y 0.
    	if (winH > metrics.heightPixels - (25 * metrics.density))
    	{
    		winH = (int) (metrics.heightPixels - (25 * metrics.density));
    		winY = 0;
    	}

    	// Okno nie je vhodné pre pozíciou záporné
    	if (winX < 0)
    	{
    		winX = 0;
    	}

    	if (ws.fullscreen)
    	{
    		winX = 0;
    		winY = 0;
    		// show() copies these into the params, so they fill the parent as the params below do
    		winW = LayoutParams.MATCH_PARENT;
    		winH = LayoutParams.MATCH_PARENT;

    		windowParams.width = windowParams.height = touchParams.width = touchParams.height = LayoutParams.MATCH_PARENT;
    		// From here on windowParams and touchParams are the same object, so any change to one
    		// also changes the other. Width and height fill the parent.
    		windowParams = touchParams;
    	}

    	((TextView) view.findViewById(R.id.window_header_title)).setText(ws.title);

    	// Tlačidlá zatvorenia a minimalizácie
    	view.findViewById(R.id.window_close).setOnClickListener(new OnClickListener()
    	{
			// Each button first raises the window, then acts; nothing happens while a dialog is
			// attached.
			@Override
			public void onClick(View v)
			{
				if (dialog == null)
				{
					windowRefresh();
					windowClose();
				}
			}
    	});

    	view.findViewById(R.id.window_minimize).setOnClickListener(new OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{
				if (dialog == null)
				{
					windowRefresh();
					windowMinimize();
				}
			}
    	});

    	// KONTEXTOVÉ MENU
    	cm = ws.aplication.getContextMenu(ws.service);
    	
    	// With no context menu the settings button is dimmed to alpha 70 and made unclickable.
    	if (cm != null)
    	{
    		// Because the frame is rebuilt on reordering, a fresh menu must be switched to its
    		// unmaximize state when the window is already maximized.
    		if (maximized == true)
    		{
    			cm.changeMaximizeToNormal();
    		}

    		for (WindowMenuAction a: cm.getItems())
    		{
    			// A maximize or unmaximize menu action makes the window maximizable. This must run
    			// before the maximize-button checks below, which read maximizable.
    			if (a.getType() == WindowMenuAction.WMA_MAXIMIZE || a.getType() == WindowMenuAction.WMA_UNMAXIMIZE)
    			{
    				maximizable = true;
    			}
    		}

	    	((ImageButton) view.findViewById(R.id.window_settings)).setAlpha(255);
	    	view.findViewById(R.id.window_settings).setOnClickListener(new OnClickListener()
	    	{
				@Override
				public void onClick(View v)
				{
					// On an inactive window the first tap only raises it; the menu opens on a tap
					// while it is active.
					if (active == false)
					{
						bringToFront();
					}
					else if (dialog == null)
					{
						windowRefresh();

						DisplayMetrics metrics = new DisplayMetrics();
				    	wm.getDefaultDisplay().getMetrics(metrics);
				    	// Menu height limit: 1.5 times screen height when maximized, otherwise
				    	// window height minus 32 dp, e.g. 600 px at density 2 gives 536.
				    	int mh = maximized == true ? metrics.heightPixels * 3 / 2 : windowParams.height - (int) (32 * metrics.density);

				    	// The menu is placed just under the settings button: window x plus the
				    	// button's left edge plus 4 dp, and window y plus header height minus 2
				    	// dp.
				    	cm.show(windowParams.x + view.findViewById(R.id.window_settings).getLeft() + (int) (4 * metrics.density), (int) (windowParams.y + view.findViewById(R.id.window_header).getHeight() - metrics.density * 2), mh);
					}
				}
	    	});
	    }
	    else
	    {
	    	((ImageButton) view.findViewById(R.id.window_settings)).setAlpha(70);
	    	view.findViewById(R.id.window_settings).setClickable(false);
	    }
	    // KONIEC KONTEXTOVÉHO MENU
    
    	// Tlačidlo minimalizácie
	    if (ws.aplication.getInternal().equals("actives") || ws.fullscreen == true || ws.aplication.getIsMinimize() == false)
	    {
	    	// Minimize is hidden for the internal "actives" app, for fullscreen windows and for
	    	// apps that report no minimize support.
	    	view.findViewById(R.id.window_minimize).setVisibility(View.GONE);
	    }

	    // Tlačidlo maximalizácie
	    if (ws.resizable == false)
	    {
	    	// A non-resizable window gets a zero-height, invisible resize strip, so no resize
	    	// gesture can start.
	    	View rv = view.findViewById(R.id.window_resize);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (metrics.density * 0));
    		rv.setLayoutParams(params);
    		rv.setVisibility(View.INVISIBLE);

    		view.findViewById(R.id.window_maximize).setVisibility(View.GONE);
	    }

	    // The maximize button stays visible only when the window is resizable, the WSET_MAXIMIZE
	    // preference is on and the menu offers a maximize action.
	    if (_wset_maximize == false)
	    {
	    	view.findViewById(R.id.window_maximize).setVisibility(View.GONE);
	    }

	    if (maximizable == false)
	    {
	    	view.findViewById(R.id.window_maximize).setVisibility(View.GONE);
	    }

	    // Toggles between maximized and the saved normal geometry.
	    view.findViewById(R.id.window_maximize).setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				if (maximized == true)
				{
					windowSwitchToNormal();
				}
				else
				{
					windowMaximize();
				}
			}
	    });

	    // Tlačidlo zatvorenia aplikácie
	    if (ws.aplication.getIsClose() == false)
	    {
	    	view.findViewById(R.id.window_close).setVisibility(View.GONE);
	    }

	    // Without a header a fullscreen window cannot be dragged or double-tapped.
	    if (ws.fullscreen)
	    {
	    	view.findViewById(R.id.window_header).setVisibility(View.GONE);
	    	view.setBackgroundColor(Color.BLACK);
	    }
	}

	// Obnoví obsah okna
	public void renewContent()
	{
		// Old content is removed first so the current ws.content is the only child, then the
		// window is raised.
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.window_content);
	    ws.content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    ll.removeAllViews();
	    ll.addView(ws.content);

	    windowRefresh();
	}

	// Obnoví obsah okien so zoznamom aktívnych okien a notifikáciu
	public static void refreshActives()
	{
		// Each window of the internal "actives" app gets a freshly built view from its app,
		// replacing the old content.
		for (Window wi: windows)
		{
			if (wi.ws.aplication.getInternal().equals("actives"))
			{
				wi.ws.content = wi.ws.aplication.getView(wi.ws.service);

			    LinearLayout ll = (LinearLayout) wi.view.findViewById(R.id.window_content);
			    wi.ws.content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			    ll.removeAllViews();
			    ll.addView(wi.ws.content);
			}
		}

		// The notification tracks whether any window remains in the shared list.
		if (windows.size() == 0)
		{
			FloatingNotification.removeWindows();
		}
		else
		{
			FloatingNotification.addWindows();
		}
	}

	// Zobrazí okno na obrazovke
	@SuppressLint("DrawAllocation")
	public void show()
	{
		// Windows visual handler
		windowParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Gravity LEFT|TOP makes x and y absolute offsets from the top-left corner.
		touchParams.gravity = Gravity.LEFT | Gravity.TOP;

		// Copies the geometry from createWindow into both parameter sets; in fullscreen these are
		// MATCH_PARENT.
		windowParams.width = winW;
		windowParams.height = winH;

		touchParams.width = winW;
		touchParams.height = winH;

		windowParams.x = winX;
		windowParams.y = winY;

		touchParams.x = winX;
		touchParams.y = winY;

		// OR-ing the flag means repeated calls leave it unchanged.
		if (_wset_hardware == true)
		{
			windowParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED;
			touchParams.flags |= LayoutParams.FLAG_HARDWARE_ACCELERATED;
		}

		// Only the inactive parameters get the 0.8 dim; touchParams keeps its alpha, so the active
		// window is opaque unless marked transparent.
		if (_wset_alpha == true)
		{
			windowParams.alpha = 0.8f;
		}
		else
		{
			windowParams.alpha = 1f;
		}

		// Okno priesvitné
		if (ws.transparent == true)
		{
			// Transparent windows use 0.87 in both states, overriding the value above.
			windowParams.alpha = 0.87f;
			touchParams.alpha = 0.87f;
		}

		// Pridá okno do menažéra
		windows.add(this);

		// Called after adding to the list so the ordering pass deactivates the other windows; the
		// first refresh also attaches the view to WindowManager.
		windowRefresh();
		// Updates "actives" windows and the notification to include the new window.
		refreshActives();
	}

	// Vytiahne okno na popredie
	public void bringToFront()
	{
		// Undoes windowMinimize's 10000 px shift to the left and hides the minimized marker before
		// raising the window.
		if (minimized == true)
		{
			minimized = false;

			WindowPoint.hide();

			winX = winX + 10000;
			
			windowParams.x = winX;
			touchParams.x = winX;
		}

		windowRefresh();
	}

	// Nastaví dotykové odpovedanie na okná
	private void setOnTouchRec(View v)
	{
		// Walks every descendant of the content so a press anywhere inside raises the window;
		// returning false leaves the child's own handling intact.
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;

			for (int a = 0; a < vg.getChildCount(); a++)
			{
				setOnTouchRec(vg.getChildAt(a));
			}
		}

		v.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					windowRefresh();
				}

				return false;
			}
		});
	}

	// Odstráni dotykové odpovedanie na okná
	private void removeOnTouchRec(View v)
	{
		// Same traversal as setOnTouchRec, detaching the listeners before the view is thrown away
		// in windowRefresh.
		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;

			for (int a = 0; a < vg.getChildCount(); a++)
			{
				removeOnTouchRec(vg.getChildAt(a));
			}
		}

		v.setOnTouchListener(nullTouchListener);
	}

	// Odstráni dotykové odpovedanie na okná
	private void removeOnTouch()
	{
		// Clears all four places setOnTouch attaches listeners.
		removeOnTouchRec(view.findViewById(R.id.window_content));

		view.setOnTouchListener(nullTouchListener);
		view.findViewById(R.id.window_resize).setOnTouchListener(nullTouchListener);
		view.findViewById(R.id.window_header).setOnTouchListener(nullTouchListener);
	}

	// OnTouch event pre okná
    private void setOnTouch()
    {
    	// The header and resize listeners only start a gesture on ACTION_DOWN by setting the
    	// windowOp* flags and start coordinates; this root listener reads them on MOVE and UP.
    	setOnTouchRec(view.findViewById(R.id.window_content));

    	view.setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, final MotionEvent event)
			{
				// Delivered because of FLAG_WATCH_OUTSIDE_TOUCH: a touch elsewhere deactivates the
				// window and drops any resize outline.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					windowDeactivate();
					windowCloseResize();
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					if (headerClick == true)
					{
						DisplayMetrics metrics = new DisplayMetrics();
				    	wm.getDefaultDisplay().getMetrics(metrics);

						// Drag threshold of 10 dp: at density 2, moving 21 px from the press point
						// marks the header gesture as a drag.
						int maxDif = (int) Math.max(Math.abs(event.getRawX() - headerX), Math.abs(event.getRawY() - headerY));
						
						if (maxDif > 10 * metrics.density)
						{
							headerX = -1;
							headerY = -1;
						}
					}

					// Any movement also prevents the close action on ACTION_UP.
					windowWasMove = true;

					if (windowOpMove == true)
					{
						// New position equals committed position plus finger travel: winX 100,
						// press at 300, finger at 350 gives 150.
						windowDifX = winX + (event.getRawX() - windowStartX);
						windowDifY = winY + (event.getRawY() - windowStartY);

						// Keeps part of the window reachable: x stays between -2/3 of the width
						// and screen width minus 1/3 width (winW 600 on a 1080 px screen gives
						// -400 to 880), y between 0 and screen height minus half the height.
						DisplayMetrics metrics = new DisplayMetrics();
				    	wm.getDefaultDisplay().getMetrics(metrics);

				    	// Okno musí zostať čiastočne na obrazovke
				    	if (windowDifX < -(winW * 2 / 3))
				    	{
				    		windowDifX = -(winW * 2 / 3);
				    	}

				    	if (windowDifY < 0)
				    	{
				    		windowDifY = 0;
				    	}

				    	if (windowDifX > metrics.widthPixels - winW / 3)
				    	{
				    		windowDifX = metrics.widthPixels - winW / 3;
				    	}

				    	if (windowDifY > metrics.heightPixels - winH / 2)
				    	{
				    		windowDifY = metrics.heightPixels - winH / 2;
				    	}

						// Both parameter sets move together so deactivating does not snap the
						// window back.
						windowParams.x = (int) windowDifX;
						windowParams.y = (int) windowDifY;
						touchParams.x = (int) windowDifX;
						touchParams.y = (int) windowDifY;

						touchParams.dimAmount = 0.5f;

						windowRefresh();
						windowCloseResize();
					}
				
					if (windowOpResize == true)
					{
						// Size grows by finger travel with a 150 by 70 px minimum: winW 400, press
						// at 500, finger at 450 gives 350.
						windowDifW = winW - (windowStartX - event.getRawX());
						windowDifH = winH - (windowStartY - event.getRawY());

						if (windowDifW < 150)
						{
							windowDifW = 150;
						}

				    	if (windowDifH < 70)
				    	{
				    		windowDifH = 70;
				    	}

						// During the drag only the outline overlay is resized; the window itself
						// changes size on ACTION_UP.
						resizeParams.width = (int) windowDifW;
						resizeParams.height = (int) windowDifH;

						windowRefreshResize();
					}
				}

				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (windowOpClose == true && windowWasMove == false)
					{
						windowClose();
					}

					// Commits the candidate values so later deltas start from the new geometry.
					if (windowWasMove == true)
					{
						if (windowOpMove == true)
						{
							// Marks the geometry as user-changed so windowHalfRefresh stops
							// re-snapping it.
							wasResizedOrMoved = true;
							winX = (int) windowDifX;
							winY = (int) windowDifY;
						}

						if (windowOpResize == true)
						{
							wasResizedOrMoved = true;
							winW = (int) windowDifW;
							winH = (int) windowDifH;

							// Resize applies to both parameter sets before the window is refreshed
							// at its new size.
							windowParams.width = winW;
							windowParams.height = winH;
							touchParams.width = winW;
							touchParams.height = winH;

							windowRefresh();
						}
					}

					if (headerClick == true)
					{
						long out = System.currentTimeMillis();

						DisplayMetrics metrics = new DisplayMetrics();
				    	wm.getDefaultDisplay().getMetrics(metrics);

						// Distance between this tap's press point and the previous tap's.
						int maxHeaderDif = (int) Math.max(Math.abs(lastHeaderX - headerX), Math.abs(lastHeaderY - headerY));

						// Dvojklik na hlavičku prepne maximalizáciu
						if (headerX == -1)
						{
							// A drag is no tap: out set to -1 keeps the next tap from pairing with it.
							out = -1;
						}
						else if (maxHeaderDif < 11 * metrics.density)
						{
							// A double tap needs two taps within 700 ms and less than 11 dp apart;
							// at density 2, taps 15 px apart and 400 ms apart toggle maximize.
							// Setting out to -1 keeps a third tap from pairing with the second.
							if (System.currentTimeMillis() - lastHeaderClick < 700)
							{
								if (maximizable == true)
								{
									if (maximized == true)
									{
										windowSwitchToNormal();
									}
									else
									{
										windowMaximize();
									}

									out = -1;
								}
							}
						}

						// Stores this tap as the reference for the next one.
						lastHeaderX = headerX;
						lastHeaderY = headerY;
						lastHeaderClick = out;
					}

					// Every gesture ends by removing the outline and clearing all gesture flags.
					windowCloseResize();

				   	windowOpClose = false;
				   	windowOpMove = false;
				   	windowOpResize = false;
				   	windowWasMove = false;
					headerClick = false;
				}

				return false;
			}
    	});

    	// The press point is recorded before the maximized and fullscreen checks, so double tap
    	// still works on a maximized window while dragging it does not.
    	view.findViewById(R.id.window_header).setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					headerClick = true;
					headerX = (int) event.getRawX();
					headerY = (int) event.getRawY();

					if (maximized == true)
					{
						return false;
					}
					
					if (ws.fullscreen)
					{
						return true;
					}

					// Raising the window first ensures the drag uses touchParams.
					windowRefresh();

					windowStartX = event.getRawX();
					windowStartY = event.getRawY();

					windowOpMove = true;
					windowOpResize = false;
					windowWasMove = false;
				}

				return false;
			}
    	});

    	// Resize is refused while maximized or fullscreen and returns true for those presses.
    	view.findViewById(R.id.window_resize).setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (maximized == true)
					{
						return true;
					}
					
					if (ws.fullscreen)
					{
						return true;
					}

					// A false result means a dialog is open or the view was just rebuilt for
					// reordering, so no resize starts on this press.
					if (windowRefresh() == false)
					{}
					else
					{
						windowOpMove = false;
						windowOpResize = false;
						windowWasMove = false;

						windowStartX = event.getRawX();
						windowStartY = event.getRawY();

						windowOpResize = true;

						// The outline is a separate overlay window created lazily at the current
						// geometry and removed by windowCloseResize.
						if (rview == null)
						{
							rview = new TextView(ws.service);
							rview.setBackgroundResource(R.drawable.style_window_resize);

							resizeParams.gravity = Gravity.LEFT | Gravity.TOP;

							resizeParams.x = winX;
							resizeParams.y = winY;

							resizeParams.width = winW;
							resizeParams.height = winH;

							wm.addView(rview, resizeParams);
						}
					}
				}

				return false;
			}
    	});
    }

    // Upraví veľkosť okna (resize)
    private void windowRefreshResize()
	{
		try
		{
			// Only the outline overlay is updated here; exceptions are printed, not rethrown.
			wm.updateViewLayout(rview, resizeParams);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

	// Zatvorí resize view
    private void windowCloseResize()
	{
		try
		{
			// Clearing rview after removal makes repeat calls do nothing.
			if (rview != null)
			{
				wm.removeView(rview);
				rview = null;
			}
		}
		catch (Exception e)
		{}
    }

	// Obnoví okno a vytiahne ho do popredia; vráti false, ak sa okno znovu vytvára alebo má otvorený dialóg
	public boolean windowRefresh()
	{
		// Marks the window active even when a dialog takes the refresh.
		try
		{
			active = true;

			if (dialog != null)
			{
				dialog.windowRefresh();
				return false;
			}

	    	// Pri zapnutom radení sa okno pri aktivácii znovu vytvorí navrchu (pre video aplikácie len pri zapnutom radení videí)
			boolean ordering = _wset_ordering;

			// For the three video app names, ordering also requires the video-ordering preference;
			// ordering on with video ordering off yields false.
			if (ws.aplication.getInternal().equals("video_player"))
			{
				ordering &= _wset_video_ordering;
			}

			if (ws.aplication.getInternal().equals("youtube"))
			{
				ordering &= _wset_video_ordering;
			}

			if (ws.aplication.getInternal().equals("vimeo"))
			{
				ordering &= _wset_video_ordering;
			}

			if (ordering)
			{
				// A window that is already on top, or was last on top, skips the rebuild and just
				// receives touchParams below.
				if (!activated && !lastActivated)
					{
						// Odstraňuje vrchnú vrstvu okna
						for (Window w: windows)
						{
							// Every other window is deactivated and loses lastActivated, so
							// touching it later rebuilds it on top.
							if (w != this)
							{
								w.windowDeactivate();
								w.lastActivated = false;
								w.windowCloseResize();
							}
						}

						activated = true;
						lastActivated = true;
						removeOnTouch();
		
						// Odstraňuje ako layout tak z kontextu
					    ((LinearLayout) view.findViewById(R.id.window_content)).removeAllViews();
		
					    try
					    {
					    	wm.removeView(view);
					    }
					    catch (Exception e) {}
		
						// Rebuilding and re-adding the view puts it after the other overlays,
						// which brings it to the top.
						createWindow();
		
						LinearLayout ll = (LinearLayout) view.findViewById(R.id.window_content);
					    ws.content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					    ll.addView(ws.content);
	
				        try
				        {
				        	// Registered with the inactive parameters, then switched straight to
				        	// the active ones.
				        	wm.addView(view, windowParams);
				        	wm.updateViewLayout(view, touchParams);
				        }
				        catch (Exception e)
				        {
				        	e.printStackTrace();
				        }
	
				        // Runs after the new view is laid out: reattaches listeners, clears
				        // gesture state and reloads winX/winY/winW/winH from touchParams,
				        // replacing the values createWindow derived from WindowSettings.
				        view.post(new Runnable()
				        {
							@Override
							public void run()
							{
								setOnTouch();
	
						   		windowOpMove = false;
						   		windowOpResize = false;
						   		windowOpClose = false;
						   		windowWasMove = false;
						   		windowDifX = 0;
						   		windowDifY = 0;
	
						   		windowParams.x = touchParams.x;
						   		windowParams.y = touchParams.y;
						   		winX = touchParams.x;
						   		winY = touchParams.y;
						   		winH = touchParams.height;
						   		winW = touchParams.width;
							}
				        });
	
				        // Tells callers such as the resize handle that the view was replaced
				        // during this call.
				        return false;
					}
			}
			else if (!activated)
			{
				wm.addView(view, touchParams);
				activated = true;
			}

			wm.updateViewLayout(view, touchParams);
		}
		catch (Exception e)
		{}

		// Exceptions above are swallowed, so true is returned even when a WindowManager call
		// failed.
		return true;
	}

    // Zatvorí okno z menažéra okien
    public void windowClose()
	{
		try
		{
			active = false;

			// All steps share one try block; if removeView throws, the app is not destroyed and
			// the window stays in the list.
			wm.removeView(view);
			
			if (ws.aplication != null)
			{
				ws.aplication.destroy();
				ws.aplication.destroyHolders(view);
			}

			windows.remove(this);
			// Updates "actives" views and the notification, which is removed when this was the
			// last window.
			refreshActives();
		}
		catch (Exception e)
		{}
    }

    // Deaktivuje aktívne okno (aktívna vrstva)
    private void windowDeactivate()
	{
    	// Applies the inactive parameters; with ordering, clearing activated lets the next
    	// windowRefresh rebuild the window unless lastActivated is still set.
    	active = false;

		// Odstraňuje vrchnú vrstvu okna
    	boolean ordering = _wset_ordering;

		if (ws.aplication.getInternal().equals("video_player"))
		{
			ordering &= _wset_video_ordering;
		}

		if (ws.aplication.getInternal().equals("vimeo"))
		{
			ordering &= _wset_video_ordering;
		}

		if (ws.aplication.getInternal().equals("youtube"))
		{
			ordering &= _wset_video_ordering;
		}

		if (ordering)
		{
			activated = false;
		}

    	try
    	{
    		wm.updateViewLayout(view, windowParams);
    	}
    	catch (Exception e)
    	{}
    }

    // zmenší okno do WindowPoint
    public void windowMinimize()
	{
    	// Shifts the window 10000 px to the left, outside the visible display, and starts the
    	// minimized marker animation; bringToFront shifts it back by the same amount.
    	if (minimized == false)
    	{
        	active = false;

    		WindowPoint.runAnimate();

    		winX = winX - 10000;
    		
    		windowParams.x = winX;
    		touchParams.x = winX;

    		wasResizedOrMoved = true;
    		minimized = true;

    		try
    		{
        		wm.updateViewLayout(view, windowParams);
    		}
    		catch (Exception e) {}
    	}
    }

    // Prepne okno na normálnu pôvodnú veľkosť
	public void windowSwitchToNormal()
	{
		// Restores the frame padding and shadow background saved by windowMaximize along with the
		// saved geometry, and syncs winX/winY/winW/winH with it.
		if (maximized == true)
		{
			((ImageButton) view.findViewById(R.id.window_maximize)).setImageResource(R.drawable.ai_maximize);

			View v = view.findViewById(R.id.window_main);
			v.setBackgroundResource(R.drawable.style_window_main_shadow);
			v.setPadding(paddingL, paddingT, paddingR, paddingB);

			if (ws.resizable == true)
			{
				view.findViewById(R.id.window_resize).setVisibility(View.VISIBLE);
			}

			if (cm != null)
			{
				cm.changeNormalToMaximize();
			}

    		windowParams.x = maximizeX;
    		windowParams.y = maximizeY;

    		touchParams.x = maximizeX;
    		touchParams.y = maximizeY;

    		windowParams.width = maximizeW;
    		windowParams.height = maximizeH;

    		touchParams.width = maximizeW;
    		touchParams.height = maximizeH;

    		maximized = false;

    		winX = touchParams.x;
    		winY = touchParams.y;
    		winH = touchParams.height;
    		winW = touchParams.width;

			wasResizedOrMoved = true;

			windowRefresh();
		}
	}

    // Zväčší okno na celú obrazovku
	public void windowMaximize()
	{
		// Saves the frame padding and current touchParams geometry before replacing them with a
		// padding-free frame at 0,0 filling the screen.
		if (maximized == false)
		{
			((ImageButton) view.findViewById(R.id.window_maximize)).setImageResource(R.drawable.ai_maximize_n);

			View v = view.findViewById(R.id.window_main);

			paddingL = v.getPaddingLeft();
			paddingR = v.getPaddingRight();
			paddingT = v.getPaddingTop();
			paddingB = v.getPaddingBottom();

			v.setPadding(0, 0, 0, 0);
			v.setBackgroundResource(R.drawable.style_window_main);
			
			if (ws.resizable == true)
			{
				view.findViewById(R.id.window_resize).setVisibility(View.GONE);
			}

		    // PROCES MAXIMALIZÁCIE OKNA
		    DisplayMetrics metrics = new DisplayMetrics();
	    	wm.getDefaultDisplay().getMetrics(metrics);

	    	if (cm != null)
			{
				cm.changeMaximizeToNormal();
			}

	    	// Saves the current geometry before it is overwritten with 0,0 and full size.
	    	maximizeX = touchParams.x;
	    	maximizeY = touchParams.y;
	    	maximizeW = touchParams.width;
	    	maximizeH = touchParams.height;

	    	windowParams.x = touchParams.x = 0;
	    	windowParams.y = touchParams.y = 0;

	    	windowParams.width = touchParams.width = LayoutParams.MATCH_PARENT;
	    	windowParams.height = touchParams.height = LayoutParams.MATCH_PARENT;

	    	maximized = true;

	    	windowRefresh();
		}
	}

	// Znovu umiestni okno na polovicu obrazovky, ak nebolo medzitým posunuté ani zmenené
	public void windowHalfRefresh()
	{
		// Re-applies the last half-screen layout only when the window was neither moved, resized
		// nor minimized since windowHalf set it.
		if (wasResizedOrMoved == false && minimized == false)
		{
			windowHalf(wasWindowHalfLast);
		}
	}

	// Umiestni okno na polovicu obrazovky (true = druhá polovica)
	public void windowHalf(boolean vLeft)
	{
		// Leaves maximized state first so padding and menu state are restored before the half
		// geometry is set.
		if (maximizable == true)
		{
			windowSwitchToNormal();
		}

		DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);

		// Portrait splits vertically: at 1080 by 1920 px and density 3, (1920-75)>>1 gives 922, so
		// the top half is y 0 height 922 and the lower half (vLeft true) is y 922 height 925 with
		// the extra 1 dp.
		if (metrics.widthPixels < metrics.heightPixels)
		{
			windowParams.x = touchParams.x = 0;

			if (vLeft)
			{
				windowParams.y = touchParams.y = ((metrics.heightPixels - (int) (25 * metrics.density)) >> 1);
			}
			else
			{
				windowParams.y = touchParams.y = 0;
			}

			windowParams.width = touchParams.width = metrics.widthPixels;
			windowParams.height = touchParams.height = ((metrics.heightPixels - (int) (25 * metrics.density)) >> 1) + (vLeft ? (int) (1 * metrics.density) : 0);

			winX = touchParams.x;
			winY = touchParams.y;
			winH = touchParams.height;
			winW = touchParams.width;
		}
		else
		{
			// Landscape splits horizontally: at 1920 by 1080 px and density 3 each half is 960 px
			// wide (963 for the right half) and 1080-75 = 1005 px tall.
			windowParams.y = touchParams.y = 0;
			
			if (vLeft)
			{
				windowParams.x = touchParams.x = metrics.widthPixels >> 1;
			}
			else
			{
				windowParams.x = touchParams.x = 0;
			}

			windowParams.width = touchParams.width = (metrics.widthPixels >> 1) + (vLeft ? (int) (1 * metrics.density) : 0);
			windowParams.height = touchParams.height = metrics.heightPixels - (int) (25 * metrics.density);

			winX = touchParams.x;
			winY = touchParams.y;
			winH = touchParams.height;
			winW = touchParams.width;
		}

		maximized = false;
		// Clearing the flag lets windowHalfRefresh re-apply this layout; wasWindowHalfLast
		// remembers the side.
		wasResizedOrMoved = false;
		wasWindowHalfLast = vLeft;

		if (cm != null)
		{
			cm.changeNormalToMaximize();
		}
		windowRefresh();
	}

	// While set, this window forwards refreshes to the given one; passing null restores normal
	// behavior.
	public void setDialog(Window w)
	{
		dialog = w;
	}

	public int getLeft()
	{
		// After a drag both parameter sets hold the same position, so either can be read.
		return windowParams.x;
	}

	public int getTop()
	{
		return windowParams.y;
	}

	// Vráti manager okna
	public WindowManager getWm()
	{
		return wm;
	}

	// Navráti priehladnosť okna
	public int getTransparency()
	{
		// Reverses the +10 offset stored by setTransparency.
		return trans - 10;
	}

	// Nastaví priehladnosť okna
	public void setTransparency(int t)
	{
		// Rebuilds alpha from the base values and scales it: t 50 gives trans 60, so the active
		// alpha is 0.6 and the inactive 0.48 with WSET_ALPHA on; t 90 gives full opacity.
		trans = t + 10;
		touchParams.alpha = 1f;

		if (_wset_alpha == true)
		{
			windowParams.alpha = 0.8f;
	} 		else
		{
			windowParams.alpha = 1f;
		}

		windowParams.alpha *= trans/100f;
		touchParams.alpha *= trans/100f;

		windowRefresh();
	}
}
