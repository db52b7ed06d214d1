/*
 * Stand-in for the drag-and-drop list library com.terlici.dragndroplist, which no registry serves.
 * Written from the calls of FloatingMenuDialog: a list adapter told when a row is picked up and
 * where it is dropped.
 */
package com.terlici.dragndroplist;

import android.view.View;
import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter
{
	public void onItemDrag(DragNDropListView parent, View view, int position, long id);

	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);

	/** Id of the view inside a row that starts a drag. */
	public int getDragHandler();
}
