/*
 * Runs as a long-lived background service that owns the floating menu, the status point and the
 * notifications, and opens application windows on request. Other components start it with an
 * intent. Its APPID extra, with an optional APPDATA, either names a registered application, which
 * runApp turns into a shown Window, or names a control command that changes stored flags and the
 * menu, point or notifications. onCreate sets the static inst, menu and windowPoint, which runApp,
 * the receiver and onStartCommand all rely on, so runApp must not run before the service is
 * created. A licence denial sets ignoreCommands, which makes start commands hide the overlays
 * instead of acting on them.
 */
package com.pribevik.floatingapp;

import android.app.Notification;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.pribevik.floatingapp.app32_widget.Application;

import java.util.Locale;

/*
 * Floating service
 */
public class FloatingService extends Service
{
    /**
     * Framework broadcast action for a global configuration change such as rotation or a locale
     * switch; it is registered in onCreate and matched in the receiver.
     */
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    public static final boolean advertising = false;

    /*
     * Main system variables
     */
    public static boolean keyAct = false;
    /**
     * Set in onCreate. Both runApp methods use it as the context for every registry lookup,
     * preference read, string and window, so it must be set before they are called.
     */
    public static Service inst = null;
    public static Notification note = null;
    /**
     * Created in onCreate and left null when setup was skipped, which is why most uses check for
     * null first.
     */
    private static FloatingMenu menu = null;
    private static WindowPoint windowPoint = null;
    /**
     * Set by the licence callbacks. When it is true by the time onCreate reaches setup, setup is
     * skipped; in onStartCommand it turns every command into hiding the point, launcher and menu.
     */
    private boolean ignoreCommands = false;
    /**
     * Kept so that onDestroy unregisters the same observer instance that onCreate registered.
     */
    private SettingsContentObserver volumeObserver = null;

