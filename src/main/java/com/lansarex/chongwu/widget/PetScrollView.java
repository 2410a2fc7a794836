/*
 * A nested scroll view holding a top view above a tab pager. It turns nested scrolling of the
 * pager's current list on or off, so the outer view scrolls the top view away before the list
 * itself scrolls. The decision is re-evaluated on each intercept check and again when a gesture
 * ends or is cancelled. setTopView and setPagerView must both be called before touch events
 * arrive, since updateNestedScrolling dereferences both.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

public class PetScrollView extends NestedScrollView {

    private View topView;

    private TabPagerView pagerView;

    public PetScrollView(Context context) {
        super(context);
    }

    public PetScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 顶部视图滑出后，或列表未到顶时，才允许列表嵌套滚动
    private void updateNestedScrolling() {
        // With a 400 px top view, a scroll position of 400 or more means the top is fully hidden
        // and the list gets nested scrolling. At 120 px the list gets it only if it is already
        // scrolled down from its own top.
        if (getScrollY() >= topView.getHeight()) {
            if (!pagerView.getCurrentRecycleView().isNestedScrollingEnabled()) {
                pagerView.getCurrentRecycleView().setNestedScrollingEnabled(true);
            }
        } else {
            if (pagerView.getCurrentRecycleView().canScrollVertically(-1)) {
                if (!pagerView.getCurrentRecycleView().isNestedScrollingEnabled()) {
                    pagerView.getCurrentRecycleView().setNestedScrollingEnabled(true);
                }
            } else {
                if (pagerView.getCurrentRecycleView().isNestedScrollingEnabled()) {
                    pagerView.getCurrentRecycleView().setNestedScrollingEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            updateNestedScrolling();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        updateNestedScrolling();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setPagerView(TabPagerView pagerView) {
        this.pagerView = pagerView;
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }


}
