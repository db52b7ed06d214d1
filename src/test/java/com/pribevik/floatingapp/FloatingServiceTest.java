/*
 * Robolectric tests for FloatingService: opening apps in windows, the launcher point overlay, the
 * notifications it posts and how they follow settings and open windows, layout after a
 * configuration change, and volume keys stepping window transparency. Most tests start the service
 * through Host and drive it with commands carrying an APPID and optional APPDATA. State is read
 * back from the shadowed notification manager, started intents, overlays and the "FLOAT"
 * preferences, which are cleared after every test.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest
{
	private SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);

	@After
	public void tearDown()
	{
		prefs.edit().clear().commit();
	}

	private static View launcher()
	{
		// The launcher point is taken to be the first ImageView added to the window manager; null
		// when the point is not shown.
		for (View v : Host.overlays())
			if (v instanceof ImageView)
				return v;
		return null;
	}

	private static List<Notification> posted(FloatingService s)
	{
		return Shadows.shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String appIdOf(Notification n)
	{
		// Each notification's content intent carries the APPID command the service would receive
		// when it is tapped.
		return Shadows.shadowOf(n.contentIntent).getSavedIntent().getStringExtra("APPID");
	}

	@Test
	public void runAppOpensTheAppInAWindow()
	{
		Host.service();
		// runApp is static and opens the app in a new window of the running service.
		FloatingService.runApp(new com.pribevik.floatingapp.app9.Application());
		Window w = Host.window("stopwatch");
		assertEquals("Stopwatch", ((TextView) Host.find(w, R.id.window_header_title)).getText().toString());
		assertTrue(Host.find(w, R.id.app9_startButton).isShown());
	}

	@Test
	public void licenceRefusalMakesTheFullBuildIgnoreCommands()
	{
		// Cleared by hand because this test starts the service directly, without Host, so the
		// licence check runs.
		Window.windows.clear();
		FloatingService.inst = null;
		FloatingService s = Robolectric.setupService(FloatingService.class);
		Host.send(s, "dialer", null);
		// With the licence refused the service never sets inst, and the later dialer command opens
		// nothing.
		assertNull(FloatingService.inst);
		assertTrue(Window.windows.isEmpty());
		assertNull(launcher());
	}

	@Test
	public void launcherPointOpensAllAppsAndSavesItsPlace()
	{
		FloatingService s = Host.service();
		View point = launcher();
		assertNotNull(point);
		point.performClick();
		// By default tapping the point opens the allapps list.
		assertEquals("allapps", Shadows.shadowOf(s).getNextStartedService().getStringExtra("APPID"));
		// With FLOAT_STATOVER_FM set, the same tap refreshes the floating menu instead.
		prefs.edit().putBoolean("FLOAT_STATOVER_FM", true).commit();
		point.performClick();
		assertEquals("refresh_menu", Shadows.shadowOf(s).getNextStartedService().getStringExtra("APPID"));

		WindowTest.touch(point, MotionEvent.ACTION_DOWN, 200, 200);
		// Moving to x=2 snaps the point to the left edge, so the saved and applied x are both 0.
		WindowTest.touch(point, MotionEvent.ACTION_MOVE, 2, 400);
		assertEquals(0, prefs.getInt("POS_LAUNCHER_X", -1));
		assertEquals(0, ((WindowManager.LayoutParams) point.getLayoutParams()).x);
		int height = s.getResources().getDisplayMetrics().heightPixels;
		// Y is stored as a percentage of screen height, truncated: on an 800-pixel-high screen,
		// 400 would save 50.
		assertEquals((int) (400f / height * 100), prefs.getInt("POS_LAUNCHER_Y", -1));

		Host.send(s, "disable_statover", null);
		assertNull(launcher());
		Host.send(s, "enable_statover", null);
		assertNotNull(launcher());
	}

	@Test
	public void notificationsFollowTheSettingsAndWindows()
	{
		prefs.edit().putBoolean("NOTIFICATIONS_STICKY", true).commit();
		FloatingService s = Host.service();
		// A sticky main notification is posted in the foreground and opens allapps.
		assertEquals("allapps", appIdOf(Shadows.shadowOf(s).getLastForegroundNotification()));
		assertEquals(s.getString(R.string.app_name), Shadows.shadowOf(Shadows.shadowOf(s).getLastForegroundNotification()).getContentTitle());

		Host.send(s, "enable_notify", "calculator");
		assertTrue(prefs.getBoolean("NOTIFY_calculator", false));
		List<String> ids = new ArrayList<String>();
		for (Notification n : posted(s))
			ids.add(appIdOf(n));
		assertTrue(ids.contains("calculator"));
		Host.send(s, "disable_notify", "calculator");
		// Only the main sticky notification remains after calculator's is withdrawn.
		assertEquals(1, posted(s).size());

		prefs.edit().putBoolean("NOTIFICATIONS_STICKY", false).commit();
		Host.send(s, "change_notify", null);
		// change_notify re-reads NOTIFICATIONS_STICKY and removes the main notification.
		assertEquals(0, posted(s).size());
		Host.send(s, "dialer", null);
		// Without the sticky one, an open window brings up a foreground notification that opens
		// the active windows list.
		assertEquals("actives", appIdOf(Shadows.shadowOf(s).getLastForegroundNotification()));
		Host.window("dialer").windowClose();
		// Closing the last window removes it again.
		assertEquals(0, posted(s).size());

		prefs.edit().putBoolean("NOTIFICATIONS_DISABLE", true).commit();
		// A fresh service, so the new NOTIFICATIONS_DISABLE setting is read at start.
		s = Host.service();
		Host.send(s, "dialer", null);
		assertEquals(0, posted(s).size());
	}

	@Test
	public void serviceCreatedAgainPostsItsNotificationsAndPointAnew()
	{
		prefs.edit().putBoolean("NOTIFICATIONS_STICKY", true).commit();
		FloatingService s = Host.service();
		// Counted before the service is torn down, to compare with the new instance's overlays.
		int overlays = Host.overlays().size();
		s.onDestroy();
		// The same switch Host uses, but without Host's clearing of windows and notification
		// lists, so the new instance starts from the state the old one left.
		RegisterApplications.fullVersion = false;
		FloatingService again = Robolectric.setupService(FloatingService.class);
		RegisterApplications.fullVersion = true;
		assertEquals("allapps", appIdOf(Shadows.shadowOf(again).getLastForegroundNotification()));
		assertEquals(overlays, Host.overlays().size());
	}

	@Test
	public void configurationChangeLaysTheHalfWindowOutAgain()
	{
		FloatingService s = Host.service();
		Host.send(s, "dialer", null);
		Window w = Host.window("dialer");
		w.windowHalf(false);
		RuntimeEnvironment.setQualifiers("+land");
		s.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		ShadowLooper.idleMainLooper();
		int width = s.getResources().getDisplayMetrics().widthPixels;
		// After the broadcast a half window is laid out again at half the new width; on a
		// 1280-pixel-wide screen that is 640.
		assertEquals(width >> 1, ((WindowManager.LayoutParams) w.getView().getLayoutParams()).width);
	}

	@Test
	public void volumeKeysStepTheActiveWindowsTransparency()
	{
		FloatingService s = Host.service();
		ContentObserver observer = null;
		// The service's observer on system settings is how it sees volume changes.
		for (ContentObserver o : Shadows.shadowOf(s.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI))
			if (o instanceof SettingsContentObserver)
				observer = o;
		AudioManager audio = (AudioManager) s.getSystemService(Context.AUDIO_SERVICE);
		int volume = 5;
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// Records the starting volume before any window exists.
		observer.onChange(false);
		Host.send(s, "dialer", null);
		Window w = Host.window("dialer");
		w.setTransparency(50);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume + 1, 0);
		observer.onChange(false);
		// One step up raises the active window's transparency by 10 and puts the volume back, so
		// the key acts only on the window.
		assertEquals(60, w.getTransparency());
		assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
		observer.onChange(false);
		// One step down from the restored level lowers it by 10.
		assertEquals(50, w.getTransparency());

		s.onDestroy();
		// onDestroy must unregister the observer.
		assertFalse(Shadows.shadowOf(s.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).contains(observer));
	}
}
