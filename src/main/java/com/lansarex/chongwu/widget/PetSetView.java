/*
 * A settings panel for the floating pet's size and transparency, with a live preview. Both seek
 * bars start from the values saved in PetConfig, and their listeners resize or fade the preview as
 * they move. The OK button writes the current progress values back to PetConfig before telling the
 * listener. The preview image comes from the first file listed in the saved pet's "drop" folder.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.util.PetConfig;
import com.lansarex.chongwu.util.PetConstants;

import java.io.File;

public class PetSetView extends LinearLayout {

    /**
     * May stay null; both click paths check it. Without a listener, OK still saves the settings
     * and close does nothing.
     */
    PetSetListener listener;

    private SeekBar sizeSeekBar;
    private SeekBar alphaSeekBar;
    private ImageView previewIcon;

    public interface PetSetListener {
        void onConfirm();
        void close();
    }

    public PetSetView(Context context) {
        this(context, null);
    }

    public PetSetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ok:
                {
                    // Raw seek bar progress values are stored, not pixel sizes or alpha fractions.
                    // In this view they are turned into real values through PetConstants.
                    PetConfig.getInstance(getContext()).setAlpha(alphaSeekBar.getProgress());
                    PetConfig.getInstance(getContext()).setSize(sizeSeekBar.getProgress());
                    if (listener != null) {
                        listener.onConfirm();
                    }
                }
                break;
                case R.id.close:
                {
                    if (listener != null) {
                        listener.close();
                    }
                }
                break;
            }
        }
    };

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.pet_set_view, this);
        findViewById(R.id.ok).setOnClickListener(clickListener);
        findViewById(R.id.close).setOnClickListener(clickListener);

        sizeSeekBar = findViewById(R.id.progress_size);
        alphaSeekBar = findViewById(R.id.progress_alpha);
        previewIcon = findViewById(R.id.icon);

        // Set before the listeners are attached; the preview takes the saved size in setPetKey and
        // the saved alpha once the listeners are in place.
        sizeSeekBar.setProgress(PetConfig.getInstance(getContext()).getSize());
        alphaSeekBar.setProgress(PetConfig.getInstance(getContext()).getAlpha());


        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Width and height are both set, so the preview stays square. The params are cast
                // to FrameLayout params, so the preview icon must sit inside a FrameLayout in the
                // inflated layout.
                int size = PetConstants.sizeFromProgress(getContext(), progress);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewIcon.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.width = size;
                    layoutParams.height = size;
                    previewIcon.setLayoutParams(layoutParams);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                previewIcon.setAlpha(PetConstants.alphaFromProgress(getContext(), progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Applied by hand because the alpha progress was set before this listener existed, so no
        // change callback fired for it.
        previewIcon.setAlpha(PetConstants.alphaFromProgress(getContext(), alphaSeekBar.getProgress()));

        // With no saved pet name the method returns here, and the preview keeps the image and size
        // given by the layout.
        String petKey = PetConfig.getInstance(getContext()).getPetName();
        if (TextUtils.isEmpty(petKey)) {
            return;
        }
        setPetKey(petKey);
    }

    public void setOperateListener(PetSetListener l) {
        this.listener = l;
    }

    /**
     * Decodes the first entry of the drop folder listing, an order File.listFiles leaves
     * unspecified. It keeps the current image when the folder is missing or empty, but still
     * applies the seek bar size.
     */
    public void setPetKey(String petKey) {
        File petDir = new File(getContext().getExternalFilesDir(PetConstants.PET_DIR), petKey);
        File dropDir = new File(petDir, "drop");
        File[] childFiles = dropDir.listFiles();
        if (childFiles != null && childFiles.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(childFiles[0].getAbsolutePath());
            previewIcon.setImageBitmap(bitmap);
        }
        // The preview takes the size the seek bar shows.
        int petSize = PetConstants.sizeFromProgress(getContext(), sizeSeekBar.getProgress());
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewIcon.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = petSize;
            layoutParams.height = petSize;
            previewIcon.setLayoutParams(layoutParams);
        }
    }
}
