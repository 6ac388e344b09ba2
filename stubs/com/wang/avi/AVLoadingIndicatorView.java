/*
 * Stand-in for the AVLoadingIndicatorView library's view (com.wang.avi), written for this project
 * because that library is not served here. It is a plain indeterminate ProgressBar; the app only
 * inflates it from layouts and shows or hides it with setVisibility.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The library's class extends View and draws a chosen indicator animation, while indicator
 * attributes do nothing here.
 */
public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context) {
        super(context);
        setIndeterminate(true);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }
}
