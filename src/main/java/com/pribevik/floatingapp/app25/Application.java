/*
 * Lists saved quick notes in a filterable floating window and lets the user open, add or delete
 * them. Notes live in the "FLOAT_NOTES" shared preferences, one entry per note keyed by its id;
 * getNotes turns each entry into a NoteHeader, and NotesAdapter shows them in descending id order
 * while keeping an unsorted full copy for the text filter. getView must run before any other
 * member that uses ctx or list, since it is where both are set. Opening or adding a note hands off
 * to FloatingService with the "quicknote" app id and closes this window, while deleting rewrites
 * the preferences and rebuilds the adapter.
 */
package com.pribevik.floatingapp.app25;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.L;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 
 * 
 * QUICK NOTE APP
 * 
 */
public class Application extends AbstractApplication {

    private ListView    list = null;
    /**
     * Set by getView; getNotes, the context menu and every click handler depend on it.
     */
    private Context     ctx = null;
    /**
     * Root of the inflated layout; the delete handler finds the confirmation container inside it.
     */
    private View        v = null;
    private EditText    filter = null;
    
    @Override
    public String getName(Context ctx) {
    	return ctx.getString(R.string.app_notes);
    }
    
    
    
    @Override
    public void destroy() {
    }
    
    @Override
    public int getIcon() {
    	return R.drawable.ico_notes;
    }

    @Override
    public WindowMenu getContextMenu(Context ctx) {
    	WindowMenu m = new WindowMenu(ctx, this);
    	m.add(new WindowMenuAction(WindowMenuAction.WMA_ADD, ctx.getString(R.string.app_addnote)));
    	m.addWindowSet();
    	return m;
    }
    
    @Override
    public void processContextMenu(WindowMenuAction action) {
		// WMA_ADD is the action added in getContextMenu. The intent carries no APPDATA, unlike a
		// row click, which passes the note's key.
		if (action.getType() == WindowMenuAction.WMA_ADD) {
			Intent intent = new Intent(ctx, FloatingService.class);
			intent.putExtra("APPID", "quicknote");
			ctx.startService(intent);
			closeWindow();
		}
    }
    
