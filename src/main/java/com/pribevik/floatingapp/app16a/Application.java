/*
 * Displays Wikipedia pages in a floating FABrowser window that starts at the address held in this
 * window's settings data. getView saves ctx and the browser view, which processContextMenu and
 * destroy read later, so both depend on getView having run. Addresses outside wikipedia.org are
 * handed to a general browser window. The context menu adds share and open-in-browser actions that
 * work on the address the WebView currently shows.
 */
package com.pribevik.floatingapp.app16a;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.QuickLaunchOpenURL;
import com.pribevik.floatingapp.QuickLaunchShareURL;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

public class Application extends AbstractApplication implements FACallback{

    private Context ctx = null;
    private View view = null;

    @Override
    public String getName(Context context) {
        return context.getString(R.string.app_wikipedia);
    }

    /**
     * The action types added here must match the checks in processContextMenu.
     */
    @Override
    public WindowMenu getContextMenu(Context ctx) {
        final WindowMenu menu = new WindowMenu(ctx, this);

        menu.add(new WindowMenuAction(WindowMenuAction.WMA_SHARE, ctx.getString(R.string.common_share)));
        menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx.getString(R.string.app_browser_open_in_browser)));

        menu.addWindowSet();

        return menu;
    }

    @Override
    public void processContextMenu(WindowMenuAction action) {

        /* Share current link */
        if(action.getType()==WindowMenuAction.WMA_SHARE){
            // Each action reads the WebView's address at this moment, passes it in the URL extra
            // to the matching activity, then minimizes this window.
            Intent intent = new Intent(ctx, QuickLaunchShareURL.class);
            final WebView browser = (WebView) view.findViewById(R.id.browser_webView);
            // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context
            // other than an Activity. Setting it keeps the call valid whatever kind of Context
            // getView received.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("URL", browser.getUrl());
            ctx.startActivity(intent);
            getWindow().windowMinimize();
        }

        /* Open current link in native browser */
        if(action.getType()==WindowMenuAction.WMA_GO){
            Intent intent = new Intent(ctx, QuickLaunchOpenURL.class);
            final WebView browser = (WebView) view.findViewById(R.id.browser_webView);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("URL", browser.getUrl());
            ctx.startActivity(intent);
            getWindow().windowMinimize();
        }

    }

    @Override
    public void destroy() {

        if(view!=null){

            try{

                final WebView browser = (WebView) view.findViewById(R.id.browser_webView);
                // Any exception from the view lookup, the cast or the reflective onPause call is
                // ignored, so destroy never throws from here.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(browser, (Object[]) null);

            }catch (Exception ex){
                /* Ignore on fail */
            }

        }

    }

    @Override
    public int getIcon() {
        return R.drawable.ico_wikipedia;
    }

    @Override
    public View getView(Context ctx) {

        this.ctx = ctx;

        view = FABrowser.getBrowserView(ctx, this, false, true, getWindowSettings().data, this, "wikipedia");

        return view;

    }

    @Override
    public String getInternal() {
        return "browser_wikipedia";
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(300, 400,true);
    }

    /**
     * Opened by the internal name "browser_wikipedia", which also keys its saved size and place
     * apart from the search window in app16.
     */
    @Override
    public int getID() {
        return 1601;
    }

    @Override
    public boolean canLoadURL(Context ctx, String url) {

        // This is a substring check: an address containing wikipedia.org anywhere, even in its
        // query, stays here and returns true. Any other address, such as a page on another site,
        // goes to a new browser window through FloatingService and returns false.
        if(!url.contains("wikipedia.org")){
            final Intent intent = new Intent(ctx, FloatingService.class);
            intent.putExtra("APPID", "browser");
            intent.putExtra("APPDATA", url);
            ctx.startService(intent);
            return false;
        }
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
