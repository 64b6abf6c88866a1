package com.beldeza.Component;

/**
 * A pager adapter that gives a page indicator an icon for each page.
 */
public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
