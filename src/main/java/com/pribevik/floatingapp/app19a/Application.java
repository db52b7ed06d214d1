/*
 * Shows one image in a floating window by wrapping the path or URL held in the window settings'
 * data in a minimal full-size HTML table and loading it into a WebView. The same data string gives
 * the window description, which is its file name. The menu holds only the standard window set, and
 * the default window size is 300 by 300.
 */
package com.pribevik.floatingapp.app19a;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.AbstractUtilsHelper;

public class Application extends AbstractApplication {

	@Override
	public String getName(Context c) {
		return c.getString(R.string.app_imageviewer);
	}

	@Override
	public WindowMenu getContextMenu(Context c) {
		WindowMenu wm = new WindowMenu(c,this);
		wm.addWindowSet();
		return wm;
	}

	public void destroy() { }

	@Override
	public int getIcon() { return R.drawable.ico_image; }

	@Override
	public String getCurrentDescription() {
		// Keeps only what follows the last slash, so "/sdcard/pics/cat.jpg" becomes "cat.jpg",
		// while a value with no slash is returned whole.
		String f = getWindowSettings().data;
		int i = f.lastIndexOf("/");
		if (i != -1) f = f.substring(i+1);
		return f;
	}

	@Override
	public View getView(Context c) {

		WebView v = new WebView(c);

        v.getSettings().setSaveFormData        (false);
        v.getSettings().setBuiltInZoomControls (true);
        AbstractUtilsHelper.setWebViewDisplayZoom(v);
        v.getSettings().setUseWideViewPort     (true);
        v.getSettings().setGeolocationEnabled  (true);
        v.getSettings().setSupportMultipleWindows(false);
        v.getSettings().setSupportZoom(true);
        v.getSettings().setAppCacheEnabled(true);
        v.getSettings().setJavaScriptEnabled(true);
        v.clearCache(true);

		String d = getWindowSettings().data;
		// The page, table, row and cell all fill the viewport with no padding or margin, and the
		// cell centres its content, so the image sits in the middle of the window.
		String htmlStart = "<html style='padding: 0px;margin: 0px;width: 100%;height: 100%;'><body style='padding: 0px;margin: 0px;width: 100%;height: 100%;'>";
		String tableStart = "<table style='width: 100%;height: 100%;margin: 0px; padding: 0px;border-collapse: collapse;'>";
		String rowStart = "<tr style='width: 100%;height: 100%;margin: 0px; padding: 0px;text-align: center;vertical-align: center;'>";
		String cellStart = "<td style='width: 100%;height: 100%;margin: 0px; padding: 0px;text-align: center;vertical-align: center;'>";
		String imageStart = htmlStart+tableStart+rowStart+cellStart+"<img src=\"";
		String url= "";

		if (!d.contains("://")) {
			url = "file://" + d;
		} else url = d;

		// htmlEncode escapes quotes and other HTML special characters, so the URL cannot end the
		// src attribute early.
		d = imageStart + TextUtils.htmlEncode(url) + "\" />" + "</td></tr></table></body></html>";

		v.loadDataWithBaseURL("", d, "text/html", "utf-8", "");

		return v;

	}

	public String getInternal() {
		return "image_viewer";
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(300,300,true);
	}
	
	@Override
	public int getID() { return 19; }

}
