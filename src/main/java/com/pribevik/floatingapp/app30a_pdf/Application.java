/*
 * Shows one PDF in a floating window by handing each page to a separate renderer service package
 * and displaying the PNG it writes in a WebView. getView inflates the layout, registers the
 * RENDERDONE receiver, wires the controls and starts RunTask, which turns the window's data string
 * into a local file path and then calls loadPDFPage. loadPDFPage sends a RENDERPDF service intent
 * naming the PDF, this window's cache PNG and the page index, and loadFinish handles the matching
 * broadcast by updating the counter, the outline buttons and the WebView. The callbacks share
 * pageActual, pageCount, loading and cache, and destroy depends on getView having run first.
 */
package com.pribevik.floatingapp.app30a_pdf;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.browser.AbstractUtilsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * PDF viewer window. Pages are not rendered here: an external service in the
 * com.pribevik.floatingapp.pdf package renders each page to a PNG and answers with a RENDERDONE
 * broadcast. This window then shows the PNG in a WebView.
 */
public class Application extends AbstractApplication {

    /**
     * Zoom factor carried from page to page. The first render uses 0.01 so setInitialScale
     * receives 1; later renders copy WebView.getScale() first, so a scale of 1.5 reopens the next
     * page at setInitialScale(150).
     */
    private float scale = 0.01f;
    private View pageProgress = null;
    private WebView pageDisplay = null;
    private Button pagePager = null;
    private View pagePanel = null;
    private View pageLibrary = null;
    private View pageError = null;
    private View pageOutline = null;
    private Button pageButtonOutline = null;
    private View pageButtonOutline2 = null;
    /**
     * Jump-to-page panel holding pageFastSeek; it is shown only while the pager button's jump mode
     * is active.
     */
    private View pageFast = null;
    private SeekBar pageFastSeek = null;

    /**
     * True until the first loadPDFPage call, which uses it to pick the fixed starting scale
     * instead of reading the WebView.
     */
    private boolean firstRun = true;
    private EditText pageSpinner = null;
    /**
     * PNG path for this window, created on the first loadPDFPage and reused for every page. It
     * also identifies this window's RENDERDONE broadcasts and locates the "<cache>.outline"
     * sidecar file.
     */
    private File cache = null;
    /**
     * Local PDF passed to the renderer as PDF_INPUT; null until RunTask.onPostExecute sets it.
     */
    private File pdf = null;
    /**
     * Copy of a content-URI PDF in the Downloads folder, written by RunTask and deleted in
     * destroy.
     */
    private File tempOrig = null;
    /**
     * Total pages as reported by the renderer's PDF_PAGES extra; 0 until the first successful
     * render.
     */
    private int pageCount = 0;
    /**
     * Zero-based index of the page shown or being rendered; the pager text adds 1.
     */
    private int pageActual = 0;
    /**
     * Set by loadPDFPage and cleared by loadFinish; while it is true the next and previous buttons
     * ignore taps.
     */
    private boolean loading = false;
    private View rootView = null;
    /**
     * Whether the renderer reported an outline; setManually uses it to decide whether the outline
     * buttons come back.
     */
    private boolean isOutline = false;
    /**
     * Stored by getView and used by destroy, loadPDFPage and the listeners.
     */
    private Context ctx = null;

    @Override
    public String getName(Context ctx) {
        return ctx.getString(R.string.app_pdfviewer);
    }

    @Override
    public int getIcon() {
        return R.drawable.file_pdf;
    }

    @Override
    public WindowMenu getContextMenu(Context ctx) {
        // Adds the window-set entries; processContextMenu has no actions of its own to handle.
        WindowMenu mnu = new WindowMenu(ctx, this);
        mnu.addWindowSet();
        return mnu;
    }

    @Override
    public void processContextMenu(WindowMenuAction action) {

    }

    @Override
    public String getInternal() {
        // Also compared against other windows in destroy to count how many viewers of this kind
        // are open.
        return "pdfviewer";
    }

