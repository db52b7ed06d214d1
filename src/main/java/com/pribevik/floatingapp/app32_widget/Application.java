/*
 * Shows either a browser view or a hosted home-screen app widget inside a floating window. The
 * choice depends on awhId: when awhId integer-divided by 99900000 gives 1 (for example 99900012),
 * getView builds a browser view through FABrowser and getIconDrawable looks for a saved PNG.
 * Otherwise getView creates an AppWidgetHost keyed by awhId, builds a host view for widId and
 * starts listening. destroy pauses the WebView in the stored view, if one was stored, and then
 * stops the widget host from listening. The class also serves as the browser callback and accepts
 * every URL.
 */
package com.pribevik.floatingapp.app32_widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

import java.io.File;
import java.lang.reflect.Method;

public class Application extends AbstractApplication implements FACallback
{
	private String name=null;
	private int awhId=0;
	private int widId=0;
	private AppWidgetHost awh=null;
	private int icon=0;
	private String pck=null;
	private String clname=null;
	/**
	 * Only the browser path stores a view; destroy searches it for the WebView to pause.
	 */
	private View view=null;
	
	public Application(int awhi,int wii,String namei,String pcki,String cn,int icoi)
	{
		name=namei;
		awhId=awhi;
		widId=wii;
		pck=pcki;
		icon=icoi;
		clname=cn;
		//Browser Custom
		if(awhId/99900000==1) icon=R.drawable.ico_custom;
	}
	
	@Override
	public String getName(Context ctx) 
	{
		return name;
	}
	
	public void destroy()
	{
		if(view!=null) try
		{
			WebView web=(WebView)view.findViewById(R.id.browser_webView);
			// onPause is looked up on WebView by reflection and invoked with no arguments; any
			// failure here is swallowed by the empty catch.
			Method webViewStop = Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null);
			webViewStop.invoke(web, (Object[]) null);
		}
		catch (Exception e) 
		{
			
		}
		try 
		{
			awh.stopListening();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public int getIcon() 
	{
		return 0;
	}
	
	public Drawable getIconDrawable(Context ctx) 
	{
		if(awhId/99900000==1)
		{
			// For awhId 99900012 this reads files/icons/99900012.png; if the file is absent, the
			// package resource below is used instead.
			File file=new File(ctx.getFilesDir(),"icons/"+awhId+".png");
			if(file.exists())
			{
				return new BitmapDrawable(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
		}
		// The icon resource is resolved inside package pck through the package manager.
		return ctx.getPackageManager().getDrawable(pck,icon,null);
	}
	
	public WindowMenu getContextMenu(Context ctx)
	{
		WindowMenu wm=new WindowMenu(ctx,this);
		wm.addWindowSet();
		return wm;				
	}

	public View getView(Context ctx) 
	{
		//Browser Custom
		if(awhId/99900000==1)
		{
			view=FABrowser.getBrowserView(ctx,this,false,true,clname,this,"widget");
			return view;
		}
		else
		{
			AppWidgetManager awm=AppWidgetManager.getInstance(ctx);
			// A new host is created on each getView call; startListening comes after setAppWidget
			// so updates reach this view, and destroy's stopListening pairs with it.
			awh=new AppWidgetHost(ctx,awhId);
			AppWidgetProviderInfo awpi=awm.getAppWidgetInfo(widId);
			AppWidgetHostView awhv=awh.createView(ctx,widId,awpi);
			awhv.setAppWidget(widId,awpi);
			awh.startListening();
			return awhv;
		}		
	}

	public int getID()
	{
		// Math.abs keeps IDs positive and above 1000, e.g. widId -5 gives 1005 and widId 7 gives
		// 1007.
		return Math.abs(widId)+1000;
	}
	
	public CustomSettings getSettings()
	{
		return new CustomSettings(220,220,true);
	}

	public String getInternal() 
	{
		return "widget_"+awhId;
	}

	@Override
	public boolean canLoadURL(Context ctx, String url) 
	{
		return true;
	}

	@Override
	public void setTitle(String title) 
	{
		
	}

	public void minimize()
	{
		this.getWindow().windowMinimize();
	}


}
