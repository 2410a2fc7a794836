/*
 * Starts two outside actions: a plain-text share through the system chooser, with a store link
 * built from the package name, and a chat link built from a number kept in resources.
 */
package com.lansarex.chongwu.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lansarex.chongwu.R;

public class IntentUtils {

    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "快来和我一起养桌面宠物吧！market://details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    public static void openQq(Context context) {
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + context.getString(R.string.qq_number);
        try {
            // If no installed app handles the chat link scheme, a short toast is shown instead of
            // the ActivityNotFoundException escaping.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "请先安装QQ", Toast.LENGTH_SHORT).show();
        }
    }
}
