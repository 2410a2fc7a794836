/*
 * Fills the about screen with the app name from resources and the installed versionName from the
 * package manager; clickBack finishes it.
 */
package com.lansarex.chongwu.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;

/**
 * The app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.name)).setText(getString(R.string.app_name));
        try {
            // If the lookup fails, the exception is printed and the version field keeps whatever
            // the layout gave it.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText("版本 " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the public, single-View signature that a layout onClick attribute needs.
     */
    public void clickBack(View v) {
        finish();
    }
}
