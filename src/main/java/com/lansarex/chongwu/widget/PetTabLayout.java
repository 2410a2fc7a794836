/*
 * A vertical pair made of a row of equal-width text tabs and an underline image that slides
 * beneath them. setTabs builds one tab per group and sizes the underline to one tab's width.
 * setupWithViewPager links the bar to a pager, so page scrolling moves the underline continuously
 * and page selection restyles the labels. Tab clicks go the other way and switch the pager, so
 * setupWithViewPager must run before any tab is clicked.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.d.e.TabResponse;
import com.lansarex.chongwu.util.DensityUtils;

import java.util.List;

public class PetTabLayout extends LinearLayout {

    private List<TabResponse.TabGroup> tabs;


    private ImageView indicator;
    private LinearLayout tabContainer;

    private ViewPager viewPager;

    private int marginTop;

    public PetTabLayout(Context context) {
        this(context, null);
    }

    public PetTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The tab row is pushed down by the status bar height, keeping it below the status bar.
        marginTop = DensityUtils.getStatusBarHeight(context);
        tabContainer = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = marginTop;
        tabContainer.setOrientation(HORIZONTAL);
        addView(tabContainer, layoutParams);

        indicator = new ImageView(context);
        // addView converts these FrameLayout params into LinearLayout params. That conversion is
        // why setTabs can later cast the indicator's params to LinearLayout.LayoutParams.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        indicator.setImageResource(R.drawable.ic_line);
        indicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(indicator, fp);
    }

    public void setTabs(final List<TabResponse.TabGroup> tabs) {
        // A null or empty list is ignored, and the previous tabs stay in place.
        if (tabs == null || tabs.isEmpty()) {
            return;
        }
        this.tabs = tabs;
        tabContainer.removeAllViews();
        for (final TabResponse.TabGroup tab : tabs) {
            TextView textView = new TextView(getContext());
            textView.setText(tab.name);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(getResources().getColor(R.color.main_color));
            LinearLayout.LayoutParams layoutParams = new LayoutParams(0, DensityUtils.dip2px(getContext(), 30));
            layoutParams.weight = 1;
            tabContainer.addView(textView, layoutParams);
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up in the captured list at click time. It both restyles
                    // the tabs and moves the pager, and the pager's own selection callback then
                    // calls setSelected again.
                    setSelected(tabs.indexOf(tab));
                    viewPager.setCurrentItem(tabs.indexOf(tab), true);
                }
            });
        }

        ((LayoutParams) indicator.getLayoutParams()).width = DensityUtils.getScreenWidth(getContext()) / tabs.size();
        // The underline was just sized to the screen width divided by the tab count, not this
        // view's width; for example, 1080 px and 5 tabs give 216 px. Selecting tab 0 then slides
        // it under the first label and bolds that label.
        setSelected(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSelected(int selected) {
        int count = tabContainer.getChildCount();
        // Integer division happens before the float conversion. With a width of 1000 and 3 tabs
        // each slot is 333, so selecting tab 2 moves the underline to 666.
        float scrollX = getWidth() / count * selected;
        indicator.animate().setDuration(100).translationX(scrollX);
        for (int i = 0; i < count; i++) {
            TextView child = (TextView) tabContainer.getChildAt(i);
            TextPaint textPaint = child.getPaint();
            Resources resources = getResources();
            if (i == selected) {
                child.setTextColor(resources.getColor(R.color.menu_text_color));
                textPaint.setFakeBoldText(true);
            } else {
                child.setTextColor(resources.getColor(R.color.main_color));
                textPaint.setFakeBoldText(false);
            }
        }
    }

    public void setupWithViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (tabs == null || tabs.isEmpty()) {
                    return;
                }
                int width = getWidth();
                int itemWidth = width / tabs.size();
                // With a 1080 px width and 5 tabs each slot is 216. At position 1 with offset 0.5,
                // the underline's x is 216 + 108 = 324, so it follows the swipe between pages.
                indicator.setX(position * itemWidth + positionOffset * itemWidth);
            }

            @Override
            public void onPageSelected(int position) {
                setSelected(position);
            }
        });
    }
}
