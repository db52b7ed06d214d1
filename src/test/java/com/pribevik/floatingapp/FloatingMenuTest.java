/*
 * Robolectric tests for the floating menu, an overlay window that sits mostly off the screen edge
 * and slides in when dragged open. The tests set its flags in the "FLOAT" preferences, start the
 * service through Host, and read the menu's layout params to see whether it is collapsed or open.
 * Clicks on its rows are checked through the services and activities they start. Two further tests
 * drive the settings dialog, FloatingMenuDialog, where entries are switched on, reordered by
 * dragging and added from an app picker.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest
{
	/**
	 * An app entry stored as package, "&&", then activity class; the same string is the FLOATMAPPS
	 * value and the suffix of its FLOATM_special_app_ flag.
	 */
	private static final String LAUNCHER = "com.pribevik.floatingapp&&com.pribevik.floatingapp.QuickLaunchActives";
	private Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every test and emptied after each one, so a test starts from the defaults unless
	 * it writes its own flags before starting the service.
	 */
	private SharedPreferences prefs = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);

	@After
	public void tearDown()
	{
		// commit() rather than apply() so the clearing has finished before the next test reads the
		// file.
		prefs.edit().clear().commit();
	}

	private static ViewGroup list()
	{
		// Null when no overlay holds the menu list, which is how the tests detect that the menu is
		// switched off.
		return (ViewGroup) Host.overlay(R.id.fm_list);
	}

	private static WindowManager.LayoutParams params()
	{
		// The params live on the overlay's root view; their x tells whether the menu is collapsed
		// off the edge or open.
		return (WindowManager.LayoutParams) list().getRootView().getLayoutParams();
	}

	/**
	 * Matches the full label text exactly and returns the first such row, or null if none matches.
	 */
	private static View row(String text)
	{
		ViewGroup l = list();
		for (int i = 0; i < l.getChildCount(); i++)
		{
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.menu_app_text);
			if (t != null && t.getText().toString().equals(text))
				return l.getChildAt(i);
		}
		return null;
	}

	/**
	 * A drag from near the left edge to x=400 on the menu's root view, which opens a left-side
	 * menu.
	 */
	private static void dragOpen()
	{
		View v = list().getRootView();
		WindowTest.touch(v, MotionEvent.ACTION_DOWN, 5, 300);
		WindowTest.touch(v, MotionEvent.ACTION_MOVE, 400, 300);
		WindowTest.touch(v, MotionEvent.ACTION_UP, 400, 300);
	}

	@Test
	public void edgeMenuOpensItsRowsAndCollapses()
	{
		// Offsets are in dp, so expected pixel values scale with the screen density.
		float density = ctx.getResources().getDisplayMetrics().density;
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.id = -1;
		task.baseIntent = new Intent().setComponent(new ComponentName(ctx, MainActivity.class));
		// A single recent task whose base intent is MainActivity, which the "Floating apps" row is
		// expected to start.
		Shadows.shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
		prefs.edit().putBoolean("FLOAT_MENU", true).putString("FLOATMAPPS", LAUNCHER)
			.putBoolean("FLOATM_special_app_" + LAUNCHER, true).putBoolean("FLOATM_special_close", true)
			.putBoolean("FLOATM_special_actives", true).putBoolean("FLOATM_special_recent", true)
			.putBoolean("FLOATM_calculator", true).putBoolean("FLOATM_allapps", true)
			.putString("FLOATMSORT", "calculator|allapps").commit();
		// FLOATMSORT puts calculator before allapps, so those two rows come first in the list.
		FloatingService s = Host.service();
		// Collapsed, the left menu sits 180 dp to the left of the screen.
		assertEquals(-(int) (180 * density), params().x);
		Host.send(s, "dialer", null);
		Window dialer = Host.window("dialer");
		// A minimized window is expected to get its own row ("Dialer") in the menu.
		dialer.windowMinimize();

		dragOpen();
		assertEquals(0, params().x);
		ViewGroup l = list();
		assertEquals("Calculator", ((TextView) l.getChildAt(0).findViewById(R.id.menu_app_text)).getText().toString());
		assertEquals("Applications", ((TextView) l.getChildAt(1).findViewById(R.id.menu_app_text)).getText().toString());

		// Each row click also collapses the menu, which is why every later step drags it open
		// again first.
		row("Calculator").performClick();
		assertEquals("calculator", Shadows.shadowOf(s).getNextStartedService().getStringExtra("APPID"));
		assertEquals(-(int) (180 * density), params().x);

		dragOpen();
		row("Active windows").performClick();
		assertEquals(QuickLaunchActives.class.getName(), Shadows.shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		dragOpen();
		row("Dialer").performClick();
		// Clicking a minimized window's row brings that window back.
		assertTrue(!dialer.minimized);

		dragOpen();
		row("Floating apps").performClick();
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		dragOpen();
		row("Close menu").performClick();
		assertEquals(-(int) (180 * density), params().x);

		dragOpen();
		// A touch outside the menu while it is open collapses it.
		WindowTest.touch(list().getRootView(), MotionEvent.ACTION_OUTSIDE, 900, 300);
		assertEquals(-(int) (180 * density), params().x);
	}

	@Test
	public void rightSideAndCommands()
	{
		FloatingService s = Host.service();
		// FLOAT_MENU is not set yet, so the service adds no menu.
		assertEquals(null, list());
		prefs.edit().putBoolean("FLOAT_MENU", true).putBoolean("FLOAT_MENU_RIGHT", true).putBoolean("FLOAT_MENU_FHEIGHT", true)
			.putBoolean("FLOATM_calculator", true).putString("FLOATMSORT", "calculator").commit();
		// refresh_menu makes the service read the new flags and build the menu.
		Host.send(s, "refresh_menu", null);
		View calc = row("Calculator");
		View icon = (View) calc.findViewById(R.id.menu_app_icon).getParent();
		// On the right side a row is mirrored: the icon comes after the text and ends at the row's
		// right padding.
		assertTrue(icon.getLeft() > calc.findViewById(R.id.menu_app_text).getLeft());
		assertEquals(calc.getWidth() - calc.getPaddingRight(), icon.getRight());
		int width = ctx.getResources().getDisplayMetrics().widthPixels;
		float density = ctx.getResources().getDisplayMetrics().density;
		// Collapsed on the right, x is the screen width minus 190 dp, leaving part of the menu on
		// screen.
		assertEquals(width - (int) (190 * density), params().x);
		// FLOAT_MENU_FHEIGHT makes the menu take the full height.
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().height);
		Host.send(s, "disable_menu", null);
		assertEquals(null, list());
		Host.send(s, "enable_menu", null);
		assertNotNull(list());
	}

	/**
	 * Depth-first search for the first DragNDropListView under the group; null when there is none.
	 */
	private static DragNDropListView find(ViewGroup g)
	{
		for (int i = 0; i < g.getChildCount(); i++)
		{
			View c = g.getChildAt(i);
			if (c instanceof DragNDropListView)
				return (DragNDropListView) c;
			if (c instanceof ViewGroup && find((ViewGroup) c) != null)
				return find((ViewGroup) c);
		}
		return null;
	}

	/**
	 * Down time and event time are the same instant and no meta keys are set, enough for the
	 * list's drag handling.
	 */
	private static void drag(View v, int action, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void menuDialogFlagsAndDragToReorder()
	{
		Host.service();
		new FloatingMenuDialog(ctx).show();
		ShadowLooper.idleMainLooper();
		// The dialog's list is found by type, since the test holds no reference to it.
		DragNDropListView l = find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
		View first = l.getChildAt(0);
		String firstName = ((TextView) first.findViewById(R.id.text)).getText().toString();
		String secondName = ((TextView) l.getChildAt(1).findViewById(R.id.text)).getText().toString();
		CheckBox enabler = (CheckBox) l.getChildAt(1).findViewById(R.id.enabler);
		boolean was = enabler.isChecked();
		enabler.performClick();
		// The default passed to getBoolean is the old state, so the check passes only if the click
		// actually wrote the flipped value.
		assertEquals(!was, prefs.getBoolean("FLOATM_actives", was));

		View handle = first.findViewById(R.id.handler);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		int[] lat = new int[2];
		l.getLocationInWindow(lat);
		// The handle's centre in the list's own coordinates: its position in the window minus the
		// list's position in the window.
		float x = at[0] - lat[0] + handle.getWidth() / 2f, y = at[1] - lat[1] + handle.getHeight() / 2f;
		// The drop point is the centre of the third row.
		float dropY = l.getChildAt(2).getTop() + l.getChildAt(2).getHeight() / 2f;
		drag(l, MotionEvent.ACTION_DOWN, x, y);
		drag(l, MotionEvent.ACTION_MOVE, x, dropY);
		drag(l, MotionEvent.ACTION_UP, x, dropY);
		String sort = prefs.getString("FLOATMSORT", "");
		// With no stored sort the rows follow getApplications order A, B, C; dragging A onto the
		// third row stores B|C|A.
		assertTrue(sort, sort.startsWith(RegisterApplications.getApplications(ctx, false, false).get(1).getInternal() + "|"));
		String[] order = sort.split("\\|");
		assertEquals(RegisterApplications.getApplications(ctx, false, false).get(0).getInternal(), order[2]);
		// Makes sure both rows had labels, so the rows read are real entries.
		assertTrue(firstName.length() > 0 && secondName.length() > 0);
	}

	@Test
	public void addAppPickerAppendsAndRemoves() throws Exception
	{
		Host.service();
		new FloatingMenuDialog(ctx).show();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button opens the app picker.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		final AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The view shown while the app list is still being loaded.
		assertEquals(View.VISIBLE, picker.findViewById(R.id.app28_dialog).getVisibility());
		// The list is loaded off the main thread, so the test polls until this view is hidden.
		Host.waitFor(() -> picker.findViewById(R.id.app28_dialog).getVisibility() == View.GONE);
		final ListView apps = (ListView) picker.findViewById(R.id.app28_list);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < apps.getAdapter().getCount(); i++)
			labels.add(((android.content.pm.ResolveInfo) apps.getAdapter().getItem(i)).loadLabel(ctx.getPackageManager()).toString());
		List<String> sorted = new ArrayList<String>(labels);
		Collections.sort(sorted);
		// The labels must come out in natural String order.
		assertEquals(sorted, labels);
		((EditText) picker.findViewById(R.id.app28_filter)).setText("active win");
		// Typing into the filter should narrow the list to the one matching entry.
		Host.waitFor(() -> apps.getAdapter().getCount() == 1);
		apps.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// FLOATMAPPS was empty after tearDown, so picking the app makes it exactly the LAUNCHER
		// entry.
		assertEquals(LAUNCHER, prefs.getString("FLOATMAPPS", null));

		DragNDropListView l = find((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView());
		View added = null;
		// Views are built fresh from the adapter; only a user-added entry shows its kill button,
		// and the last such row is kept.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
		{
			View v = l.getAdapter().getView(i, null, l);
			if (v.findViewById(R.id.kill).getVisibility() == View.VISIBLE)
				added = v;
		}
		added.findViewById(R.id.kill).performClick();
		// Removing the only added entry leaves FLOATMAPPS an empty string, not null.
		assertEquals("", prefs.getString("FLOATMAPPS", null));
	}
}
