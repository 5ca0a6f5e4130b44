package com.github.fafaldo.fabtoolbar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Small replacement for fab-toolbar's FABToolbarLayout, which no registry here serves. Its first
 * child is the button and its second the toolbar; show() swaps the button for the toolbar and
 * hide() swaps them back, without the animation.
 */
public class FABToolbarLayout extends FrameLayout {

    public FABToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        getChildAt(0).setVisibility(GONE);
        getChildAt(1).setVisibility(VISIBLE);
    }

    public void hide() {
        getChildAt(0).setVisibility(VISIBLE);
        getChildAt(1).setVisibility(GONE);
    }
}
