/*
 * A dimmed overlay offering two actions on the pet: close it or open its settings. Every tap is
 * forwarded to the single listener set through setOperateListener. The click handlers call that
 * listener without a null check, so it has to be set before the overlay can receive taps.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.service.MainService;

public class PetOperateView extends FrameLayout {

    private PetOperateListener listener;
    public interface PetOperateListener {
        void onSettings();
        void onDismiss();
    }

    public PetOperateView(Context context) {
        this(context, null);
    }

    public PetOperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        // A translucent black fill dims whatever lies behind the overlay.
        setBackgroundColor(0x4c000000);
    }

    /**
     * One handler serves both buttons and dispatches by view id. Closing goes through MainService
     * first and only then tells the listener to dismiss the overlay.
     */
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pet_close:
                {
                    MainService.closePet(getContext());
                    listener.onDismiss();
                }
                break;
                case R.id.pet_set:
                {
                    listener.onSettings();
                }
                break;
                default:
                    break;
            }
        }
    };

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pet_operate_view, this);
        findViewById(R.id.pet_close).setOnClickListener(clickListener);
        findViewById(R.id.pet_set).setOnClickListener(clickListener);

        // A tap on the overlay outside the two buttons only dismisses it. The buttons consume
        // their own taps, so those never reach this listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDismiss();
            }
        });
    }

    public void setOperateListener(PetOperateListener l) {
        this.listener = l;
    }
}
