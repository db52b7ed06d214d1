/*
 * Builds the settings screen from two tables: each CHECKS row becomes a CheckBox and each SLIDERS
 * row a labelled SeekBar. All values are stored in the FLOAT preferences, followed by a command
 * intent to FloatingService when the service must react. The language spinner writes FLOAT_LANG
 * and recreates the screen. Buttons open the menu dialog, the what's-new dialog and the Twitter or
 * Facebook tasks. command is the one path from this screen to the service.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Main screen: starts the floating service, shows the user's own apps and the settings that the
 * windows, the menu, the launcher point and the notifications read.
 */
public class MainActivity extends FragmentActivity
{
	/**
	 * Checkbox settings: key in FLOAT, label, default of its reader, command when on, command
	 * when off (null: the reader picks it up by itself).
	 */
	private static final Object[][] CHECKS = {
		{ "FLOAT_STATOVER", R.string.main_settings_statover, true, "enable_statover", "disable_statover" },
		{ "FLOAT_STATOVER_FM", R.string.main_settings_statover_fm, false, null, null },
		{ "FLOAT_MENU", R.string.main_settings_menu, false, "enable_menu", "disable_menu" },
		{ "FLOAT_MENU_RIGHT", R.string.main_settings_menu_right, false, "refresh_menu", "refresh_menu" },
		{ "FLOAT_MENU_FHEIGHT", R.string.main_settings_menu_fheight, false, "refresh_menu", "refresh_menu" },
		{ "NOTIFICATIONS_STICKY", R.string.main_settings_sticky, false, "change_notify", "change_notify" },
		{ "NOTIFICATIONS_ACTIVES", R.string.main_settings_actives, false, "change_notify", "change_notify" },
		{ "NOTIFICATIONS_DISABLE", R.string.main_settings_disable, false, "change_notify", "change_notify" },
		{ "WSET_SHADOW", R.string.main_settings_shadow, true, null, null },
		{ "WSET_ALPHA", R.string.main_settings_alpha, true, null, null },
		{ "WSET_ORDERING", R.string.main_settings_ordering, true, null, null },
		{ "WSET_VIDEO_ORDERING", R.string.main_settings_video_ordering, false, null, null },
		{ "WSET_MAXIMIZE", R.string.main_settings_maximize, false, null, null },
	};

	/**
	 * Slider settings: key, label, default and maximum of its reader (FloatingMenu).
	 */
	private static final Object[][] SLIDERS = {
		{ "FLOAT_MENU_TRANS", R.string.main_settings_menu_trans, 80, 90 },
		{ "FLOAT_MENU_BGTRANS", R.string.main_settings_menu_bgtrans, 100, 100 },
	};

	/**
	 * Opened in multi-process mode in onCreate; every listener writes through it with commit.
	 */
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		FloatingService.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		startService(new Intent(this, FloatingService.class));
		// Added only on a fresh start. After recreation the fragment manager restores the
		// fragment, so adding it again would stack a second copy.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.main_myapps, new FragmentMyApps()).commit();

		LinearLayout checks = (LinearLayout) findViewById(R.id.main_checks);
		for (final Object[] c : CHECKS)
		{
			CheckBox box = new CheckBox(this);
			box.setText((Integer) c[1]);
			box.setTextColor(0xFF202020);
			// An unset key shows the row's default; for example, FLOAT_STATOVER starts checked and
			// FLOAT_MENU unchecked.
			box.setChecked(prefs.getBoolean((String) c[0], (Boolean) c[2]));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					prefs.edit().putBoolean((String) c[0], isChecked).commit();
					// Rows have both commands or neither, so testing c[3] covers both. For
					// example, unchecking FLOAT_MENU commits false and then sends disable_menu.
					if (c[3] != null)
						command((String) c[isChecked ? 3 : 4]);
				}
			});
			checks.addView(box);
		}
		for (final Object[] s : SLIDERS)
		{
			TextView label = new TextView(this);
			label.setText((Integer) s[1]);
			label.setTextColor(0xFF202020);
			checks.addView(label);
			SeekBar bar = new SeekBar(this);
			bar.setMax((Integer) s[3]);
			// Progress is bounded by the row's maximum, so menu transparency ranges from 0 to 90
			// and starts at 80 when unset.
			bar.setProgress(prefs.getInt((String) s[0], (Integer) s[2]));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }
				public void onStartTrackingTouch(SeekBar seekBar) { }
				// Saved only when the finger lifts, so one drag sends one refresh_menu rather than
				// one per step.
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					prefs.edit().putInt((String) s[0], seekBar.getProgress()).commit();
					command("refresh_menu");
				}
			});
			checks.addView(bar);
		}

		final SharedPreferences langStore = getSharedPreferences("FLOAT_LANG", Context.MODE_PRIVATE);
		Spinner lang = (Spinner) findViewById(R.id.main_language);
		lang.setAdapter(LangsAdapter.getInstance(this));
		// langId is the spinner position for the stored code and country, which are both null when
		// nothing is stored yet.
		final int langId = LangsAdapter.getId(langStore.getString("CODE", null), langStore.getString("COUNTRY", null));
		lang.setSelection(langId);
		lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Any change recreates the screen, so langId stays the stored language here.
				if (position == langId)
					return;
				// Committed before command(null) and recreate, so both the service and the rebuilt
				// screen find the new language already stored.
				langStore.edit().putString("CODE", LangsAdapter.getCode(position)).putString("COUNTRY", LangsAdapter.getCountry(position)).commit();
				command(null);
				recreate();
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		findViewById(R.id.main_floatingmenu).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new FloatingMenuDialog(MainActivity.this).show();
			}
		});
		findViewById(R.id.main_whatsnew).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				new WhatsNewDialog(MainActivity.this);
			}
		});
		findViewById(R.id.main_twitter).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each task takes its activity through a static field, which is set just before
				// execute.
				TwitterTask.ctx = MainActivity.this;
				new TwitterTask().execute();
			}
		});
		findViewById(R.id.main_facebook).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				FacebookTask.ctx = MainActivity.this;
				new FacebookTask().execute();
			}
		});

		if (getIntent().getBooleanExtra("BUY_PAID", false))
			FragmentMyApps.showBuyDialog(this);
		else if (savedInstanceState == null)
		{
			// What's new is shown once on the first start of each version.
			int version = 0;
			// If the package lookup fails, version stays 0.
			try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; } catch (Exception e) { }
			// The -1 default makes the first start differ from any version: stored -1 and version
			// 12 show the dialog and store 12, and the next start finds 12 and shows nothing. A
			// start with BUY_PAID skips this check, so nothing is stored that time.
			if (prefs.getInt("WHATSNEW_VERSION", -1) != version)
			{
				prefs.edit().putInt("WHATSNEW_VERSION", version).commit();
				new WhatsNewDialog(this);
			}
		}
	}

	/**
	 * Sends a command to the floating service; null only hands it the stored language.
	 */
	private void command(String appId)
	{
		Intent intent = new Intent(this, FloatingService.class);
		// startService delivers every intent to the service and starts it first if needed, so
		// commands work whether or not it is already running.
		if (appId != null)
			intent.putExtra("APPID", appId);
		startService(intent);
	}
}
