/*
 * Gives a one-line Wikipedia search box in a small floating window and passes each submitted query
 * to a separate floating browser window. getView inflates the layout, wires the field and stores
 * ctx and field for later use. Submitting the field builds a search address from the default
 * locale's language and starts FloatingService with APPID browser_wikipedia, which matches the
 * internal name of the app16a window. It then hides the keyboard and closes this window.
 */
package com.pribevik.floatingapp.app16;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.texts.TextTools;

import java.net.URLEncoder;
import java.util.Locale;

public class Application extends AbstractApplication {

    private EditText field = null;
    private Context ctx = null;

    @Override
    public String getName(Context context) {
        return context.getString(R.string.app_wikipedia);
    }

    @Override
    public WindowMenu getContextMenu(Context ctx) {

        return new WindowMenu(ctx, this);

    }

    @Override
    public void destroy() {

        //Do nothing

    }

    @Override
    public int getIcon() {
        return R.drawable.ico_wikipedia;
    }

    @Override
    public String getCurrentDescription() {
        // Requires getView to have run first, because ctx and field are null until then. Returns
        // the localized search label, a colon and the field's current text.
        return ctx.getString(R.string.app_wikipedia_search) + ": " + field.getText().toString();
    }


    @Override
    public View getView(final Context ctx) {

        this.ctx = ctx;

        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.app11_google, null);

        field = (EditText) view.findViewById(R.id.app11_searchField);
        field.setHint(ctx.getString(R.string.app_wikipedia));
        TextTools.addCopyPaste(field, this, ctx);
        // Each key press refreshes the active windows. Returning false leaves the key unconsumed,
        // so it still reaches the field.
        field.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Window.refreshActives();
                return false;
            }
        });
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

                try{
                    final Intent intent = new Intent(ctx, FloatingService.class);

                    intent.putExtra("APPID", "browser_wikipedia");
                    // The language code picks the subdomain, falling back to en when it is null or
                    // empty. For example, language de and the text New York give the de subdomain
                    // with search=New+York, because URLEncoder turns spaces into plus signs.
                    String lang = Locale.getDefault().getLanguage();
                    if(lang==null) lang = "en";
                    if(lang.length()==0) lang = "en";
                    intent.putExtra("APPDATA", "http://"+lang+".wikipedia.org/w/index.php?search="+ URLEncoder.encode(field.getText().toString(), "UTF-8"));
                    ctx.startService(intent);
                }catch (Exception e){
                    // Any failure, such as an encoding error or the service failing to start,
                    // shows a toast instead of opening results.
                    Toast.makeText(ctx, ctx.getString(R.string.app_wikipedia_error), Toast.LENGTH_LONG).show();
                }

                // Runs whether or not the search started: the keyboard is hidden, the window
                // closes, and true marks the editor action as handled.
                InputMethodManager in = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(field.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                closeWindow();
                return true;
            }
        });

        return view;

    }

    @Override
    public String getInternal() {
        return "wikipedia";
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(250, 74,false);
    }

    @Override
    public int getID() {
        return 16;
    }

}
