/*
 * Shows a searchable list of the device's contacts inside a floating window and lets the user act
 * on one contact's phone numbers, emails and websites. getView loads and sorts the contacts, wires
 * the filter box to ContactsAdapter, and installs click handlers that swap between the list panel,
 * the detail panel and an action dialog. Opening a contact also builds a plain-text summary that
 * the share action in processContextMenu later sends. The share menu item and the text behind it
 * are kept as fields, so getContextMenu must run before a contact is opened, and getView must run
 * before any menu action.
 */
package com.pribevik.floatingapp.app5;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.QuickLaunchShareVCF;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.texts.TextTools;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

public class Application extends AbstractApplication {

    /**
     * Share action created in getContextMenu; the contact click and back handlers toggle its fade,
     * so it must exist before either fires.
     */
    private WindowMenuAction shareWma = null;
    /**
     * Text summary of the last opened contact (name line, then one labelled line per phone, email
     * and website); stays null until a contact is opened.
     */
    private String shareText = null;
    private String shareName = null;
    /**
     * True while a contact's details are showing; getContextMenu reads it so a rebuilt menu keeps
     * the share item faded only while the list is showing.
     */
    private boolean inContact = false;
    /**
     * Context from the last getView call, which processContextMenu uses to start the service or
     * activity.
     */
    private Context ctx = null;

    public Application() {
    }

    @Override
    public String getName(Context ctx) {
        return ctx.getString(R.string.app_contactlist);
    }

    /**
     * Builds the whole view each time it is called and resets ctx; all later clicks work on the
     * adapters and layouts created in this call.
     */
    @Override
    public View getView(Context ctx) {

        this.ctx = ctx;

        // Get contacts
        ArrayList<Contact> listContacts = new ArrayList<Contact>();
        // Queries every contact with all columns; each row becomes a Contact keyed by its _ID
        // string.
        Cursor c = ctx.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);

        while (c.moveToNext()) {
            String id = c.getString(c.getColumnIndex(Contacts._ID));
            String name = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
            Contact contact = new Contact(id);
            // A null display name becomes "" so that sorting, filtering and display never meet a
            // null name.
            contact.name = (name == null ? "" : name);
            listContacts.add(contact);
        }

