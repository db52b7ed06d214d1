/*
 * Combines several child adapters into one list in which each shown section is a header row
 * followed by that section's rows, and sections can be hidden or moved to the end. Every section
 * ever added stays in completeSections in the order it was added, while displaySections holds the
 * names that are shown and their order. Each position lookup walks displaySections, subtracting
 * each section's row count plus one for its header until the position falls inside a section.
 * Header views come from displayHeaders, which must list the same names in the same order as
 * displaySections, because getView picks the header by the index of the section it has reached.
 */
package com.pribevik.floatingapp.app5;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.pribevik.floatingapp.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeparatedListAdapter extends BaseAdapter {
    /**
     * Every section ever added, keyed by name in insertion order; entries are never removed here,
     * so hidden sections keep their adapters.
     */
    private final Map<String, Adapter> completeSections = new LinkedHashMap<String, Adapter>();
    /**
     * Names of the sections now shown, in display order; the iteration order of this set decides
     * every row position.
     */
    private final Set<String> displaySections = new LinkedHashSet<String>();
    private final HeadersAdapter completeHeaders;
    private final HeadersAdapter displayHeaders;

    private final static int TYPE_SECTION_HEADER = 0;

    public SeparatedListAdapter(Context context) {
        // completeHeaders gathers every added name, while displayHeaders mirrors displaySections
        // so that its index i is the header of the i-th shown section.
        completeHeaders = new HeadersAdapter(context, R.layout.separated_list_section_header, R.id.text1);
        displayHeaders = new HeadersAdapter(context, R.layout.separated_list_section_header, R.id.text1);
    }

    public Map<String, Adapter> getCompleteSections() {
        return completeSections;
    }
    /**
     * A new section goes both into the full record and into the shown list, so it appears last and
     * visible.
     */
    public void addSection(String section, Adapter adapter) {
        completeHeaders.add(section);
        completeSections.put(section, adapter);
        displayHeaders.add(section);
        displaySections.add(section);
    }

    public List<Adapter> getAdapters() {
        List<Adapter> list = new ArrayList<>();
        for (String section : completeSections.keySet()) {
            list.add(completeSections.get(section));
        }
        return list;
    }

    /**
     * Works the same for a hidden section and an already visible one: either way it ends up last.
     */
    public void showSection(String section) {
        // This makes it appear at the end
        displaySections.remove(section);
        displaySections.add(section);

        // refresh displayHeaders in the order of displaySections, which getView relies on
        displayHeaders.clear();
        for (String thisSection : displaySections) {
            displayHeaders.add(thisSection);
        }
    }

    /**
     * Removing the name from both structures keeps the remaining headers in the same relative
     * order as displaySections, so no rebuild is needed here.
     */
    public void hideSection(String section) {
        displayHeaders.remove(section);
        displaySections.remove(section);
    }

    public boolean isSectionHidden(String section) {
        return !displaySections.contains(section);
    }

    @Override
    public Object getItem(int position) {
        // Example with shown sections A of 3 rows and B of 2: position 0 returns "A", 1 to 3
        // return A's rows 0 to 2, 4 returns "B", 5 and 6 return B's rows 0 and 1, and 7 or more
        // falls through to null.
        for (String section : displaySections) {
            Adapter adapter = completeSections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return section;
            if (position < size) return adapter.getItem(position - 1);

            // otherwise jump into next section
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        // total together all sections, plus one for each section header
        int total = 0;
        for (String section : displaySections) {
            total += completeSections.get(section).getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // assume that headers count as one, then total all sections
        int total = 1;
        for (String section : displaySections) {
            total += completeSections.get(section).getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Child view types are shifted past the header type 0, and each section's types start
        // after those of the sections before it; if A and B each have one type, A's rows get 1 and
        // B's rows get 2, which fits getViewTypeCount's total of 3. Positions past the end give
        // -1.
        int type = 1;
        for (String section : displaySections) {
            Adapter adapter = completeSections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);

            // otherwise jump into next section
            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are never enabled; for a row the position is reduced as in getItem and the
        // answer comes from the owning section's adapter, which must be a BaseAdapter for the cast
        // to succeed.
        if (getItemViewType(position) != TYPE_SECTION_HEADER) {
        	for (String section : displaySections) {
	            Adapter adapter = completeSections.get(section);
	            int size = adapter.getCount() + 1;
	            if (position < size) return ((BaseAdapter) adapter).isEnabled(position - 1);
	            // otherwise jump into next section
	            position -= size;
	        }
			return true;
        } else {
            // section header
            return false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	int sectionInd = 0;
        for (String section : displaySections) {
            Adapter adapter = completeSections.get(section);
            int size = adapter.getCount() + 1;

            // sectionInd counts the sections skipped so far, so it is the index of this section's
            // name in displayHeaders.
            if (position == 0) return displayHeaders.getView(sectionInd, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            // otherwise jump into next section
            sectionInd++;
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The flat position serves as the id, so ids shift whenever sections are shown, hidden or
        // moved.
        return position;
    }

    /**
     * Changes only how headers are drawn; header rows still take a position and still count in
     * getCount.
     */
    public void setHeadersOn(boolean on) {
        completeHeaders.setHeadersOn(on);
        displayHeaders.setHeadersOn(on);
    }

    /**
     * Supplies header rows: a name is drawn with the section header layout, or as an empty plain
     * View when the name is null, empty, or headers are switched off.
     */
    private class HeadersAdapter extends ArrayAdapter<String> {
    	private boolean headersOn = true;
    	
        public HeadersAdapter(Context context, int textViewResId, int textViewId) {
            super(context, textViewResId, textViewId);
        }
        
        public void setHeadersOn(boolean on) {
        	headersOn = on;
        }

        public static final int VIEW_TYPE_VISIBLE = 0;
        public static final int VIEW_TYPE_INVISIBLE = 1;

        @Override
        public int getItemViewType(int position) {
            String section = getItem(position);
            return (section != null && !section.equals("") && headersOn) ? VIEW_TYPE_VISIBLE
                                                                     : VIEW_TYPE_INVISIBLE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (getItemViewType(position)) {
            case VIEW_TYPE_VISIBLE:
                // Passing null makes the ArrayAdapter inflate a fresh header each time rather than
                // reuse a recycled view, which might be an empty plain View.
                return super.getView(position, null, parent);
            case VIEW_TYPE_INVISIBLE:
                return new View(getContext());
            default:
                return convertView;
            }
        }
    }
}
