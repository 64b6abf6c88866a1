// Stand-in for SimpleSectionedListAdapter of the AStickyHeader library (dev.dworks): wraps an
// adapter and puts a header row (the given layout, the title in the given TextView) before each
// section, mapping positions both ways. The headers are plain rows; none is pinned.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SimpleSectionedListAdapter extends BaseAdapter {

    /** A section starting at firstPosition of the wrapped adapter. */
    public static class Section {
        final int firstPosition;
        final CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /** Entries of the position map that are not rows of the wrapped adapter. */
    private static final int HEADER = -1;
    private static final int FILLER = -2;

    protected final Context mContext;
    private final ListAdapter mBaseAdapter;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private Section[] mSections = new Section[0];
    /** For each sectioned position: the wrapped position, HEADER or FILLER. */
    private int[] mPositions = new int[0];
    /** For each header's sectioned position, its section. */
    private final ArrayList<Section> mHeaderSections = new ArrayList<Section>();

    public SimpleSectionedListAdapter(Context context, ListAdapter baseAdapter, int sectionResourceId, int textResourceId) {
        mContext = context;
        mBaseAdapter = baseAdapter;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        baseAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuildPositions();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                rebuildPositions();
                notifyDataSetInvalidated();
            }
        });
        rebuildPositions();
    }

    public void setListView(ListView listView) {
        // A plain list needs nothing more: its headers are ordinary rows.
    }

    /** Sections are kept in order of their first position; those past the end don't show. */
    public void setSections(Section[] sections) {
        mSections = sections.clone();
        Arrays.sort(mSections, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return a.firstPosition < b.firstPosition ? -1 : (a.firstPosition == b.firstPosition ? 0 : 1);
            }
        });
        rebuildPositions();
        notifyDataSetChanged();
    }

    /** Cells a row holds; a header starts a new row and fills it. A list has one cell a row. */
    protected int getColumns() {
        return 1;
    }

    protected void rebuildPositions() {
        int columns = Math.max(1, getColumns());
        int count = mBaseAdapter.getCount();
        ArrayList<Integer> positions = new ArrayList<Integer>();
        mHeaderSections.clear();
        int next = 0;
        for (int position = 0; position < count; position++) {
            while (next < mSections.length && mSections[next].firstPosition <= position) {
                while (positions.size() % columns != 0) {
                    positions.add(FILLER);
                }
                while (mHeaderSections.size() < positions.size()) {
                    mHeaderSections.add(null);
                }
                mHeaderSections.add(mSections[next++]);
                positions.add(HEADER);
                for (int i = 1; i < columns; i++) {
                    positions.add(FILLER);
                }
            }
            positions.add(position);
        }
        mPositions = new int[positions.size()];
        for (int i = 0; i < mPositions.length; i++) {
            mPositions[i] = positions.get(i);
        }
    }

    /** The wrapped adapter's position for a sectioned one; a header or filler gives -1. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        int position = mPositions[sectionedPosition];
        return position >= 0 ? position : -1;
    }

    public int positionToSectionedPosition(int position) {
        for (int i = 0; i < mPositions.length; i++) {
            if (mPositions[i] == position) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mPositions.length;
    }

    @Override
    public Object getItem(int position) {
        int p = mPositions[position];
        return p >= 0 ? mBaseAdapter.getItem(p) : (p == HEADER ? mHeaderSections.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        int p = mPositions[position];
        return p >= 0 ? mBaseAdapter.getItemId(p) : Integer.MAX_VALUE - position;
    }

    /** A filler repeats the header or row before it, unseen, so that its grid row keeps that height. */
    private int sourcePosition(int position) {
        while (mPositions[position] == FILLER) {
            position--;
        }
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mBaseAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        int p = mPositions[sourcePosition(position)];
        return p >= 0 ? mBaseAdapter.getItemViewType(p) : mBaseAdapter.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int p = mPositions[position];
        return p >= 0 && mBaseAdapter.isEnabled(p);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int source = sourcePosition(position);
        int p = mPositions[source];
        View view;
        if (p >= 0) {
            view = mBaseAdapter.getView(p, convertView, parent);
        } else {
            view = convertView != null ? convertView : newHeaderView(parent);
            ((TextView) view.findViewById(mTextResourceId)).setText(mHeaderSections.get(source).title);
        }
        view.setVisibility(source == position ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    protected View newHeaderView(ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
    }
}
