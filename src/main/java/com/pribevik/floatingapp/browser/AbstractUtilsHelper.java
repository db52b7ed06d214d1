/*
 * Chooses an AbstractUtils implementation by API level and delegates to it. Each public call loads
 * a new instance: AbstractUtilsNew at level 11 or above, otherwise AbstractUtilsOld. Both are
 * loaded by name through reflection. If both loads fail, the call does nothing.
 */
package com.pribevik.floatingapp.browser;

import android.app.DownloadManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.EditText;

public class AbstractUtilsHelper {
	/**
	 * If the SDK string fails to parse, the level stays 0 and the result is false.
	 */
	public static boolean getIsNew() {
		int apiVersion = 0;
		try {
			apiVersion = Integer.parseInt (android.os.Build.VERSION.SDK);
		} catch (Exception ex) {
			
		}
		
		return apiVersion >= 11;
	}
	
	private static AbstractUtils getAbstractUtils(Object o) {
		AbstractUtils au = null;
		
		int apiVersion = 0;
		try {
			apiVersion = Integer.parseInt (android.os.Build.VERSION.SDK);
		} catch (Exception ex) {
			
		}

		try {
			if (apiVersion >= 11) {
				// Loading by name means the class is touched only after the level check passes.
				Class<?> c = Class.forName("com.pribevik.floatingapp.browser.AbstractUtilsNew");
				au = (AbstractUtils)c.newInstance();
			} else throw new Exception("OLD VERSION");			
		} catch (Exception e1) {
			e1.printStackTrace();
			try {
				Class<?> c = Class.forName("com.pribevik.floatingapp.browser.AbstractUtilsOld");
				au = (AbstractUtils)c.newInstance();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		return au;
	}
	
	public static void setWebViewDisplayZoom(WebView widget) {
		AbstractUtils au = getAbstractUtils(widget);
		if (au != null) au.setZoom(widget);
	}

	public static void setDownloader(DownloadManager.Request builder) {
		AbstractUtils au = getAbstractUtils(builder);
		if (au != null) au.setDownloader(builder);
	}

	/**
	 * Set copy paste short menu
	 */
	public static void setCopyPaste(EditText text) {
		Log.e("COPYPASTE", "aaa");
		AbstractUtils au = getAbstractUtils(text);
		if (au != null) au.setCopyPaste(text);
	}
	
}
