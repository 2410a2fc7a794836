/*
 * Plain Dialog subclass that the tip and pet dialogs extend, adding no behaviour.
 */
package com.lansarex.chongwu.dialog;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }
}
