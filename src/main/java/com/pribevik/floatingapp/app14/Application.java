/*
 * Shows the mobile Facebook site in a floating window by embedding the shared FABrowser view,
 * passing itself both as the owning application and as the FACallback. getView builds that view
 * and keeps it so destroy can pause the WebView later. canLoadURL checks each address and sends
 * Facebook's outbound link redirects to a separate general browser window.
 */
package com.pribevik.floatingapp.app14;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.browser.FABrowser;
import com.pribevik.floatingapp.browser.FACallback;

public class Application extends AbstractApplication implements FACallback{

    /**
     * Stays null until getView runs; destroy does nothing while it is null.
     */
    private View view = null;

    @Override
    public String getName(Context context) {
        return context.getString(R.string.app_facebook);
    }

    @Override
    public void destroy() {

        if(view!=null){

            try{

                final WebView browser = (WebView) view.findViewById(R.id.browser_webView);
                // onPause is looked up by name at runtime. A missing method, a null browser or a
                // child that is not a WebView all end in an exception, which the catch below
                // swallows.
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(browser, (Object[]) null);

            }catch (Exception ex){
                /* Ignore on fail */
            }

        }

    }

    @Override
    public int getIcon() {
        return R.drawable.ico_facebook;
    }

    @Override
    public WindowMenu getContextMenu(Context ctx) {
        final WindowMenu menu = new WindowMenu(ctx, this);

        menu.addWindowSet();

        return menu;
    }

    @Override
    public View getView(Context ctx) {

        view = FABrowser.getBrowserView(ctx, this, false, true, "http://m.facebook.com", this, "facebook");

        return view;

    }

    @Override
    public String getInternal() {
        return "facebook";
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(300, 400,true);
    }

    @Override
    public int getID() {
        return 14;
    }

    @Override
    public boolean canLoadURL(Context ctx, String url) {

        // This is a substring test, so the redirect path matches anywhere in the address. Such
        // links open in a new window, started with APPID browser and the address as APPDATA, and
        // the method returns false. Every other address returns true.
        if(url.contains("facebook.com/l.php")){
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