    /*
     * Bind (return null)
     *
     * @param Intent
     * @return binder
     */
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound; returning null offers no binding.
        return null;
    }


    /*
     * Run given application in a new window
     *
     * @param AbstractApplication application
     */
    public static void runApp(AbstractApplication application)
    {
        if (application != null)
        {
            // The application's stored window settings are looked up by its internal ID and tied
            // to the service and the application. They are registered before getView builds the
            // content, so the view is created with its settings already attached. Unlike the
            // String overload, this one sets neither the icon nor the data.
            WindowSettings ws = application.getSettings().getWS(inst, application.getInternal());
            ws.service = inst;
            ws.aplication = application;
            application.registerWindowSettings(ws);
            ws.title = application.getName(inst);
            ws.content = application.getView(inst);
            // A window is created, registered and shown only when getView returns a view, and the
            // event is logged only in that case.
            if (ws.content != null)
            {
                Window window = new Window(ws);
                application.registerWindow(window);
                window.show();
                FALog.logEvent(inst, FALog.EVENT_APP+application.getInternal());
            }
        }
    }


    /*
     * Run registered application by name
     *
     * @param String appId
     * @param String appData
     */
    public static boolean runApp(String appId, String appData)
    {
        // The result is true once an application is found and instantiated, even when its view is
        // null and no window opens. onStartCommand treats false as "not an application" and then
        // tries the control commands.
        boolean ret = false;
        if (appId != null)
        {
            // The ID "allapps", which the launcher shortcut sends, is served by the application
            // registered as "allapps2".
            if (appId.equals("allapps"))
                appId = "allapps2";
            // IDs with the widget_ prefix name a stored user entry. substring(7) drops the
            // seven-character prefix, so "widget_clock" reads MYID_clock, MY_clock_WID and so on.
            // A stored ID of 0, or no stored ID, means there is no such entry, and the ID falls
            // through to the registry lookup below.
            if (appId.startsWith("widget_"))
            {
                SharedPreferences prefs = inst.getSharedPreferences("FLOAT_MYAPPS", Context.MODE_MULTI_PROCESS);
                String mName = appId.substring(7);
                int mid = prefs.getInt("MYID_"+mName, 0);
                if (mid != 0)
                {
                    // Missing fields default to widget ID -1, the no-name label, icon 0, this
                    // package and an empty class name.
                    int mwid = prefs.getInt("MY_"+mName+"_WID", -1);
                    String mlabel = prefs.getString("MY_"+mName+"_LABEL", inst.getString(R.string.common_noname));
                    int micon = prefs.getInt("MY_"+mName+"_ICON", 0);
                    String mpackage = prefs.getString("MY_"+mName+"_PACKAGE", inst.getPackageName());
                    String mclass = prefs.getString("MY_"+mName+"_CLASS", "");
                    runApp(new Application(mid, mwid, mlabel, mpackage, mclass, micon));
                    FALog.logEvent(inst, FALog.EVENT_APP+appId);
                    return true;
                }
            }
            // The registry returns a prototype, and its class is instantiated afresh so that each
            // window gets its own application object. A null prototype, or a class without an
            // accessible no-argument constructor, throws inside the try. application then stays
            // null and the method returns false.
            AbstractApplication aproto = RegisterApplications.getApplicationByID(inst, appId);
            AbstractApplication application = null;
            try
            {
                application = aproto.getClass().newInstance();
            }
            catch (Exception e) { }
            if (application != null)
            {
                WindowSettings ws = application.getSettings().getWS(inst, application.getInternal());
                ws.service = inst;
                ws.aplication = application;
                ws.title = application.getName(inst);
                // These four selector and note applications get a fixed title resource instead of
                // their own name.
                if (application.getInternal().equals("video_selector"))
                    ws.title = inst.getString(R.string.tools_renamer_select_video);
                if (application.getInternal().equals("image_selector"))
                    ws.title = inst.getString(R.string.tools_renamer_select_image);
                if (application.getInternal().equals("pdf_selector"))
                    ws.title = inst.getString(R.string.tools_renamer_select_pdf);
                if (application.getInternal().equals("quicknote"))
                    ws.title = inst.getString(R.string.tools_renamer_note);
                ws.icon = application.getIcon();
                // APPDATA from the intent, such as a file path sent by the view activities,
                // reaches the application through the settings.
                ws.data = appData;
                application.registerWindowSettings(ws);
                ws.content = application.getView(inst);
                if (ws.content != null)
                {
                    Window window = new Window(ws);
                    application.registerWindow(window);
                    window.show();
                }
                FALog.logEvent(inst, FALog.EVENT_APP+appId);
                ret = true;
            }
        }
        return ret;
    }


    /*
     * Called on destroy
     */
    public void onDestroy()
    {
        super.onDestroy();
        // The receiver and the observer are registered only when onCreate ran setup. Unregistering
        // may therefore throw or meet a null observer, and both cases are tolerated.
        try { unregisterReceiver(mBroadcastReceiver); } catch (Exception e) { }
        if (volumeObserver != null)
            getContentResolver().unregisterContentObserver(volumeObserver);
        // A service created again in this process posts its notifications, menu and point anew
        FloatingNotification.stop();
        // Only the menu is hidden and the launcher deactivated; the static objects stay in place
        // until a new onCreate replaces them.
        if (menu != null)
            menu.hide();
        if (windowPoint != null)
            windowPoint.launcherDeactivate();
    }


    /*
     * BroadcastReceiver listening to configuration changes
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        // On a configuration change, the menu, the status point and every open window are
        // refreshed in that order. Any exception is swallowed and ends the pass.
        public void onReceive(Context context, Intent intent)
        {
            // Global configuration changed
            if (intent.getAction().equals(BCAST_CONFIGCHANGED))
            {
                try
                {
                    if (menu != null)
                        menu.flPrepare();
                    if (windowPoint != null)
                        windowPoint.refresh();
                    for (Window window : Window.windows)
                        window.windowHalfRefresh();
                }
                catch (Exception e) { }
            }
        }
    };


    /*
     * Applies night mode and the stored language
     */
    public static void setLang(ContextWrapper ctx)
    {
        // Night mode is set to yes on every call, before the language is applied.
        UiModeManager uiManager = (UiModeManager)ctx.getSystemService(Context.UI_MODE_SERVICE);
        uiManager.setNightMode(UiModeManager.MODE_NIGHT_YES);
        // The device locale supplies the defaults, which are used only when FLOAT_LANG has no
        // stored CODE or COUNTRY. For example, a stored CODE "pt" with COUNTRY "BR" gives Locale
        // pt_BR; with nothing stored, the device's own language and country are applied again.
        String ctryDef = Locale.getDefault().getCountry();
        String langDef = Locale.getDefault().getLanguage();
        if (langDef == null) langDef = "en";
        if (ctryDef == null) ctryDef = "";
        SharedPreferences langStore = ctx.getSharedPreferences("FLOAT_LANG", Context.MODE_PRIVATE);
        String ctry = langStore.getString("COUNTRY", ctryDef);
        String lang = langStore.getString("CODE", langDef);
        Configuration conf = ctx.getBaseContext().getResources().getConfiguration();
        Locale loc = new Locale(lang, ctry);
        // Both the JVM default locale and the base context's resource configuration are changed,
        // so later Locale uses and getString calls through this context follow the chosen
        // language.
        Locale.setDefault(loc);
        conf.locale = loc;
        ctx.getBaseContext().getResources().updateConfiguration(conf, ctx.getBaseContext().getResources().getDisplayMetrics());
    }


    /*
     * Service created
     */
    public void onCreate()
    {
        // setLang runs before anything is built, so the menu and notification text use the stored
        // language.
        super.onCreate();
        setLang(this);
        // Only the full version checks the licence. A cached recent allow calls doAllow before
        // checkLicense returns. A server answer sets ignoreCommands whenever its callback runs,
        // and from then on governs onStartCommand.
        if (RegisterApplications.fullVersion)
        {
            LVLCheck.checkLicense(this, false, new LVLCheck.CheckCallback()
            {
                @Override
                public void dontAllow()
                {
                    ignoreCommands = true;
                }
                @Override
                public void doAllow()
                {
                    ignoreCommands = false;
                }
            });
        }
        if (!ignoreCommands)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BCAST_CONFIGCHANGED);
            registerReceiver(mBroadcastReceiver, filter);
            volumeObserver = new SettingsContentObserver(this, new Handler());
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
            inst = this;
            // Stored flags decide the start state. The menu stays hidden unless FLOAT_MENU is
            // true, the launcher point is active unless FLOAT_STATOVER is false, and all three
            // notification flags default to false.
            SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
            menu = new FloatingMenu(this);
            if (prefs.getBoolean("FLOAT_MENU", false))
                menu.showQuiet();
            else
                menu.hide();
            windowPoint = new WindowPoint(this);
            windowPoint.show();
            if (prefs.getBoolean("FLOAT_STATOVER", true))
                windowPoint.launcherActivate();
            else
                windowPoint.launcherDeactivate();
            FloatingNotification.start(this,
                prefs.getBoolean("NOTIFICATIONS_STICKY", false),
                prefs.getBoolean("NOTIFICATIONS_ACTIVES", false),
                prefs.getBoolean("NOTIFICATIONS_DISABLE", false)
            );
            // Each application registered for notifications gets its own notification, added after
            // FloatingNotification.start has run.
            for (AbstractApplication app : RegisterApplications.getNotifyApplications(this))
            {
                FloatingNotification.add(FloatingNotification.createAppNotification(this, app));
            }
        }
    }


    /*
     * Received command from the system (or other apps)
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to restart the service after it is killed. The restart may
        // deliver a null intent, which is why extras are read only from a non-null intent.
        int ret = START_STICKY;
        setLang(this);
        // With the licence denied, every start command hides the point, deactivates the launcher
        // and hides the menu. The try absorbs the case where setup never created them.
        if (ignoreCommands)
        {
            try
            {
                WindowPoint.hide();
                windowPoint.launcherDeactivate();
                menu.hide();
            }
            catch (Exception e) { }
        }
        else
        {
            Bundle extras = null;
            // Szukam komunikatu od innych aplikacji
            if (intent != null)
                extras = intent.getExtras();
            if (extras != null)
            {
                String appID = extras.getString("APPID");
                String appData = extras.getString("APPDATA");
                // Control commands run only when runApp found no application for the ID, and only
                // for a non-null ID, so a null APPID does nothing. appData names the target: APPID
                // "enable_notify" with APPDATA "quicknote" stores NOTIFY_quicknote as true and
                // adds that application's notification.
                if (!runApp(appID, appData) && appID != null)
                {
                    if (appID.equals("enable_float"))
                    {
                        // commit writes synchronously, so FLOATM_ plus appData is stored before
                        // menu.flApps is called.
                        SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("FLOATM_"+appData, true);
                        edit.commit();
                        if (menu != null)
                            menu.flApps();
                    }
                    if (appID.equals("disable_float"))
                    {
                        SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("FLOATM_"+appData, false);
                        edit.commit();
                        if (menu != null)
                            menu.flApps();
                    }
                    if (appID.equals("enable_notify"))
                    {
                        SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("NOTIFY_"+appData, true);
                        edit.commit();
                        FloatingNotification.add(FloatingNotification.createAppNotification(this, RegisterApplications.getApplicationByID(inst, appData)));
                    }
                    if (appID.equals("disable_notify"))
                    {
                        SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putBoolean("NOTIFY_"+appData, false);
                        edit.commit();
                        FloatingNotification.remove(FloatingNotification.createAppNotification(this, RegisterApplications.getApplicationByID(inst, appData)));
                    }
                    // change_notify carries no data; it re-reads the three notification flags and
                    // passes them to FloatingNotification.change.
                    if (appID.equals("change_notify"))
                    {
                        SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                        FloatingNotification.change(this,
                            prefs.getBoolean("NOTIFICATIONS_STICKY", false),
                            prefs.getBoolean("NOTIFICATIONS_ACTIVES", false),
                            prefs.getBoolean("NOTIFICATIONS_DISABLE", false)
                        );
                    }
                    // enable_menu and disable_menu show or hide the menu without touching the
                    // stored FLOAT_MENU flag.
                    if (appID.equals("enable_menu"))
                        menu.show();
                    if (appID.equals("disable_menu"))
                        menu.hide();
                    // refresh_menu follows the stored FLOAT_MENU flag rather than any command
                    // value; when the flag is true, the app list is refreshed before the menu is
                    // shown.
                    if (appID.equals("refresh_menu"))
                    {
                        SharedPreferences prefs = getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
                        if (prefs.getBoolean("FLOAT_MENU", false))
                        {
                            menu.flApps();
                            menu.show();
                        }
                        else
                            menu.hide();
                    }
                    if (appID.equals("enable_statover"))
                        windowPoint.launcherActivate();
                    if (appID.equals("disable_statover"))
                        windowPoint.launcherDeactivate();
                }
            }
        }
        return ret;
    }
}
