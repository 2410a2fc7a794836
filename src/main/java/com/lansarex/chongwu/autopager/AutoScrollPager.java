/*
 * Extends ViewPager with timed turning. A main-looper Handler reposts one Runnable every interval,
 * and each run moves one page in the chosen direction, wrapping at either end. The timer starts on
 * attach and stops on detach. Unless that is turned off, a touch-down pauses it until the gesture
 * ends. Reflection swaps the pager's private scroller for one whose animation length can be fixed
 * with setScrollDuration or scaled by a factor.
 */
package com.lansarex.chongwu.autopager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager that turns its pages by itself every interval while attached to a window.
 */
public class AutoScrollPager extends ViewPager {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    private int direction = RIGHT;
    private long interval = 1500;
    private boolean stopScrollWhenTouch = true;
    private int scrollDuration;
    private double autoScrollDurationFactor = 1.0d;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The task reposts itself after each turn, so one removeCallbacks cancels the whole chain; a
     * new interval applies from the next post.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            handler.postDelayed(this, interval);
        }
    };

    public AutoScrollPager(Context context) {
        super(context);
        initScroller();
    }

    public AutoScrollPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    // 替换 ViewPager 的 mScroller，以控制翻页时长
    private void initScroller() {
        try {
            // The pager's own interpolator is reused so only the duration changes; if either
            // private field cannot be found, the exception is printed and the default scroller
            // stays.
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new DurationScroller(getContext(), (Interpolator) interpolator.get(null)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or a single page there is nothing to turn to, but run still reposts, so
        // turning begins once pages arrive.
        if (count < 2) {
            return;
        }
        int next = getCurrentItem() + (direction == LEFT ? -1 : 1);
        // Adding count before the modulo keeps the index non-negative: going LEFT from page 0 of 3
        // gives -1, and (-1 + 3) % 3 = 2; going RIGHT from page 2 gives 3 % 3 = 0.
        setCurrentItem((next + count) % count, true);
    }

    private void startAutoScroll() {
        // Removing first keeps at most one pending post, so repeated starts never run two chains
        // side by side.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    private void stopAutoScroll() {
        handler.removeCallbacks(scrollTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (stopScrollWhenTouch) {
            int action = ev.getActionMasked();
            // Only a gesture's first and last events toggle the timer, so moves in between leave
            // it paused; the event is passed on to the pager either way.
            if (action == MotionEvent.ACTION_DOWN) {
                stopAutoScroll();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                startAutoScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setScrollDuration(int ms) {
        scrollDuration = ms;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setStopScrollWhenTouch(boolean stop) {
        stopScrollWhenTouch = stop;
    }

    public void setInterval(long ms) {
        interval = ms;
    }

    public void setAutoScrollDurationFactor(double factor) {
        autoScrollDurationFactor = factor;
    }

    class DurationScroller extends Scroller {

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // A positive fixed duration wins. Otherwise the pager's own duration is scaled, so 600
            // ms with factor 1.5 gives 900 ms. This applies to every smooth scroll the pager
            // starts, swipes included.
            int d = scrollDuration > 0 ? scrollDuration : (int) (duration * autoScrollDurationFactor);
            super.startScroll(startX, startY, dx, dy, d);
        }
    }
}
