/*
 * Test helpers that play the role of the phone for the service: starting FloatingService with the
 * shared static state reset, handing it commands as start intents and running the main looper, and
 * finding the windows and overlays it created.
 */
package com.pribevik.floatingapp;

import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the phone does for the tests: starts the service behind the licence check (the free
 * build skips it for onCreate) and hands it commands.
 */
public class Host
{
	public static FloatingService service()
	{
		// Windows and the notification lists are static, so they would otherwise leak from one
		// test into the next.
		Window.windows.clear();
		for (String list : new String[] { "vecActual", "vecChange" })
		{
			try
			{
				// The lists are private to FloatingNotification, so they are reached through
				// reflection.
				java.lang.reflect.Field f = FloatingNotification.class.getDeclaredField(list);
				f.setAccessible(true);
				((java.util.Vector<?>) f.get(null)).clear();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		RegisterApplications.fullVersion = false;
		FloatingService s = Robolectric.setupService(FloatingService.class);
		// Set back at once, so the rest of the test runs as the full build.
		RegisterApplications.fullVersion = true;
		return s;
	}

	public static void send(FloatingService s, String appId, String appData)
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FloatingService.class);
		i.putExtra("APPID", appId);
		i.putExtra("APPDATA", appData);
		// Calls onStartCommand directly with flags 0 and start id 1, then runs the looper so
		// posted work finishes before the caller checks.
		s.onStartCommand(i, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	/** Sends a command and returns the window it opened for that id, or null. */
	public static Window open(FloatingService s, String appId, String appData)
	{
		send(s, appId, appData);
		return window(appId);
	}

	/** The window last opened for the given internal id, or null. */
	public static Window window(String internal)
	{
		// The loop runs over every window, so the last match wins.
		Window found = null;
		for (Window w : Window.windows)
			if (w.ws.aplication.getInternal().equals(internal))
				found = w;
		return found;
	}

	public static View find(Window w, int id)
	{
		return w.getView().findViewById(id);
	}

	/** Runs the main looper until the condition holds, for work handed to background threads. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception
	{
		// Fails after 20 seconds, sleeping 20 ms between checks so background threads can run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The views the app has added to the window manager: windows, menus, the point. */
	public static java.util.List<View> overlays()
	{
		android.view.WindowManager wm = (android.view.WindowManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WINDOW_SERVICE);
		return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
	}

	/** The overlay holding a view with the given id, or null. */
	public static View overlay(int id)
	{
		// If several overlays hold the id, the last one wins.
		View found = null;
		for (View v : overlays())
			if (v.findViewById(id) != null)
				found = v.findViewById(id);
		return found;
	}
}
