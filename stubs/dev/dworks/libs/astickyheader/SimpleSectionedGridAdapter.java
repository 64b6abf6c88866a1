// Stand-in for SimpleSectionedGridAdapter of the AStickyHeader library (dev.dworks): the sectioned
// adapter for a plain GridView. Each header starts a new grid row and is drawn across it; unseen
// filler cells fill the rest of that row and the end of the row before it.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

public class SimpleSectionedGridAdapter extends SimpleSectionedListAdapter {

    private final int mSectionResourceId;
    private GridView mGridView;
    private int mColumns = 1;

    public SimpleSectionedGridAdapter(Context context, BaseAdapter baseAdapter, int sectionResourceId,
                                      int headerLayoutResId, int headerTextResId) {
        super(context, baseAdapter, sectionResourceId, headerTextResId);
        // The whole header layout spans the row, so headerLayoutResId needs no handling of its own.
        mSectionResourceId = sectionResourceId;
    }

    /** The grid's column count is known only after it is measured, so it is read at each layout. */
    public void setGridView(GridView gridView) {
        mGridView = gridView;
        gridView.setClipChildren(false);
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getColumns() != mColumns) {
                    rebuildPositions();
                    notifyDataSetChanged();
                }
            }
        });
        rebuildPositions();
    }

    @Override
    protected int getColumns() {
        return mGridView == null ? 1 : Math.max(1, mGridView.getNumColumns());
    }

    @Override
    protected void rebuildPositions() {
        mColumns = getColumns();
        super.rebuildPositions();
    }

    @Override
    protected View newHeaderView(ViewGroup parent) {
        HeaderFrame frame = new HeaderFrame(mContext);
        frame.addView(LayoutInflater.from(mContext).inflate(mSectionResourceId, frame, false));
        return frame;
    }

    /**
     * Takes one cell's width but measures the inflated header layout at the grid's inner width, so
     * that it is drawn over the empty cells of its row.
     */
    private class HeaderFrame extends FrameLayout {
        HeaderFrame(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
            int rowWidth = mGridView == null ? 0
                    : mGridView.getWidth() - mGridView.getPaddingLeft() - mGridView.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(cellWidth, rowWidth), MeasureSpec.EXACTLY), heightMeasureSpec);
            setMeasuredDimension(cellWidth, getMeasuredHeight());
        }
    }
}
