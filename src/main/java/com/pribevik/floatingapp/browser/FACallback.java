/*
 * Hooks for approving a URL load, minimizing, and setting a title.
 */
package com.pribevik.floatingapp.browser;

import android.content.Context;

public interface FACallback {
	public boolean canLoadURL(Context ctx, String newURL);
	public void minimize();
	public void setTitle(String title);
}
