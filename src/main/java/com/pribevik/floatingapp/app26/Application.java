/*
 * Builds a form for creating one contact: a name field plus any number of rows, each holding a
 * value and a kind (phone, email or web, with a subtype). addContact creates rows and records each
 * in data, while typeClick applies a kind chosen from the shared picker to the row held in actual.
 * Saving turns the name and every row into one ContentProviderOperation batch for
 * ContactsContract, shows a done marker and closes the window 2.5 s later. getView must run first,
 * since it sets ctx, inflater and mainView, which the rest uses.
 */
package com.pribevik.floatingapp.app26;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.texts.TextTools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class Application extends AbstractApplication {

	private Context 		ctx 		= null;
	private LayoutInflater 	inflater 	= null;
	private View 			mainView 	= null;
	
	/**
	 * One input row: type is a picker tag such as "PHONE_MOBILE", the default, value is the last
	 * text read from the row, and v is the row's view.
	 */
	private class ContactData {
		String 	value 	= null;
		String 	type 	= "PHONE_MOBILE";
		View 	v 		= null;
	}
	
	/**
	 * Picker buttons carry their kind as a tag string and its prefix picks the icon, so a tag
	 * starting with none of PHONE, EMAIL or WEB sets resource 0. With no row in actual or no tag,
	 * the click does nothing and the picker stays open.
	 */
	private OnClickListener typeClick = new OnClickListener() {
		public void onClick(View v) {
			if (actual != null) {
				String type = (String)v.getTag();
				if (type != null) {
					actual.type = type;
					int resId = 0;
					if (type.startsWith("PHONE")) {
						resId = R.drawable.ic_action_phone_start;
					}
					if (type.startsWith("EMAIL")) {
						resId = R.drawable.ic_action_mail;
					}
					if (type.startsWith("WEB")) {
						resId = R.drawable.ic_action_globe;
					}
					((ImageButton)actual.v.findViewById(R.id.contact_type)).setImageResource(resId);
					mainView.findViewById(R.id.contact_typer).setVisibility(View.GONE);
				}
			}
		}
	};
	
	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_addcontact);
	}

	@Override
	public void destroy() {

	}

	@Override
	public int getIcon() {
		return R.drawable.ico_addcontact;
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu m = new WindowMenu(ctx, this);
		m.add(new WindowMenuAction(WindowMenuAction.WMA_ADD, ctx.getString(R.string.app_contacts_show_contacts)));
		m.addWindowSet();
		return m;
	}

	@Override
	public void processContextMenu(WindowMenuAction action) {
		// WMA_ADD is the action added in getContextMenu.
		if (action.getType() == WindowMenuAction.WMA_ADD) {
			Intent intent = new Intent(ctx, FloatingService.class);
			intent.putExtra("APPID", "findcontact");
			ctx.startService(intent);
		}
	}
	
	/**
	 * Rows in creation order; add() writes one data row for each entry.
	 */
	private Vector<ContactData> data = new Vector<ContactData>();
	/**
	 * The row whose type button was tapped last; typeClick writes its choice to this row.
	 */
	private ContactData actual = null;
	
	@Override
	public View getView(Context ctx) {
		this.ctx = ctx;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainView = inflater.inflate(R.layout.app26_main, null);
		TextTools.addCopyPaste(((EditText)mainView.findViewById(R.id.contact_name)), this, ctx);
		((Button)mainView.findViewById(R.id.contact_add)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addContact((ViewGroup)mainView.findViewById(R.id.contact_list));
			}
		});
		((Button)mainView.findViewById(R.id.contact_save)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed save says so and keeps the window open with what was typed.
				if (!add()) {
					Toast.makeText(ctx, ctx.getString(R.string.common_error), Toast.LENGTH_LONG).show();
					return;
				}
				mainView.findViewById(R.id.contact_done).setVisibility(View.VISIBLE);
				v.setVisibility(View.GONE);
				// The TimerTask runs on the timer's own thread, so closeWindow is posted back to
				// the UI thread; the window closes 2.5 s after saving, and the timer's thread ends.
				final Timer t = new Timer();
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						mainView.post(new Runnable() {
							public void run() {
								closeWindow();
							}
						});
						t.cancel();
					}
				}, 2500);
			}
		});
		
		mainView.findViewById(R.id.contact_type_phone_home).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_phone_mobile).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_phone_work).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_email_home).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_email_mobile).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_email_work).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_web_home).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_web_blog).setOnClickListener(typeClick);
		mainView.findViewById(R.id.contact_type_web_work).setOnClickListener(typeClick);

		// Window data, when present, prefills one new row, which keeps the default PHONE_MOBILE
		// kind.
		if (getWindowSettings().data != null) {
			addContact((ViewGroup)mainView.findViewById(R.id.contact_list));
			ContactData lst = data.lastElement();
			lst.value = getWindowSettings().data;
			((EditText)lst.v.findViewById(R.id.contact_value)).setText(lst.value);
		}
		
		return mainView;
	}

	private void addContact(final ViewGroup parent) {
		final View v = inflater.inflate(R.layout.app26_item, null);
		final ContactData dset = new ContactData();
		dset.v = v;
		data.add(dset);
		TextTools.addCopyPaste(((EditText)v.findViewById(R.id.contact_value)), this, ctx);
		// Copies the field's text on each key event; returning false lets the EditText still
		// handle the key. add() rereads the field before saving, so value need not be current
		// here.
		v.findViewById(R.id.contact_value).setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				dset.value = ((EditText)v).getText().toString();
				return false;
			}
		});
		// Removing both the view and the entry means a deleted row is never saved.
		v.findViewById(R.id.contact_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				parent.removeView(v);
				data.remove(dset);
			}
		});
		v.findViewById(R.id.contact_type).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				actual = dset;
				mainView.findViewById(R.id.contact_typer).setVisibility(View.VISIBLE);
			}
		});
		parent.addView(v);
	}
	
	

	@Override
	public String getInternal() {
		return "addcontact";
	}
	
	
	
	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(250,250,true);
	}

	@Override
	public int getID() {
		return 26;
	}


	/**
	 * Inserts the StructuredName row, linked by back reference to the raw contact created by the
	 * operation at rawContactInsertIndex.
	 */
	private void addItemName(	ArrayList<ContentProviderOperation> ops,
			  					int rawContactInsertIndex,
			  					String value) {
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
		.withValue(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, value)
				.build());
	}

	/**
	 * Adds a data row with MIME type contentType, value in the valueType column and intType in the
	 * type column, for example Phone.NUMBER holding the number and Phone.TYPE holding TYPE_MOBILE.
	 */
	private void addItemPart(	ArrayList<ContentProviderOperation> ops,
								int rawContactInsertIndex,
								String contentType,
								String valueType,
								String value,
								String type,
								int intType) {
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference(	ContactsContract.Data.RAW_CONTACT_ID, 
									rawContactInsertIndex)
		.withValue(ContactsContract.Data.MIMETYPE,contentType)
		.withValue(valueType, value)
		.withValue(type, intType)
		.build());
	}
	
	/**
	 * Operation 0 inserts a raw contact with no account; its index is taken before that add, so
	 * every later insert references the id this operation produces within the same applyBatch.
	 * Returns false only when applyBatch throws.
	 */
	private boolean add() {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		  int rawContactInsertIndex = ops.size();
		  ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				  .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				  .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
		  .build());
		  addItemName(ops,
				  rawContactInsertIndex, 
				  ((EditText)mainView.findViewById(R.id.contact_name)).getText().toString());
		  for (ContactData cd : data) {
			  int intType = 0;
			  String columnValue = null;
			  String columnType = null;
			  String contentType = null;
			  try {
				  cd.value = ((EditText)cd.v.findViewById(R.id.contact_value)).getText().toString();
			  } catch (Exception e) {}
			  // value is null only when reading the row threw and no key event ever set it; such
			  // rows are skipped.
			  if (cd.value == null) {
				  continue;
			  }
			  // The prefix picks the data kind and the suffix its subtype: "WEB_HOME" maps to
			  // Website.URL with Website.TYPE_HOMEPAGE, and "EMAIL_MOBILE" to Email.DATA with
			  // Email.TYPE_MOBILE. A suffix not listed under its prefix leaves intType at 0.
			  if (cd.type.startsWith("PHONE")) {
				  if (cd.type.endsWith("_WORK")) {
					  intType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
				  }
				  if (cd.type.endsWith("_MOBILE")) {
					  intType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
				  }
				  if (cd.type.endsWith("_HOME")) {
					  intType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
				  }
				  columnValue = ContactsContract.CommonDataKinds.Phone.NUMBER;
				  columnType = ContactsContract.CommonDataKinds.Phone.TYPE;
				  contentType = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
			  }
			  if (cd.type.startsWith("EMAIL")) {
				  if (cd.type.endsWith("_WORK")) {
					  intType = ContactsContract.CommonDataKinds.Email.TYPE_WORK;
				  }
				  if (cd.type.endsWith("_MOBILE")) {
					  intType = ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
				  }
				  if (cd.type.endsWith("_HOME")) {
					  intType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
				  }
				  columnValue = ContactsContract.CommonDataKinds.Email.DATA;
				  columnType = ContactsContract.CommonDataKinds.Email.TYPE;
				  contentType = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
			  }
			  if (cd.type.startsWith("WEB")) {
				  if (cd.type.endsWith("_WORK")) {
					  intType = ContactsContract.CommonDataKinds.Website.TYPE_WORK;
				  }
				  if (cd.type.endsWith("_BLOG")) {
					  intType = ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
				  }
				  if (cd.type.endsWith("_HOME")) {
					  intType = ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
				  }
				  columnValue = ContactsContract.CommonDataKinds.Website.URL;
				  columnType = ContactsContract.CommonDataKinds.Website.TYPE;
				  contentType = ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE;
			  }
			  addItemPart(ops,
							rawContactInsertIndex,
							contentType,
							columnValue, 
							cd.value, 
							columnType,
							intType);
		  }
		  try {
			  // A failure is printed and reported to the caller, which keeps the window open.
			  ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		  } catch (Exception e) {
			  e.printStackTrace();
			  return false;
		  }
		  return true;
	}
	
}
