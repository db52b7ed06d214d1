/*
 * Fallback for older levels: only built-in zoom is enabled, and the download and copy-paste hooks
 * do nothing.
 */
package com.pribevik.floatingapp.browser;

import android.app.DownloadManager;
import android.webkit.WebView;
import android.widget.EditText;

public class AbstractUtilsOld extends AbstractUtils {

	@Override
	public void setZoom(WebView widget) {
		widget.getSettings().setBuiltInZoomControls(true);		
	}

	@Override
	public void setDownloader(DownloadManager.Request builder) {
		
	}

	@Override
	public void setCopyPaste(EditText text) {

	}

}
