/*
 * Draws one dot for each adapter page of a linked ViewPager, centred horizontally, with the
 * current item's dot in the selected colour. setViewPager adds listeners so that a page change or
 * an adapter data change triggers a redraw. onDraw reads the page count and the current item from
 * the pager on every pass, so no page state is cached here. The height is measured from the top
 * and bottom offsets plus one dot diameter.
 */
package com.lansarex.chongwu.autopager;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lansarex.chongwu.util.DensityUtils;

/**
 * One dot a page of the pager, the current one in the selected colour.
 */
public class CircleIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int selectedColor = 0xffffffff;
    private int unselectedColor = 0x88ffffff;
    private int dotTop;
    private int dotBottom;
    private int radius;
    private int spacing;

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius and gap are fixed in dp and converted once with the construction context's
        // density.
        radius = DensityUtils.dip2px(context, 3);
        spacing = DensityUtils.dip2px(context, 8);
    }

    public void setSelected_color(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselected_color(int color) {
        unselectedColor = color;
        invalidate();
    }

    /**
     * This is kept apart from the View's own padding, so onMeasure and onDraw use only these
     * offsets.
     */
    public void setPaddingTop(int dp) {
        dotTop = DensityUtils.dip2px(getContext(), dp);
        requestLayout();
    }

    public void setPaddingBottom(int dp) {
        dotBottom = DensityUtils.dip2px(getContext(), dp);
        requestLayout();
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        // Only an adapter already set on the pager at this point is observed, so setViewPager must
        // follow setAdapter if data changes are to redraw the dots.
        if (pager.getAdapter() != null) {
            pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    invalidate();
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for dotTop plus the diameter plus dotBottom, e.g. 0 + 6 dp + 0 at the defaults, and
        // lets the parent's measure spec cap or override it.
        int height = resolveSize(dotTop + 2 * radius + dotBottom, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        int step = 2 * radius + spacing;
        // The row is count * step - spacing wide, with no gap after the last dot. With two pages,
        // a 3 dp radius and 8 dp spacing it spans 6 + 8 + 6 = 20 dp. x starts half the leftover
        // width in, plus one radius to reach the first centre.
        float x = (getWidth() - (count * step - spacing)) / 2f + radius;
        float y = dotTop + radius;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == viewPager.getCurrentItem() ? selectedColor : unselectedColor);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
