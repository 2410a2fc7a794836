/*
 * Sizes an image view to the full width it is offered, with a height that keeps the drawable's
 * aspect ratio whatever its orientation. Without a drawable, the usual measuring applies.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ResizableImageView extends AppCompatImageView {

    public ResizableImageView(Context context) {
        super(context);
    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (null != drawable) {
            //获取实际宽高
            int sourceWidth = drawable.getIntrinsicWidth();
            int sourceHeight = drawable.getIntrinsicHeight();

            // The height spec is ignored. For example, a 400x300 drawable in a 1080 px width gives
            // a height of ceil(1080*300/400) = 810.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.ceil(((float) width * sourceHeight) / sourceWidth);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }




}
