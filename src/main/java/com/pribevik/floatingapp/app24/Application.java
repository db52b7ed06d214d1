/*
 * Edits a multi-page note in a floating window. The note is stored in the "FLOAT_NOTES"
 * SharedPreferences file under a key passed in as the window's data, or created on first save.
 * Pages live in the texts vector, and actualPage points at the one shown in fText. Every action
 * that leaves a page, shares or saves first calls storeActual, which copies the field's text and
 * selection and the name field back into the model. Saving serializes all pages into one string of
 * delimited fields, and getView parses that same layout when the window opens with a key.
 */
package com.pribevik.floatingapp.app24;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.L;
import com.pribevik.floatingapp.QuickLaunchShareText;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.texts.TextTools;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/** 
 * Poznamkovy blok
 */
public class Application extends AbstractApplication {

	@Override
	public String getInternal() {
		return "quicknote";
	}

	@Override
	public int getID() {
		return 24;
	}

	/**
	 * ctx is set only in getView, so the share, save and menu paths depend on getView having run
	 * first.
	 */
	private Context ctx=null;
	/**
	 * name is what getCurrentDescription returns. hint holds the title at open time and replaces
	 * an empty name field in storeActual.
	 */
	private String name=null;
	private String hint=null;
	/**
	 * note is the SharedPreferences key. It stays null until a stored note is opened or the first
	 * save creates one.
	 */
	private String note=null;	
	private EditText fName=null;	
	private EditText fText=null;
	private TextView fPager=null;
	private Button bSave=null;
	private Button bPageRemove=null;
	private Button bPageAdd=null;
	private Button bPageNext=null;
	private Button bPagePrev=null;
	
	private class TextContent {
		private String text=null;
		private int selectionStart=0;
		private int selectionEnd=0;
		
		public TextContent() {
			text="";
		}
		
		public TextContent(String text,int selectionStart,int selectionEnd) {
			this.text=text;
			this.selectionStart=selectionStart;
			this.selectionEnd=selectionEnd;
		}
		
		public void setText(Editable text) {
			this.text=text.toString();
		}
		
		public String getText() {
			return text;
		}
		
		public void setSelection(int start,int end) {
			this.selectionStart=start;
			this.selectionEnd=end;
		}
		
		/**
		 * Clamps to 0 through length, the position after the last character. For example, with
		 * text "abc" a stored 5 becomes 3.
		 */
		public int getSelectionStart() {
			if (selectionStart>text.length()) selectionStart=text.length();
			if (selectionStart<0) selectionStart=0;
			return selectionStart;
		}
		
		public int getSelectionEnd() {
			if (selectionEnd>text.length()) selectionEnd=text.length();
			if (selectionEnd<0) selectionEnd=0;
			return selectionEnd;
		}
	}	
	
	/**
	 * Holds at least one page once getView has run, and the remove listener refuses to drop the
	 * last one.
	 */
	private Vector<TextContent> texts=new Vector<Application.TextContent>();
	private int actualPage=0;
	
	private android.view.View.OnClickListener lPageAdd=new android.view.View.OnClickListener() {		
		@Override
		public void onClick(View v) {						
			storeActual();
			// The new page goes at the end, not after the current one. With 3 pages and the second
			// shown, actualPage becomes 3 and the pager reads "4 / 4".
			actualPage=texts.size();
			texts.add(new TextContent());			
			TextContent txt=texts.get(actualPage);
			fText.setText(txt.getText());
			fText.setSelection(txt.getSelectionStart(), txt.getSelectionEnd());			
			setPager();
		}
	};
	
	private android.view.View.OnClickListener lPagePrev=new android.view.View.OnClickListener() {		
		@Override
		public void onClick(View v) {						
			storeActual();
			// Clamped at the first page, so pressing back on page 0 only stores and reloads it.
			if (actualPage>0) actualPage--;
			TextContent txt=texts.get(actualPage);
			fText.setText(txt.getText());
			fText.setSelection(txt.getSelectionStart(), txt.getSelectionEnd());
			setPager();
		}
	};
	
	
	private android.view.View.OnClickListener lPageNext=new android.view.View.OnClickListener() {		
		@Override
		public void onClick(View v) {						
			storeActual();
			if (actualPage<texts.size()-1) actualPage++;
			TextContent txt=texts.get(actualPage);
			fText.setText(txt.getText());
			fText.setSelection(txt.getSelectionStart(), txt.getSelectionEnd());
			setPager();
		}
	};
	
