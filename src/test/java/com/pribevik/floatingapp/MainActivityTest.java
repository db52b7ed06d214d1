/*
 * Robolectric tests for MainActivity: it starts the service on launch, its settings checkboxes and
 * opacity bar write the "FLOAT" preferences and send matching commands, the language spinner
 * changes the stored code and the default locale, and first-start, buy and share dialogs appear.
 * Each test builds the activity through its full lifecycle and runs the main looper, so startup
 * dialogs are already showing when it continues.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private SharedPreferences prefs;

	@Before
	public void setUp()
	{
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
	}

	private MainActivity launch(Intent intent)
	{
		// setup() takes the activity through create, start and resume; the looper then runs what
		// they posted.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private MainActivity launch()
	{
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	private static View withText(View v, String text)
	{
		// CheckBox is a TextView, so this finds checkboxes by their label too, searching depth
		// first.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String nextCommand(MainActivity a)
	{
		Intent i = Shadows.shadowOf(a).getNextStartedService();
		// Null once no service starts remain.
		return i == null ? null : i.getStringExtra("APPID");
	}

	@Test
	public void launcherStartsTheServiceAndShowsMyApps()
	{
		MainActivity a = launch();
		Intent started = Shadows.shadowOf(a).getNextStartedService();
		assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
		assertNotNull(a.findViewById(R.id.myapps_addurl));
	}

	@Test
	public void settingsShowTheReadersDefaultsAndSendTheirCommands()
	{
		MainActivity a = launch();
		View root = a.findViewById(R.id.main_checks);
		CheckBox statover = (CheckBox) withText(root, "Show the launcher point");
		CheckBox menu = (CheckBox) withText(root, "Show the floating menu");
		CheckBox shadow = (CheckBox) withText(root, "Window shadows");
		CheckBox sticky = (CheckBox) withText(root, "Main notification");
		// Defaults: launcher point on, floating menu off, shadows on.
		assertTrue(statover.isChecked());
		assertFalse(menu.isChecked());
		assertTrue(shadow.isChecked());
		// Drops the service start from launch so only the clicks' commands are read.
		Shadows.shadowOf(a).clearStartedServices();

		menu.performClick();
		assertTrue(prefs.getBoolean("FLOAT_MENU", false));
		assertEquals("enable_menu", nextCommand(a));
		statover.performClick();
		assertFalse(prefs.getBoolean("FLOAT_STATOVER", true));
		assertEquals("disable_statover", nextCommand(a));
		sticky.performClick();
		assertEquals("change_notify", nextCommand(a));
		shadow.performClick();
		assertFalse(prefs.getBoolean("WSET_SHADOW", true));
		// The shadow setting is only written; no command is sent for it.
		assertEquals(null, Shadows.shadowOf(a).getNextStartedService());

		ViewGroup checks = (ViewGroup) root;
		// The opacity bar is the view right after its label.
		SeekBar trans = (SeekBar) checks.getChildAt(checks.indexOfChild(withText(root, "Floating menu opacity")) + 1);
		assertEquals(80, trans.getProgress());
		trans.setProgress(30);
		// setProgress alone saves nothing; the value is saved and the menu refreshed when tracking
		// stops, so the listener is called by hand.
		Shadows.shadowOf(trans).getOnSeekBarChangeListener().onStopTrackingTouch(trans);
		assertEquals(30, prefs.getInt("FLOAT_MENU_TRANS", 0));
		assertEquals("refresh_menu", nextCommand(a));
	}

	@Test
	public void languageIsStoredAndUsed()
	{
		MainActivity a = launch();
		Spinner lang = (Spinner) a.findViewById(R.id.main_language);
		assertEquals(LangsAdapter.getId("en", ""), lang.getSelectedItemPosition());
		int de = LangsAdapter.getIdByCode("de");
		lang.setSelection(de);
		ShadowLooper.idleMainLooper();
		SharedPreferences langStore = a.getSharedPreferences("FLOAT_LANG", Context.MODE_PRIVATE);
		// The chosen code is kept in its own store, and the app switches the default locale to it.
		assertEquals("de", langStore.getString("CODE", null));
		assertEquals("de", Locale.getDefault().getLanguage());
		langStore.edit().putString("CODE", "en").commit();
		// The default locale is global to the JVM, so both the store and the locale are put back
		// for later tests.
		Locale.setDefault(Locale.US);
	}

	@Test
	public void whatsNewOnFirstStartOfAVersionThenWelcome()
	{
		launch();
		AlertDialog news = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(news.isShowing());
		// On the first start of a version the what's-new dialog loads the bundled news page.
		assertEquals("file:///android_asset/news.html", Shadows.shadowOf((WebView) news.findViewById(R.id.whatsnew_web)).getLastLoadedUrl());
		// Closing it leads to the welcome dialog.
		news.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Welcome", Shadows.shadowOf(welcome).getTitle().toString());

		ShadowDialog.reset();
		launch();
		// A second launch shows no dialog, so the shown version was remembered.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void buyPaidOffersTheStorePage()
	{
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("BUY_PAID", true);
		MainActivity a = launch(i);
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Full version", Shadows.shadowOf(buy).getTitle().toString());
		buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
		// The store page is opened through a chooser wrapping the store intent.
		Intent store = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=com.pribevik.floatingapp", store.getDataString());
		// Offering the store page does not mark the full version as paid.
		assertFalse(a.getSharedPreferences("FLOAT_EXTRA", Context.MODE_PRIVATE).getBoolean("PAID_BY_TWITTER", false));
	}

	@Test
	public void shareSignInFailsWithoutNetwork() throws Exception
	{
		final MainActivity a = launch();
		ShadowDialog.reset();
		a.findViewById(R.id.main_twitter).performClick();
		// Sign-in runs on another thread, so the test waits for its failure dialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		assertEquals("Sharing on Twitter failed", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		ShadowDialog.reset();
		a.findViewById(R.id.main_facebook).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		final Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof BrowserFacebookDialog);
		WebView web = ((BrowserFacebookDialog) d).web;
		assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().contains("facebook.com"));
		// The web view keeps loading Facebook's own pages.
		assertFalse(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.facebook.com/login"));
		// A redirect to the callback with a code is taken by the app instead of the web view.
		assertTrue(Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BrowserTwitterDialog.CALLBACK + "?code=abc"));
		// The code exchange then fails without a network and replaces the dialog with a failure
		// message.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != d);
		assertEquals("Sharing on Facebook failed", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(a.getSharedPreferences("FLOAT_EXTRA", Context.MODE_PRIVATE).getBoolean("PAID_BY_FACEBOOK", false));
	}
}
