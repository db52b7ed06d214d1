/*
 * Shows and manages the user's saved entries. Each entry is either a home-screen widget hosted by
 * the app or a web address, stored as keyed fields in the FLOAT_MYAPPS preferences and rebuilt
 * into rows by refeshList. Adding a widget is a chain of steps: widgetAdd allocates an id and
 * opens the system picker, then onActivityResult passes the result to widgetConfigure. That method
 * either runs the provider's configuration screen or goes straight to widgetSave, whose naming
 * dialog writes the entry under the awhId chosen in widgetAdd. Web entries are written directly
 * from a dialog, and loadImage builds their icon on a background thread. Each row offers launch,
 * rename, soft delete and a settings dialog that sends commands to FloatingService as intents
 * carrying APPID and APPDATA.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribevik.floatingapp.app32_widget.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class FragmentMyApps extends Fragment
{
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. ACTION_CONFIG_RENAME
	 * marks a configuration screen opened from a row's edit button rather than during an add.
	 */
	private final static int ACTION_PICK=0;
	private final static int ACTION_CONFIGURED=1;
	private final static int ACTION_CONFIG_RENAME=2;
	
	/**
	 * wm, ctx, view and inflater are set in onCreateView and read by every other method, so none
	 * of them may run before the view is created.
	 */
	private AppWidgetManager wm=null;
	private Context ctx=null;
	private View view=null;
	private LayoutInflater inflater=null;
	
	/**
	 * Host created in widgetAdd and used by onActivityResult and by widgetSave's cancel button to
	 * release a widget id that was never saved. The delete button replaces it with a host for the
	 * entry's own id and then sets it back to null.
	 */
	private AppWidgetHost awh=null;
	/**
	 * Time-derived value from widgetAdd that serves both as the host id and as the preference key
	 * of the entry widgetSave writes. It must therefore stay unchanged from the pick until the
	 * name is saved.
	 */
	private int awhId=0;
	/**
	 * Id of the row whose edit button was pressed last. widgetRename reads it, including when it
	 * runs only after a configuration screen returns.
	 */
	private int toRename=0;
	
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Context, manager and inflater are kept in fields because the click handlers and the
    	// result callbacks run long after this method returns.
    	ctx=container.getContext();
    	wm=AppWidgetManager.getInstance (ctx);
    	
    	view=inflater.inflate (R.layout.fragment_myapps, null);
        View r=view;
        
        this.inflater=inflater;
        
        // Adding widgets is open only in the full version; other users get the purchase dialog
        // instead.
        view.findViewById (R.id.myapps_addwid).setOnClickListener (new View.OnClickListener ()
        {
        	public void onClick (View v)
        	{
        		if (RegisterApplications.fullVersion)
        		{
	        		// Start appwidgethost dialog
	        		widgetAdd ();
        		} else
        		{
        			showBuyDialog (ctx);
        		}
        	}
        });
        
        view.findViewById (R.id.myapps_addurl).setOnClickListener (new View.OnClickListener ()
        {
        	public void onClick (View v)
        	{
        		AlertDialog.Builder builder=new AlertDialog.Builder (ctx);
        		builder.setTitle (ctx.getString (R.string.main_myapps_add_url_app));
        		 
        	    // Set up the input
        		View vg=inflater.inflate (R.layout.app32_urldlg, null);
        	    builder.setView (vg);
        	    
        	    final EditText eName=(EditText) vg.findViewById (R.id.app32_name);
        	    final EditText eURL=(EditText) vg.findViewById (R.id.app32_url);
        	    // The field is prefilled with the scheme and the cursor is placed after it, so the
        	    // user types only the rest of the address.
        	    eURL.setText ("http://");
        	    eURL.setSelection (eURL.getText ().length ());
        	 
        	    // Set up the buttons
        	    builder.setNegativeButton (ctx.getString (R.string.common_cancel),new DialogInterface.OnClickListener () {
    				public void onClick(DialogInterface di, int which)
    				{
   						di.dismiss ();
    				}
    			});
        	    builder.setPositiveButton (ctx.getString (R.string.common_save),new DialogInterface.OnClickListener () {
    				public void onClick(DialogInterface di, int which)
    				{
    					di.dismiss ();
    					
    					String s=eURL.getText ().toString ();
    		        	if (!s.toLowerCase ().startsWith ("http://") && !s.toLowerCase ().startsWith ("https://")) s="http://"+s;
    					
    		        	SharedPreferences sh=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS);
            			SharedPreferences.Editor she=sh.edit ();
            			
            			// The web-entry counter starts at 1 and is bumped in the same commit, so
            			// each save gets a new id: the first gets 99900001. Dividing by 99900000
            			// gives 1 for these ids, since 99900001/99900000 = 1, while widget ids
            			// from widgetAdd stay below 10000000 and give 0. refeshList, widgetRename
            			// and the shortcut code use this to tell the two kinds apart.
            			int unid=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).getInt ("URL_ID",1);
            			final int sid=99900000+unid;
            			Log.e ("URL_ID",""+sid);
            			she.putInt ("URL_ID",unid+1);
            			// Web entries reuse the widget key layout. _WID holds the id itself,
            			// _PACKAGE holds this app's package and _CLASS holds the URL, and these
            			// are the values later passed to FloatingService.runApp.
            			she.putInt ("MYID_"+sid,sid);
            			she.putBoolean ("MY_"+sid+"_CONFIGURE",false);
        				she.putBoolean ("MY_"+sid+"_DELETE",false);
            			she.putInt ("MY_"+sid+"_WID",sid);
                        she.putInt ("MY_"+sid+"_ICON",R.drawable.ico_custom);
                        she.putString ("MY_"+sid+"_LABEL",eName.getText ().toString ());
                        she.putString ("MY_"+sid+"_PACKAGE",ctx.getPackageName ());
                        she.putString ("MY_"+sid+"_CLASS",s);
                        she.commit ();
                        
                        // The list first shows the entry with the plain custom drawable. loadImage
                        // refreshes it again once the composed icon file exists.
                        refeshList ();
                        loadImage (sid,s);
    				}
    			});
        	    
        	    builder.show ();
        	}
        });
        
        // The full version reveals the widget button and the list. The divider starts hidden, and
        // refeshList shows it only when at least one undeleted entry exists.
        if (RegisterApplications.fullVersion)
        {
        	r.findViewById (R.id.myapps_addwid).setVisibility (View.VISIBLE);
	        r.findViewById (R.id.myapps_list).setVisibility (View.VISIBLE);
	        r.findViewById (R.id.myapps_div2).setVisibility (View.GONE);
        } else
        {
        	r.findViewById (R.id.myapps_div2).setVisibility (View.GONE);
        }
        
        refeshList ();
        return r;
    }
    
    /**
     * Offers the app's store page; also shown by MainActivity when started with BUY_PAID.
     */
    public static void showBuyDialog (final Context ctx)
    {
		// Static so that callers outside this fragment can show it with any context.
		AlertDialog.Builder builder=new AlertDialog.Builder (ctx);
		builder.setTitle (ctx.getString (R.string.main_myapps_buy_title));
		builder.setMessage (ctx.getString (R.string.main_myapps_buy_text));
		builder.setPositiveButton (ctx.getString (R.string.common_buynow),new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface di, int which)
			{
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when ctx is not an Activity, and
				// the chooser lets the user pick which app opens the page.
				Intent intent1=new Intent(Intent.ACTION_VIEW);
				intent1.setData(Uri.parse("market://details?id=com.pribevik.floatingapp"));
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(Intent.createChooser(intent1, ctx.getString(R.string.common_openvia)));
				
				di.dismiss ();
			}
		});
		builder.setNegativeButton (ctx.getString (R.string.common_close),new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface di, int which)
			{
				di.dismiss ();
			}
		});
		builder.show ();
    }
    
    /**
     * Load the favicon of a URL and draw it onto the custom icon background
     */
    private void loadImage (final int reqID, final String reqURL)
    {
    	// Network and file work run on a new thread. Only the final refresh goes back to the UI
    	// thread, through view.post, because refeshList changes views.
    	new Thread (new Runnable ()
    	{
    		public void run ()
    		{
    			try
    	        {
    				// The address is URL-encoded into one path segment of a favicon lookup
    				// service. The whole response body is collected in memory before it is
    				// decoded.
    				URL url=new URL ("http://g.etfv.co/"+URLEncoder.encode (reqURL,"UTF-8"));
    				URLConnection um=url.openConnection ();
    				ByteArrayOutputStream os=new ByteArrayOutputStream ();
    				try (InputStream is=um.getInputStream ())
    				{
    					byte[] d=new byte[4096];
    					int l;
    					while ((l=is.read (d))!=-1)
    					{
    						os.write (d,0,l);
    					}
    				}
    				
    				// The custom background drawable fixes the output size, and the favicon is
    				// drawn centred on an ARGB copy of it.
    				Bitmap aero=BitmapFactory.decodeResource (ctx.getResources (),R.drawable.ico_custom);
    				Bitmap bouter=Bitmap.createBitmap (aero.getWidth (),aero.getHeight (),Bitmap.Config.ARGB_8888);
    				
    				Canvas cc=new Canvas (bouter);
    				cc.drawBitmap (aero,0,0,new Paint ());
    				aero.recycle ();
    				
    				Bitmap b=null;
    				// If the response is not a decodable image, decodeStream returns null and
    				// b.getWidth() throws. This inner catch swallows that, so the background alone
    				// is still saved as the icon.
    				try
    				{
    					b=BitmapFactory.decodeStream (new ByteArrayInputStream (os.toByteArray ()));
    					
    					Matrix m=new Matrix ();
	    	        	// Backgrounds wider than 96 pixels get the favicon doubled. Example: a
	    	        	// 144-pixel background with a 16-pixel favicon scales it to 32 and offsets
	    	        	// it by (144-32)>>1 = 56 on each axis. A 96-pixel background keeps it at
	    	        	// 16 and offsets it by (96-16)>>1 = 40.
	    	        	if (bouter.getWidth ()>96)
	    	        	{
	    	        		m.setScale (2,2);
	    	        		m.postTranslate ((bouter.getWidth ()-(b.getWidth ()*2))>>1,(bouter.getHeight ()-(b.getHeight ()*2))>>1);
	    	        	} else
	    	        	{
	    	        		m.setTranslate ((bouter.getWidth ()-b.getWidth ())>>1,(bouter.getHeight ()-b.getHeight ())>>1);
	    	        	}
	    	        	
	    	        	cc.drawBitmap (b,m,new Paint ());
	    				b.recycle ();
	    				
    				} catch (Exception e)
    				{
    					
    				}
    				
    				// The file is named by entry id under files/icons, the same path refeshList
    				// checks for web entries. mkdirs makes sure the folder exists before the first
    				// write.
    				new File (ctx.getFilesDir (),"icons").mkdirs ();
    	        	File fo=new File (ctx.getFilesDir (),"icons/"+reqID+".png");
    				try (FileOutputStream fos=new FileOutputStream (fo))
    				{
    					bouter.compress (Bitmap.CompressFormat.PNG,100,fos);
    				}
    				
    				view.post (new Runnable ()
    				{
    					public void run ()
    					{
    						refeshList ();
    					}
    				});
    				
    	        } catch (Exception e)
    	        {
    	        	e.printStackTrace ();
    	        }
    		}
    	}).start ();
    }
    
    private void widgetAdd ()
    {
    	try
    	{
    		// Host id is the current time modulo 10000000, so it ranges from 0 to 9999999. The
    		// same value later becomes the entry's preference key.
    		awhId=(int)(System.currentTimeMillis ()%10000000L);
	    	awh=new AppWidgetHost (ctx,awhId);
	    	int apwid=awh.allocateAppWidgetId ();
	    	
	        Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
	        pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, apwid);
	        // The picker receives the freshly allocated id. It returns that id in
	        // EXTRA_APPWIDGET_ID, which each later step reads from its result intent.
	        widgetAddEmptyData (pickIntent);
	        startActivityForResult(pickIntent, ACTION_PICK);
    	} catch (Exception e)
    	{
    		widgetError (e.getMessage ());
    	}
    }
    
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	// Widget pick is ok
        if (resultCode == Activity.RESULT_OK)
        {
            // Each OK result moves the add flow one step forward, or finishes an edit started from
            // a row.
            if (requestCode==ACTION_PICK)
            {
            	// Check if the configure option is available
            	widgetConfigure (data);
            }
            if (requestCode==ACTION_CONFIGURED)
            {
            	// Save if it's configured
            	widgetSave (data);
            }
            if (requestCode==ACTION_CONFIG_RENAME)
            {
            	widgetRename ();
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode != ACTION_CONFIG_RENAME)
        {
        	// On a cancelled add, the widget id allocated in widgetAdd is handed back so it does not
        	// stay allocated. A cancelled rename leaves the entry's widget as it was.
        	if (data!=null)
            {
            	// -1 means no id came back, so nothing is released.
            	int apwid=data.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            	if (apwid!=-1) awh.deleteAppWidgetId (apwid);
            }
        }
    }
    
    private void widgetConfigure (Intent data)
    {
    	try
    	{
	    	// The picker's result carries the allocated id. When the provider has no configuration
	    	// screen, that same intent is passed on, because it already holds the id widgetSave
	    	// needs.
	    	Bundle extras=data.getExtras ();
	        int apwid=extras.getInt (AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	        AppWidgetProviderInfo awpi=wm.getAppWidgetInfo (apwid);
	    	if (awpi.configure != null)
	        {
	            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	            intent.setComponent (awpi.configure);
	            intent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, apwid);
	            // The configuration screen's OK result arrives as ACTION_CONFIGURED and goes to
	            // widgetSave, and its intent must also carry the id.
	            startActivityForResult(intent, ACTION_CONFIGURED);
	        } else
	        {
	        	widgetSave (data);
	        }
    	} catch (Exception e)
    	{
    		widgetError (e.getMessage ());
    	}
    }
    
    private void widgetSave (Intent data)
    {
    	try
    	{
	        Bundle extras=data.getExtras ();
	        // The label offered in the name field comes from the provider info. Its length sets
	        // the cursor to the end.
	        int apwid = extras.getInt (AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
	        AppWidgetProviderInfo awpi=wm.getAppWidgetInfo (apwid);
	        
	        final SharedPreferences.Editor she=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).edit ();
	        
	        AlertDialog.Builder builder=new AlertDialog.Builder (getActivity ());
	        builder.setTitle (ctx.getString (R.string.main_myapps_name_app));
	        
	        final EditText name=new EditText (getActivity ());
	        name.setText (awpi.label);
	        name.setSingleLine ();
	        name.setImeOptions (EditorInfo.IME_ACTION_DONE);
	        name.setSelection (awpi.label.length ());
	        builder.setView (name);
	        
	        // The Save button and the keyboard's Done action write the same keys. _CONFIGURE
	        // records whether the provider had a configuration screen, and _DELETE starts false so
	        // refeshList lists the entry.
	        builder.setPositiveButton (ctx.getString (R.string.common_save), new DialogInterface.OnClickListener ()
	        {
		           public void onClick (DialogInterface di, int whichButton)
		           {
		        	   she.putInt ("MYID_"+awhId,awhId);
		        	   she.putBoolean ("MY_"+awhId+"_CONFIGURE",awpi.configure != null);
		        	   she.putInt ("MY_"+awhId+"_WID",apwid);
                       she.putInt ("MY_"+awhId+"_ICON",awpi.icon);
                       she.putString ("MY_"+awhId+"_LABEL",name.getText ().toString ());
                       she.putString ("MY_"+awhId+"_PACKAGE",awpi.provider.getPackageName ());
                       she.putString ("MY_"+awhId+"_CLASS",awpi.provider.getClassName ());
                       she.putBoolean ("MY_"+awhId+"_DELETE",false);
                       she.commit ();
                       
                       refeshList ();
		        	   
		        	   di.dismiss ();
		           }
	        });
	        builder.setNegativeButton (ctx.getString (R.string.common_cancel), new DialogInterface.OnClickListener ()
	        {
		           public void onClick (DialogInterface di, int whichButton)
		           {
		        	   di.dismiss ();
		        	   
		        	   // Cancelling the name dialog releases the widget id, since no entry will
		        	   // refer to it.
		        	   int apwid=data.getIntExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		            	if (apwid!=-1) awh.deleteAppWidgetId (apwid);
		           }
	        });
	        
	        
	        // The dialog is created before the Done listener is attached, because that listener
	        // dismisses it by reference.
	        final Dialog dd=builder.create ();
	        dd.show ();
	        
	        // Save when IME DONE is given
	        name.setOnEditorActionListener (new TextView.OnEditorActionListener ()
		    {
		        public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
		        {
		           she.putInt ("MYID_"+awhId,awhId);
	        	   she.putBoolean ("MY_"+awhId+"_CONFIGURE",awpi.configure != null);
	        	   she.putInt ("MY_"+awhId+"_WID",apwid);
                   she.putInt ("MY_"+awhId+"_ICON",awpi.icon);
                   she.putString ("MY_"+awhId+"_LABEL",name.getText ().toString ());
                   she.putString ("MY_"+awhId+"_PACKAGE",awpi.provider.getPackageName ());
                   she.putString ("MY_"+awhId+"_CLASS",awpi.provider.getClassName ());
                   she.putBoolean ("MY_"+awhId+"_DELETE",false);
                   she.commit ();
                   
                   refeshList ();
		        	   
	        	   dd.dismiss ();
		            return true;
		        }
		    });
    	} catch (Exception e)
    	{
    		widgetError (e.getMessage ());
    	}
    }
    
    public void widgetError (String s)
    {
    	AlertDialog.Builder builder=new AlertDialog.Builder (getActivity ());
        builder.setTitle (ctx.getString (R.string.common_error));
        // The exception text is appended after a space; a null message appears as the word null.
        builder.setMessage (ctx.getString (R.string.main_myapps_widget_error)+" "+s);
        builder.setPositiveButton (ctx.getString (R.string.common_close),new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface di, int which)
			{
				di.dismiss ();
			}
		});
        builder.show ();
    }
    
    /**
     * <p>
     * Add empty custom info and extras lists to the widget pick intent.
     * </p>
     */
    public void widgetAddEmptyData (Intent pickIntent)
    {
	    // These keys equal AppWidgetManager.EXTRA_CUSTOM_INFO and EXTRA_CUSTOM_EXTRAS, and passing
	    // both lists empty adds no extra choices to the picker.
	    String CUSTOM_INFO = "customInfo";
	    String CUSTOM_EXTRAS = "customExtras";
	    ArrayList customInfo = new ArrayList();
	    pickIntent.putParcelableArrayListExtra(CUSTOM_INFO, customInfo);
	    ArrayList customExtras = new ArrayList();
	    pickIntent.putParcelableArrayListExtra(CUSTOM_EXTRAS, customExtras);
    }
    
    public void widgetRename ()
    {
    	// Web entries, recognised by the quotient 1 described in onCreateView, can change both
    	// label and URL. Widget entries can change only their label.
    	if ((toRename/99900000)==1)
    	{
    		AlertDialog.Builder builder=new AlertDialog.Builder (ctx);
    		builder.setTitle (ctx.getString (R.string.main_myapps_rename_url_app));
    		 
    	    // Set up the input
    		View vg=inflater.inflate (R.layout.app32_urldlg, null);
    	    builder.setView (vg);
    	    
    	    final EditText eName=(EditText) vg.findViewById (R.id.app32_name);
    	    final EditText eURL=(EditText) vg.findViewById (R.id.app32_url);
    	    SharedPreferences sh=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS);
    	    eName.setText (sh.getString ("MY_"+toRename+"_LABEL",ctx.getString (R.string.common_noname)));
    	    eURL.setText (sh.getString ("MY_"+toRename+"_CLASS","http://"));
    	    eName.setSelection (eName.getText ().length ());
    	    eURL.setSelection (eURL.getText ().length ());
    	    
    	 
    	    // Set up the buttons
    	    builder.setNegativeButton (ctx.getString (R.string.common_cancel),new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface di, int which)
				{
						di.dismiss ();
				}
			});
    	    builder.setPositiveButton(ctx.getString (R.string.common_save),new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface di, int which)
				{
					di.dismiss ();
					
					String s=eURL.getText ().toString ();
		        	// Same scheme rule as when adding a web entry.
		        	if (!s.toLowerCase ().startsWith ("http://") && !s.toLowerCase ().startsWith ("https://")) s="http://"+s;
					
		        	SharedPreferences.Editor she=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).edit ();
        			she.putString ("MY_"+toRename+"_LABEL",eName.getText ().toString ());
                    she.putString ("MY_"+toRename+"_CLASS",s);
                    she.commit ();
                    refeshList ();
                    
                    // The address may have changed, so the icon is rebuilt under the same id,
                    // replacing the old file.
                    loadImage (toRename,s);
				}
			});
    	    builder.show ();
    	} else
    	{
    	    // The current label prefills the field, with the cursor placed after it.
    	    String name=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).getString ("MY_"+toRename+"_LABEL",ctx.getString (R.string.common_noname));
            
            AlertDialog.Builder builder=new AlertDialog.Builder (getActivity ());
            builder.setTitle (ctx.getString (R.string.main_myapps_rename_app));
            
            final EditText iname=new EditText (getActivity ());
            iname.setText (name);
            iname.setSingleLine ();
            iname.setImeOptions (EditorInfo.IME_ACTION_DONE);
            iname.setSelection (name.length ());
            builder.setView (iname);
            
            builder.setPositiveButton (ctx.getString (R.string.common_save), new DialogInterface.OnClickListener ()
            {
               public void onClick (DialogInterface di, int whichButton)
               {
            	   // Only _LABEL is rewritten. The widget binding, icon and provider fields stay
            	   // as they were.
            	   SharedPreferences.Editor she=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).edit ();
            	   she.putString ("MY_"+toRename+"_LABEL",iname.getText ().toString ());
                   she.commit ();
            	   
                   refeshList ();
            	   
            	   di.dismiss ();
               }
            });
            
            final Dialog dd=builder.create ();
            dd.show ();
            
            // Save when IME DONE is given
            iname.setOnEditorActionListener (new TextView.OnEditorActionListener ()
    	    {
    	        public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
    	        {
    	        	SharedPreferences.Editor she=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).edit ();
    	        	she.putString ("MY_"+toRename+"_LABEL",iname.getText ().toString ());
	                she.commit ();
	                refeshList ();
	        	   
	        	    dd.dismiss ();
    	            return true;
    	        }
    	    });
    	}
    }
    
    /**
     * Clears and rebuilds every row from FLOAT_MYAPPS on each call. It reads the FLOAT preferences
     * for the per-entry notification state that the settings dialog shows.
     */
    public void refeshList ()
    {
    	LinearLayout l=(LinearLayout) view.findViewById (R.id.myapps_list);
    	SharedPreferences sh=ctx.getSharedPreferences ("FLOAT",Context.MODE_MULTI_PROCESS);
    	final SharedPreferences sho=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS);
    	
    	l.removeAllViews ();
    	
    	Set<String> s=sho.getAll ().keySet ();
        Iterator<String> s_it=s.iterator ();
        String key;
        boolean hasEntries=false;
        
        HashMap<String,View> sortedviews=new HashMap<String,View> ();
        
        while (s_it.hasNext ())
        {
        	key=s_it.next ();
        	// Only MYID_ keys start an entry. The text after the five-character prefix is the id
        	// used to build all the entry's other keys.
        	if (key.startsWith ("MYID_"))
        	{
        		final String _awhId=key.substring (5);
        		// Deleted entries keep their keys and are only skipped here.
        		if (sho.getBoolean ("MY_"+_awhId+"_DELETE",false)==false)
        		{
	        		hasEntries=true;
	        		
        			final int _finAwhId=sho.getInt ("MYID_"+_awhId,0);
        			final int _finWidId=sho.getInt ("MY_"+_awhId+"_WID",-1);
        			final String _finName=sho.getString ("MY_"+_awhId+"_LABEL","Noname");
        			final int icon;
        			// Web entries use this app's own drawable id. Widget entries store the
        			// provider's icon resource, which getDrawable resolves in the package saved
        			// under _PACKAGE.
        			if ((_finAwhId/99900000)==1)
	        		{
        				icon=R.drawable.ico_custom;
	        		} else
	        		{
	        			icon=sho.getInt ("MY_"+_awhId+"_ICON",0);
	        		}
    				final String pck=sho.getString ("MY_"+_awhId+"_PACKAGE",ctx.getPackageName ());
    				final String clname=sho.getString ("MY_"+_awhId+"_CLASS","");
    				final String internal="widget_"+_awhId;
    				
    				final View v=inflater.inflate (R.layout.layout_myapp, null);
    				
	        	    final ImageView app_icon=((ImageView) v.findViewById (R.id.app_icon));
	        	    app_icon.setImageDrawable (ctx.getPackageManager ().getDrawable (pck, icon, null));
	        	    
	        	    if ((_finAwhId/99900000)==1)
	        	    {
	        	    	// For web entries, a composed icon written by loadImage replaces the
	        	    	// drawable when the file exists.
	        	    	File f=new File (ctx.getFilesDir (),"icons/"+_finAwhId+".png");
	                    if (f.exists ()) app_icon.setImageBitmap (BitmapFactory.decodeFile (f.getAbsolutePath ()));
	        	    }
        	    
        	    ((TextView) v.findViewById (R.id.app_name)).setText (sho.getString ("MY_"+_awhId+"_LABEL","not available"));
    				
    				v.setOnClickListener (new View.OnClickListener ()
            	    {
            	    	@Override
        				public void onClick (View v)
        				{
            				// A tap hands the stored id, widget id, name, package, class or URL
            				// and icon to FloatingService.runApp.
            				FloatingService.runApp (new Application (_finAwhId,_finWidId,_finName,pck,clname,icon));
        				}
        	    	});
        	    	
    				v.findViewById (R.id.toggle_edit).setOnClickListener (new View.OnClickListener ()
            	    {
            	    	@Override
        				public void onClick (View v)
        				{
            				// Stored in a field because widgetRename may run only later, from
            				// onActivityResult after a configuration screen returns.
            				toRename=_finAwhId;
            				if ((toRename/99900000)==1)
	    	        		{
            					widgetRename ();
	    	        		} else
	    	        		{
	    	        			// The provider is looked up again from the stored widget id. A
	    	        			// null result shows the error dialog and no rename happens.
	    	        			AppWidgetProviderInfo awpi=wm.getAppWidgetInfo (_finWidId);
	    						if (awpi==null)
	    						{
	    							widgetError ("Widget is null");
	    						} else if (awpi.configure != null)
		    					{
		    						Intent intent=new Intent (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		    					    intent.setComponent (awpi.configure);
		    					    intent.putExtra (AppWidgetManager.EXTRA_APPWIDGET_ID, _finWidId);
		    					    startActivityForResult (intent, ACTION_CONFIG_RENAME);
		    					} else
		    					{
		    						widgetRename ();
		    					}
	    	        		}
        				}
        	    	});
    				
    				v.findViewById (R.id.toggle_delete).setOnClickListener (new View.OnClickListener ()
            	    {
            	    	@Override
        				public void onClick (View v)
        				{
            				AlertDialog.Builder builder=new AlertDialog.Builder (ctx);
        			        builder.setTitle (ctx.getString (R.string.main_myapps_really_delete));
        			        builder.setMessage (ctx.getString (R.string.main_myapps_delete_text)+" '"+_finName+"'?");
        			        builder.setNegativeButton (ctx.getString (R.string.common_no),new DialogInterface.OnClickListener () {
        						public void onClick(DialogInterface di, int which)
        						{
       								di.dismiss ();
        						}
        					});
        			        builder.setPositiveButton (ctx.getString (R.string.common_yes),new DialogInterface.OnClickListener () {
        						public void onClick(DialogInterface di, int which)
        						{
        							di.dismiss ();
        							
        							try
        							{
        								// A host built with the entry's own id releases its widget
        								// id. Failures are ignored so that the preferences below
        								// are still updated.
        								awh=new AppWidgetHost (ctx,_finAwhId);
            	        				awh.deleteAppWidgetId (_finWidId);
            	        				awh=null;
        							} catch (Exception e)
        							{}
        		        			
        		        			// Disable floating windows and notification
        		        			String internal="widget_"+_awhId;
        		        			
        		        			// Both the notification flag and the floating-window flag are
        		        			// switched off. The service is then sent disable_float and
        		        			// disable_notify for this key, one call each.
        		        			SharedPreferences.Editor she=ctx.getSharedPreferences ("FLOAT",Context.MODE_MULTI_PROCESS).edit ();
        		        			she.putBoolean ("NOTIFY_"+internal,false);
        		        			she.putBoolean ("FLOATM_"+internal,false);
        		        			she.commit ();
        		        			final Intent i=new Intent (ctx,FloatingService.class);
        		        			i.putExtra ("APPID","disable_float");
        		        		    i.putExtra ("APPDATA",internal);
        		        			ctx.startService (i);
        		        			i.putExtra ("APPID","disable_notify");
        		        			ctx.startService (i);
        		        			
        		        			SharedPreferences.Editor shed=ctx.getSharedPreferences ("FLOAT_MYAPPS",Context.MODE_MULTI_PROCESS).edit ();
        		        			// Soft delete: the entry stays in storage and refeshList stops
        		        			// showing it.
        		        			shed.putBoolean ("MY_"+_awhId+"_DELETE",true);
        		        			shed.commit ();
        		        			
        		        			refeshList ();
        						}
        					});
        			        builder.show ();
        				}
        	    	});
    				
    				v.findViewById (R.id.toggle_settings).setOnClickListener (new View.OnClickListener ()
            	    {
            	    	@Override
        				public void onClick (View v)
        	    		{
        	    			AlertDialog.Builder builder=new AlertDialog.Builder (ctx);
        	        		builder.setTitle (_finName);
        	        		 
        	        	    View dlg=inflater.inflate (R.layout.layout_myapp_edit, null);
        	        	    builder.setView (dlg);
        	        	    builder.setPositiveButton (R.string.common_ok,new DialogInterface.OnClickListener () {
        	    				public void onClick(DialogInterface di, int which)
        	    				{
        	   						di.dismiss ();
        	    				}
        	    			});
        	        	    
        	        	    final Dialog d=builder.create ();
        	        		d.show ();
        	        		
        	        		((CheckBox) dlg.findViewById (R.id.checkb_main_innotify)).setChecked (sh.getBoolean ("NOTIFY_"+internal,false));
        	        		((CheckBox) dlg.findViewById (R.id.checkb_main_innotify)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
        					{
        						@Override
        						public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
        						{
        							if (isChecked)
        			        		{
        			        			final Intent i=new Intent (ctx,FloatingService.class);
        					    	    i.putExtra ("APPID","enable_notify");
        					    	    i.putExtra ("APPDATA",internal);
        					    	    ctx.startService (i);
        			        		} else
        			        		{
        			        			final Intent i=new Intent (ctx,FloatingService.class);
        					    	    i.putExtra ("APPID","disable_notify");
        					    	    i.putExtra ("APPDATA",internal);
        					    	    ctx.startService (i);
        			        		}
        						}
        					});
        	        		
        	        		dlg.findViewById (R.id.checkb_main_homeshortcut).setOnClickListener (new View.OnClickListener ()
        					{
        						public void onClick (View v)
        						{
        							// The shortcut opens QuickLaunchShortcut with the entry's
        							// widget_ key as APPID.
        							Intent intent=new Intent (Intent.ACTION_MAIN);
        							intent.setClassName (getActivity (),QuickLaunchShortcut.class.getName ());
        							intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        							intent.putExtra ("APPID",internal);
        							
        							Intent xintent=new Intent ();
        					        xintent.putExtra (Intent.EXTRA_SHORTCUT_INTENT, intent);
        					        xintent.putExtra (Intent.EXTRA_SHORTCUT_NAME, _finName);
        					        
        					        try
        					        {
        					        	// Web entries use this app's own icon. Widget entries use
        					        	// the provider's icon resource through a package context,
        					        	// and any failure there falls back to the app icon.
        					        	if ((_finAwhId/99900000)==1)
        		    	        		{
        					        		xintent.putExtra (Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext (getActivity ().getApplicationContext (),R.drawable.ai_main));
        		    	        		} else
        		    	        		{
        		    	        			Context appContext=getActivity ().createPackageContext (pck, Context.CONTEXT_IGNORE_SECURITY);
        						    		xintent.putExtra (Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext (appContext,icon));
        		    	        		}
        					        } catch (Exception e)
        					        {
        					        	e.printStackTrace ();
        					        	xintent.putExtra (Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext (getActivity ().getApplicationContext (),R.drawable.ai_main));
        					        }
        					        
        							// The launcher's install-shortcut broadcast carries the launch
        							// intent, name and icon resource.
        							xintent.setAction ("com.android.launcher.action.INSTALL_SHORTCUT");
        						    getActivity ().getApplicationContext ().sendBroadcast(xintent);
        						}
        					});
        	        		
        	        		dlg.findViewById (R.id.checkb_main_inflmenu).setOnClickListener (new View.OnClickListener ()
        					{
        						public void onClick (View v)
        						{
        							// The settings dialog is closed before the floating menu
        							// dialog opens.
        							d.dismiss ();
        		    				new FloatingMenuDialog (ctx).show ();
        						}
        					});
        	    		}
        	    	});
    				
		        	// The key is id, :::, lowercased name, then a space. The id keeps keys unique
		        	// in the HashMap, and the trailing space makes split return a second element
		        	// even for an empty name: "5::: " gives "5" and " ".
		        	sortedviews.put (_finAwhId+":::"+_finName.toLowerCase ()+" ",v);
	        	}
        	}
        }
        
        // Sort all "actions"
        SortedSet<String> sk=new TreeSet<String> (new Comparator<String> ()
        {
			@Override
			public int compare (String lhs, String rhs)
			{
				Log.e ("VIEW",lhs+" vs. "+rhs);
				String[] ls=lhs.split ("\\:\\:\\:");
				String[] rs=rhs.split ("\\:\\:\\:");
				// Only the name part is compared, so rows sort by name ignoring case. Equal names
				// return -1 instead of 0, so the TreeSet keeps both rows, with no fixed order
				// between them.
				if (ls[1].equals (rs[1])) return -1;
				
				return ls[1].compareTo (rs[1]);
			}
        });
        sk.addAll (sortedviews.keySet ());
        
        // Rows are added in sorted order, each filling the width.
        for (Object kl:sk)
        {
        	l.addView (sortedviews.get (kl),new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        
        // The divider is shown only when at least one undeleted entry was found.
        if (hasEntries) view.findViewById (R.id.myapps_div2).setVisibility (View.VISIBLE);
        else view.findViewById (R.id.myapps_div2).setVisibility (View.GONE);
    }
}
