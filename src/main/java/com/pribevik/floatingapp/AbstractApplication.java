/*
 * Defines what every floating mini-app supplies: identity, icon, settings and a view. The base
 * keeps the window settings and the window that are registered after the window opens. Optional
 * hooks default to no context menu, no description, minimizable, closable and not fake. Video
 * holders are collected through registerOnDestroy and released together by destroyHolders.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FAVideoHolder;

import java.util.Vector;

/**
 * Base of every mini-app. FloatingService asks it for its name, icon, settings and view, then
 * registers the window settings and the window it opened for it.
 */
public abstract class AbstractApplication
{
	private WindowSettings windowSettings = null;
	private Window window = null;
	/**
	 * Holders waiting to be released; registerOnDestroy fills it and only destroyHolders empties
	 * it.
	 */
	private Vector<FAVideoHolder> holders = new Vector<FAVideoHolder>();

	public abstract int getID();
	public abstract String getInternal();
	public abstract int getIcon();
	public abstract String getName(Context ctx);
	public abstract CustomSettings getSettings();
	public abstract View getView(Context ctx);
	public abstract void destroy();

	public WindowMenu getContextMenu(Context ctx)
	{
		return null;
	}

	public void processContextMenu(WindowMenuAction action)
	{
	}

	public String getCurrentDescription()
	{
		return null;
	}

	public boolean getIsMinimize()
	{
		return true;
	}

	public boolean getIsClose()
	{
		return true;
	}

	public boolean getIsFake()
	{
		return false;
	}

	public Drawable getIconDrawable(Context ctx)
	{
		return ctx.getResources().getDrawable(getIcon());
	}

	public void registerWindowSettings(WindowSettings ws)
	{
		windowSettings = ws;
	}

	public WindowSettings getWindowSettings()
	{
		return windowSettings;
	}

	public void registerWindow(Window w)
	{
		window = w;
	}

	public Window getWindow()
	{
		return window;
	}

	public void closeWindow()
	{
		// Calling closeWindow before registerWindow does nothing, because window is still null.
		if (window != null)
			window.windowClose();
	}

	public void registerOnDestroy(FAVideoHolder holder)
	{
		holders.add(holder);
	}

	/**
	 * Stops the videos of the registered holders once the window is closed.
	 */
	public void destroyHolders(View view)
	{
		for (FAVideoHolder holder : holders)
			FABrowser.destroyBrowserView(view, holder);
		// Cleared so that a second call does not pass the same holders to destroyBrowserView
		// again.
		holders.clear();
	}
}
