/*
 * Turns a delimited string into select items and wraps them in a FACustomAdapter.
 */
package com.pribevik.floatingapp.browser;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Vector;

public class FAInt {
	private Context ctx = null;

	public FAInt(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Create select dialog contents
	 */
	public static BaseAdapter processSelectData(Context ctx, String data) {
		// Tokens are separated by ":~:". Example: "GS:Fruit:~:I:0:Apple:~:GE:~:I:1:Other" gives a
		// header "Fruit", an in-group item (0, "Apple") and a normal item (1, "Other"). Tokens of
		// any other kind are skipped.
		String[] arr = data.split("\\:\\~\\:");
		Vector<FASelectItem> items = new Vector<FASelectItem>();
		boolean inGroup = false;
		for (String item : arr) {
			item = item.trim();
			if (item.startsWith("GS:")) {
				items.add(new FASelectItem(FASelectItem.TYPE_GROUP, item.substring(3), -1));			
				inGroup = true;
			}
			if (item.startsWith("GE")) {
				inGroup = false;
			}
			if (item.startsWith("I:")) {			
				// The search starts at 3 so the colon after "I" is skipped; the digits between are
				// the index, and a non-numeric index throws NumberFormatException.
				int sep = item.indexOf(':', 3);
				if (sep != -1) {
					items.add(new FASelectItem(inGroup ? 
							FASelectItem.TYPE_ITEM_INGROUP : FASelectItem.TYPE_ITEM_NORMAL, item.substring(sep + 1), Integer.parseInt (item.substring(2, sep))));
				}
			}
		}
		return new FACustomAdapter(ctx, items);
	}
}
