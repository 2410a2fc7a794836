/*
 * Sizes an image view to the drawable's own aspect ratio. A drawable taller than it is wide keeps
 * the offered height and derives the width; any other drawable keeps the offered width and derives
 * the height. Without a drawable, the usual image view measuring applies.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {
    public AspectRatioImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (null != drawable) {
            //获取实际宽高
            int sourceWidth = drawable.getIntrinsicWidth();
            int sourceHeight = drawable.getIntrinsicHeight();

            // For example, a 100x200 drawable with a 300 px height spec gives a width of
            // ceil(300*100/200) = 150. Square drawables take the width branch.
            if (sourceHeight > sourceWidth) {
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int width = (int) Math.ceil(((float) height * sourceWidth) / sourceHeight);
                setMeasuredDimension(width, height);
            } else {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = (int) Math.ceil(((float) width * sourceHeight) / sourceWidth);
                setMeasuredDimension(width, height);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