    @Override
    public void destroy() {

        // Needs getView to have run: that is where the receiver is registered and ctx is set.
        ctx.unregisterReceiver(mBroadcastReceiver);

        // Removes this window's page image and its outline sidecar, which share the cache path as
        // prefix.
        if(cache != null) {
            cache.delete();
            try {
                // OUTLINE
                new File(cache.getAbsolutePath() + ".outline").delete();
            } catch (Exception e) {}
        }
        if(tempOrig !=null) {
            tempOrig.delete();
        }

        // When fewer than two windows in Window.windows report this internal name, every "pdf_"
        // file in the external cache is swept, which also catches images and outlines left by
        // earlier viewer windows. A null listing or any other failure is swallowed.
        try {
            int running = 0;
            for (Window wnd : Window.windows) {
                if (wnd.ws.aplication.getInternal().equals(getInternal())) {
                    running++;
                }
            }
            if (running < 2) {
                for (File d : ctx.getExternalCacheDir().listFiles()) {
                    if (d.getName().startsWith("pdf_")) {
                        d.delete();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(250, 330, true);
    }

    // ***************
    // * UTILS       *
    // ***************

    protected void loadPDFPage(int page) {

        // The first call uses the fixed tiny scale; every later call keeps the user's current zoom
        // for the next page.
        if(firstRun) {
            scale = 0.01f;
            firstRun = false;
        } else {
            scale = pageDisplay.getScale();
        }

        // Only the progress view stays visible, and the WebView is emptied so the previous page
        // does not remain in it during rendering.
        pageLibrary.setVisibility(View.GONE);
        pageDisplay.setVisibility(View.GONE);
        pageOutline.setVisibility(View.GONE);
        pageProgress.setVisibility(View.VISIBLE);
        pageError.setVisibility(View.GONE);
        pageDisplay.loadData("", "text/html", "UTF-8");
        loading = true;

        // The name is created once, so each render overwrites the same file; that is why
        // loadFinish clears the WebView cache before showing it.
        if (cache == null) {
            try {
                ctx.getExternalCacheDir().mkdirs();
                // The millisecond suffix makes the name distinct per window while keeping the
                // "pdf_" prefix that destroy sweeps.
                cache = new File(ctx.getExternalCacheDir(), "pdf_" + System.currentTimeMillis() + ".png");
            } catch (Exception e) {
                pageProgress.setVisibility(View.GONE);
                pageError.setVisibility(View.VISIBLE);
                return;
            }
        }

        try {

            // The explicit package limits the intent to the renderer app, and queryIntentServices
            // checks that it is installed. An empty result shows the library panel with its
            // download button instead of starting anything.
            Intent service = new Intent("com.pribevik.floatingapp.pdf.RENDERPDF");
            service.setPackage("com.pribevik.floatingapp.pdf");
            service.putExtra("PDF_INPUT", pdf.getAbsolutePath());
            service.putExtra("PDF_OUTPUT", cache.getAbsolutePath());
            service.putExtra("PDF_PAGE", page);
            List<ResolveInfo> list = ctx.getPackageManager().queryIntentServices(service, 0);
            if(list.size()==0) {
                pageProgress.setVisibility(View.GONE);
                pageError.setVisibility(View.GONE);
                pageOutline.setVisibility(View.GONE);
                pageLibrary.setVisibility(View.VISIBLE);
            } else {
                ctx.startService(service);

            }
        } catch (Exception e) {
            e.printStackTrace();
            pageProgress.setVisibility(View.GONE);
            pageError.setVisibility(View.GONE);
            pageOutline.setVisibility(View.GONE);
            pageLibrary.setVisibility(View.VISIBLE);
        }

    }

    protected void loadFinish(Intent i) {
        final String output = i.getStringExtra("PDF_OUTPUT");

        // Every open viewer window receives the RENDERDONE broadcast, so only the window whose own
        // cache path matches PDF_OUTPUT handles it. A missing output extra is ignored, and so is
        // every answer while this window has asked for nothing yet.
        if(output == null || cache == null || !cache.getAbsolutePath().equals(i.getStringExtra("PDF_OUTPUT"))) {
            return;
        }

        // On a render error the navigation panel is hidden as well, leaving only the error view.
        if(i.getBooleanExtra("PDF_ERROR", false)) {
            pageDisplay.setVisibility(View.GONE);
            pageProgress.setVisibility(View.GONE);
            pagePanel.setVisibility(View.GONE);
            pageError.setVisibility(View.VISIBLE);
        } else {
            isOutline = i.getBooleanExtra("PDF_OUTLINE", false);
            pageButtonOutline.setVisibility(isOutline ? View.VISIBLE : View.GONE);
            pageButtonOutline2.setVisibility(isOutline ? View.VISIBLE : View.GONE);
            // A missing PDF_PAGES counts as one page; with pageActual 0 and 12 pages the pager
            // reads "1 / 12".
            pageCount = i.getIntExtra("PDF_PAGES", 1);
            pagePager.setText((pageActual + 1) + " / " + pageCount);

            pageDisplay.getSettings().setSaveFormData(false);
            AbstractUtilsHelper.setWebViewDisplayZoom(pageDisplay);
            pageDisplay.getSettings().setSupportZoom(true);
            pageDisplay.getSettings().setUseWideViewPort(true);
            pageDisplay.getSettings().setGeolocationEnabled(true);
            pageDisplay.getSettings().setSupportMultipleWindows(false);
            pageDisplay.getSettings().setAppCacheEnabled(true);
            // Scale is a factor and setInitialScale takes a percentage, so 0.01 becomes 1 and 1.5
            // becomes 150.
            pageDisplay.setInitialScale((int)(scale*100));
            pageDisplay.clearCache(true);
            // The PNG is referenced by file URL from a full-size one-cell table, which centres the
            // page image horizontally and vertically in the view.
            String body = "file://" + cache.getAbsolutePath();
            body = "<html style='padding: 0px;margin: 0px;width: 100%;height: 100%;'><body style='padding: 0px;margin: 0px;width: 100%;height: 100%;'><table style='width: 100%;height: 100%;margin: 0px; padding: 0px;border-collapse: collapse;'><tr style='width: 100%;height: 100%;margin: 0px; padding: 0px;text-align: center;vertical-align: center;'><td style='width: 100%;height: 100%;margin: 0px; padding: 0px;text-align: center;vertical-align: center;'><img src=\"" + body + "\" /></td></tr></table></body></html>";
            pageDisplay.loadDataWithBaseURL("", body, "text/html", "utf-8", "");
            pageDisplay.setVisibility(View.VISIBLE);
            pageProgress.setVisibility(View.GONE);
            pagePanel.setVisibility(View.VISIBLE);
            pageError.setVisibility(View.GONE);
        }
        // Cleared on both the error and the success path, so navigation works again after either.
        loading = false;
    }

    /**
     * Forwards RENDERDONE intents to loadFinish, which then picks out the ones meant for this
     * window.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.pribevik.floatingapp.pdf.RENDERDONE")) {
                loadFinish(intent);
            }
        }
    };

    @Override
    public View getView(final Context ctx) {
        // Saved before anything else because destroy and the later callbacks all use this field
        // rather than the parameter.
        this.ctx = ctx;

        // Paired with the unregisterReceiver call in destroy.
        ctx.registerReceiver(mBroadcastReceiver, new IntentFilter("com.pribevik.floatingapp.pdf.RENDERDONE"));

        final LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.app30_pdf_layout, null);
        pageProgress = rootView.findViewById(R.id.app30_progress);
        pageDisplay = (WebView) rootView.findViewById(R.id.app30_image);
        pagePager = (Button) rootView.findViewById(R.id.app30_pager);
        pageButtonOutline = (Button)rootView.findViewById(R.id.app30_button_outline);
        pageButtonOutline2 = rootView.findViewById(R.id.app30_button_outline2);
        pageOutline = rootView.findViewById(R.id.app30_outline);
        pagePanel = rootView.findViewById(R.id.app30_panel);
        pageLibrary = rootView.findViewById(R.id.app30_library);
        pageError = rootView.findViewById(R.id.app30_error);
        pageSpinner = (EditText) rootView.findViewById(R.id.app30_pager_spinner);
        pageFast = rootView.findViewById(R.id.app30_fastpage);
        pageFastSeek = (SeekBar) rootView.findViewById(R.id.app30_fastseek);

        // Download button in the library panel: opens the renderer's store page through a market
        // intent and a chooser, with NEW_TASK flags so the start works from a non-Activity
        // context, then closes this window.
        rootView.findViewById(R.id.app30_dl_library).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.pribevik.floatingapp.pdf"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser = Intent.createChooser(intent, ctx.getResources().getString(R.string.common_openvia));
                    chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                    closeWindow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        pageButtonOutline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The outline button toggles: a second tap while the outline is shown returns to
                // the page view.
                if(pageOutline.getVisibility()==View.VISIBLE) {
                    pageOutline.setVisibility(View.GONE);
                    pageDisplay.setVisibility(View.VISIBLE);
                    return;
                }

                // The outline is only opened from a displayed page, not while loading, on error or
                // in the library panel.
                if(pageDisplay.getVisibility()!=View.VISIBLE || pageOutline.getVisibility()==View.VISIBLE) {
                    return;
                }

                boolean loaded = false;
                try {
                    // OUTLINE
                    final String absCache = cache.getAbsolutePath();
                    final String outPath = absCache + ".outline";
                    final FileInputStream in = new FileInputStream(new File(outPath));

                    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int cnt;
                    while((cnt = in.read(buffer))!=-1) {
                        bos.write(buffer, 0, cnt);
                    }
                    in.close();

                    String l = new String(bos.toByteArray(), "UTF-8");
                    final String[] lines = l.split("\\~\\~\\~\\~\\~");


                    final ListView pageOutlineList;
                    pageOutlineList = (ListView)rootView.findViewById(R.id.app30_outline_list);
                    pageOutlineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Field 1 is used directly as the new pageActual. For
                                // "1|~|~|4|~|~|Chapter" the viewer loads index 4 and shows "5 /
                                // n"; a missing or non-numeric field does nothing. loadPDFPage
                                // also hides the outline again.
                                final String[] lineData = lines[position].split("\\|\\~\\|\\~\\|");

                                int page = -1;
                                try {
                                    page = Integer.parseInt(lineData[1]);
                                } catch (Exception e) {}

                                if(page==-1) {
                                    return;
                                }

                                pageActual = page;
                                loadPDFPage(pageActual);
                            }
                    });

                    // A fixed adapter over the parsed lines; observers are not kept because the
                    // array never changes after parsing.
                    pageOutlineList.setAdapter(new ListAdapter() {
                        @Override
                        public boolean areAllItemsEnabled() {
                            return true;
                        }

                        @Override
                        public boolean isEnabled(int i) {
                            return true;
                        }

                        @Override
                        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

                        }

                        @Override
                        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

                        }

                        @Override
                        public int getCount() {
                            return lines.length;
                        }

                        @Override
                        public Object getItem(int i) {
                            return lines[i];
                        }

                        @Override
                        public long getItemId(int i) {
                            return i;
                        }

                        @Override
                        public boolean hasStableIds() {
                            return false;
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {
                            // Recycles the row view when the list passes one back, otherwise
                            // inflates a new text row.
                            if(view==null) {
                                view = inflater.inflate(R.layout.spinner_black_item, null);
                            }
                            final TextView tv = (TextView)view;
                            // -1 keeps an empty title as the third field.
                            final String[] lineData = lines[i].split("\\|\\~\\|\\~\\|", -1);

                            // Each depth level adds three spaces before the title, so depth 2
                            // indents by six; an unparseable depth means no indent.
                            int tree = 0;
                            try {
                                tree = Integer.parseInt(lineData[0]);
                            } catch (Exception e) {}

                            StringBuffer space = new StringBuffer();
                            for(int j=0;j<tree;j++) {
                                space.append("   ");
                            }
                            space.append(lineData[2]);

                            tv.setText(space.toString());
                            return view;
                        }

                        @Override
                        public int getItemViewType(int i) {
                            return 0;
                        }

                        @Override
                        public int getViewTypeCount() {
                            return 1;
                        }

                        @Override
                        public boolean isEmpty() {
                            return lines.length == 0;
                        }
                    });

                    // Reached only after the file was read and the list wired, so the switch below
                    // never shows a stale or empty outline.
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(!loaded) {
                    return;
                }


                // Shows only the outline, also closing the jump-to-page panel if it was open.
                pageProgress.setVisibility(View.GONE);
                pageError.setVisibility(View.GONE);
                pageFast.setVisibility(View.GONE);
                pageDisplay.setVisibility(View.GONE);
                pageLibrary.setVisibility(View.GONE);
                pageOutline.setVisibility(View.VISIBLE);
            }
        });

        // Taps are ignored while a render is pending, and the index stops at the last page,
        // pageCount - 1.
        rootView.findViewById(R.id.app30_page_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loading) {
                    return;
                }
                if(pageActual<(pageCount-1)) {
                    pageActual ++;
                    loadPDFPage(pageActual);
                }
            }
        });

        // Stops at index 0; like next, it waits for the pending render to finish.
        rootView.findViewById(R.id.app30_page_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loading) {
                    return;
                }
                if(pageActual>0) {
                    pageActual --;
                    loadPDFPage(pageActual);
                }
            }
        });

        // Only user drags update the text field. The TextWatcher's own setProgress arrives with
        // fromUser false, so the two controls never loop; a drag to position 0 writes "1".
        pageFastSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    EditText et = (EditText)rootView.findViewById(R.id.app30_pager_spinner);
                    et.setText(""+(progress+1));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Enters jump mode: the arrows, pager and outline buttons give way to the OK button, the
        // seek bar and the number field. A max of pageCount - 1 makes positions match page
        // indexes, so 12 pages give positions 0 to 11.
        pagePager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rootView.findViewById(R.id.app30_page_next).setVisibility(View.GONE);
                rootView.findViewById(R.id.app30_page_prev).setVisibility(View.GONE);
                rootView.findViewById(R.id.app30_pager_ok).setVisibility(View.VISIBLE);
                pageFast.setVisibility(View.VISIBLE);
                pagePager.setVisibility(View.GONE);
                pageButtonOutline.setVisibility(View.GONE);
                pageButtonOutline2.setVisibility(View.GONE);
                pageFastSeek.setMax(pageCount -1 );
                pageFastSeek.setProgress(pageActual);
                EditText et = (EditText)rootView.findViewById(R.id.app30_pager_spinner);
                et.setText(""+(pageActual+1));
                et.setVisibility(View.VISIBLE);
                // Keeps the seek bar in step with the typed number; text that is not a number is
                // ignored.
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        try {
                            // typed page numbers are 1-based, the seek bar is 0-based
                            int prog = Integer.parseInt(editable.toString());
                            pageFastSeek.setProgress(prog - 1);
                        } catch (Exception e) {

                        }
                    }
                });
            }
        });

        // OK, the Enter key and any editor action all end jump mode the same way: apply the
        // number, then hide the soft keyboard.
        rootView.findViewById(R.id.app30_pager_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setManually();
                InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pageSpinner.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        pageSpinner.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes Enter so the field does not handle it itself; other keys
                // pass through.
                if(keyCode==KeyEvent.KEYCODE_ENTER) {
                    setManually();
                    InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pageSpinner.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
               return false;
            }
        });

        // Reacts to every editor action, whatever its actionId.
        pageSpinner.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                setManually();
                InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pageSpinner.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }
        });

        // Turns the window's data string into a local PDF path off the UI thread, then starts the
        // first render on the UI thread.
        class RunTask extends AsyncTask<String, String, String> {

            @Override
            protected String doInBackground(String... strings) {
                // A string without "://" is taken as a file path and used as it is.
                final String orig = getWindowSettings().data;
                if (!orig.contains("://")) {
                    // SIMPLE
                    return orig;
                } else {
                    // CONTENT
                    final Uri u = Uri.parse(orig);

                    try {
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                    } catch (Exception e) {

                    }

                    try {
                        tempOrig = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/fapdf_cache_" + System.currentTimeMillis() + ".pdf");
                        try (final InputStream in = ctx.getContentResolver().openInputStream(u);
                                FileOutputStream fos = new FileOutputStream(tempOrig)) {
                            byte[] b = new byte[1024];
                            int cnt;
                            while((cnt = in.read(b)) != -1) {
                                fos.write(b, 0, cnt);
                            }
                        }

                        return tempOrig.getAbsolutePath();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // If the copy fails, the raw URI string is returned and passed on as the PDF
                    // path.
                    return orig;
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Runs on the UI thread, so it can start the render that touches the views;
                // pageActual is still 0 here, so the first page is shown.
                pdf = new File(s);
                loadPDFPage(pageActual);
            }
        }
        startTask(new RunTask());

        return rootView;
    }

    /**
     * From API 11 on, execute runs tasks one at a time, so the thread-pool executor lets this task
     * run in parallel with others; older versions fall back to execute.
     */
    @TargetApi(11)
    public<T> void startTask(AsyncTask<T, ?, ?> task, T... data) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } else {
            task.execute(data);
        }
    }

    /**
     * Restores the normal navigation row, showing the outline buttons only if the document has an
     * outline. The trimmed number must lie in 1..pageCount: "7" with 12 pages sets pageActual 6,
     * shows "7 / 12" and renders it; anything else exits jump mode without changing the page.
     */
    private void setManually() {
        rootView.findViewById(R.id.app30_page_next).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.app30_page_prev).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.app30_pager_ok).setVisibility(View.GONE);
        pagePager.setVisibility(View.VISIBLE);
        pageFast.setVisibility(View.GONE);
        if(isOutline) {
            pageButtonOutline.setVisibility(View.VISIBLE);
            pageButtonOutline2.setVisibility(View.VISIBLE);
        }
        EditText et = (EditText) rootView.findViewById(R.id.app30_pager_spinner);
        et.setVisibility(View.GONE);
        try {
            int pg = Integer.parseInt(et.getText().toString().trim());
            if (pg >= 1 && pg <= pageCount) {
                pageActual = pg - 1;
                pagePager.setText((pageActual + 1) + " / " + pageCount);
                loadPDFPage(pageActual);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public int getID() {
        return 30;
    }
}
