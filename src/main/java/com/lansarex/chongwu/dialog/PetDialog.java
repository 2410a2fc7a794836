/*
 * Wraps a PetSetView in a centered dialog 260 dp wide and forwards the pet key and the operation
 * listener to that view. The context must be an Activity, since the constructor casts it. In the
 * code shown, the activity is used only for the dp to pixel conversion.
 */
package com.lansarex.chongwu.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.lansarex.chongwu.util.DensityUtils;
import com.lansarex.chongwu.widget.PetSetView;

public class PetDialog extends BaseDialog {
    private Activity activity;
    private PetSetView petView;
    public PetDialog(Context context){
        super(context);
        // A non-Activity context throws ClassCastException here.
        activity = (Activity) context;
        createPetView(context);
    }

    private void setupWindow(){
        Window window = getWindow();
        window.setBackgroundDrawable(null);
        WindowManager.LayoutParams lp =  window.getAttributes();
        window.setGravity(Gravity.CENTER);
        lp.width = DensityUtils.dip2px(activity, 260.0F);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    private void createPetView(Context context) {
        petView = new PetSetView(context);
        setContentView(petView);
        setupWindow();
    }

    /**
     * Can be called any time after construction, since petView is created in the constructor.
     */
    public void setOperateListener(PetSetView.PetSetListener listener){
        this.petView.setOperateListener(listener);
    }

    public void setPetKey(String petKey){
        this.petView.setPetKey(petKey);
    }
}
