/*
 * Floating window that shows the YouTube site in the shared browser view. Every URL may load,
 * title updates are ignored, and the context menu holds only the standard window entries.
 */
package com.pribevik.floatingapp.app34_youtube;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

import java.lang.reflect.Method;

public class Application extends AbstractApplication implements FACallback {
	/**
	 * Kept so destroy can reach the web view; it is null until getView runs, and in that case
	 * destroy does nothing.
	 */
	private View view=null;
	public Application() {;}
	
	@Override
	public String getName(Context ctx) {return(ctx.getString(R.string.app_youtube));}
	@Override
	public int getID() {return(34);}
	@Override
	public String getInternal() {return("youtube");}
	
	@Override
	public CustomSettings getSettings() {return(new CustomSettings(220,300,true));}
	@Override
	public int getIcon() {return(R.drawable.ico_youtube);}
	@Override
	public void minimize() {getWindow().windowMinimize();}
	@Override
	public View getView(Context ctx) {
		view=FABrowser.getBrowserView(ctx, this, false, true, "http://youtube.com", this, "youtube");
		return(view);
	}
	@Override
	public void destroy() {
		if (view==null) return;
		try {
			WebView browser = (WebView) view.findViewById(R.id.browser_webView);
			// Looks up WebView.onPause by reflection and calls it on the page's web view, so the
			// page is paused as the window closes; any exception is ignored.
			Method m = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
			m.invoke(browser, (Object[]) null);
		} catch (Exception ex) {}
	}
	@Override
	public boolean canLoadURL(Context ctx, String url) {return(true);}
	@Override
	public void setTitle(String title) {;}
	
	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu m=new WindowMenu(ctx,this); 
		// Only the standard window entries; processContextMenu is not overridden here.
		m.addWindowSet();
		return(m);
	}

}
