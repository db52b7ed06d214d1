/*
 * Represents one contact of the Android contacts provider, either as a new contact that has not
 * been saved yet (no id, a display name and optionally an account) or loaded by contact id.
 * Loading reads the display name, then the phone and email rows, into ContactDetail lists holding
 * each row's own id, type code and value. remove deletes the contact by its id with a
 * one-operation batch and does nothing when id is null, so it affects only loaded contacts.
 */
package com.pribevik.floatingapp.app5;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.Vector;

@SuppressLint("InlinedApi")
public class Contact {

    private Context ctx = null;

    private String id = null;
    private String accountName = null;
    private String accountType = null;
    private String displayName = null;
    private boolean displayNameChange = false;

    private Vector<ContactDetail> phones = new Vector<ContactDetail>();
    private Vector<ContactDetail> emails = new Vector<ContactDetail>();
    private Vector<ContactDetail> webs = new Vector<ContactDetail>();

    /**
     * Constructor for creating a new contact.
     */
	public Contact(Context ctx, String displayName, Account account) {
        // A null id marks the contact as not yet saved, which makes remove a no-op; the account
        // fields stay null when no account is given.
        this.ctx = ctx;
        this.id = null;
        this.displayName = displayName;
        this.displayNameChange = true;
        if (account != null) {
	        this.accountName = account.name;
	        this.accountType = account.type;
        }
    }

    /**
     * Constructor loading an existing contact's name, phone numbers and emails.
     */
    public Contact(Context ctx, String id) {
        this.ctx = ctx;
        this.id = id;

        // Get contact display name
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, id);
        // The contact row is looked up by appending the id to the contacts URI; if several rows
        // came back, the last one's name would win.
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);

        while (c.moveToNext())
            this.displayName = c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));

        c.close();

        // Get phone numbers
        c = ctx.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);

        // Each phone row keeps its own data-row _ID, its TYPE read as a string, and the number.
        while (c.moveToNext()) {
            String raw_id = c.getString(c.getColumnIndex(CommonDataKinds.Phone._ID));
            String data = c.getString(c.getColumnIndex(CommonDataKinds.Phone.NUMBER));
            String type = c.getString(c.getColumnIndex(CommonDataKinds.Phone.TYPE));
            this.phones.add(new ContactDetail(raw_id, type, data));
        }

        c.close();

        // Get emails
        c = ctx.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);

        while (c.moveToNext()) {
            String raw_id = c.getString(c.getColumnIndex(CommonDataKinds.Email._ID));
            String data = c.getString(c.getColumnIndex(CommonDataKinds.Email.DATA));
            String type = c.getString(c.getColumnIndex(CommonDataKinds.Email.TYPE));
            this.emails.add(new ContactDetail(raw_id, type, data));
        }

        c.close();
    }

    /**
     * Builds the contact URI from the id and applies a single delete in one batch; any exception
     * from applyBatch is caught and dropped, so the caller cannot tell whether anything was
     * deleted.
     */
    public void remove() {
        if (this.id != null) {
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, this.id);
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newDelete(uri).build());

            try {
                ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {}
        }
    }

    /**
     * One phone, email or web row: the provider row id, the type code as text, and the value; the
     * shorter constructors leave id, and type as well, null.
     */
    private class ContactDetail {
        public String id = null;
        public String type = null;
        public String value = null;

        public ContactDetail(String value) {
            this.value = value;
        }

        public ContactDetail(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public ContactDetail(String id, String type, String value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

}
