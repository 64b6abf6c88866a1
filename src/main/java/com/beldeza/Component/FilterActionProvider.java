/*
 * Supplies an action-bar view whose image button opens a modal popup list of filter labels and
 * passes the tapped row's position to a registered OnFilterClickListener. The button's click
 * handler fills item, builds an IcsListPopupWindow backed by an Adapter that reads item, and shows
 * it. mCallbacks closes the popup and forwards the position. The dismiss listener clears
 * mListPopupWindow so the next tap builds a fresh popup. setOnFilterClickListener must be called
 * before a row can be tapped.
 */
package com.beldeza.Component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.beldeza.R;
import com.beldeza.Utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Action provider whose button opens a popup list of five filters and reports the tapped row's
 * index to its OnFilterClickListener.
 */
public class FilterActionProvider extends ActionProvider {

    private final Context mContext;
    /**
     * Labels shown by Adapter, shared with getItem and getView; they are only filled by the
     * button's click handler, so the adapter has data only after the first tap.
     */
    List<String> item = new ArrayList<String>();

    public FilterActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    private OnFilterClickListener mFilterListener;

    public interface OnFilterClickListener {
        void click(int index);
    }

    public void setOnFilterClickListener(OnFilterClickListener on) {
        this.mFilterListener = on;
    }

    /**
     * Attached to the sub-menu entry in onPrepareSubMenu; returning false leaves the click
     * unhandled, so the menu's default handling applies.
     */
    private MenuItem.OnMenuItemClickListener mOnMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            return false;
        }
    };

    @Override
    public View onCreateActionView() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.settings_action_provider, null);
        final ImageButton toggleview = (ImageButton) view.findViewById(R.id.progress_button_cansel);
        toggleview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap appends the five labels in this order, so row 0 is the "all" filter and
                // rows 1 to 4 follow. This order fixes the index passed to the listener, and
                // getCount reads only positions 0 to 4.
                item.add(mContext.getString(R.string.inbox_menu_filter_all));
                item.add(mContext.getString(R.string.inbox_menu_filter_news));
                item.add(mContext.getString(R.string.inbox_menu_filter_video));
                item.add(mContext.getString(R.string.inbox_menu_filter_youtube));
                item.add(mContext.getString(R.string.inbox_menu_filter_fb));
                // A popup is built only when none exists, so a tap while one is open appends
                // labels but opens nothing new.
                if (mListPopupWindow == null) {
                    mListPopupWindow = new IcsListPopupWindow(mContext);
                    Adapter adapter = new Adapter();
                    mListPopupWindow.setAdapter(adapter);
                    // Anchored to the button's grandparent view, so the list is positioned
                    // relative to that container rather than the button itself.
                    mListPopupWindow.setAnchorView((View) toggleview.getParent().getParent());
                    mListPopupWindow.setModal(true);
                    // Width is 180 dp converted to pixels; at a density of 2.0 the list is 360 px
                    // wide.
                    mListPopupWindow.setContentWidth((int) (180 * mContext.getResources().getDisplayMetrics().density));
                    mListPopupWindow.setOnItemClickListener(mCallbacks);
                    // Setting the field back to null on dismiss re-enables the null check above,
                    // letting the next tap create a new popup.
                    mListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            mListPopupWindow.dismiss();
                            mListPopupWindow = null;
                        }
                    });
                    mListPopupWindow.show();
                    Logger.i("popup: show");
                }
            }
        });
        return view;
    }

    /**
     * Fixed five-row adapter over item; each row is inflated fresh and convertView is not reused.
     */
    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Object getItem(int position) {
            return item.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.filter_list_item, parent, false);
            TextView title = (TextView) view.findViewById(R.id.abs__title);
            title.setText(item.get(position));
            return view;
        }
    }

    private IcsListPopupWindow mListPopupWindow;

    /**
     * Closes the popup first, then reports the tapped row's position to mFilterListener, which
     * must already have been set.
     */
    private AdapterView.OnItemClickListener mCallbacks = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mListPopupWindow.dismiss();
            mFilterListener.click(position);
        }
    };

    /**
     * Clears the sub-menu on each preparation so entries don't accumulate, then adds one entry
     * with id 101 and title "1".
     */
    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        subMenu.add(Menu.NONE, 101, Menu.NONE, "1").setOnMenuItemClickListener(mOnMenuItemClickListener);
    }
}