    @Override
    public View getView(Context ctx) {
    	this.ctx = ctx;
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.app28_bookmarks, null);
        list = (ListView)v.findViewById(R.id.app28_list);
        filter = (EditText)v.findViewById(R.id.app28_filter);
        list.setDivider(null);
        list.setBackgroundColor(ctx.getResources().getColor(R.color.window_content));
        // A malformed stored note makes the adapter constructor throw; the error is only printed
        // and the list is left without this adapter, which the filter then leaves alone.
        try {
        	NotesAdapter ad = new NotesAdapter(ctx);
        	list.setAdapter(ad);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    
        filter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {
				// Each edit re-filters whatever adapter is current against that adapter's full
				// note list.
				if (list.getAdapter() != null) ((NotesAdapter)list.getAdapter()).getFilter().filter(arg0);
			}
        });
        
        return v;
    }

    /**
     * Reads every preference entry as a note: the key is the note id and the value is two Base64
     * fields joined by "~~~~", name first, date second. An entry that isn't a String throws
     * ClassCastException and one without the separator throws ArrayIndexOutOfBoundsException;
     * either aborts the whole read. The result follows the map's iteration order and is not
     * sorted.
     */
    public List<NoteHeader> getNotes() throws UnsupportedEncodingException {
        List<NoteHeader> notes = new LinkedList<NoteHeader>();
        SharedPreferences p = ctx.getSharedPreferences("FLOAT_NOTES", Context.MODE_PRIVATE);
		Map<String,?> m = p.getAll();
		for (Iterator<String> i = m.keySet().iterator(); i.hasNext();) {
			NoteHeader h = new NoteHeader();
			h.id = i.next();
			String nn = (String)m.get(h.id);
			String[] nns = nn.split("\\~\\~\\~\\~");
			h.name = decode(nns[0]);
			h.date = decode(nns[1]);
			L.p(h.id + " = " + h.name);
			notes.add(h);
		}
		return notes;
    }
    
    /**
     * Base64-decodes the text, builds a String from the bytes with the platform default charset
     * and trims surrounding whitespace; input that isn't valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String decode(String text) throws UnsupportedEncodingException {
        return new String(Base64.decode(text.getBytes("UTF-8"), Base64.DEFAULT)).trim();
    }
    
   private class NoteHeader {
	   public String id = null;
	   public String name = null;
	   public String date = null;
	   /**
	    * Reverses the natural id order: for ids "a" and "b", a.compareTo(b) is "b".compareTo("a"),
	    * which is positive, so "b" sorts first. Equal ids compare as 0.
	    */
	   public int compareTo(NoteHeader other) {
		   return other.id.compareTo(id);
	   }
   }
    
    private class NotesAdapter extends ArrayAdapter<NoteHeader> {
        private ContactsFilter filter = new ContactsFilter();
        private List<NoteHeader> completeData = null;

        /**
         * getNotes is read twice: the first list becomes the adapter's rows, the second is kept as
         * completeData so the filter can bring back notes an earlier filter removed. sort uses the
         * outer list field, which getView assigns before building the adapter.
         */
        public NotesAdapter(Context ctx) throws UnsupportedEncodingException {
            super(ctx, android.R.layout.simple_list_item_1, getNotes());
            completeData = getNotes();
            sort();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
        
        /**
         * Rows are recycled through cv, so each bind resets texts and visibility and reattaches
         * both click listeners with the item at this position.
         */
        public View getView(int position, View cv, ViewGroup parent) {
        	final NoteHeader item = getItem(position);
        	if (cv == null) {
        		LayoutInflater i = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cv = i.inflate(R.layout.app21_oneapp, null);
            }
        	{
	        	TextView nameView = (TextView)cv.findViewById(R.id.app1_name2);
	        	nameView.setText(item.name);
        	}
        	{
	        	ImageView iv = (ImageView)cv.findViewById(R.id.app1_icon);
    			iv.setImageResource(R.drawable.ico_note);
        	}
        	{
	        	TextView dateView = (TextView)cv.findViewById(R.id.app1_desc);
	        	dateView.setText(item.date);
	        	dateView.setVisibility(View.VISIBLE);
        	}
        	cv.findViewById(R.id.app1_name1).setVisibility(View.GONE);
        	cv.findViewById(R.id.app1_name2view).setVisibility(View.VISIBLE);
        	cv.setOnClickListener(new OnClickListener() {
        		public void onClick(View v) {
        			Intent intent = new Intent(ctx, FloatingService.class);
        			intent.putExtra("APPID", "quicknote");
        			intent.putExtra("APPDATA", item.id);
        			ctx.startService(intent);
        			closeWindow();
        		}
        	});
        	ImageView iv = (ImageView)cv.findViewById(R.id.app1_delete);
        	iv.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View arg0) {
    				// Deleting swaps the list and filter for a confirmation view placed in the
    				// app28_dialog container; removeAllViews keeps at most one dialog in it.
    				list.setVisibility(View.GONE);
    				Application.this.filter.setVisibility(View.GONE);
    				LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    				final View v = inflater.inflate(R.layout.dialog_confirm, null);
    		        ((TextView)v.findViewById(R.id.dialog_title)).setText(ctx.getText(R.string.main_myapps_really_delete));
    		        final LinearLayout dlay = ((LinearLayout)Application.this.v.findViewById(R.id.app28_dialog));
    		        dlay.removeAllViews();
    				dlay.addView(v);
    				dlay.setVisibility(View.VISIBLE);
    				v.findViewById(R.id.dialog_confirm_yes).setOnClickListener(new OnClickListener() {
    					public void onClick(View v) {
    			            SharedPreferences settings = ctx.getSharedPreferences("FLOAT_NOTES", Context.MODE_PRIVATE);
    			            // commit writes synchronously, so the adapter rebuilt next no longer
    			            // reads the deleted key.
    			            settings.edit().remove(item.id).commit();
    			            try {
    			            	NotesAdapter ad = new NotesAdapter(ctx);
    			            	list.setAdapter(ad);
    			            } catch (Exception e) {
    			            	e.printStackTrace();
    			            }
    			            list.setVisibility(View.VISIBLE);
    	        			Application.this.filter.setVisibility(View.VISIBLE);
    	        			dlay.setVisibility(View.GONE);
    					}
    				});
    				v.findViewById(R.id.dialog_confirm_no).setOnClickListener(new OnClickListener() {
    					public void onClick(View v) {
    						list.setVisibility(View.VISIBLE);
    	        			Application.this.filter.setVisibility(View.VISIBLE);
    	        			dlay.setVisibility(View.GONE);
    					}
    				});
    			}
        	});
        	return cv;
        }

        /**
         * sort by id, descending
         */
        private void sort() {
            // The TreeSet orders by NoteHeader.compareTo, giving descending ids; headers with
            // equal ids would merge into one, which distinct preference keys rule out.
            TreeSet<NoteHeader> sortedSet = new TreeSet<NoteHeader>(new Comparator<NoteHeader>() {
                @Override
                public int compare(NoteHeader object1, NoteHeader object2) {
                    return object1.compareTo(object2);
                }
            });
            for (int i = 0; i < getCount(); i++) {
                sortedSet.add(getItem(i));
            }
            notifyDataSetChanged();
            // Clearing and re-adding rewrites the adapter's backing list in sorted order.
            clear();
            for (NoteHeader i : sortedSet) {
                add(i);
            }
            notifyDataSetInvalidated();
            // Scrolls to the top after every sort, which includes every filter pass.
            list.setSelection(0);
        }

        private class ContactsFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence cs) {
            	if (cs == null) {
            		cs = "";
            	}
                String search = cs.toString().toLowerCase().trim();
                FilterResults results = new FilterResults();
                if (search == null || search.length() <= 0) {
                    results.count = completeData.size();
                    results.values = new ArrayList<NoteHeader>(completeData);
                } else {
                    ArrayList<NoteHeader> matches = new ArrayList<NoteHeader>();
                    for (NoteHeader n : completeData) {
                        if (n.name != null && n.name.toLowerCase().contains(search)) {
                            matches.add(n);
                        }
                    }
                    results.count = matches.size();
                    results.values = new ArrayList<NoteHeader>(matches);
                }
                return results;
            }
            @Override
            protected void publishResults(CharSequence cs, FilterResults results) {
                NotesAdapter.this.notifyDataSetChanged();
                NotesAdapter.this.clear();
                for (NoteHeader item : (ArrayList<NoteHeader>) results.values) {
                	NotesAdapter.this.add(item);
                }
                // completeData is unsorted; the rows are sorted as when the list opens.
                NotesAdapter.this.sort();
            }
        }
    }
    
    @Override
    public String getInternal() {
    	return "notes";
    }

	/**
	 * Rebuilds the adapter from preferences; any exception, such as a malformed note, is ignored
	 * and the current adapter stays. ctx and list must already be set by getView.
	 */
	public void refreshNotes() {
        try {
        	NotesAdapter ad = new NotesAdapter(ctx);
        	list.setAdapter(ad);
        } catch (Exception e) {
        }
	}



	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(180,250,true);
	}



	@Override
	public int getID() {
		return 25;
	}

	
}
