/*
 * Immutable description of one select row: its type, its display text, and its index, which is -1
 * for group headers.
 */
package com.pribevik.floatingapp.browser;

public class FASelectItem {
	/**
	 * These values also serve as adapter view types, so they must stay 0 to 2.
	 */
	public static final int TYPE_GROUP = 0;
	public static final int TYPE_ITEM_INGROUP = 1;
	public static final int TYPE_ITEM_NORMAL = 2;
	
	private int type = TYPE_GROUP;
	private String text = "";
	private int index = -1;

	public FASelectItem(int type, String text, int index) {
		this.type = type;
		this.text = text;
		this.index = index;
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public int getIndex() {
		return index;
	}
}
