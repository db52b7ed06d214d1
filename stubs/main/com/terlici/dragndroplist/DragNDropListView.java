/*
 * Stand-in for the drag-and-drop list library com.terlici.dragndroplist, which no registry serves.
 * Written from the calls of FloatingMenuDialog: a ListView whose rows are reordered by dragging
 * their handle view; the drop reports the start and end positions to the adapter.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Reports only the pick-up and the drop. Unlike the library's list, no image of the row follows
 * the finger and the other rows do not shift while it is dragged.
 */
public class DragNDropListView extends ListView
{
	private DragNDropAdapter adapter = null;
	private int startPosition = INVALID_POSITION;
	private View dragged = null;

	public DragNDropListView(Context context)
	{
		super(context);
	}

	public void setDragNDropAdapter(DragNDropAdapter adapter)
	{
		this.adapter = adapter;
		setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY()))
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		int action = ev.getAction();
		if (startPosition == INVALID_POSITION && !(action == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())))
			return super.onTouchEvent(ev);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
		{
			int end = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (end == INVALID_POSITION)
				end = ev.getY() < 0 ? 0 : adapter.getCount() - 1;
			int start = startPosition;
			startPosition = INVALID_POSITION;
			if (action == MotionEvent.ACTION_UP)
				adapter.onItemDrop(this, dragged, start, end, adapter.getItemId(start));
			dragged = null;
		}
		return true;
	}

	/** Starts a drag when (x, y) falls on the handle of a row. */
	private boolean startDrag(int x, int y)
	{
		if (adapter == null)
			return false;
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return false;
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(adapter.getDragHandler());
		if (handle == null)
			return false;
		Rect r = new Rect();
		handle.getHitRect(r);
		for (View p = (View) handle.getParent(); p != row && p != null; p = (View) p.getParent())
			r.offset(p.getLeft(), p.getTop());
		if (!r.contains(x - row.getLeft(), y - row.getTop()))
			return false;
		startPosition = position;
		dragged = row;
		adapter.onItemDrag(this, row, position, adapter.getItemId(position));
		return true;
	}
}
