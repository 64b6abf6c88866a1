package com.beldeza.Component;

import android.support.v4.view.ViewPager;

/**
 * Page indicator interface.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    
    /**
     * Binds the indicator to the ViewPager.
     * 
     * @param view ViewPager
     */
    void setViewPager(ViewPager view);

    /**
     * Binds the indicator to the ViewPager.
     * 
     * @param view ViewPager
     * @param initialPosition Initial page position
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * Set the current page of both the ViewPager and indicator.
     * 
     * @param item Page position
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     * 
     * @param listener OnPageChangeListener
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    void notifyDataSetChanged();
    
}
