/*
 * Shows a centered tip dialog built from a layout with ok and close buttons. The constructor
 * inflates the view, sets it as content and then sizes the window. Both buttons share one listener
 * that dismisses the dialog, and ok also opens the video screen with a file under the app's
 * external files directory.
 */
package com.lansarex.chongwu.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.util.DensityUtils;
import com.lansarex.chongwu.ui.VideoActivity;

import java.io.File;

public class LockAppTipsDialog extends BaseDialog {

    private Context context;
    public LockAppTipsDialog(Context context){
        super(context);
        this.context = context;
        inflateView(context);
        // Back press and outside touches cannot cancel it, so the buttons are the way to close it
        // from the UI.
        setCancelable(false);
    }

    private void setupWindow(){
        Window window = getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp =  window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // Width is fixed at 260 dp converted to pixels, and height follows the content.
        lp.width = DensityUtils.dip2px(context, 260.0F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
    private void inflateView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.lock_app_dialog_tips,null);
        setContentView(view);
        setupWindow();
        view.findViewById(R.id.ok).setOnClickListener(clickListener);
        view.findViewById(R.id.close).setOnClickListener(clickListener);
    }


    /**
     * 点击事件监听器
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
            switch (v.getId()) {
                case R.id.ok:
                    dismiss();
                     // 打开播放界面
                    File root = context.getExternalFilesDir("study");
                    File videoPath = new File(root, "lock_study");
                    VideoActivity.start(context, videoPath.getAbsolutePath());
                    break;
                case R.id.close:// 关闭弹窗
                    dismiss();
                    break;
            }

        }
    };
}
