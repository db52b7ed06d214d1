/*
 * Receives a list adapter to present as a selection list.
 */
package com.pribevik.floatingapp.browser;

import android.widget.BaseAdapter;

public interface FABrowserCallback {
	public void showSelect(BaseAdapter adapter);
}
