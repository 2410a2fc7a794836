/*
 * Measures itself as a square whose side is the width it is offered, ignoring the height spec and
 * the drawable's own size.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class WHView extends AppCompatImageView {
    public WHView(Context context) {
        super(context);
    }

    public WHView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a 320 px width spec gives a 320x320 view.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, width);
    }
}
