/*
 * Builds the catalogue of floating apps that the rest of the program lists, launches and looks up.
 * getApplications is the source: it picks one of two fixed lists by fullVersion, can append
 * FakeApplication placeholders and can append widget entries rebuilt from the "FLOAT_MYAPPS"
 * preferences. getFloatApplications and getNotifyApplications filter that list by per-app booleans
 * in the "FLOAT" preferences, keyed by getInternal(). getApplicationByID resolves an id string to
 * an instance, and getIconByInternal maps an id to a drawable.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.pribevik.floatingapp.filechooser.FAUploadChooser;

import java.util.Map;
import java.util.Vector;

public class RegisterApplications
{
	/**
	 * Read on every getApplications call to choose the branch; since it is a mutable static, a
	 * change takes effect on the next call.
	 */
	public static boolean fullVersion = true;
	/**
	 * Equals the number of entries the fullVersion branch of getApplications adds (31).
	 */
	public static final int totalApplicationsCount = 31;
	
	/**
	 * Returns a freshly built vector on each call, so callers may change it freely. addHelper only
	 * matters when fullVersion is false, and addMyApps appends the user's widget entries after the
	 * built-in ones.
	 */
	public static Vector<AbstractApplication> getApplications(Context context, boolean addHelper, boolean addMyApps)
	{
		Vector<AbstractApplication> apps;
		Vector<AbstractApplication> apps2;
		
		if (!fullVersion)
		{
			// Absent keys read as false, so on a fresh install only the unconditional entries are
			// added.
			SharedPreferences pm = context.getSharedPreferences("FLOAT_EXTRA", Context.MODE_PRIVATE);
			boolean paidByTwitter = pm.getBoolean("PAID_BY_TWITTER", false);
			boolean paidByFacebook = pm.getBoolean("PAID_BY_FACEBOOK", false);
			
			apps = new Vector<AbstractApplication>();
			apps.add(new com.pribevik.floatingapp.app1.Application());
			apps.add(new com.pribevik.floatingapp.app21.Application());
			apps.add(new com.pribevik.floatingapp.app28.Application());
			apps.add(new com.pribevik.floatingapp.app27.Application());
			apps.add(new com.pribevik.floatingapp.app2.Application());
			if (paidByTwitter) apps.add(new com.pribevik.floatingapp.app4.Application());
			apps.add(new com.pribevik.floatingapp.app3.Application());
			apps.add(new com.pribevik.floatingapp.app12.Application());
			apps.add(new com.pribevik.floatingapp.app10.Application());
			if (paidByTwitter) apps.add(new com.pribevik.floatingapp.app11.Application());
			if (paidByTwitter) apps.add(new com.pribevik.floatingapp.app16.Application());
			apps.add(new com.pribevik.floatingapp.app31_stats.Application());
			apps.add(new com.pribevik.floatingapp.app9.Application());
			if (paidByFacebook) apps.add(new com.pribevik.floatingapp.app18.Application());
			
			if (addHelper)
			{
				// Placeholders for the apps that are locked in the free version
				apps.add(new FakeApplication(context.getString(R.string.app_addcontact), R.drawable.ico_addcontact, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_addnote), R.drawable.ico_note, 0));
				// The three placeholders guarded by !paidByTwitter pass 1 as third argument and
				// the one guarded by !paidByFacebook passes 2; all other placeholders pass 0.
				if (!paidByTwitter) apps.add(new FakeApplication(context.getString(R.string.app_calculator), R.drawable.ico_calc, 1));
				apps.add(new FakeApplication(context.getString(R.string.app_contactlist), R.drawable.ico_findcontact, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_countdown), R.drawable.ico_countdown, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_facebook), R.drawable.ico_facebook, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_filebrowser), R.drawable.ico_filemgr, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_googleplus), R.drawable.ico_googleplus, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_imageviewer), R.drawable.ico_image, 0));
				
				apps.add(new FakeApplication(context.getString(R.string.app_musicplayer), R.drawable.ico_music, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_notes), R.drawable.ico_notes, 0));
				
				apps.add(new FakeApplication(context.getString(R.string.app_pdfviewer), R.drawable.file_pdf, 0));
				if (!paidByTwitter) apps.add(new FakeApplication(context.getString(R.string.app_google), R.drawable.ico_google, 1));
				if (!paidByTwitter) apps.add(new FakeApplication(context.getString(R.string.app_wikipedia), R.drawable.ico_wikipedia, 1));
				
				apps.add(new FakeApplication(context.getString(R.string.app_systeminfo), R.drawable.ico_system, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_taskkiller), R.drawable.ico_task, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_translate), R.drawable.ico_translate, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_twitter), R.drawable.ico_twitter, 0));
				if (!paidByFacebook) apps.add(new FakeApplication(context.getString(R.string.app_videoplayer), R.drawable.ico_video, 2));
				
				apps.add(new FakeApplication(context.getString(R.string.app_vimeo), R.drawable.ico_vimeo, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_wifimanager), R.drawable.ico_wifiman, 0));
				apps.add(new FakeApplication(context.getString(R.string.app_youtube), R.drawable.ico_youtube, 0));
			}
		}
		else
		{
			apps = new Vector<AbstractApplication>();
			apps.add(new com.pribevik.floatingapp.app1.Application());
			apps.add(new com.pribevik.floatingapp.app21.Application());
			apps.add(new com.pribevik.floatingapp.app28.Application());
			apps.add(new com.pribevik.floatingapp.app26.Application());
			apps.add(new com.pribevik.floatingapp.app24.Application());
			apps.add(new com.pribevik.floatingapp.app27.Application());
			apps.add(new com.pribevik.floatingapp.app2.Application());
			apps.add(new com.pribevik.floatingapp.app4.Application());
			apps.add(new com.pribevik.floatingapp.app5.Application());
			apps.add(new com.pribevik.floatingapp.app8.Application());
			apps.add(new com.pribevik.floatingapp.app3.Application());
			apps.add(new com.pribevik.floatingapp.app14.Application());
			apps.add(new com.pribevik.floatingapp.app20.Application());
			apps.add(new com.pribevik.floatingapp.app12.Application());
			apps.add(new com.pribevik.floatingapp.app22.Application());
			apps.add(new com.pribevik.floatingapp.app19.Application());
			apps.add(new com.pribevik.floatingapp.app10.Application());
			apps.add(new com.pribevik.floatingapp.app33_music.Application());
			apps.add(new com.pribevik.floatingapp.app25.Application());
			apps.add(new com.pribevik.floatingapp.app30_pdf.Application());
			apps.add(new com.pribevik.floatingapp.app11.Application());
			apps.add(new com.pribevik.floatingapp.app16.Application());
			apps.add(new com.pribevik.floatingapp.app9.Application());
			apps.add(new com.pribevik.floatingapp.app31_stats.Application());
			apps.add(new com.pribevik.floatingapp.app13.Application());
			apps.add(new com.pribevik.floatingapp.app17.Application());
			apps.add(new com.pribevik.floatingapp.app15.Application());
			apps.add(new com.pribevik.floatingapp.app18.Application());
			apps.add(new com.pribevik.floatingapp.app35_vimeo.Application());
			apps.add(new com.pribevik.floatingapp.app0.Application());
			apps.add(new com.pribevik.floatingapp.app34_youtube.Application());
		}
		
		if (addMyApps)
		{
			// The widget entries are appended to a copy that starts with the built-in entries, so
			// the built-ins always come first.
			apps2 = new Vector<AbstractApplication>(apps);
			SharedPreferences pm = context.getSharedPreferences("FLOAT_MYAPPS", Context.MODE_MULTI_PROCESS);
			Map<String, ?> allShares = pm.getAll();
			// Only keys starting with "MYID_" name an entry; the other keys of an entry are
			// derived from the suffix, and the appended entries come in the map's iteration order.
			for (String key : allShares.keySet())
			{
				if (key.startsWith("MYID_"))
				{
					// "MYID_" is 5 characters, so "MYID_abc" yields key "abc" and the reads below
					// use "MY_abc_WID", "MY_abc_LABEL" and so on.
					key = key.substring(5);
					// Entries whose "MY_<key>_DELETE" flag is true are skipped, while entries
					// without the flag are kept.
					if (pm.getBoolean("MY_"+key+"_DELETE", false) == false)
					{
						// Missing values fall back to id 0, widget id -1, the generic no-name
						// label, icon 0, this app's own package and an empty class name.
						int id = pm.getInt("MYID_"+key, 0);
						int wid = pm.getInt("MY_"+key+"_WID", -1);
						String label = pm.getString("MY_"+key+"_LABEL", context.getString(R.string.common_noname));
						int icon = pm.getInt("MY_"+key+"_ICON", 0);
						String pkg = pm.getString("MY_"+key+"_PACKAGE", context.getPackageName());
						String cls = pm.getString("MY_"+key+"_CLASS", "");
						com.pribevik.floatingapp.app32_widget.Application app = new com.pribevik.floatingapp.app32_widget.Application(id, wid, label, pkg, cls, icon); 
						apps2.add(app);
					}
				}
			}
		}
		else
		{
			apps2 = apps;
		}
		
		return apps2;
	}
	
	/**
	 * Includes widget entries but no placeholders, and keeps only apps whose "FLOATM_<internal>"
	 * flag is true.
	 */
	public static Vector<AbstractApplication> getFloatApplications(Context context)
	{
		Vector<AbstractApplication> apps = new Vector<AbstractApplication>();
		SharedPreferences pm = context.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		// Writes back the current value of three flags, or true when absent, so allapps, browser
		// and calculator start enabled and their keys exist after the first call; commit writes
		// synchronously before the filtering below.
		pm.edit().putBoolean("FLOATM_allapps", pm.getBoolean("FLOATM_allapps", true)).
			putBoolean("FLOATM_browser", pm.getBoolean("FLOATM_browser", true)).
			putBoolean("FLOATM_calculator", pm.getBoolean("FLOATM_calculator", true)).commit();
		// Any other app defaults to false here, so it is only included after its flag has been set
		// to true.
		for (AbstractApplication aa : getApplications(context, false, true))
		{
			if (pm.getBoolean("FLOATM_"+aa.getInternal(), false))
			{
				apps.add(aa);
			}
		}
		return apps;
	}
	
	/**
	 * Same filtering as getFloatApplications but over "NOTIFY_" keys, with no defaults seeded, so
	 * every app starts excluded.
	 */
	public static Vector<AbstractApplication> getNotifyApplications(Context context)
	{
		Vector<AbstractApplication> apps = new Vector<AbstractApplication>();
		SharedPreferences pm = context.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		for (AbstractApplication aa : getApplications(context, false, true))
		{
			if (pm.getBoolean("NOTIFY_"+aa.getInternal(), false))
			{
				apps.add(aa);
			}
		}
		return apps;
	}
	
	public static AbstractApplication getApplicationByID(Context context, String id)
	{
		// "widget_" is 7 characters, so "widget_abc" reads "MYID_abc". A stored id of 0 counts as
		// not found and falls through to the checks below.
		if (id.startsWith("widget_"))
		{
			SharedPreferences pm = context.getSharedPreferences("FLOAT_MYAPPS", Context.MODE_MULTI_PROCESS);
			String key = id.substring(7);
			int ID = pm.getInt("MYID_"+key, 0);
			if (ID != 0)
			{
				int wid = pm.getInt("MY_"+key+"_WID", -1);
				String label = pm.getString("MY_"+key+"_LABEL", context.getString(R.string.common_noname));
				int icon = pm.getInt("MY_"+key+"_ICON", 0);
				String pkg = pm.getString("MY_"+key+"_PACKAGE", context.getPackageName());
				String cls = pm.getString("MY_"+key+"_CLASS", "");
				return new com.pribevik.floatingapp.app32_widget.Application(ID, wid, label, pkg, cls, icon);
			}
		}
		
		final AbstractApplication aa;
		// These ids resolve to classes that neither list in getApplications contains, so the loop
		// below could not find them; each call returns a new instance.
		if (id.equals("browser_wikipedia")) aa = new com.pribevik.floatingapp.app16a.Application();
		else if (id.equals("video_player")) aa = new com.pribevik.floatingapp.app18a.Application();
		else if (id.equals("image_viewer")) aa = new com.pribevik.floatingapp.app19a.Application();
		else if (id.equals("pdfviewer")) aa = new com.pribevik.floatingapp.app30a_pdf.Application();
		else if (id.equals("allapps2")) aa = new com.pribevik.floatingapp.app29.Application();
		else if (id.equals("upload_file")) aa = new FAUploadChooser();
		else
		{
			// Fallback builds the whole current list (no placeholders, no widgets) and returns the
			// first entry whose internal id matches exactly. The result depends on fullVersion,
			// and null means no match.
			for (AbstractApplication aa2 : getApplications(context, false, false))
			{
				if (aa2.getInternal().equals(id))
				{
					return aa2;
				}
			}
			return null;
		}
		
		return aa;
	}
	
	/**
	 * Exact, case-sensitive match on the internal id. Any unknown id, and "linkedin" explicitly,
	 * gets dico_none, and "allapps" and "allapps2" share one icon.
	 */
	public static int getIconByInternal(String id)
	{
		final int icon;
		
		if (id.equals("stopwatch")) icon = R.drawable.dico_stopwatch;
		else if (id.equals("countdown")) icon = R.drawable.dico_countdown;
		else if (id.equals("findcontact")) icon = R.drawable.dico_contacts;
		else if (id.equals("calculator")) icon = R.drawable.dico_calculator;
		else if (id.equals("music_player")) icon = R.drawable.dico_musicplayer;
		else if (id.equals("sysinfo")) icon = R.drawable.dico_sysinfo;
		else if (id.equals("pdf_selector")) icon = R.drawable.dico_pdfviewer;
		else if (id.equals("dialer")) icon = R.drawable.dico_dialer;
		else if (id.equals("allapps2")) icon = R.drawable.dico_allapps;
		else if (id.equals("addbookmark")) icon = R.drawable.dico_addbookmark;
		else if (id.equals("browser")) icon = R.drawable.dico_browser;
		else if (id.equals("bookmarks")) icon = R.drawable.dico_bookmarks;
		else if (id.equals("addcontact")) icon = R.drawable.dico_addcontext;
		else if (id.equals("notes")) icon = R.drawable.dico_notes;
		else if (id.equals("quicknote")) icon = R.drawable.dico_addnote;
		else if (id.equals("linkedin")) icon = R.drawable.dico_none;
		else if (id.equals("googleplus")) icon = R.drawable.dico_googleplus;
		else if (id.equals("actives")) icon = R.drawable.dico_actives;
		else if (id.equals("file_browser")) icon = R.drawable.dico_filemgr;
		else if (id.equals("image_selector")) icon = R.drawable.dico_imageviewer;
		else if (id.equals("video_selector")) icon = R.drawable.dico_videoplayer;
		else if (id.equals("translate")) icon = R.drawable.dico_translate;
		else if (id.equals("wikipedia")) icon = R.drawable.dico_wikipedia;
		else if (id.equals("twitter")) icon = R.drawable.dico_twitter;
		else if (id.equals("facebook")) icon = R.drawable.dico_facebook;
		else if (id.equals("taskkiller")) icon = R.drawable.dico_taskkiller;
		else if (id.equals("flashlight")) icon = R.drawable.dico_flashlight;
		else if (id.equals("google")) icon = R.drawable.dico_google;
		else if (id.equals("launcher")) icon = R.drawable.dico_launcher;
		else if (id.equals("allapps")) icon = R.drawable.dico_allapps;
		else if (id.equals("wifiman")) icon = R.drawable.dico_wifiman;
		else if (id.equals("youtube")) icon = R.drawable.dico_youtube;
		else if (id.equals("vimeo")) icon = R.drawable.dico_vimeo;
		else icon = R.drawable.dico_none;
		
		return icon;
	}
}
