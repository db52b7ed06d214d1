/*
 * Holds one menu entry: an action type constant, its label, a checked flag for checkbox entries, a
 * fade flag that makes WindowMenu show it dimmed and ignore clicks, a caller-defined integer tag
 * and a back-reference to the menu it was added to. getIcon and getAlpha derive the row's icon and
 * icon opacity from type and checked state.
 */
package com.pribevik.floatingapp;

public class WindowMenuAction
  {
	/**
	 * Type codes compared by WindowMenu's click handler and getView; update can change an entry's
	 * type after creation.
	 */
	public static final int WMA_MINIMIZE = 1;
	public static final int WMA_MAXIMIZE = 2;
	public static final int WMA_BOTTOM = 3;
	public static final int WMA_TOP = 4;
	public static final int WMA_SHARE = 5;
	public static final int WMA_GO = 6;
	public static final int WMA_CHECKBOX = 7;
	public static final int WMA_UNMAXIMIZE = 8;
	public static final int WMA_ADD = 9;
	public static final int WMA_REMEMBER_SIZE = 10;
	public static final int WMA_CLEAR = 11;
	public static final int WMA_REMEMBER_POSITION = 12;
	public static final int WMA_INVISIBLE = 13;
	
	private String name = null;
	
	private int type;
	private boolean enabled = false;
	private boolean fade = false;
	/**
	 * -1 means no tag was set.
	 */
	private int tag = -1;
	
	private WindowMenu wm = null;
	
	public boolean getEnabled() {return enabled;}
	public boolean getFade() {return fade;}
	
	/**
	 * Setters that return this allow chaining after construction.
	 */
	public WindowMenuAction setFade(boolean b) {fade = b; return this;}
	public WindowMenuAction setEnabled(boolean b) {enabled = b; return this;}
	public String getName() {return name;}
	public void setText(String s) {name = s;}
	
	public WindowMenuAction(int t, String n)
      {
    	  type = t;
    	  name = n;
      }
	
	public int getType() {return type;}
	/**
	 * WMA_INVISIBLE yields -1 and any unlisted type yields 0, neither of which is a drawable id.
	 */
	public int getIcon()
      {
		switch(type)
          {
          	case WMA_MINIMIZE: return R.drawable.gic_action_download;
          	case WMA_TOP: return R.drawable.gic_action_drag;
          	case WMA_BOTTOM: return R.drawable.gic_action_drag;
          	case WMA_MAXIMIZE: return R.drawable.gic_action_upload;
          	case WMA_UNMAXIMIZE: return R.drawable.gic_action_download;
          	case WMA_SHARE: return R.drawable.gic_action_share;
          	case WMA_GO: return R.drawable.gic_action_arrow_right;
          	case WMA_INVISIBLE: return -1;
          	case WMA_CHECKBOX: return R.drawable.gic_action_tick;
          	case WMA_ADD: return R.drawable.gic_action_add;
          	case WMA_REMEMBER_SIZE: return R.drawable.gic_action_crop;
          	case WMA_REMEMBER_POSITION: return R.drawable.gic_action_crop;
          	case WMA_CLEAR: return R.drawable.gic_action_cancel;
          }
		
		return 0;
      }
	
	public float getAlpha()
      {
		// Only an unchecked checkbox is dimmed to 0.3; every other entry is fully opaque.
		return type == WMA_CHECKBOX && !enabled ? 0.3f : 1.0f;
      }
	
	/**
	 * Used to turn a maximize entry into unmaximize and back without removing it from the menu.
	 */
	public void update(int type, String n)
      {
    	  this.type = type;
    	  name = n;
      }
	public WindowMenuAction setTag(int i)
      {
		tag = i;
		return this;
      }
	
	public int getTag()
      {
		return tag;
      }
	public WindowMenu getWindowMenu()
      {
		return wm;
      }
	public void setWindowMenu(WindowMenu w)
      {
		wm = w;
      }
  }
