/*
 * Exercises the built-in tool windows end to end inside a FloatingService that Host.service
 * creates before each test. Each test opens a tool by id through Host.open and drives it with
 * clicks, text and looper time. It then checks views, shared preferences, shadowed system services
 * and the intents the service started. The tap helper clicks ids in order and then drains the main
 * looper, so posted updates are visible to the asserts that follow. Window.windows is the shared
 * list used to tell whether a window is still open.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
	private FloatingService service;

	@Before
	public void setUp()
	{
		service = Host.service();
	}

	/**
	 * All ids are clicked first and the looper is idled once, so work posted by earlier clicks
	 * runs after the last click, not between clicks.
	 */
	private static void tap(Window w, int... ids)
	{
		for (int id : ids)
			Host.find(w, id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String text(Window w, int id)
	{
		return ((TextView) Host.find(w, id)).getText().toString();
	}

	@Test
	public void dialerBuildsTheNumberCallsAndHandsItOn()
	{
		Window w = Host.open(service, "dialer", null);
		// Taps 1, 2, *, # and then long-presses 0, which adds "+". Tapping 9 and then back removes
		// the 9, so the display reads "12*#+".
		tap(w, R.id.app3_button1, R.id.app3_button2, R.id.app3_buttonStar, R.id.app3_buttonSharp);
		Host.find(w, R.id.app3_button0).performLongClick();
		tap(w, R.id.app3_button9, R.id.app3_backButton);
		assertEquals("12*#+", text(w, R.id.app3_textView));

		// The "Add contact" entry starts a service command for the addcontact window, with the
		// typed number as APPDATA.
		WindowTest.tapMenu(w, "Add contact");
		Intent add = Shadows.shadowOf(service).getNextStartedService();
		assertEquals("addcontact", add.getStringExtra("APPID"));
		assertEquals("12*#+", add.getExtras().getString("APPDATA"));

		// A successful call starts ACTION_CALL with the number as the URI's scheme-specific part
		// and closes the dialer window.
		tap(w, R.id.app3_callButton);
		Intent call = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("12*#+", call.getData().getSchemeSpecificPart());
		assertFalse(Window.windows.contains(w));

		Window sms = Host.open(service, "dialer", null);
		// The keys *, #, 0, 6, # build "*#06#". Send SMS starts an activity whose URI carries that
		// text unchanged.
		tap(sms, R.id.app3_buttonStar, R.id.app3_buttonSharp, R.id.app3_button0, R.id.app3_button6, R.id.app3_buttonSharp);
		WindowTest.tapMenu(sms, "Send SMS");
		assertEquals("*#06#", Shadows.shadowOf(service).getNextStartedActivity().getData().getSchemeSpecificPart());

		// checkActivities(true) makes startActivity throw when no activity resolves the intent.
		// The call then fails, a toast is shown, and the window stays open, unlike after the
		// successful call above.
		Shadows.shadowOf(service.getApplication()).checkActivities(true);
		Window fail = Host.open(service, "dialer", null);
		tap(fail, R.id.app3_callButton);
		assertEquals("An error occurred while dialing", ShadowToast.getTextOfLatestToast());
		assertTrue(Window.windows.contains(fail));
	}

	@Test
	public void calculatorEvaluatesThroughJavaScriptAndKeepsMemories()
	{
		Window w = Host.open(service, "calculator", null);
		// 1, 2, +, 3, = evaluates 12+3 and shows 15.
		tap(w, R.id.app4_button1, R.id.app4_button2, R.id.app4_buttonPlus, R.id.app4_button3, R.id.app4_buttonEval);
		assertEquals("15", text(w, R.id.app4_textView));
		// Only slot 2 is saved, so loading slot 1 leaves the cleared display blank. Slot 1's menu
		// entry, item 3, is shown faded.
		WindowTest.tapMenu(w, "Save to memory 2");
		tap(w, R.id.app4_buttonCE);
		assertEquals("", text(w, R.id.app4_textView));
		WindowMenu menu = WindowTest.tapMenu(w, "Load memory 1");
		assertTrue(((WindowMenuAction) menu.getItem(3)).getFade());
		assertEquals("", text(w, R.id.app4_textView));
		WindowTest.tapMenu(w, "Load memory 2");
		assertEquals("15", text(w, R.id.app4_textView));

		// "15*" is incomplete, so evaluating shows the error text in red.
		tap(w, R.id.app4_buttonMulti, R.id.app4_buttonEval);
		assertEquals("Invalid expression", text(w, R.id.app4_textView));
		assertEquals(Color.RED, ((TextView) Host.find(w, R.id.app4_textView)).getCurrentTextColor());
		// The save is made while the error is shown. The final line finds memory 3's entry (item
		// 5) still faded, so nothing was stored.
		WindowTest.tapMenu(w, "Save to memory 3");
		// After the error, pressing 7 brings back the failed expression "15*" in black without the
		// 7. Back then removes the operator.
		tap(w, R.id.app4_button7);
		assertEquals("15*", text(w, R.id.app4_textView));
		assertEquals(Color.BLACK, ((TextView) Host.find(w, R.id.app4_textView)).getCurrentTextColor());
		tap(w, R.id.app4_backButton);
		assertEquals("15", text(w, R.id.app4_textView));
		assertTrue(((WindowMenuAction) WindowTest.tapMenu(w, "Load memory 3").getItem(5)).getFade());
	}

	@Test
	public void countdownPausesResumesAndAlarms()
	{
		Window w = Host.open(service, "countdown", null);
		((EditText) Host.find(w, R.id.app8_secondsField)).setText("03");
		tap(w, R.id.app8_startButton);
		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		tap(w, R.id.app8_startButton);
		assertEquals("Start", text(w, R.id.app8_startButton));
		String rest = text(w, R.id.app8_secondsField) + text(w, R.id.app8_millisView);
		assertTrue(rest, rest.startsWith("01"));
		// While paused, 5 s of looper time must leave the display unchanged.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(rest, text(w, R.id.app8_secondsField) + text(w, R.id.app8_millisView));
		// Resuming with about 1.5 s left and running 2 s reaches zero. With COUNTDOWN_VIBRATE at
		// its default true, the vibrator is then running.
		tap(w, R.id.app8_startButton);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("00", text(w, R.id.app8_secondsField));
		assertEquals("000", text(w, R.id.app8_millisView));
		Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(Shadows.shadowOf(vibrator).isVibrating());
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		// Toggling Vibrate stores false under COUNTDOWN_VIBRATE in the FLOAT preferences. The next
		// 1 s countdown therefore ends with the button back at "Start" and no vibration.
		WindowTest.tapMenu(w, "Vibrate");
		assertFalse(service.getSharedPreferences("FLOAT", 4).getBoolean("COUNTDOWN_VIBRATE", true));
		((EditText) Host.find(w, R.id.app8_secondsField)).setText("01");
		tap(w, R.id.app8_startButton);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("Start", text(w, R.id.app8_startButton));
		assertFalse(Shadows.shadowOf(vibrator).isVibrating());

		((EditText) Host.find(w, R.id.app8_minutesField)).setText("5");
		tap(w, R.id.app8_startButton);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		tap(w, R.id.app8_clearButton);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("00", text(w, R.id.app8_minutesField));
		assertEquals("00", text(w, R.id.app8_secondsField));
		assertEquals("Start", text(w, R.id.app8_startButton));
	}

	@Test
	public void stopwatchDoesNotCountThePause() throws Exception
	{
		final Window w = Host.open(service, "stopwatch", null);
		tap(w, R.id.app9_startButton);
		// This test uses real sleeps rather than looper time alone. The wait lets at least 100 ms
		// show before the pause.
		Host.waitFor(() -> Integer.parseInt(text(w, R.id.app9_millisView)) >= 100);
		tap(w, R.id.app9_startButton);
		assertEquals("Continue", text(w, R.id.app9_startButton));
		String paused = text(w, R.id.app9_secondsView) + "." + text(w, R.id.app9_millisView);
		// 1.2 s of wall-clock time while paused must leave the shown time unchanged.
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		assertEquals(paused, text(w, R.id.app9_secondsView) + "." + text(w, R.id.app9_millisView));
		// Resume for about 50 ms, then pause again. The seconds view still shows "00", so the 1.2
		// s pause was not counted.
		tap(w, R.id.app9_startButton);
		Thread.sleep(50);
		ShadowLooper.idleMainLooper();
		tap(w, R.id.app9_startButton);
		assertEquals("00", text(w, R.id.app9_secondsView));
		tap(w, R.id.app9_clearButton);
		assertEquals("000", text(w, R.id.app9_millisView));
	}

	@Test
	public void launcherListsFiltersStartsAndKeepsFavourites() throws Exception
	{
		final Window w = Host.open(service, "launcher", null);
		final ListView list = (ListView) Host.find(w, R.id.app28_list);
		assertTrue(list.getAdapter().getCount() > 3);
		// Ticking the favourite box on the third row and reopening the launcher puts that app
		// first, so favourites persist across windows and sort ahead of the rest.
		View row = list.getAdapter().getView(2, null, list);
		String third = ((TextView) row.findViewById(R.id.app10_nameView)).getText().toString();
		((CheckBox) row.findViewById(R.id.app10_favouriteCheckBox)).performClick();
		w.windowClose();

		final Window again = Host.open(service, "launcher", null);
		final ListView list2 = (ListView) Host.find(again, R.id.app28_list);
		assertEquals(third, ((TextView) list2.getAdapter().getView(0, null, list2).findViewById(R.id.app10_nameView)).getText().toString());
		((EditText) Host.find(again, R.id.app28_filter)).setText("dialer");
		Host.waitFor(() -> list2.getAdapter().getCount() == 1);
		list2.performItemClick(null, 0, 0);
		assertEquals("com.pribevik.floatingapp.QuickLaunchApp_dialer", Shadows.shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Window.windows.contains(again));
	}

	@Test
	public void flashlightHoldsTheTorchInOneWindow() throws Exception
	{
		// Without the camera-flash system feature the power button is disabled. The feature is
		// enabled only after this window is closed.
		Window noFlash = Host.open(service, "flashlight", null);
		assertFalse(Host.find(noFlash, R.id.app11_powerButton).isEnabled());
		noFlash.windowClose();

		Shadows.shadowOf(service.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		Window w = Host.open(service, "flashlight", null);
		Button power = (Button) Host.find(w, R.id.app11_powerButton);
		assertTrue(power.isEnabled());
		int before = Window.windows.size();
		// Sending flashlight again while one is open adds no window.
		Host.send(service, "flashlight", null);
		assertEquals(before, Window.windows.size());

		// The Camera is read by reflection from the static "camera" field of app12.Application, so
		// the torch state can be checked on the object actually in use.
		java.lang.reflect.Field held = com.pribevik.floatingapp.app12.Application.class.getDeclaredField("camera");
		held.setAccessible(true);
		Camera camera = (Camera) held.get(null);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(Shadows.shadowOf(camera).isPreviewing());
		// Each power tap switches flash mode and preview together. Closing the window releases the
		// camera, after which a new flashlight window can still open.
		tap(w, R.id.app11_powerButton);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(Shadows.shadowOf(camera).isPreviewing());
		tap(w, R.id.app11_powerButton);
		assertTrue(Shadows.shadowOf(camera).isPreviewing());
		w.windowClose();
		assertTrue(Shadows.shadowOf(camera).isReleased());
		assertNotNull(Host.open(service, "flashlight", null));
	}

	@Test
	public void taskKillerListsAndKills()
	{
		// Two packages share the label "Game". Four processes are registered: a background and a
		// foreground process for the game, the app's own process, and an empty one for the other
		// package. Only two rows are expected.
		for (String name : new String[] { "com.example.game", "com.example.other" })
		{
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = info.packageName;
			info.applicationInfo.nonLocalizedLabel = "Game";
			Shadows.shadowOf(service.getPackageManager()).installPackage(info);
		}
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo("com.example.game", 42, null);
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager.RunningAppProcessInfo same = new ActivityManager.RunningAppProcessInfo("com.example.other", 45, null);
		same.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY;
		ActivityManager.RunningAppProcessInfo fg = new ActivityManager.RunningAppProcessInfo("com.example.game", 43, null);
		fg.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(service.getPackageName(), 44, null);
		own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
		Shadows.shadowOf(am).setProcesses(Arrays.asList(p, fg, own, same));

		Window w = Host.open(service, "taskkiller", null);
		ListView list = (ListView) w.ws.content;
		// Two apps that share a label are both listed.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Game", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.app13_nameView)).getText().toString());
		// The process list is reduced to the foreground game process before the click. The kill
		// goes to killBackgroundProcesses for "com.example.game", which the shadow records, and
		// the refreshed list is then empty.
		Shadows.shadowOf(am).setProcesses(Arrays.asList(fg));
		list.performItemClick(null, 0, 0);
		assertEquals("com.example.game", Shadows.shadowOf(am).getBackgroundPackage());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void wifiManagerSwitchesAndListsTheScan()
	{
		// Wi-Fi starts disabled, so the switch (first child of the content) opens unchecked. The
		// scan list is the second child.
		WifiManager wifi = (WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		Window w = Host.open(service, "wifiman", null);
		View content = w.ws.content;
		Switch toggle = (Switch) ((android.view.ViewGroup) content).getChildAt(0);
		ListView list = (ListView) ((android.view.ViewGroup) content).getChildAt(1);
		assertFalse(toggle.isChecked());
		toggle.performClick();
		assertTrue(wifi.isWifiEnabled());

		// A scan-results broadcast refreshes the list. Rows read "SSID (level dBm)", here "Home
		// (-40 dBm)".
		ScanResult home = new ScanResult();
		home.SSID = "Home";
		home.level = -40;
		Shadows.shadowOf(wifi).setScanResults(Arrays.asList(home));
		service.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		ShadowLooper.idleMainLooper();
		assertEquals("Home (-40 dBm)", list.getAdapter().getItem(0));
		toggle.performClick();
		assertFalse(wifi.isWifiEnabled());
	}
}
