/*
 * Builds the launcher screen. A PetScrollView holds the banner on top and a tab pager below it.
 * The pager's height is set after layout, so the grid can fill the whole scroll area once the
 * banner has scrolled away. A button opens settings, and ApiService is asked for its help data
 * when the screen is created.
 */
package com.lansarex.chongwu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;
import com.lansarex.chongwu.d.ApiService;
import com.lansarex.chongwu.widget.PetScrollView;
import com.lansarex.chongwu.widget.TabPagerView;

/**
 * Launcher: banner and tab grid in one scroll view, and the way to the settings.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final PetScrollView scroll = findViewById(R.id.scroll_view);
        final TabPagerView tabPager = findViewById(R.id.tab_pager);
        // Both views are handed to the scroll view before layout, so it knows which child is the
        // header and which is the pager.
        scroll.setTopView(findViewById(R.id.banner));
        scroll.setPagerView(tabPager);
        // 宫格区域占满滚动区高度，横幅滑出后铺满屏幕
        scroll.post(new Runnable() {
            @Override
            public void run() {
                tabPager.getLayoutParams().height = scroll.getHeight();
                tabPager.requestLayout();
            }
        });

        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });

        // 预先下载锁屏提示用的帮助视频
        ApiService.getInstance().fetchHelp();
    }
}
