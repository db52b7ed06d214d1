/*
 * Robolectric tests for the My apps screen of MainActivity, where the user keeps URL entries and
 * hosted widgets in the "FLOAT_MYAPPS" preferences. The tests add entries through the screen's
 * dialogs, answer the widget pick and configure activities by hand through the shadow, and read
 * back the stored keys, the sorted row labels and the windows opened for each entry. Editing,
 * deleting, and the per-entry settings dialog, which sends commands to the service and broadcasts
 * a home-screen shortcut, are covered too. A shadow of AppWidgetHost records which widget ids the
 * screen gives back.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetHost;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentMyAppsTest.ReleasingWidgetHost.class)
public class FragmentMyAppsTest
{
	/** The widget host, recording the ids handed back to it. */
	@Implements(AppWidgetHost.class)
	public static class ReleasingWidgetHost extends ShadowAppWidgetHost
	{
		/**
		 * Static because Robolectric creates the shadow itself; setUp empties it for each test.
		 */
		static List<Integer> released = new ArrayList<Integer>();

		@Implementation
		protected void deleteAppWidgetId(int id)
		{
			released.add(id);
		}
	}

	private FloatingService service;
	private MainActivity activity;
	private SharedPreferences myApps;

	@Before
	public void setUp()
	{
		// The service must be running because opening an entry puts it in a floating window.
		service = Host.service();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Lets dialogs posted at startup appear before ShadowDialog.reset drops them, so later
		// lookups find only the test's own dialogs.
		ShadowLooper.idleMainLooper();
		ShadowDialog.reset();
		ReleasingWidgetHost.released.clear();
		myApps = activity.getSharedPreferences("FLOAT_MYAPPS", Context.MODE_MULTI_PROCESS);
		// Drops the service start made at launch, so tests see only the commands they cause.
		Shadows.shadowOf(activity).clearStartedServices();
	}

	@After
	public void tearDown()
	{
		// Only the My apps store is cleared; flags in "FLOAT" stay for the test run.
		myApps.edit().clear().commit();
	}

	private AlertDialog dialog()
	{
		// A dialog may be shown by a posted task, so the looper runs first.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void click(AlertDialog d, int button)
	{
		d.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	private List<String> names()
	{
		List<String> names = new ArrayList<String>();
		// Row order in the list is the order the entries are shown on screen.
		ViewGroup list = (ViewGroup) activity.findViewById(R.id.myapps_list);
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
		return names;
	}

	private View row(int i)
	{
		return ((ViewGroup) activity.findViewById(R.id.myapps_list)).getChildAt(i);
	}

	private void addUrl(String name, String url)
	{
		activity.findViewById(R.id.myapps_addurl).performClick();
		AlertDialog d = dialog();
		// A new URL entry starts with the scheme already in the field.
		assertEquals("http://", ((EditText) d.findViewById(R.id.app32_url)).getText().toString());
		((EditText) d.findViewById(R.id.app32_name)).setText(name);
		((EditText) d.findViewById(R.id.app32_url)).setText(url);
		click(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void urlAppIsSavedListedByNameAndOpensInAWindow()
	{
		addUrl("zoo", "example.com");
		addUrl("Apple", "https://example.org/");
		// The first URL entry gets id 99900001, stored under MYID_ with the id as its value.
		assertEquals(99900001, myApps.getInt("MYID_99900001", 0));
		// A bare host is saved with the scheme prefix added.
		assertEquals("http://example.com", myApps.getString("MY_99900001_CLASS", null));
		assertEquals(R.drawable.ico_custom, myApps.getInt("MY_99900001_ICON", 0));
		// The list is sorted by name, not by the order of adding.
		assertEquals(List.of("Apple", "zoo"), names());

		row(1).performClick();
		ShadowLooper.idleMainLooper();
		// The window's internal id is "widget_" followed by the entry id.
		Window w = Host.window("widget_99900001");
		assertEquals("zoo", w.ws.title);
		assertEquals("http://example.com", Shadows.shadowOf((WebView) Host.find(w, R.id.browser_webView)).getLastLoadedUrl());
	}

	private AppWidgetProviderInfo provider(boolean configure)
	{
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName("com.example.clock", "com.example.clock.Provider");
		info.label = "Clock";
		info.icon = R.drawable.ico_custom;
		info.initialLayout = R.layout.app5_item;
		// Whether a configure activity is set decides if adding or editing the widget goes through
		// a configure step.
		if (configure)
			info.configure = new ComponentName("com.example.clock", "com.example.clock.Configure");
		return info;
	}

	/** Answers the activity the screen asked for with the given result. */
	private Intent answer(int resultCode, Intent data)
	{
		// Takes the next activity started for result, so the order of answer calls must follow the
		// order the screen starts them.
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		Shadows.shadowOf(activity).receiveResult(asked.intent, resultCode, data);
		ShadowLooper.idleMainLooper();
		return asked.intent;
	}

	@Test
	public void widgetIsPickedConfiguredNamedAndHosted()
	{
		AppWidgetManager awm = AppWidgetManager.getInstance(activity);
		activity.findViewById(R.id.myapps_addwid).performClick();
		Intent pick = Shadows.shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, pick.getAction());
		// The pick intent carries the widget id the screen allocated; the provider is registered
		// under that id before the pick is answered.
		int id = pick.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		Shadows.shadowOf(awm).putWidgetInfo(id, provider(true));
		answer(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// Because the provider has a configure activity, a successful pick leads to the configure
		// request, answered in turn.
		Intent configure = answer(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.getAction());
		AlertDialog name = dialog();
		// The name dialog opens with its field focused and filled with the provider label.
		EditText field = (EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView().findFocus();
		assertEquals("Clock", field.getText().toString());
		field.setText("My clock");
		// Pressing Done on the keyboard saves the name and closes the dialog, as the OK button
		// would.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		assertFalse(name.isShowing());
		assertEquals(List.of("My clock"), names());

		row(0).performClick();
		ShadowLooper.idleMainLooper();
		Window w = Window.windows.lastElement();
		assertEquals("My clock", w.ws.title);
		// The window's content is the hosted widget view bound to the picked id.
		assertEquals(id, ((android.appwidget.AppWidgetHostView) w.ws.content).getAppWidgetId());

		activity.findViewById(R.id.myapps_addwid).performClick();
		// Cancelling the pick adds nothing and gives the unused id back to the host.
		answer(Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id + 1));
		assertEquals(List.of("My clock"), names());
		assertEquals(List.of(id + 1), ReleasingWidgetHost.released);
	}

	private void addWidgetEntry(boolean configure)
	{
		// Writes an entry with id 1234 bound to widget 7 straight into the store, skipping the add
		// flow.
		Shadows.shadowOf(AppWidgetManager.getInstance(activity)).putWidgetInfo(7, provider(configure));
		myApps.edit().putInt("MYID_1234", 1234).putInt("MY_1234_WID", 7).putString("MY_1234_LABEL", "Clock")
			.putString("MY_1234_PACKAGE", activity.getPackageName()).putInt("MY_1234_ICON", R.drawable.ico_custom).commit();
	}

	@Test
	public void renameUrlAndWidgetEntries()
	{
		addWidgetEntry(true);
		addUrl("zoo", "example.com");
		assertEquals(List.of("Clock", "zoo"), names());
		row(1).findViewById(R.id.toggle_edit).performClick();
		AlertDialog d = dialog();
		// Editing a URL entry opens the same dialog filled with the stored URL.
		assertEquals("http://example.com", ((EditText) d.findViewById(R.id.app32_url)).getText().toString());
		((EditText) d.findViewById(R.id.app32_name)).setText("Zebra");
		((EditText) d.findViewById(R.id.app32_url)).setText("example.net");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The edited URL is saved with the scheme added, like a new one.
		assertEquals("http://example.net", myApps.getString("MY_99900001_CLASS", null));
		assertEquals(List.of("Clock", "Zebra"), names());

		row(0).findViewById(R.id.toggle_edit).performClick();
		Intent configure = answer(Activity.RESULT_OK, new Intent());
		// Editing a widget with a configure activity reconfigures the existing widget id.
		assertEquals(7, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		d = dialog();
		((EditText) ShadowDialog.getLatestDialog().getWindow().getDecorView().findFocus()).setText("Alarm");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The renamed entry keeps its place first in name order.
		assertEquals(List.of("Alarm", "Zebra"), names());

		// Backing out of the reconfigure keeps the entry and its widget.
		row(0).findViewById(R.id.toggle_edit).performClick();
		answer(Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals(List.of("Alarm", "Zebra"), names());
		assertTrue(ReleasingWidgetHost.released.isEmpty());
	}

	@Test
	public void deleteConfirmsSwitchesFlagsOffAndDropsTheRow()
	{
		addWidgetEntry(false);
		addUrl("zoo", "example.com");
		row(0).findViewById(R.id.toggle_delete).performClick();
		AlertDialog d = dialog();
		// The confirmation names the entry's label.
		assertEquals("Delete 'Clock'?", Shadows.shadowOf(d).getMessage().toString());
		Shadows.shadowOf(activity).clearStartedServices();
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The entry is marked deleted under its DELETE key.
		assertTrue(myApps.getBoolean("MY_1234_DELETE", false));
		SharedPreferences flags = activity.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		// Deleting also switches off the entry's floating-menu and notification flags.
		assertFalse(flags.getBoolean("FLOATM_widget_1234", true));
		assertFalse(flags.getBoolean("NOTIFY_widget_1234", true));
		// One intent object is sent twice, first as disable_float; the host keeps the object.
		assertEquals("widget_1234", Shadows.shadowOf(activity).getNextStartedService().getStringExtra("APPDATA"));
		assertEquals("disable_notify", Shadows.shadowOf(activity).getNextStartedService().getStringExtra("APPID"));
		// The deleted entry no longer appears in the list.
		assertEquals(List.of("zoo"), names());
	}

	@Test
	public void entrySettingsNotificationShortcutAndMenu()
	{
		addUrl("zoo", "example.com");
		row(0).findViewById(R.id.toggle_settings).performClick();
		AlertDialog d = dialog();
		Shadows.shadowOf(activity).clearStartedServices();
		((CheckBox) d.findViewById(R.id.checkb_main_innotify)).performClick();
		Intent notify = Shadows.shadowOf(activity).getNextStartedService();
		// The checkbox only sends a command; the shadow does not run it.
		assertEquals("enable_notify", notify.getStringExtra("APPID"));
		// Its APPDATA is passed to the service by hand to check that the service stores the flag.
		Host.send(service, "enable_notify", notify.getStringExtra("APPDATA"));
		assertTrue(service.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).getBoolean("NOTIFY_widget_99900001", false));

		d.findViewById(R.id.checkb_main_homeshortcut).performClick();
		List<Intent> sent = Shadows.shadowOf(activity.getApplication()).getBroadcastIntents();
		Intent shortcut = sent.get(sent.size() - 1);
		// The shortcut is offered through the legacy launcher install broadcast.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(QuickLaunchShortcut.class.getName(), launch.getComponent().getClassName());
		// The shortcut opens QuickLaunchShortcut with the entry's window id as APPID.
		assertEquals("widget_99900001", launch.getStringExtra("APPID"));

		d.findViewById(R.id.checkb_main_inflmenu).performClick();
		ShadowLooper.idleMainLooper();
		// The floating-menu checkbox closes this dialog and opens the floating-menu settings
		// dialog.
		assertFalse(d.isShowing());
		assertEquals(activity.getString(R.string.main_settings_floatingmenu), Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}
}
