/*
 * Tests the floating window frame shared by all tools: opening by id, dragging, resizing,
 * minimizing, maximizing, focus and the settings menu. Windows are opened by sending commands to
 * the FloatingService and found by id through Host.window. touch calls a view's own touch listener
 * with a synthetic MotionEvent and then drains the main looper. params reads the window's
 * WindowManager layout params, where position, size, alpha and flags end up. The FLOAT preferences
 * hold window settings such as saved size, position and the WSET flags.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WindowTest
{
	private FloatingService service;
	private SharedPreferences prefs;

	@Before
	public void setUp()
	{
		service = Host.service();
		prefs = service.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
	}

	static void touch(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// The event goes straight to the listener set on v, skipping dispatch and hit-testing.
		// Tests therefore send DOWN to the header or resize handle and MOVE and UP to the root
		// view.
		Shadows.shadowOf(v).getOnTouchListener().onTouch(v, MotionEvent.obtain(t, t, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	static WindowManager.LayoutParams params(Window w)
	{
		return (WindowManager.LayoutParams) w.getView().getLayoutParams();
	}

	private Window open(String id)
	{
		// Opens through a service command and then looks the window up by id.
		Host.send(service, id, null);
		return Host.window(id);
	}

	/** Opens the window's menu and taps the entry with the given text. */
	static WindowMenu tapMenu(Window w, String text)
	{
		// On an inactive window the first tap only brings it to front.
		do
		{
			Host.find(w, R.id.window_settings).performClick();
			ShadowLooper.idleMainLooper();
		}
		while (Host.overlay(R.id.menu_list) == null);
		ListView list = (ListView) Host.overlay(R.id.menu_list);
		WindowMenu shown = (WindowMenu) list.getAdapter();
		// Every entry whose name matches is clicked. If none matches, nothing is clicked and the
		// menu is still returned, so callers must check the effect themselves.
		for (int i = 0; i < shown.getCount(); i++)
			if (((WindowMenuAction) shown.getItem(i)).getName().equals(text))
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
		return shown;
	}

	@Test
	public void openByIdShowsTitleContentAndButtons()
	{
		Window w = open("quicknote");
		assertEquals("Quick note", ((TextView) Host.find(w, R.id.window_header_title)).getText().toString());
		assertTrue(Host.find(w, R.id.app24_text).isShown());
		assertTrue(Host.find(w, R.id.window_close).isShown());
		assertTrue(Host.find(w, R.id.window_minimize).isShown());

		// Sending allapps yields a window registered as "allapps2". With WSET_ORDERING off, its
		// width is still -1 (MATCH_PARENT).
		Host.send(service, "allapps", null);
		assertNotNull(Host.window("allapps2"));
		// A fullscreen window fills the screen with ordering off too.
		prefs.edit().putBoolean("WSET_ORDERING", false).commit();
		Host.send(service, "allapps", null);
		assertEquals(-1, params(Host.window("allapps2")).width);

		prefs = service.getSharedPreferences("FLOAT_MYAPPS", Context.MODE_MULTI_PROCESS);
		// A custom entry in FLOAT_MYAPPS, keyed by its number, makes "widget_<number>" open a
		// window titled with the stored label.
		prefs.edit().putInt("MYID_99900001", 99900001).putInt("MY_99900001_WID", 99900001).putString("MY_99900001_LABEL", "Example")
			.putInt("MY_99900001_ICON", R.drawable.ico_custom).putString("MY_99900001_CLASS", "http://example.com/").commit();
		Host.send(service, "widget_99900001", null);
		assertEquals("Example", Host.window("widget_99900001").ws.title);

		int open = Window.windows.size();
		// An unknown id opens no window.
		Host.send(service, "no_such_app", null);
		assertEquals(open, Window.windows.size());
	}

	@Test
	public void headerDragMovesAndKeepsTheWindowOnScreen()
	{
		Window w = open("dialer");
		// A header drag of (50, 30) moves the window by exactly that.
		int x = params(w).x, y = params(w).y;
		touch(Host.find(w, R.id.window_header), MotionEvent.ACTION_DOWN, 100, 100);
		touch(w.getView(), MotionEvent.ACTION_MOVE, 150, 130);
		touch(w.getView(), MotionEvent.ACTION_UP, 150, 130);
		assertEquals(x + 50, params(w).x);
		assertEquals(y + 30, params(w).y);

		touch(Host.find(w, R.id.window_header), MotionEvent.ACTION_DOWN, 100, 100);
		// A drag far off screen is clamped. x stops at minus two thirds of the width and y at 0; a
		// 300-wide window would stop at x = -200, leaving one third visible.
		touch(w.getView(), MotionEvent.ACTION_MOVE, -5000, -5000);
		touch(w.getView(), MotionEvent.ACTION_UP, -5000, -5000);
		assertEquals(-(params(w).width * 2 / 3), params(w).x);
		assertEquals(0, params(w).y);
	}

	@Test
	public void resizeShowsAnOutlineThenTheNewSizeWithAMinimum()
	{
		Window w = open("dialer");
		int width = params(w).width, height = params(w).height;
		int views = Host.overlays().size();
		// Dragging the resize handle adds one outline overlay, which is removed on release. The
		// drag delta (40, 20) is then added to the size.
		touch(Host.find(w, R.id.window_resize), MotionEvent.ACTION_DOWN, 300, 300);
		touch(w.getView(), MotionEvent.ACTION_MOVE, 340, 320);
		assertEquals(views + 1, Host.overlays().size());
		touch(w.getView(), MotionEvent.ACTION_UP, 340, 320);
		assertEquals(views, Host.overlays().size());
		assertEquals(width + 40, params(w).width);
		assertEquals(height + 20, params(w).height);

		touch(Host.find(w, R.id.window_resize), MotionEvent.ACTION_DOWN, 300, 300);
		// Shrinking far past zero stops at the minimum of 150 by 70.
		touch(w.getView(), MotionEvent.ACTION_MOVE, -3000, -3000);
		touch(w.getView(), MotionEvent.ACTION_UP, -3000, -3000);
		assertEquals(150, params(w).width);
		assertEquals(70, params(w).height);
	}

	@Test
	public void closeRemovesTheWindowAndStopsTheBrowser()
	{
		Window w = open("browser");
		View web = Host.find(w, R.id.browser_webView);
		// Closing removes the window from Window.windows and from the overlays and detaches the
		// WebView from its parent.
		Host.find(w, R.id.window_close).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(Window.windows.contains(w));
		assertFalse(Host.overlays().contains(w.getView()));
		assertNull(web.getParent());
	}

	@Test
	public void minimizeCountsOnThePointAndRestores()
	{
		Window w = open("dialer");
		int x = params(w).x;
		// Minimizing shifts x by -10000 and shows a badge counting one minimized window.
		Host.find(w, R.id.window_minimize).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(w.minimized);
		assertEquals(x - 10000, params(w).x);
		TextView count = (TextView) Host.overlay(R.id.notify_count);
		assertEquals("1", count.getText().toString());
		View badge = count.getRootView();
		// The badge only starts a service command, so its APPID is replayed by hand to open the
		// actives window. Tapping the first row there restores the window and its old x.
		badge.performClick();
		Host.send(service, Shadows.shadowOf(service).getNextStartedService().getStringExtra("APPID"), null);
		Window actives = Host.window("actives");
		assertNotNull(actives);
		View row = ((android.view.ViewGroup) Host.find(actives, R.id.app1_list)).getChildAt(0);
		row.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(w.minimized);
		assertEquals(x, params(w).x);
	}

	@Test
	public void maximizeButtonAndHeaderDoubleTap() throws InterruptedException
	{
		Window plain = open("calculator");
		// The maximize button is gone until WSET_MAXIMIZE is true. A maximized window gets width
		// -1.
		assertEquals(View.GONE, Host.find(plain, R.id.window_maximize).getVisibility());
		plain.windowClose();
		prefs.edit().putBoolean("WSET_MAXIMIZE", true).commit();
		Window w = open("calculator");
		Host.find(w, R.id.window_maximize).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(w.maximized);
		assertEquals(-1, params(w).width);
		View header = Host.find(w, R.id.window_header);
		// Two quick taps at the same header spot toggle maximize back off.
		for (int i = 0; i < 2; i++)
		{
			touch(header, MotionEvent.ACTION_DOWN, 100, 10);
			touch(w.getView(), MotionEvent.ACTION_UP, 100, 10);
		}
		assertFalse(w.maximized);

		// Two quick drags are no double-tap; a tap pairs with a slow one before it at that spot.
		for (int i = 0; i < 2; i++)
		{
			touch(header, MotionEvent.ACTION_DOWN, 100, 10);
			touch(w.getView(), MotionEvent.ACTION_MOVE, 160, 60);
			touch(w.getView(), MotionEvent.ACTION_UP, 160, 60);
		}
		assertFalse(w.maximized);
		// The first tap has the drags before it and does not toggle. After the 800 ms sleep the
		// second tap does not either. The third follows the second at once at the same point and
		// maximizes.
		for (int i = 0; i < 3; i++)
		{
			touch(header, MotionEvent.ACTION_DOWN, 100, 10);
			touch(w.getView(), MotionEvent.ACTION_UP, 100, 10);
			Thread.sleep(i == 0 ? 800 : 0);
			assertEquals(i == 2, w.maximized);
		}
		prefs.edit().putBoolean("WSET_MAXIMIZE", false).commit();
	}

	@Test
	public void touchOutsideMakesTheWindowInactive()
	{
		Window w = open("dialer");
		assertTrue(w.active);
		// ACTION_OUTSIDE marks the window inactive and sets FLAG_NOT_FOCUSABLE, so it stops taking
		// key input.
		touch(w.getView(), MotionEvent.ACTION_OUTSIDE, 0, 0);
		assertFalse(w.active);
		assertTrue((params(w).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
	}

	@Test
	public void windowMenuEntries()
	{
		Window w = open("calculator");
		tapMenu(w, "Maximize");
		assertTrue(w.maximized);
		tapMenu(w, "Unmaximize");
		assertFalse(w.maximized);
		// "Bottom half" places the window at x 0 with a positive y. The saves store
		// calculator_width and calculator_y, and the next calculator window opens at that y.
		tapMenu(w, "Bottom half");
		assertEquals(0, params(w).x);
		assertTrue(params(w).y > 0);
		tapMenu(w, "Save size");
		assertEquals(w.getSize()[0], prefs.getInt("calculator_width", -1));
		tapMenu(w, "Save position");
		assertEquals(params(w).y, prefs.getInt("calculator_y", -1));
		w.windowClose();
		Window again = open("calculator");
		assertEquals(prefs.getInt("calculator_y", -1), params(again).y);
		// "Center on start" writes -1 to calculator_x.
		tapMenu(again, "Center on start");
		assertEquals(-1, prefs.getInt("calculator_x", 0));

		((TextView) Host.find(again, R.id.app4_textView)).setText("12");
		WindowMenu menu = tapMenu(again, "Load memory 1");
		assertEquals("12", ((TextView) Host.find(again, R.id.app4_textView)).getText().toString());
		tapMenu(again, "Save to memory 1");
		assertFalse(((WindowMenuAction) menu.getItem(3)).getFade());
	}

	@Test
	public void everyMenuRowFitsTheMenu()
	{
		// The launcher's menu has five rows. All five are laid out, and the last ends within the
		// list's height, so none is cut off.
		Host.find(open("launcher"), R.id.window_settings).performClick();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) Host.overlay(R.id.menu_list);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(5, list.getChildCount());
		assertTrue(list.getChildAt(4).getBottom() <= list.getHeight());
	}

	@Test
	public void menuCheckboxesAndTransparency()
	{
		Window w = open("countdown");
		boolean vibrate = prefs.getBoolean("COUNTDOWN_VIBRATE", true);
		tapMenu(w, "Vibrate");
		assertEquals(!vibrate, prefs.getBoolean("COUNTDOWN_VIBRATE", true));
		Host.find(w, R.id.window_settings).performClick();
		ShadowLooper.idleMainLooper();
		SeekBar trans = (SeekBar) Host.overlay(R.id.menu_trans);
		// A transparency of 40 on the seekbar gives alpha 0.5 in the layout params.
		trans.setProgress(40);
		assertEquals(40, w.getTransparency());
		assertEquals(0.5f, params(w).alpha, 0.01f);

		// A stopwatch application whose getContextMenu returns null gets a settings button dimmed
		// to alpha 70 that cannot be clicked.
		FloatingService.runApp(new com.pribevik.floatingapp.app9.Application()
		{
			@Override
			public WindowMenu getContextMenu(Context ctx)
			{
				return null;
			}
		});
		ImageButton settings = (ImageButton) Host.find(Host.window("stopwatch"), R.id.window_settings);
		assertEquals(70, settings.getImageAlpha());
		assertFalse(settings.isClickable());
	}
}
