/*
 * Shows a Google+ stream page inside a floating window through FABrowser. Every link outside that
 * site goes to the separate browser application, started through FloatingService with the URL. The
 * inflated browser view is kept so destroy can pause its WebView.
 */
package com.pribevik.floatingapp.app22;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

import java.lang.reflect.Method;

/**
 * Google plus aplikace, zobrazuje web v prohlizeci, ostatni odkazy otevira v aplikaci browser
 */
public class Application extends AbstractApplication implements FACallback {
	
	private View view=null;
	
	@Override
	public int getID() {
		return 22;
	}

	@Override
	public boolean canLoadURL(Context c, String url) {
		if (!url.contains("plus.google.com")) {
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
		return "googleplus";
	}

	@Override
	public String getName(Context c) {
		return c.getString(R.string.app_googleplus);
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_googleplus;
	}

	@Override
	public View getView(Context context) {
		view=FABrowser.getBrowserView(context, this, false, true, "https://plus.google.com/app/basic/stream", this, "googleplus");
		return view;
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(300, 400, true);
	}	
	
	@Override
	public void destroy() {
		// There is nothing to pause when getView was never called.
		if (view==null) return;		
		try {
			WebView browser=(WebView)view.findViewById(R.id.browser_webView);

			// onPause is looked up and invoked by reflection. Any failure, including a missing
			// method or a null WebView lookup, is swallowed, so destroy never throws.
			Method m = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);  
			m.invoke(browser, (Object[])null);
		}catch(Exception e) {}
	}
		
	/**
	 * Page titles reported by the browser are ignored.
	 */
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