        c.close();
        // The adapter gets the sorted copy, and that sorted order is also what an empty filter
        // brings back.
        final ContactsAdapter contactsAdapter = new ContactsAdapter(ctx, sortContacts(listContacts));

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.app5_contacts, null);

        final LinearLayout contactsLayout = ((LinearLayout) view.findViewById(R.id.app5_contactsLayout));
        final LinearLayout entriesLayout = ((LinearLayout) view.findViewById(R.id.app5_entriesLayout));
        final LinearLayout actionsLayout = ((LinearLayout) view.findViewById(R.id.app5_actionsLayout));
        final FrameLayout dialogLayout = ((FrameLayout) view.findViewById(R.id.app5_dialogLayout));
        final ListView contactsView = (ListView) view.findViewById(R.id.app5_contactsView);
        final EditText filter = (EditText) view.findViewById(R.id.app5_filter);
        final TextView nameView = (TextView) view.findViewById(R.id.app5_nameView);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.app5_backButton);
        final ListView entriesView = (ListView) view.findViewById(R.id.app5_entriesView);

        TextTools.addCopyPaste(filter, this, ctx);

        filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit reruns ContactsFilter with the full current text, so the list always
                // reflects the whole box and not just the last keystroke.
                contactsAdapter.getFilter().filter(s);
            }
        });

        contactsView.setAdapter(contactsAdapter);
        contactsView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(filter.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                StringBuffer shareBuffer = new StringBuffer();
                // The position is within the currently filtered list, so getItem returns the
                // contact the user actually tapped even while a filter is active.
                Contact contact = contactsAdapter.getItem(position);

                if (contact.name == null) {
                    contact.name = "";
                }

                // Set contact name
                nameView.setText(contact.name);
                // The name is the first line of the share text; every detail line appended below
                // follows it.
                shareBuffer.append(contact.name + "\n");
                shareName = contact.name;

                SeparatedListAdapter adapter = new SeparatedListAdapter(ctx);
                ArrayList<ContactEntry> entryList = null;

                // Add phone number(s)
                entryList = new ArrayList<ContactEntry>();
                // Phone rows are matched by CONTACT_ID equal to the tapped contact's id.
                Cursor c = ctx.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = " + contact.cid, null, null);

                while (c.moveToNext()) {
                    String number = c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER));
                    int type = c.getInt(c.getColumnIndex(CommonDataKinds.Phone.TYPE));

                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_PHONE);
                    entry.value = number;
                    entryList.add(entry);

                    // Default label without a kind; the checks below replace it only for the
                    // listed types, so other types keep the plain label.
                    String shareNumberText = ctx.getString(R.string.app_contacts_phone) + ": ";

                    if (type == CommonDataKinds.Phone.TYPE_HOME) {
                        shareNumberText = ctx.getString(R.string.app_contacts_phone) + " (" + ctx.getString(R.string.app_contacts_lhome) + "): ";
                    }
                    // Work, work-mobile and work-pager numbers all get the same work label, so the
                    // share text does not tell them apart.
                    if (type == CommonDataKinds.Phone.TYPE_WORK) {
                        shareNumberText = ctx.getString(R.string.app_contacts_phone) + " (" + ctx.getString(R.string.app_contacts_lwork) + "): ";
                    }
                    if (type == CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
                        shareNumberText = ctx.getString(R.string.app_contacts_phone) + " (" + ctx.getString(R.string.app_contacts_lwork) + "): ";
                    }
                    if (type == CommonDataKinds.Phone.TYPE_WORK_PAGER) {
                        shareNumberText = ctx.getString(R.string.app_contacts_phone) + " (" + ctx.getString(R.string.app_contacts_lwork) + "): ";
                    }
                    if (type == CommonDataKinds.Phone.TYPE_MOBILE) {
                        shareNumberText = ctx.getString(R.string.app_contacts_phone) + " (" + ctx.getString(R.string.app_contacts_mobile) + "): ";
                    }

                    // entry is concatenated through ContactEntry.toString, which returns the
                    // number, giving a line such as "label (kind): number".
                    shareBuffer.append(shareNumberText + entry + "\n");
                }

                c.close();

                ArrayAdapter<ContactEntry> phoneArrayAdapter = new ArrayAdapter<ContactEntry>(ctx, R.layout.app5_item, entryList);
                // The phone section is added even when no numbers were found, so its heading
                // always shows; the email and website sections below appear only when they have
                // entries.
                adapter.addSection(ctx.getResources().getString(R.string.app_contacts_phones), phoneArrayAdapter);

                // Add email(s)
                entryList = new ArrayList<ContactEntry>();
                // Emails are matched by CONTACT_ID like phones; the address comes from the DATA
                // column.
                c = ctx.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = " + contact.cid, null, null);

                while (c.moveToNext()) {
                    String email = c.getString(c.getColumnIndex(CommonDataKinds.Email.DATA));
                    int type = c.getInt(c.getColumnIndex(CommonDataKinds.Email.TYPE));

                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_EMAIL);
                    entry.value = email;
                    entryList.add(entry);

                    String shareMailText = ctx.getString(R.string.app_contacts_email) + ": ";

                    if (type == CommonDataKinds.Email.TYPE_HOME) {
                        shareMailText = ctx.getString(R.string.app_contacts_email) + " (" + ctx.getString(R.string.app_contacts_lhome) + "): ";
                    }
                    if (type == CommonDataKinds.Email.TYPE_WORK) {
                        shareMailText = ctx.getString(R.string.app_contacts_email) + " (" + ctx.getString(R.string.app_contacts_lwork) + "): ";
                    }
                    if (type == CommonDataKinds.Email.TYPE_MOBILE) {
                        // Mobile emails use the app_contacts_lmobile string, while mobile phones
                        // above use app_contacts_mobile.
                        shareMailText = ctx.getString(R.string.app_contacts_email) + " (" + ctx.getString(R.string.app_contacts_lmobile) + "): ";
                    }

                    shareBuffer.append(shareMailText + email + "\n");

                }
                c.close();

                if (!entryList.isEmpty()) {
                    ArrayAdapter<ContactEntry> emailArrayAdapter = new ArrayAdapter<ContactEntry>(ctx, R.layout.app5_item, entryList);
                    adapter.addSection(ctx.getResources().getString(R.string.app_contacts_emails), emailArrayAdapter);
                }

                // Add websites(s)
                entryList = new ArrayList<ContactEntry>();
                // Websites have no dedicated content URI here, so the generic Data table is
                // filtered by contact id and the website MIME type, both passed as bound
                // arguments.
                String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] params = new String[]{contact.cid, CommonDataKinds.Website.CONTENT_ITEM_TYPE};
                c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);


                while (c.moveToNext()) {
                    String website = c.getString(c.getColumnIndex(CommonDataKinds.Website.DATA1));

                    ContactEntry entry = new ContactEntry(ContactEntry.TYPE_WEBSITE);
                    entry.value = website;
                    entryList.add(entry);

                    shareBuffer.append(ctx.getString(R.string.app_contacts_web) + ": " + website + "\n");
                }
                c.close();

                if (!entryList.isEmpty()) {
                    ArrayAdapter<ContactEntry> webArrayAdapter = new ArrayAdapter<ContactEntry>(ctx, R.layout.app5_item, entryList);
                    adapter.addSection(ctx.getResources().getString(R.string.app_contacts_websites), webArrayAdapter);
                }

                // Swaps panels: the list is hidden (INVISIBLE, so it keeps its layout space) and
                // the detail panel is shown.
                entriesView.setAdapter(adapter);
                contactsLayout.setVisibility(View.INVISIBLE);
                entriesLayout.setVisibility(View.VISIBLE);

                // Stored for the share menu action; opening another contact replaces it.
                shareText = shareBuffer.toString();

                // Unfades the share action now that there is something to share; requires
                // getContextMenu to have assigned shareWma first.
                shareWma.setFade(false);
                inContact = true;

            }
        });

        // Returns to the list and hides both the detail panel and any open action dialog, then
        // fades the share action again; shareText and shareName keep the last contact's values.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contactsLayout.setVisibility(View.VISIBLE);
                dialogLayout.setVisibility(View.INVISIBLE);
                entriesLayout.setVisibility(View.INVISIBLE);
                shareWma.setFade(true);
                inContact = false;
            }
        });

        entriesView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the SeparatedListAdapter, which holds ContactEntry objects
                // under section headings.
                final ContactEntry entry = (ContactEntry) parent.getAdapter().getItem(position);
                // Cleared first so that tapping a second entry does not stack its buttons on top
                // of the previous entry's buttons.
                actionsLayout.removeAllViews();

                Button btn;

                // Type-specific buttons come first; an entry with any other type value gets only
                // the copy and cancel buttons added below.
                switch (entry.type) {
                    case ContactEntry.TYPE_PHONE:
                        btn = getButton(ctx, ctx.getResources().getString(R.string.app_contacts_call), R.drawable.button_green_selector, R.drawable.ic_action_phone_start);
                        btn.setText(ctx.getResources().getString(R.string.app_contacts_call));
                        btn.setTextColor(ctx.getResources().getColor(R.color.window_button_light_text));
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogLayout.setVisibility(View.GONE);
                                try {
                                    // ACTION_CALL dials right away instead of opening a dialer
                                    // with the number filled in.
                                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + entry.value));
                                    // NEW_TASK is needed to start an activity from a context that
                                    // is not an Activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ctx.startActivity(intent);
                                    // The window closes only when the launch succeeded; on an
                                    // exception a toast is shown and the window stays open.
                                    closeWindow();
                                } catch (Exception e) {
                                    String msg = ctx.getResources().getString(R.string.app_contacts_error_occured_while_dialing);
                                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        actionsLayout.addView(btn);

                        btn = getButton(ctx, ctx.getResources().getString(R.string.app_contacts_sms), R.drawable.button_dark_selector, R.drawable.ic_action_mail);
                        btn.setTextColor(ctx.getResources().getColor(R.color.window_button_light_text));
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogLayout.setVisibility(View.GONE);
                                try {
                                    // An sms: URI with ACTION_VIEW asks a messaging app to open a
                                    // conversation with the number.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + entry.value));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ctx.startActivity(intent);
                                    closeWindow();
                                } catch (Exception e) {
                                    String msg = ctx.getResources().getString(R.string.app_contacts_error_occured_while_sms);
                                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        actionsLayout.addView(btn);
                        break;
                    case ContactEntry.TYPE_EMAIL:
                        btn = getButton(ctx, ctx.getResources().getString(R.string.app_contacts_write_email), R.drawable.button_green_selector, R.drawable.ic_action_mail);
                        btn.setTextColor(ctx.getResources().getColor(R.color.window_button_light_text));
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogLayout.setVisibility(View.GONE);
                                try {
                                    // SENDTO with a mailto: URI lets only email apps handle the
                                    // intent.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:" + entry.value));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ctx.startActivity(intent);
                                    closeWindow();
                                } catch (Exception e) {
                                    String msg = ctx.getResources().getString(R.string.app_contacts_error_occured_while_email);
                                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        actionsLayout.addView(btn);
                        break;
                    case ContactEntry.TYPE_WEBSITE:
                        btn = getButton(ctx, ctx.getResources().getString(R.string.app_contacts_open_web), R.drawable.button_green_selector, R.drawable.ic_action_globe);
                        btn.setTextColor(ctx.getResources().getColor(R.color.window_button_light_text));
                        btn.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogLayout.setVisibility(View.GONE);
                                try {
                                    String url = entry.value;
                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                        url = "http://" + url;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    ctx.startActivity(intent);
                                    closeWindow();
                                } catch (Exception e) {
                                    String msg = ctx.getResources().getString(R.string.app_contacts_error_occured_while_web);
                                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                        actionsLayout.addView(btn);
                        break;
                }

                // Add copy button for all states
                btn = getButton(ctx, ctx.getResources().getString(R.string.app_contacts_copy), R.drawable.button_dark_selector, R.drawable.ic_action_copy);
                btn.setTextColor(ctx.getResources().getColor(R.color.window_button_light_text));
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogLayout.setVisibility(View.GONE);
                        // Copies the raw entry value and leaves the window open, unlike the launch
                        // actions.
                        Application.this.copy(entry.value, ctx);
                    }
                });
                actionsLayout.addView(btn);

                // Add cancel button for all states
                btn = getButton(ctx, ctx.getResources().getString(R.string.common_cancel), R.drawable.button_light_selector, R.drawable.ic_action_undo);
                btn.setTextColor(ctx.getResources().getColor(R.color.window_button_light_text));
                btn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogLayout.setVisibility(View.GONE);
                    }
                });
                actionsLayout.addView(btn);

                // The dialog is shown only after all buttons are in place; each button hides it
                // again when pressed.
                dialogLayout.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void destroy() {
    }

    @Override
    public int getIcon() {
        return R.drawable.ico_findcontact;
    }

    @Override
    public String getInternal() {
        return "findcontact";
    }

    @Override
    public CustomSettings getSettings() {
        return new CustomSettings(200, 300, true);
    }

    @Override
    public int getID() {
        return 5;
    }

    /**
     * Sorts by a TreeSet, so two contacts the comparator rates equal are merged into one and only
     * the first one added is kept.
     */
    private List<Contact> sortContacts(List<Contact> list) {
        TreeSet<Contact> sorted_set = new TreeSet<Contact>(new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                int value = 0;
                // With either name null the names are skipped and only the ids decide; names from
                // getView are never null.
                if (lhs.name != null && rhs.name != null) {
                    // Normalisation of terms (e.g. Éric = Eric)
                    String str1 = Normalizer.normalize(lhs.name.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
                    String str2 = Normalizer.normalize(rhs.name.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                    value = str1.compareTo(str2);
                }
                // Equal names fall back to the id, which keeps same-named contacts apart; ids are
                // compared as strings, so "10" sorts before "9".
                if (value == 0) {
                    if (lhs.cid != null && rhs.cid != null)
                        value = lhs.cid.compareTo(rhs.cid);
                }
                return value;
            }
        });
        // Adding everything to the TreeSet both sorts and drops duplicates; the result is copied
        // back into a List for the adapter.
        sorted_set.addAll(list);
        List<Contact> myArrayList = new Vector<Contact>();
        myArrayList.addAll(sorted_set);
        return myArrayList;

    }

    @Override
    public WindowMenu getContextMenu(Context ctx) {
        WindowMenu menu = new WindowMenu(ctx, this);
        menu.add(new WindowMenuAction(WindowMenuAction.WMA_ADD, ctx.getString(R.string.app_contacts_add_contact)));
        // The share item starts faded while the list is showing and unfaded if a contact is
        // already open.
        shareWma = new WindowMenuAction(WindowMenuAction.WMA_SHARE, ctx.getString(R.string.app_contacts_share_contact)).setFade(!inContact);
        menu.add(shareWma);
        menu.addWindowSet();
        return menu;
    }

    @Override
    public void processContextMenu(WindowMenuAction wma) {
        // WMA_ADD and WMA_SHARE are the types assigned to the actions in getContextMenu.
        if (wma.getType() == WindowMenuAction.WMA_ADD) {
            // Adding a contact is handled by asking FloatingService to open the floating app with
            // internal name "addcontact"; this window then closes.
            Intent intent = new Intent(ctx, FloatingService.class);
            intent.putExtra("APPID", "addcontact");
            ctx.startService(intent);
            closeWindow();
        }
        if (wma.getType() == WindowMenuAction.WMA_SHARE) {
            // Sends the last opened contact's name and text summary to QuickLaunchShareVCF; both
            // extras are null if no contact has been opened yet.
            Intent intent = new Intent(ctx, QuickLaunchShareVCF.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("NAME", shareName);
            intent.putExtra("VCF", shareText);
            ctx.startActivity(intent);
            // The window is minimized rather than closed, so the opened contact is still there
            // when it comes back.
            getWindow().windowMinimize();
        }
    }

    /**
     * Keeps the full sorted list in completeContacts while the adapter's own list holds only the
     * current filter matches.
     */
    private class ContactsAdapter extends ArrayAdapter<Contact> implements Filterable {

        private ContactsFilter filter = new ContactsFilter();
        private List<Contact> completeContacts;

        public ContactsAdapter(Context context, List<Contact> contacts) {
            super(context, R.layout.app5_item, contacts);
            // Copied so that clearing and refilling the adapter during filtering cannot change the
            // master list.
            completeContacts = new ArrayList<Contact>(contacts);
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        private class ContactsFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Lowercased and trimmed, so surrounding spaces are ignored and matching is
                // case-insensitive.
                constraint = constraint.toString().toLowerCase().trim();
                FilterResults result = new FilterResults();
                if (constraint != null && constraint.length() > 0) {
                    List<Contact> founded = new ArrayList<Contact>();
                    for (Contact c : completeContacts) {
                        // A plain substring test on the lowercased name without the accent
                        // stripping used in sorting; for example "ann" matches "Joanna" but "eric"
                        // does not match "Éric".
                        if (c.name != null && c.name.toLowerCase().contains(constraint))
                            founded.add(c);
                    }
                    result.count = founded.size();
                    result.values = new ArrayList<Contact>(founded);
                } else {
                    // An empty or all-space filter brings back every contact in sorted order.
                    result.count = completeContacts.size();
                    result.values = new ArrayList<Contact>(completeContacts);
                }
                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the adapter's contents with the filter result through the superclass
                // clear and add, then invalidates so the list view redraws from the new data.
                ContactsAdapter.this.notifyDataSetChanged();
                ContactsAdapter.super.clear();
                for (Contact c : (ArrayList<Contact>) results.values)
                    ContactsAdapter.super.add(c);
                ContactsAdapter.this.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Uses the android.text ClipboardManager and reports success or failure with a long toast; any
     * exception is caught and only logged.
     */
    private void copy(String text, Context ctx) {
        try {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            Toast.makeText(ctx, ctx.getResources().getString(R.string.app_contacts_successfully_copied), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(ctx, ctx.getResources().getString(R.string.app_contacts_error_occured_while_copy), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    private Button getButton(Context ctx, String title, int res, int icon) {
        // Base padding of 10 dp in pixels; at a density of 2.0 it is 20 px, giving 40 px
        // horizontal and 20 px vertical padding below.
        int pad = (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 10, ctx.getResources().getDisplayMetrics());
        Button btn = new Button(ctx);
        btn.setText(title);
        btn.setBackgroundResource(res);
        // An icon id of 0 or less means no icon, so no drawable or drawable padding is set.
        if (icon > 0) {
            btn.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(icon), null, null, null);
            btn.setCompoundDrawablePadding(pad);
        }
        // Default text colour; every caller in this class replaces it with
        // window_button_light_text.
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        btn.setPadding(pad * 2, pad, pad * 2, pad);
        // Zero height with weight 1 makes buttons in a vertical LinearLayout share its height
        // equally; for example four buttons each get a quarter.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1;
        btn.setLayoutParams(params);
        return btn;
    }

    /**
     * Row model for the contact list; the ArrayAdapter shows each row's text from toString, which
     * is the name.
     */
    private class Contact {
        public String cid = null;
        public String name = null;

        public Contact(String cid) {
            this.cid = cid;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * One phone number, email address or website of the opened contact; type selects the action
     * buttons offered when it is tapped.
     */
    private class ContactEntry {
        public static final int TYPE_PHONE = 0;
        public static final int TYPE_EMAIL = 1;
        public static final int TYPE_WEBSITE = 2;

        /**
         * -1 means not set and matches none of the type constants.
         */
        public int type = -1;
        public String value = null;

        public ContactEntry(int type) {
            this.type = type;
        }

        /**
         * Returns the raw value, which the entry list shows and the phone share line embeds.
         */
        @Override
        public String toString() {
            return value;
        }
    }
}
