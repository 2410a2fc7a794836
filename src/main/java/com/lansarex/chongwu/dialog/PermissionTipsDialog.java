/*
 * Shows a centered tip dialog, sized like the lock tip dialog. Its ok button sends the user to the
 * permission settings through PermissionUtils, and its close button only dismisses it. Unlike the
 * lock tip dialog it stays cancelable, so a back press can also close it.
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
import com.lansarex.chongwu.util.PermissionUtils;

public class PermissionTipsDialog extends BaseDialog {

    private Context context;
    public PermissionTipsDialog(Context context){
        super(context);
        this.context = context;
        inflateView(context);
    }

    private void setupWindow(){
        Window window = getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp =  window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The width is 260 dp in pixels, and the height wraps the layout.
        lp.width = DensityUtils.dip2px(context, 260.0F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }
    private void inflateView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.permiss_tips_dialog,null);
        setContentView(view);
        setupWindow();
        view.findViewById(R.id.ok).setOnClickListener(clickListener);
        view.findViewById(R.id.close).setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is set only on ok and close, so this dismiss closes the dialog for both
            // before the branch-specific action runs.
            dismiss();
            switch (v.getId()) {
                case R.id.ok:
                    dismiss();
                    PermissionUtils.openPermissionSettings(context);
                    break;
                case R.id.close:
                    dismiss();
                    break;
            }

        }
    };

}
