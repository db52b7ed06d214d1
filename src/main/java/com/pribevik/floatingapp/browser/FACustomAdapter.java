/*
 * Adapts a Vector of FASelectItem to plain TextView rows styled by item type. Group headers are
 * disabled on a light grey background, in-group items get a fourfold left indent, and normal items
 * get even padding. A recycled row is reused only when the item in its tag has the same type.
 */
package com.pribevik.floatingapp.browser;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;

public class FACustomAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Vector<FASelectItem> data = null;
	/**
	 * Read once in the constructor to turn 5 dp into pixels.
	 */
	private DisplayMetrics dm = null;
	
	 public FACustomAdapter(Context ctx, Vector<FASelectItem> data) {
		 inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		 dm = new DisplayMetrics();
		 wm.getDefaultDisplay().getMetrics(dm);
		 this.data = data;
	 }
	 
	 @Override
	 public int getItemViewType(int position) {
		 // Type constants 0 to 2 double as view types, which stays valid only while they are below
		 // getViewTypeCount.
		 return data.get(position).getType();
	 }
	 
	 @Override
	 public int getViewTypeCount() {
		 // Must cover every FASelectItem type constant, 0 through 2.
		 return 3;
	 }
	 
	 @Override
	 public int getCount() {
		 return data.size();
	 }

	 @Override
	 public FASelectItem getItem(int position) {
		 return data.get(position);
	 }

	 @Override
	 public long getItemId(int position) {
		 return position;
	 }
	 
	 @Override
	 public View getView (int position, View convertView, ViewGroup parent) {
		 View result = null;
		 
		 int currentViewType = getItemViewType(position);
		 FASelectItem dataItem = getItem(position);
		 
		 if (convertView != null) {
			 // The tag holds the item the row last showed, and its type tells whether the row's
			 // padding, colours and enabled state fit.
			 FASelectItem cachedItem = (FASelectItem)convertView.getTag();
			 if (cachedItem.getType() != currentViewType) {				 
				 result = null;
			 } else {
				 // Reuse 
				 ((TextView)convertView).setText(dataItem.getText());
				 // Retagging keeps the next reuse check accurate.
				 convertView.setTag(dataItem);
				 result = convertView;
			 }
		 }

		 if (result == null) {
			 // Example: density 1.5 gives 7 px, so in-group rows get 28 px on the left.
			 int dp5px = (int)(5 * dm.density);
			 switch (currentViewType) {
			 case FASelectItem.TYPE_GROUP:
				 result = new TextView(parent.getContext());
				 ((TextView)result).setText(dataItem.getText());
				 ((TextView)result).setEnabled(false);
				 ((TextView)result).setTextColor(Color.BLACK);
				 ((TextView)result).setBackgroundColor(0xffeeeeee);
				 ((TextView)result).setPadding(dp5px, dp5px, dp5px, dp5px);
				 result.setTag(dataItem);
				 break;
			 case FASelectItem.TYPE_ITEM_INGROUP:	
				 result = new TextView(parent.getContext());
				 ((TextView)result).setText(dataItem.getText());
				 ((TextView)result).setEnabled(true);
				 ((TextView)result).setTextColor(Color.BLACK);
				 ((TextView)result).setPadding(4 * dp5px, dp5px, dp5px, dp5px);
				 result.setTag(dataItem);
				 break;
			 case FASelectItem.TYPE_ITEM_NORMAL:
				 result = new TextView(parent.getContext());
				 ((TextView)result).setText(dataItem.getText());
				 ((TextView)result).setEnabled(true);
				 ((TextView)result).setTextColor(Color.BLACK);
				 ((TextView)result).setPadding(dp5px, dp5px, dp5px, dp5px);
				 result.setTag(dataItem);
				 break;
			 }
		 }
		 
		 return result;
	 }
	 
}
