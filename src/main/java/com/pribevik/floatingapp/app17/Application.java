/*
 * Opens the mobile Google Translate page in a floating window using the shared FABrowser view, and
 * keeps that view so destroy can pause its WebView. canLoadURL accepts every address, so no link
 * is handed to another window.
 */
package com.pribevik.floatingapp.app17;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

public class Application extends AbstractApplication implements FACallback{

    /**
     * Null until getView; destroy checks this before pausing.
     */
    private View view = null;

    @Override
    public String getName(Context context) {
        return context.getString(R.string.app_translate);
    }

    @Override
    public WindowMenu getContextMenu(Context ctx) {
        final WindowMenu menu = new WindowMenu(ctx, this);

        menu.addWindowSet();

        return menu;
    }

    @Override
    public void destroy() {

        if(view!=null){

            try{

                final WebView browser = (WebView) view.findViewById(R.id.browser_webView);
                // Exceptions from the reflective onPause call, including a null or non-WebView
                // child, are ignored.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(browser, (Object[]) null);

            }catch (Exception ex){
                /* Ignore on fail */
            }

        }

    }

    @Override
    public int getIcon() {
        return R.drawable.ico_translate;
    }

    @Override
    public View getView(Context ctx) {

        view = FABrowser.getBrowserView(ctx, this, false, true, "http://google.com/m/translate", this, "translate");

        return view;

    }

    @Override
    public String getInternal() {
        return "translate";
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(300, 400,true);
    }

    @Override
    public int getID() {
        return 17;
    }

    @Override
    public boolean canLoadURL(Context ctx, String url) {

        // Every address loads in place; nothing is passed to FloatingService.
        return true;

    }

    @Override
    public void setTitle(String newTitle) {


    }

    @Override
    public void minimize() {

        getWindow().windowMinimize();

    }



}
