/*
 * Runs a web browser in a floating window. Its view is built through FABrowser with this object as
 * the browser callback, and the context and view are kept so that menu actions can reach the
 * WebView later. The context menu offers share, open elsewhere, desktop mode, zoom, add bookmark
 * and bookmarks. The two toggles live in fields, so a rebuilt menu shows their current state. Page
 * titles arrive through setTitle and become the window description.
 */
package com.pribevik.floatingapp.app2;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.QuickLaunchOpenURL;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

public class Application extends AbstractApplication implements FACallback {

	/**
	 * Last title passed to setTitle; it is null until then and is returned as the window
	 * description.
	 */
	private String title = null;
	private Context ctx = null;
	private View view = null;
	/**
	 * Toggle states copied into the checkbox items each time the menu is built; they start with
	 * desktop mode off and zoom on.
	 */
	private boolean isDesktop = false;
	private boolean isZoom = true;
	
	@Override
	public String getName(Context c) { return c.getString(R.string.app_browser); }

	@Override
	public String getCurrentDescription() { return title; }

	@Override
	public WindowMenu getContextMenu(Context c) {

		WindowMenu wm = new WindowMenu(c,this);

		wm.add(new WindowMenuAction(WindowMenuAction.WMA_SHARE,c.getString(R.string.common_share)));
		// GO items share one type, and CHECKBOX items share another, so tags tell them apart in
		// processContextMenu. GO tag 0 opens another browser and tag 1 the bookmarks; CHECKBOX tag
		// 0 is desktop mode and tag 1 is zoom.
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.app_browser_open_in_browser)).setTag(0));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,c.getString(R.string.app_browser_identify_as_desktop)).setTag(0).setEnabled(isDesktop));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,c.getString(R.string.app_browser_zoom_enabled)).setTag(1).setEnabled(isZoom));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_ADD,c.getString(R.string.app_browser_add_as_bookmark)));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.app_bookmarks)).setTag(1));

		wm.addWindowSet();

		return wm;
	}

	@Override
	public void processContextMenu(WindowMenuAction m) {

		// Share, go to another browser (tag 0) or the bookmarks (tag 1), add a bookmark, and the
		// toggles. Every branch uses ctx or view, so getView must have run first.
		if (m.getType() == WindowMenuAction.WMA_SHARE) {
			Intent i = new Intent(ctx , com.pribevik.floatingapp.QuickLaunchShareURL.class);

			WebView wv = (WebView) view.findViewById(R.id.browser_webView);

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("URL", wv.getUrl());

			ctx.startActivity(i);

			getWindow().windowMinimize();
		}
		if (m.getType() == WindowMenuAction.WMA_GO) {
			if (m.getTag() == 0) {
				Intent i = new Intent(ctx, QuickLaunchOpenURL.class);

				WebView wv = (WebView) view.findViewById(R.id.browser_webView);

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("URL", wv.getUrl());

				ctx.startActivity(i);

				getWindow().windowMinimize();
			}
			if (m.getTag() == 1) {
				Intent i = new Intent(ctx, com.pribevik.floatingapp.FloatingService.class);
				i.putExtra("APPID", "bookmarks");
				ctx.startService(i);
			}
		}
		if (m.getType() == WindowMenuAction.WMA_ADD) {
			Intent i = new Intent(ctx , com.pribevik.floatingapp.FloatingService.class);
			i.putExtra("APPID", "addbookmark");
			WebView wv = (WebView) view.findViewById(R.id.browser_webView);
			// Title and URL travel as one string joined by the "~//~~//~" separator.
			i.putExtra("APPDATA", wv.getTitle() + "~//~~//~" + wv.getUrl());
			ctx.startService(i);
		}
		if (m.getType() == WindowMenuAction.WMA_CHECKBOX) {
			if (m.getTag() == 0) {
				isDesktop = m.getEnabled();

				WebView wv = (WebView) view.findViewById(R.id.browser_webView);

				if (m.getEnabled() == true) {
					// A fixed desktop user-agent string makes sites serve desktop pages, and
					// passing null restores the WebView default. The reload that follows fetches
					// the page again with the new agent.
					wv.getSettings().setUserAgentString(" (X11; Linux x86_64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31");
				} else wv.getSettings().setUserAgentString(null);

				wv.reload();
			}
			if (m.getTag() == 1) {
				isZoom = m.getEnabled();

				WebView wv = (WebView) view.findViewById(R.id.browser_webView);

				if (isZoom == true) {
					wv.getSettings().setSupportZoom(true);
				} else wv.getSettings().setSupportZoom(false);
			}
		}
	}

	public void destroy() {
		try {
			// Calls WebView.onPause through reflection. Any failure is swallowed, including the
			// one from a null view when getView never ran.
			WebView wv = (WebView) view.findViewById(R.id.browser_webView);
			Class.forName("android.webkit.WebView")
			   .getMethod("onPause", (Class[]) null)
			   .invoke(wv, (Object[]) null);

		} catch(Exception e) {}
	}

	@Override
	public int getIcon() { return R.drawable.ico_browser; }

	@Override
	public View getView(Context c) {
		ctx = c;
		// The window's data string is the start address.
		view = FABrowser.getBrowserView(c,this, true, true, getWindowSettings().data, this, "browser");
		return view;
	}

	public String getInternal() {
		return "browser";
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(250,300,true);
	}

	@Override
	public int getID() {
		return 2;
	}

	public boolean canLoadURL(Context c, String url) {
		// Refuses any URL containing "about:blank", so "about:blank" gives false and an ordinary
		// http address gives true.
		if (!url.contains("about:blank")) return true;
		else return false;
	}

	public void setTitle(String s) {
		// Window.refreshActives runs after the title is stored, so the new description can be
		// picked up.
		title = s;
		Window.refreshActives();
	}

	public void minimize() {
		getWindow().windowMinimize();
	}

}
