/*
 * Shows the LinkedIn touch site in a floating window through FABrowser. Any URL whose text lacks
 * "linkedin.com" is handed to the browser application by starting FloatingService. Unlike the
 * Google+ variant, it keeps no reference to its view, so destroy has nothing to pause.
 */
package com.pribevik.floatingapp.app23;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.L;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

/**
 * LinkedIn aplikace, zobrazuje web v prohlizeci, ostatni odkazy otevira v aplikaci browser
 */
public class Application extends AbstractApplication implements FACallback {
	
	@Override
	public int getID() {
		return 23;
	}

	@Override
	public boolean canLoadURL(Context c, String url) {
		// Every URL the browser asks about is logged before the check.
		L.p(url);
		// The match is a substring test anywhere in the URL, not only in the host name.
		if (!url.contains("linkedin.com")) {
			Intent launch=new Intent(c, FloatingService.class);
			launch.putExtra("APPID", "browser");
			launch.putExtra("APPDATA", url);
			c.startService(launch);
			return false;
		}
		return true;
	}

	@Override
	public String getInternal() {
		return "linkedin";
	}

	@Override
	public String getName(Context c) {
		// The name is a fixed string rather than a localized resource.
		return "LinkedIn";
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_linkedin;
	}

	@Override
	public View getView(Context context) {				
		return FABrowser.getBrowserView(context, this, false, true, "http://touch.linkedin.com", this, "linkedin");
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(300, 400, true);
	}	
	
	@Override
	public void destroy() {}
		
	@Override
	public void setTitle(String string) {}

	@Override
	public void minimize() {
		getWindow().windowMinimize();
	}
	
	@Override
	public WindowMenu getContextMenu(Context c) {
		WindowMenu wm=new WindowMenu(c, this);
		wm.addWindowSet();
		return wm;
	}
}
