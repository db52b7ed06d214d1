/*
 * Declares the three operations whose implementation depends on the platform level: WebView zoom,
 * download request setup and the text-selection menu.
 */
package com.pribevik.floatingapp.browser;

import android.app.DownloadManager;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * Specific functions
 * @see AbstractUtilsHelper
 *
 */
public abstract class AbstractUtils {
	public abstract void setZoom(WebView widget);
	public abstract void setDownloader(DownloadManager.Request builder);
	public abstract void setCopyPaste(EditText text);
}
