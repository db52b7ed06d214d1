/*
 * Implements a Wi-Fi window. getView builds a switch and a list and registers a receiver that
 * keeps both in step with WifiManager on scan results and state changes. destroy unregisters that
 * receiver. ctx and receiver are the only state shared between the two, so destroy removes only
 * what the last getView registered.
 */
package com.pribevik.floatingapp.app0;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;

/**
 * Wi-Fi manager: a switch that turns Wi-Fi on or off and the networks of the last scan, refreshed
 * whenever new scan results arrive.
 */
public class Application extends AbstractApplication {
	private Context ctx = null;
	private BroadcastReceiver receiver = null;

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public String getInternal() {
		return "wifiman";
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_wifiman;
	}

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_wifimanager);
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(true);
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu wm = new WindowMenu(ctx, this);
		wm.addWindowSet();
		return wm;
	}

	@Override
	public View getView(Context context) {
		ctx = context;
		final WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		LinearLayout main = new LinearLayout(ctx);
		main.setOrientation(LinearLayout.VERTICAL);
		main.setBackgroundColor(ctx.getResources().getColor(R.color.window_content));

		final Switch toggle = new Switch(ctx);
		toggle.setText(ctx.getString(R.string.app_systeminfo_wifi));
		toggle.setPadding(10, 10, 10, 10);
		toggle.setChecked(wifi.isWifiEnabled());
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				wifi.setWifiEnabled(isChecked);
				// Turning Wi-Fi on also requests a scan, so the list fills once the results
				// arrive.
				if (isChecked) wifi.startScan();
			}
		});
		main.addView(toggle);

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, R.layout.app5_item);
		ListView list = new ListView(ctx);
		list.setAdapter(adapter);
		main.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		receiver = new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				// Resyncing the switch from the manager also covers state changes made outside
				// this window.
				toggle.setChecked(wifi.isWifiEnabled());
				adapter.clear();
				// While Wi-Fi is off the list stays empty. Otherwise each result becomes a row
				// such as its SSID followed by (-60 dBm) for a level of -60.
				if (wifi.isWifiEnabled()) {
					for (ScanResult r : wifi.getScanResults()) {
						adapter.add(r.SSID + " (" + r.level + " dBm)");
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		ctx.registerReceiver(receiver, filter);
		// Called directly with a null intent, which onReceive never reads, so the switch and list
		// are filled before the first broadcast arrives.
		receiver.onReceive(ctx, null);
		wifi.startScan();
		return main;
	}

	@Override
	public void destroy() {
		// If getView never ran, ctx is null and the exception is caught. The same applies to a
		// second unregister of the same receiver.
		try { ctx.unregisterReceiver(receiver); } catch (Exception e) { }
	}
}
