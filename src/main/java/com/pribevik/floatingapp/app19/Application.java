/*
 * Lets the user browse folders and pick an image, which is then opened in a separate floating
 * window. On opening, the view restores the last folder and the "remember path" flag from the
 * "FLOAT" preferences under image-specific keys, and it keeps the context and chooser for the menu
 * handlers. Menu items move the chooser to root, external storage, Downloads or Pictures, or
 * toggle whether folder changes are saved. Selecting an image starts FloatingService with the id
 * "image_viewer" and the file name, and then closes this window.
 */
package com.pribevik.floatingapp.app19;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.filechooser.FAChooserCallback;
import com.pribevik.floatingapp.filechooser.FAFileChooser;

public class Application extends AbstractApplication 
{
	private FAFileChooser fileChooser=null;
	private Context ctx=null;
	private boolean isRemember=true;
	
	@Override
	public String getName(Context ctx) 
	{
		return ctx.getString(R.string.app_imageviewer);
	}
		
	@Override
	public WindowMenu getContextMenu(Context ctx) 
	{
		// The pictures item uses tag 5 so that it reaches the DIRECTORY_PICTURES branch of
		// processContextMenu. The checkbox reflects isRemember as loaded by getView or as last
		// toggled.
		WindowMenu menu = new WindowMenu(ctx,this);
		// WMA_GO: jump to a folder, WMA_CHECKBOX: "remember path" switch
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_root)).setTag(0));
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_sdcard)).setTag(1));
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_downloads)).setTag(2));
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_pictures)).setTag(5));
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,ctx.getString(R.string.context_remember_path)).setEnabled(isRemember).setTag(0));
		
		return menu;
	}
	
	@Override
	public void processContextMenu(WindowMenuAction action) 
	{
		// Type is checked before tag because the GO root item and the checkbox both use tag 0.
		// These branches rely on getView having set fileChooser, and a failing changePath is
		// ignored.
		if (action.getType()==WindowMenuAction.WMA_GO)
		{
			if (action.getTag()==0)
			{
				try
				{
					fileChooser.changePath("/");
				}
				catch (Exception e) {}
			}
			
			if (action.getTag()==1)
			{
				try
				{
					fileChooser.changePath(Environment.getExternalStorageDirectory());
				}
				catch (Exception e) {}
			}
			
			if (action.getTag()==2)
			{
				try
				{
					fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
				}
				catch (Exception e) {}
			}
			
			if (action.getTag()==3)
			{
				try
				{
					fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
				}
				catch (Exception e) {}
			}
			
			if (action.getTag()==4)
			{
				try
				{
					fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
				}
				catch (Exception e) {}
			}
			
			if (action.getTag()==5)
			{
				try
				{
					fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				}
				catch (Exception e) {}
			}
		}
		
		if (action.getType()==WindowMenuAction.WMA_CHECKBOX)
		{
			if (action.getTag()==0)
			{
				isRemember=action.getEnabled();
				// Uses its own key, IMAGE_REMEMBER, so this switch is independent of the video
				// selector's switch even though both live in the "FLOAT" file.
				ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS).edit().putBoolean("IMAGE_REMEMBER", isRemember).commit();
			}
			
		}
	}

	@Override
	public String getCurrentDescription() 
	{
		return ctx.getString(R.string.app_imageviewer_select_file);
	}

	
	@Override
	public void destroy() 
	{
	
		
	}

	
	@Override
	public int getIcon() 
	{
		return  R.drawable.ico_image;
	}

	@Override
	public String getInternal() 
	{
		return "image_selector";
	}

	@Override
	public CustomSettings getSettings() 
	{
		return new CustomSettings(200,290,true);
	}

	@Override
	public int getID() 
	{
		return 19;
	}

	@Override
	public View getView(final Context ctx) 
	{
		// Stored for the menu handler and getCurrentDescription, which receive no Context.
		this.ctx=ctx;
		SharedPreferences sp=ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS);
		isRemember=sp.getBoolean("IMAGE_REMEMBER", true);
		// The default "/" applies when nothing has been saved yet. A saved value is still
		// discarded below when remembering is off.
		String path=sp.getString("IMAGE_PATH", "/");
		
		
		fileChooser = new FAFileChooser(ctx,new FAChooserCallback() 
		{
			@Override
			public void videoSelected(String name) 
			{
				
				
			}

			@Override
			public void imageSelected(String name) 
			{
				// Only this callback acts. The other selection callbacks are empty, so picking any
				// other kind of file does nothing here.
				Intent i = new Intent(ctx, FloatingService.class);
			    i.putExtra("APPID", "image_viewer");
			    i.putExtra("APPDATA",name);
				ctx.startService(i);
				closeWindow();
				
				
			}


			@Override
			public void pathChange(String path) 
			{
				// Saved with commit only while remembering is on, and under IMAGE_PATH, so the
				// image and video browsers keep separate folders.
				if (isRemember) ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS).edit().putString("IMAGE_PATH", path).commit();
				
			}

			@Override
			public void fileSelected(String name, boolean bIsMedia) 
			{
				
			}

			@Override
			public void pdfSelected(String name) 
			{
				
			}

			@Override
			public void folderSelected(String name) 
			{
				
			}

			@Override
			public void audioSelected(String filename) 
			{
				
			}
		});
		
		// With remembering off, the browser always opens at the root, whatever folder was saved
		// earlier.
		if (!isRemember) path="/";
		
		return fileChooser.getView(path);
	}

}
