/*
 * A tab bar above a pager of item grids, one page per tab group. Construction inflates the layout,
 * attaches the adapter, links the tab bar to the pager and then loads tabs. Cached JSON comes
 * first, then a network fetch replaces it, with five built-in groups as the fallback when neither
 * provides any. Each new tab list rebuilds the pager pages and the tab bar together. The adapter
 * also remembers the current page so PetScrollView can reach its list.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import bolts.Continuation;
import bolts.Task;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.d.ApiService;
import com.lansarex.chongwu.d.CacheStore;
import com.lansarex.chongwu.d.e.TabResponse;

import java.util.ArrayList;
import java.util.List;

public class TabPagerView extends RelativeLayout {

    public ViewPager contentPager;
    private TabPagerAdapter adapter;
    private PetTabLayout tabLayout;

    class TabPagerAdapter extends PagerAdapter {

        /**
         * Set only in setPrimaryItem, so it stays null until the pager has set up a first page.
         */
        private RecyclerView currentView;

        List<TabResponse.TabGroup> tabs = new ArrayList<>();

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a fresh grid holding its group's pets. Pages are never reused:
            // destroyItem removes them from the container.
            TabContentView tabContentView = new TabContentView(getContext());
            tabContentView.setData(tabs.get(position).pets);
            container.addView(tabContentView);
            return tabContentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages made for an earlier tab list are rebuilt with the new list's pets.
            return POSITION_NONE;
        }

        /**
         * The list itself is kept, not a copy. Pages and tab labels are refreshed from that same
         * list, so tab i always pairs with page i.
         */
        public void setTabs(List<TabResponse.TabGroup> tabs) {
            this.tabs = tabs;
            notifyDataSetChanged();
            tabLayout.setTabs(tabs);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The cast holds because instantiateItem only returns TabContentView instances, which
            // are RecyclerViews.
            currentView = (RecyclerView) object;
        }

        public RecyclerView getCurrentView() {
            return currentView;
        }
    }

    public TabPagerView(Context context) {
        this(context, null);
    }

    public TabPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    // 默认标签
    private void loadDefaultTabs() {
        // Only names are set on these built-in groups; no pets are assigned here.
        List<TabResponse.TabGroup> tabs = new ArrayList<>();
        TabResponse.TabGroup hot = new TabResponse.TabGroup();
        hot.setName("\u6700\u70ed");
        tabs.add(hot);

        TabResponse.TabGroup day = new TabResponse.TabGroup();
        day.setName("\u6700\u65b0");
        tabs.add(day);

        TabResponse.TabGroup week = new TabResponse.TabGroup();
        week.setName("\u52a8\u6f2b");
        tabs.add(week);

        TabResponse.TabGroup vod = new TabResponse.TabGroup();
        vod.setName("\u5f71\u89c6");
        tabs.add(vod);

        TabResponse.TabGroup game = new TabResponse.TabGroup();
        game.setName("\u6e38\u620f");
        tabs.add(game);

        adapter.setTabs(tabs);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.tab_pager_view, this);

        tabLayout = findViewById(R.id.tab);
        contentPager = findViewById(R.id.content_pager);
        adapter = new TabPagerAdapter();
        contentPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(contentPager);

        refreshTabs();
    }

    private void refreshTabs() {
        // 加载缓存
        String value = CacheStore.getInstance(getContext()).getString("tab_bean");
        if (!TextUtils.isEmpty(value)) {
            TabResponse response = TabResponse.parse(value);
            if (response != null) {
                adapter.setTabs(response.groups);
            }
        }

        ApiService.getInstance().fetchTabs().continueWith(new Continuation<TabResponse, Object>() {
            @Override
            public Object then(Task<TabResponse> task) {
                // A failed, empty or invalid fetch keeps tabs already shown; the defaults load
                // only when the adapter has no pages, for example with no cache and a null result.
                // Because the continuation runs on the UI executor, the adapter and tab bar are
                // changed on the main thread.
                if (task == null || task.getResult() == null) {
                    if (adapter.getCount() > 0) {
                        return null;
                    }
                } else {
                    TabResponse tabResponse = task.getResult();
                    if (tabResponse != null && tabResponse.isValid()) {
                        adapter.setTabs(tabResponse.groups);
                        return null;
                    } else if (adapter.getCount() > 0) {
                        return null;
                    }
                }
                loadDefaultTabs();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Returns the adapter's record of the primary page, which may be null before the first page is
     * set up.
     */
    public RecyclerView getCurrentRecycleView() {
        return adapter.getCurrentView();
    }
}
