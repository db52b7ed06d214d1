/*
 * Presents a floating window with a file chooser for PDF files, hands a chosen file to
 * FloatingService as a "pdfviewer" request, then closes itself. getView must run first, because it
 * stores the Context and builds the chooser that processContextMenu and getCurrentDescription use.
 * The "FLOAT" shared preferences hold two keys: PDF_REMEMBER for the remember option and PDF_PATH
 * for the last directory, which the chooser's pathChange callback updates. The context menu offers
 * jumps to fixed directories and the remember checkbox.
 */
package com.pribevik.floatingapp.app30_pdf;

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
    /**
     * Both stay null until getView assigns them, so handling a menu action or asking for the
     * description before that would dereference null.
     */
    private FAFileChooser fileChooser = null;
    private Context ctx = null;

    /**
     * Mirrors the PDF_REMEMBER preference once getView has loaded it, and is true before that.
     */
    private boolean    isRemember = true;

    @Override
    public String getName(Context ctx)
    {
        return ctx.getString(R.string.app_pdfviewer);
    }

    @Override
    public WindowMenu getContextMenu(Context context)
    {
        WindowMenu menu = new WindowMenu(context, this);

        //Goto
        {
            // WMA_GO actions navigate, and the tag selects the target that processContextMenu maps
            // to a directory.
            menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO, context.getString(R.string.context_goto_root)).setTag(0));
            menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO, context.getString(R.string.context_goto_sdcard)).setTag(1));
            menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO, context.getString(R.string.context_goto_downloads)).setTag(2));
        }

        //Config
        {
            // WMA_CHECKBOX holds the options. Its checked state mirrors isRemember, which getView
            // loads from preferences.
            menu.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,  context.getString(R.string.context_remember_path)).setEnabled(isRemember).setTag(0));
        }

        return menu;
    }

    @Override
    public void processContextMenu(WindowMenuAction action)
    {
        //Actions
        if(action.getType() == WindowMenuAction.WMA_GO)
        {
            // Tag 0 goes to the filesystem root. Any exception from changePath is caught and
            // dropped, here and in each branch below.
            if(action.getTag() == 0)
            {
                try
                {
                    fileChooser.changePath("/");
                }
                catch (Exception exx)
                {

                }
            }

            if(action.getTag() == 1)
            {
                try
                {
                    fileChooser.changePath(Environment.getExternalStorageDirectory());
                }
                catch (Exception exx)
                {

                }
            }

            if(action.getTag() == 2)
            {
                try
                {
                    fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                }
                catch (Exception exx)
                {

                }
            }

            // Tags 3 to 5 map to the public movies, music and pictures directories.
            if(action.getTag() == 3)
            {
                try
                {
                    fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
                }
                catch (Exception exx)
                {

                }
            }

            if(action.getTag() == 4)
            {
                try
                {
                    fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
                }
                catch (Exception exx)
                {

                }
            }

            if(action.getTag() == 5)
            {
                try
                {
                    fileChooser.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                }
                catch (Exception exx)
                {

                }
            }
        }

        //Options
        if(action.getType() == WindowMenuAction.WMA_CHECKBOX)
        {
            if(action.getTag() == 0)
            {
                // The checkbox's new state is kept in memory for pathChange and written at once
                // with commit, a synchronous write, so the next getView starts with it.
                isRemember = action.getEnabled();
                SharedPreferences preferences = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                preferences.edit().putBoolean("PDF_REMEMBER", isRemember).commit();
            }
        }
    }

    @Override
    public String getCurrentDescription()
    {
        // Relies on ctx, which getView sets.
        return ctx.getString(R.string.tools_renamer_select_pdf);
    }

    @Override
    public void destroy()
    {

    }

    @Override
    public int getIcon()
    {
        return R.drawable.file_pdf;
    }

    @Override
    public String getInternal()
    {
        return "pdf_selector";
    }

    @Override
    public CustomSettings getSettings()
    {
        return new CustomSettings(200, 290, true);
    }

    @Override
    public int getID()
    {
        return 30;
    }

    @Override
    public View getView(Context context)
    {
        ctx = context;
        SharedPreferences preferences = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
        isRemember = preferences.getBoolean("PDF_REMEMBER", true);
        // Falls back to "/" when no path has been stored yet.
        String saved = preferences.getString("PDF_PATH", "/");

        fileChooser = new FAFileChooser(context, new FAChooserCallback()
        {
            @Override
            public void pdfSelected(String path)
            {
                // FloatingService receives the chosen path in the APPDATA extra under APPID
                // "pdfviewer", and this selector window then closes.
                Intent intent = new Intent(context, FloatingService.class);
                intent.putExtra("APPID", "pdfviewer");
                intent.putExtra("APPDATA", path);
                context.startService(intent);
                closeWindow();
            }

            @Override
            public void audioSelected(String path)
            {

            }

            @Override
            public void imageSelected(String path)
            {

            }

            @Override
            public void videoSelected(String path)
            {

            }

            @Override
            public void fileSelected(String path, boolean bIsMedia)
            {

            }

            @Override
            public void folderSelected(String path)
            {

            }

            @Override
            public void pathChange(String path)
            {
                // Runs on every directory change while remembering is on, so PDF_PATH tracks the
                // latest folder. With it off, the stored path is left as it was.
                if(isRemember)
                {
                    SharedPreferences preferences = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                    preferences.edit().putString("PDF_PATH", path).commit();
                }
            }
        });

        // Picks the start directory. With remembering off it is always "/". With it on, a saved
        // "/sdcard/Download" reopens there, and a missing key gives "/".
        return fileChooser.getView(isRemember == false ? "/" : saved);
    }
}
