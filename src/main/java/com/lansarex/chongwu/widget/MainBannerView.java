/*
 * Shows a banner carousel, or a fallback image when there is nothing to show. Construction
 * inflates the layout, configures the auto-scrolling pager and its dot indicator, and attaches one
 * shared adapter. It then loads banners: cached JSON fills the adapter at once, and a network
 * fetch later either replaces those items or decides on the fallback. The banner root and the
 * empty view are always switched as a pair, so exactly one of them is visible after each change.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.adapter.BannerAdapter;
import com.lansarex.chongwu.autopager.AutoScrollPager;
import com.lansarex.chongwu.autopager.CircleIndicator;
import com.lansarex.chongwu.d.ApiService;
import com.lansarex.chongwu.d.CacheStore;
import com.lansarex.chongwu.d.e.BannerResponse;

public class MainBannerView extends FrameLayout {

    private AutoScrollPager pager;
    private CircleIndicator indicator;
    private ImageView emptyView;
    private View bannerRoot;

    private BannerAdapter bannerAdapter;

    public MainBannerView(Context context) {
        this(context, null);
    }

    public MainBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }



    /**
     * Runs synchronously from the constructor, so cached items are on screen before the fetch
     * returns. The adapter's item count is how the callback later learns whether the cache already
     * filled the pager.
     */
    private void loadBanner() {
        // 加载缓存
        String value = CacheStore.getInstance(getContext()).getString("banner_bean");
        if (!TextUtils.isEmpty(value)) {
            BannerResponse response = BannerResponse.parse(value);
            if (response != null) {
                bannerRoot.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                bannerAdapter.setItems(response.items);
            }
        }

        // The callback runs through Task.UI_THREAD_EXECUTOR, and it touches views directly, so that
        // executor must deliver on the UI thread.
        ApiService.getInstance().fetchBanner().continueWith(new Continuation<BannerResponse, Object>() {
            @Override
            public Object then(Task<BannerResponse> task) {
                // A failed, empty or invalid fetch keeps whatever the adapter already shows. The
                // fallback image replaces the banner only when the adapter holds no items, for
                // example with no cache and a null result.
                if (task == null || task.getResult() == null) {
                    if (bannerAdapter.getCount() != 0) {
                        return null;
                    }
                } else {
                    BannerResponse bannerResponse = task.getResult();
                    if (bannerResponse != null && bannerResponse.isValid()) {
                        bannerRoot.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        bannerAdapter.setItems(bannerResponse.items);
                        return null;
                    } else if (bannerAdapter.getCount() != 0) {
                        return null;
                    }
                }
                emptyView.setVisibility(View.VISIBLE);
                bannerRoot.setVisibility(View.GONE);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }


    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.main_banner_view, this);

        pager = findViewById(R.id.pager);
        emptyView = findViewById(R.id.empty);
        bannerRoot = findViewById(R.id.banner_root);
        pager.setScrollDuration(1500);
        pager.setDirection(AutoScrollPager.RIGHT);
        pager.setStopScrollWhenTouch(true);
        pager.setInterval(1500);
        pager.setAutoScrollDurationFactor(3.0d);

        indicator = findViewById(R.id.indicator);
        indicator.setSelected_color(0xffffb701);
        indicator.setUnselected_color(0xffe5e5e5);
        indicator.setPaddingTop(8);
        indicator.setPaddingBottom(0);

        // The adapter is attached before the indicator is bound and before loadBanner runs,
        // because loadBanner fills this same adapter instance.
        bannerAdapter = new BannerAdapter();
        pager.setAdapter(bannerAdapter);
        indicator.setViewPager(pager);
        loadBanner();
    }
}
