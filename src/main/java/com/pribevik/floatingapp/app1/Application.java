/*
 * Shows a floating window listing the app's registered mini-apps and lets the user favourite,
 * launch or buy them. getView builds three passes over the same registry list: flagged favourites
 * first, then the other real apps, then the fake entries greyed out. Toggling a favourite writes
 * the preference and rebuilds the whole view, so the row moves to its new section. The context
 * menu reads three booleans from the "FLOAT" preferences, and processContextMenu writes each one
 * back and sends FloatingService a matching command. processContextMenu uses the context kept by
 * getView, so getView must have run on this instance first.
 */
package com.pribevik.floatingapp.app1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.MainActivity;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.RegisterApplications;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

public class Application extends AbstractApplication {
    /**
     * Assigned only in getView. processContextMenu and the row handlers read it, so it stays null
     * until a view has been built.
     */
    private Context ctx = null;

    @Override
    public int getID() {
        return 1;
    }

    @Override
    public String getInternal() {
        return "allapps";
    }

    @Override
    public String getName(Context c) {
        return c.getString(R.string.app_applications);
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(225, 330, true);
    }

    @Override
    public int getIcon() {
        return R.drawable.ico_allapps;
    }

    @Override
    public WindowMenu getContextMenu(Context c) {
        WindowMenu menu = new WindowMenu(c, this);
        // Every entry is a WMA_CHECKBOX, the only type processContextMenu handles. Its tags 0, 1
        // and 2 select the preference and service command there, so tags and cases must stay in
        // step.
        WindowMenuAction stickyItem = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, c.getString(R.string.context_apps_notification));
        // These defaults (false, true, false) set the initial check state when a key has never
        // been written. processContextMenu writes the same keys, so the menu shows whatever was
        // last chosen.
        SharedPreferences prefs = c.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
        stickyItem.setEnabled(prefs.getBoolean("NOTIFICATIONS_STICKY", false));
        stickyItem.setTag(0);
        WindowMenuAction overlayItem = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, c.getString(R.string.context_apps_overlay));
        overlayItem.setEnabled(prefs.getBoolean("FLOAT_STATOVER", true));
        overlayItem.setTag(1);
        WindowMenuAction menuItem = new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, c.getString(R.string.context_apps_floating_menu));
        menuItem.setEnabled(prefs.getBoolean("FLOAT_MENU", false));
        menuItem.setTag(2);
        menu.add(stickyItem);
        menu.add(overlayItem);
        menu.add(menuItem);
        menu.addWindowSet();
        return menu;
    }

    @Override
    public void processContextMenu(WindowMenuAction item) {
        // Only checkbox items are acted on, and a tag other than 0, 1 or 2 is ignored.
        if (item.getType() == WindowMenuAction.WMA_CHECKBOX) {
            switch (item.getTag()) {
                case 0:
                    // commit writes synchronously, so the new value is stored before the service
                    // command below is sent.
                    ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("NOTIFICATIONS_STICKY", item.getEnabled()).commit();
                    Intent s = new Intent(ctx, FloatingService.class);
                    // This command carries no on/off value, unlike cases 1 and 2, so the new state
                    // is passed only through the stored preference.
                    s.putExtra("APPID", "change_notify");
                    ctx.startService(s);
                    break;
                case 1:
                    ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("FLOAT_STATOVER", item.getEnabled()).commit();
                    Intent a = new Intent(ctx, FloatingService.class);
                    // The command name itself encodes the new state. For example, unticking the
                    // overlay item stores false and sends "disable_statover".
                    a.putExtra("APPID", item.getEnabled() ? "enable_statover" : "disable_statover");
                    ctx.startService(a);
                    break;
                case 2:
                    ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("FLOAT_MENU", item.getEnabled()).commit();
                    Intent m = new Intent(ctx, FloatingService.class);
                    m.putExtra("APPID", item.getEnabled() ? "enable_menu" : "disable_menu");
                    ctx.startService(m);
                    break;
            }
        }
    }

    @Override
    public View getView(final Context ctx) {
        // Kept for the click handlers and for processContextMenu, which has no context argument of
        // its own.
        this.ctx = ctx;
        final LayoutInflater m_inflater_apps = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = m_inflater_apps.inflate(R.layout.app1_allapps, null);
        LinearLayout parent = (LinearLayout) view.findViewById(R.id.app1_list);
        final SharedPreferences prefs = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
        final Application inst = this;
        // First pass: favourites only. All three passes skip this launcher's own entry, so it
        // never lists itself. With A favourited, B unflagged and C fake, the rows come out as A,
        // B, C.
        for (final AbstractApplication aa : RegisterApplications.getApplications(ctx, false, true)) {
            if (aa.getIsFake() || aa.getInternal().equals("allapps")) {
                continue;
            }
            // A favourite is any non-fake app whose "ALLAPPS_F_" + internal name key is true. A
            // missing key counts as not a favourite.
            if (!prefs.getBoolean("ALLAPPS_F_" + aa.getInternal(), false)) {
                continue;
            }
            View child = m_inflater_apps.inflate(R.layout.app1_oneapp, null);
            CheckBox favourite = (CheckBox) child.findViewById(R.id.app1_favourite);
            if (prefs.getBoolean("ALLAPPS_F_" + aa.getInternal(), false)) {
                favourite.setChecked(true);
            }
            // Saving the flag and then calling getView again rebuilds every row from the
            // preferences. Swapping that into the window content before renewContent moves the
            // toggled row between the first and second sections.
            favourite.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("ALLAPPS_F_" + aa.getInternal(), isChecked);
                    edit.commit();
                    getWindow().ws.content = inst.getView(ctx);
                    getWindow().renewContent();
                }
            });
            ImageView icon = (ImageView) child.findViewById(R.id.app1_icon);
            // this.ctx is the same context that was stored at the start of this method.
            icon.setImageDrawable(aa.getIconDrawable(this.ctx));
            TextView name = (TextView) child.findViewById(R.id.app1_name);
            name.setText(aa.getName(this.ctx));
            final String aid = aa.getInternal();
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches the chosen app by its internal name and then closes this list
                    // window.
                    FloatingService.runApp(aid, null);
                    closeWindow();
                }
            });
            parent.addView(child);
        }
        // Second pass: real apps without the favourite flag. Because of the check just below,
        // their checkbox always starts unticked.
        for (final AbstractApplication aa : RegisterApplications.getApplications(ctx, false, true)) {
            if (aa.getIsFake() || aa.getInternal().equals("allapps")) {
                continue;
            }
            if (prefs.getBoolean("ALLAPPS_F_" + aa.getInternal(), false)) {
                continue;
            }
            View child = m_inflater_apps.inflate(R.layout.app1_oneapp, null);
            CheckBox favourite = (CheckBox) child.findViewById(R.id.app1_favourite);
            if (prefs.getBoolean("ALLAPPS_F_" + aa.getInternal(), false)) {
                favourite.setChecked(true);
            }
            favourite.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("ALLAPPS_F_" + aa.getInternal(), isChecked);
                    edit.commit();
                    getWindow().ws.content = inst.getView(ctx);
                    getWindow().renewContent();
                }
            });
            ImageView icon = (ImageView) child.findViewById(R.id.app1_icon);
            icon.setImageDrawable(aa.getIconDrawable(this.ctx));
            TextView name = (TextView) child.findViewById(R.id.app1_name);
            name.setText(aa.getName(this.ctx));
            final String aid = aa.getInternal();
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FloatingService.runApp(aid, null);
                    closeWindow();
                }
            });
            parent.addView(child);
        }
        // Third pass: only fake entries. Each is drawn dimmed and opens the purchase screen
        // instead of running.
        for (final AbstractApplication aa : RegisterApplications.getApplications(ctx, false, true)) {
            if (!aa.getIsFake() || aa.getInternal().equals("allapps")) {
                continue;
            }
            if (prefs.getBoolean("ALLAPPS_F_" + aa.getInternal(), false)) {
                continue;
            }
            View child = m_inflater_apps.inflate(R.layout.app1_oneapp, null);
            CheckBox favourite = (CheckBox) child.findViewById(R.id.app1_favourite);
            if (prefs.getBoolean("ALLAPPS_F_" + aa.getInternal(), false)) {
                favourite.setChecked(true);
            }
            favourite.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("ALLAPPS_F_" + aa.getInternal(), isChecked);
                    edit.commit();
                    getWindow().ws.content = inst.getView(ctx);
                    getWindow().renewContent();
                }
            });
            ImageView icon = (ImageView) child.findViewById(R.id.app1_icon);
            TextView name = (TextView) child.findViewById(R.id.app1_name);
            ((View) child.findViewById(R.id.app1_favourite)).setVisibility(View.GONE);
            icon.setImageDrawable(aa.getIconDrawable(this.ctx));
            icon.setAlpha(150);
            name.setText(aa.getName(this.ctx));
            name.setTextColor(0xff666666);
            aa.getInternal();
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // FLAG_ACTIVITY_NEW_TASK lets this start succeed from a context that is not an
                    // Activity. BUY_PAID is an extra that MainActivity reads when it opens.
                    Intent i = new Intent(Application.this.ctx, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("BUY_PAID", true);
                    Application.this.ctx.startActivity(i);
                    closeWindow();
                }
            });
            parent.addView(child);
        }
        return view;
    }

    @Override
    public void destroy() {

    }

}
