// Stand-in for HListView of the HListView library (it.sephiroth): a horizontal list showing one
// view per adapter row, then its footer views, left to right, rebuilt when the adapter changes.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

public class HListView extends AbsHListView {

    private ListAdapter mAdapter;
    private final ArrayList<View> mFooterViews = new ArrayList<View>();
    /** The adapter's row views of the last build, handed back to it as convert views. */
    private final ArrayList<View> mRowViews = new ArrayList<View>();
    /** Kept as flags only: this list draws no dividers. */
    private boolean mHeaderDividersEnabled = true;
    private boolean mFooterDividersEnabled = true;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mRowViews.clear();
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        rebuild();
    }

    /** The footer views follow the adapter's rows, at positions getCount(), getCount() + 1, ... */
    public void addFooterView(View view) {
        mFooterViews.add(view);
        rebuild();
    }

    public void setHeaderDividersEnabled(boolean enabled) {
        mHeaderDividersEnabled = enabled;
    }

    public void setFooterDividersEnabled(boolean enabled) {
        mFooterDividersEnabled = enabled;
    }

    private void rebuild() {
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        ArrayList<View> oldRows = new ArrayList<View>(mRowViews);
        mRowViews.clear();
        for (int i = 0; i < count; i++) {
            // Old views are handed back only when every row has the same type.
            View convertView = i < oldRows.size() && mAdapter.getViewTypeCount() == 1 ? oldRows.get(i) : null;
            View row = mAdapter.getView(i, convertView, this);
            mRowViews.add(row);
            addItemView(row, i, mAdapter.getItemId(i), mAdapter.isEnabled(i));
        }
        for (int j = 0; j < mFooterViews.size(); j++) {
            addItemView(mFooterViews.get(j), count + j, -1, true);
        }
    }

    private void addItemView(View view, final int position, final long id, boolean enabled) {
        view.setOnClickListener(enabled ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                performItemClick(v, position, id);
            }
        } : null);
        view.setOnLongClickListener(enabled ? new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return performItemLongClick(v, position, id);
            }
        } : null);
        view.setClickable(enabled);
        view.setLongClickable(enabled);
        addView(view);
    }
}
