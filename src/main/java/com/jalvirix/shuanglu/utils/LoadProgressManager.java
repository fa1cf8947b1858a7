/*
 * Finds ProgressBar views placed directly in a page's RelativeLayout, reports whether any is
 * visible and hides them all; nested bars are not searched.
 */
package com.jalvirix.shuanglu.utils;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * 页面布局（RelativeLayout）里直接放置的进度条
 */
public class LoadProgressManager {
    private RelativeLayout mLayout;

    public LoadProgressManager(Context context, RelativeLayout layout) {
        mLayout = layout;
    }

    public boolean isShowingProgressBar() {
        // A null layout counts as showing nothing.
        for (int i = 0; mLayout != null && i < mLayout.getChildCount(); i++) {
            View child = mLayout.getChildAt(i);
            if (child instanceof ProgressBar && child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    public void hideProgressBar() {
        for (int i = 0; mLayout != null && i < mLayout.getChildCount(); i++) {
            if (mLayout.getChildAt(i) instanceof ProgressBar) {
                // GONE rather than INVISIBLE, so the bar also stops taking layout space.
                mLayout.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }
}
