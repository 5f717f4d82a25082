/*
 * Holds one menu button's settings, which SwipeMenuView reads when it builds the button. The width
 * in pixels sets the button's width and, summed over the menu, how far the row slides open.
 */
package com.solvonex.im.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a SwipeMenu: its width in pixels, background and title.
 */
public class SwipeMenuItem {

    private Drawable mBackground;
    private int mWidth;
    private String mTitle;
    /**
     * A value of zero or less leaves the TextView at its default text size.
     */
    private int mTitleSize;
    private int mTitleColor;

    /**
     * The context is not kept.
     */
    public SwipeMenuItem(Context context) {
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Title size in sp. */
    public int getTitleSize() {
        return mTitleSize;
    }

    public void setTitleSize(int titleSize) {
        mTitleSize = titleSize;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public void setTitleColor(int titleColor) {
        mTitleColor = titleColor;
    }
}