	private android.view.View.OnClickListener lPageRemove=new android.view.View.OnClickListener() {		
		@Override
		public void onClick(View v) {						
			if (texts.size()==1) return;
			// No storeActual is needed because the current page is discarded. The loop then steps
			// back onto the new last page when the removed one was last: removing index 2 of 3
			// leaves actualPage at 1.
			texts.remove(actualPage);
			while (actualPage>texts.size()-1) actualPage--;
			TextContent txt=texts.get(actualPage);
			fText.setText(txt.getText());
			fText.setSelection(txt.getSelectionStart(), txt.getSelectionEnd());
			setPager();
		}
	};
	
	private android.view.View.OnClickListener lSave=new android.view.View.OnClickListener() {		
		@Override
		public void onClick(View v) {						
			storeActual();
			try {
				// Any exception from saving is dropped here.
				compressAndSave();
			} catch (Exception ex) {
			}			
		}
	};
		
	@Override
	public String getName(Context c) {
		return c.getString(R.string.app_addnote);
	}

	@Override
	public void destroy() {		
	}
	
	@Override
	public int getIcon() {		
		return R.drawable.ico_note;
	}
	
	@Override
	public String getCurrentDescription() {		
		return name;
	}
	
	@Override
	public WindowMenu getContextMenu(Context c) {
		WindowMenu wm=new WindowMenu(c,this);
		
		//typ 5: sdileni textu, typ 6: otevreni seznamu poznamek
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_SHARE,c.getString(R.string.app_notes_share_page)).setTag(0));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_SHARE,c.getString(R.string.app_notes_share_all)).setTag(1));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.app_notes_show_notes)).setTag(0));
		
		wm.addWindowSet();
		
		return wm;		
	}
	
	@Override
	public void processContextMenu(WindowMenuAction action) {
		if (action.getType()==WindowMenuAction.WMA_SHARE) {
			// The field is stored first so the shared text includes unsaved edits. Tag 0 shares
			// the current page, and tag 1 shares every page through getCompleteText.
			storeActual();
			Intent i=new Intent(ctx,QuickLaunchShareText.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (action.getTag()==0) {
				i.putExtra("text",texts.get(actualPage).getText());
			}
			if (action.getTag()==1) {
				i.putExtra("text",getCompleteText());				
			}
			ctx.startActivity(i);
			getWindow().windowMinimize();
		}
		if (action.getType()==WindowMenuAction.WMA_GO) {
			if (action.getTag()==0) {
				Intent i=new Intent(ctx,FloatingService.class);
				i.putExtra("APPID","notes");
				ctx.startService(i);
			}
		}
	}

	/**
	 * For each page this writes a name line and a blank line, then a line with a space, the page
	 * number and the page label. The trimmed page text follows, then two blank lines. The final
	 * trim removes the whitespace around the whole result.
	 */
	private String getCompleteText() {
		StringBuffer sb=new StringBuffer();
		int page=1;
		for (TextContent txt:texts) {
			sb.append(ctx.getString(R.string.app_notes_share_name_intext)+": "+name);
			sb.append("\n");
			sb.append("\n");
			sb.append(" ");
			sb.append(String.valueOf(page));			
			sb.append(ctx.getString(R.string.app_notes_share_page_intext)+": ");
			sb.append("\n");
			sb.append(txt.getText().trim());
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");
			page++;
		}

		return sb.toString().trim();
	}
	
	private String two(int i) {
		String s=String.valueOf(i);
		// Zero-pads single digits: 7 becomes "07", and 12 stays "12".
		if (s.length()==1) s="0"+s;
		return s;
	}
	
	private String getDate() {
		Calendar c=Calendar.getInstance();
		String year=String.valueOf(c.get(Calendar.YEAR)).substring(2);
		
		// Produces MM/DD/YY, HH:MM on a 24-hour clock. Calendar.MONTH is zero-based, hence the +1,
		// and the year keeps only the digits after its first two.
		return two(c.get(Calendar.MONTH)+1)+"/"+two(c.get(Calendar.DAY_OF_MONTH))+"/"+year+", "+two(c.get(Calendar.HOUR_OF_DAY))+":"+two(c.get(Calendar.MINUTE));
	}
	
	/**
	 * Nastavi text v pageru
	 */
	private void setPager() {
		fPager.setText((actualPage+1)+" / "+texts.size());		
	}
	
	@Override
	public View getView(Context ctx) {
		this.ctx=ctx;
		name=ctx.getString(R.string.app_notes_new_note);
		// A blank page is added first so texts is never empty for a new note. It is removed once
		// stored pages start loading.
		texts.add(new TextContent());
		if (getWindowSettings().data!=null) {
			note=getWindowSettings().data;
			SharedPreferences prefs=ctx.getSharedPreferences("FLOAT_NOTES", Context.MODE_PRIVATE);
			String data=prefs.getString(note, null);
			
			if (data!=null) {
				try {
					
					// Fields come in save order: 0 is the name, 1 the save time (not read here), 2
					// the current page and 3 the page count, then three per page. Page a uses
					// index 4+3a for the selection start, 5+3a for the end and 6+3a for the text,
					// so the second page sits at 7, 8 and 9.
					String[] contents=data.split("\\~\\~\\~\\~");
					L.p(data);
					name=decode(contents[0]);
				
					actualPage=Integer.parseInt(contents[2]);
					int pages=Integer.parseInt(contents[3]);
					texts.removeAllElements();					
					L.p(actualPage+" // "+pages);
					for (int a=0;a<pages;a++) {
						int start=Integer.parseInt(contents[3+1+a*3]);
						int end=Integer.parseInt(contents[3+2+a*3]);
						String pageText="";
						// A page whose text cannot be decoded is still kept, as empty text with
						// its stored selection.
						try {
							pageText=decode(contents[3+3+a*3]);
						} catch (Exception e) {
						}
						texts.add(new TextContent(pageText,start,end));
						L.p(pageText);
					}					
				} catch (Exception ex) {
					ex.printStackTrace();
				}			
			}
		}		
		// hint keeps the opening title, either the stored one or the default new-note label.
		hint=name;
		
		LayoutInflater inf=(LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view=inf.inflate(R.layout.app24_layout, null);
		fName=(EditText)view.findViewById(R.id.app24_name);
		fText=(EditText)view.findViewById(R.id.app24_text);
		fText.requestFocus();
		fPager=(TextView)view.findViewById(R.id.app24_pager);
		
		bPageRemove=(Button)view.findViewById(R.id.app24_page_remove);
		bPageAdd=(Button)view.findViewById(R.id.app24_page_add);
		bPageNext=(Button)view.findViewById(R.id.app24_page_next);
		bPagePrev=(Button)view.findViewById(R.id.app24_page_prev);
		bSave=(Button)view.findViewById(R.id.app24_save);
				
		fName.setHint(name);
		setPager();
				
		bPageAdd.setOnClickListener(lPageAdd);
		bPageNext.setOnClickListener(lPageNext);
		bPagePrev.setOnClickListener(lPagePrev);
		bPageRemove.setOnClickListener(lPageRemove);
		bSave.setOnClickListener(lSave);
		
		// The fields are filled only for a stored note. A new note starts with the default title
		// shown as the name field's hint.
		if (getWindowSettings().data!=null) {
			fName.setText(name);
			TextContent txt=texts.get(actualPage);
			fText.setText(txt.getText());
			try {
				// The TextContent getters already clamp the offsets to the text length, and any
				// remaining error is ignored.
				fText.setSelection(txt.getSelectionStart(), txt.getSelectionEnd());
			} catch (Exception e) {}
		}
		
		//Prida podporu kopirovani a vkladani do aplikace
		TextTools.addCopyPaste(fText, this, ctx);
		TextTools.addCopyPaste(fName, this, ctx);
		
		return view;
	}
	
	/**
	 * Ulozi aktualni zmeny do vektoru
	 */
	private void storeActual() {
		TextContent txt=texts.get(actualPage);
		txt.setText(fText.getText());
		txt.setSelection(fText.getSelectionStart(), fText.getSelectionEnd());

		String n=fName.getText().toString();
		// An empty name field falls back to hint, so clearing the field restores the opening title
		// instead of storing a blank one.
		if (n==null || n.length()==0) n=hint;
		name=n;
		Window.refreshActives();
	}

	/**
	 * Base64 output uses only letters, digits, "+", "/", "=" and line breaks, and the numeric
	 * fields are plain digits, so this delimiter never occurs inside a field.
	 */
	private static final String DELIMITER="~~~~";
	
	/**
	 * Ulozi poznamku a zmenene texty, zakoduje je base64
	 * @throws UnsupportedEncodingException 
	 */
	private void compressAndSave() throws UnsupportedEncodingException {
		StringBuffer sb=new StringBuffer();
		sb.append(encode(name));
		sb.append(DELIMITER);
		sb.append(encode(getDate()));
		sb.append(DELIMITER);
		sb.append(String.valueOf(actualPage));
		sb.append(DELIMITER);
		sb.append(String.valueOf(texts.size()));		
		for (TextContent txt:texts) {
		    sb.append(DELIMITER);
			sb.append(String.valueOf(txt.getSelectionStart()));
			sb.append(DELIMITER);
			sb.append(String.valueOf(txt.getSelectionEnd()));
			sb.append(DELIMITER);
			sb.append(encode(txt.getText()));	
		}
		
		// The key is created once from the current time and reused by later saves of this window,
		// so saving again overwrites rather than duplicates.
		if (note==null) note="N_"+System.currentTimeMillis();
		SharedPreferences prefs=ctx.getSharedPreferences("FLOAT_NOTES", Context.MODE_PRIVATE);
		prefs.edit().putString(note, sb.toString()).commit();
		
		WindowManager windowManager = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);		
		final DisplayMetrics metrics = new DisplayMetrics();				
		windowManager.getDefaultDisplay().getMetrics(metrics);
		
		bSave.setBackgroundResource(R.drawable.button_common_pressed);		
		bSave.setText(ctx.getString(R.string.common_saved));		
		bSave.setClickable(false);
		bSave.setFocusable(false);
		// Padding of 9, 5, 9 and 7 dp is reapplied, scaled by density, because swapping the
		// background resource can replace the view's padding.
		bSave.setPadding((int)(metrics.density*9), (int)(metrics.density*5), (int)(metrics.density*9), (int)(metrics.density*7));
		
		final Timer t=new Timer();
		// After 1000 ms the button gets its normal look back and becomes clickable again; until
		// then it cannot start another save.
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs off the UI thread, so the reset is posted to the button; the
				// timer's thread ends with this one run.
				t.cancel();
				bSave.post(new Runnable() {
					@Override
					public void run() {
						bSave.setBackgroundResource(R.drawable.button_green_selector);						
						bSave.setText(ctx.getString(R.string.common_save));
						bSave.setClickable(true);
						bSave.setFocusable(true);
						bSave.setPadding((int)(metrics.density*9), (int)(metrics.density*5), (int)(metrics.density*9), (int)(metrics.density*7));
					}
				});				
			}
		}, 1000);
		
		// Every open "notes" window is refreshed after the write; the cast to that application's
		// class is what gives access to refreshNotes.
		for (Window w:Window.windows) {
			if (w.ws.aplication.getInternal().equals("notes")) {
				((com.pribevik.floatingapp.app25.Application)w.ws.aplication).refreshNotes();
			}
		}
	}
	
	
	public static String encode(String str) throws UnsupportedEncodingException {
		// trim drops the trailing line break Base64.DEFAULT adds; longer values still keep the
		// inner line breaks it inserts every 76 characters.
		return new String(Base64.encode(str.getBytes("UTF-8"), Base64.DEFAULT)).trim();
	}
	
	public static String decode(String str) throws UnsupportedEncodingException {
		return new String(Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT)).trim();
	}
	
	@Override
	public CustomSettings getSettings() {		
		return new CustomSettings(250, 250, true);
	}
}
