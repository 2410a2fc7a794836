/*
 * Feeds a ViewPager with one image page per banner item. setItems copies the list into the
 * adapter's own store and tells the pager. instantiateItem builds a centre-cropped image, loaded
 * by Glide with full disk caching, and wires its click to ChongwuDetailActivity. destroyItem
 * removes the view again. Because each page view is its own key object, isViewFromObject only
 * compares identity.
 */
package com.lansarex.chongwu.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.lansarex.chongwu.d.e.BannerItem;
import com.lansarex.chongwu.ui.ChongwuDetailActivity;
import com.lansarex.chongwu.widget.ResizableImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * One cover image a page; a tap opens the pet's detail.
 */
public class BannerAdapter extends PagerAdapter {

    private final List<BannerItem> items = new ArrayList<>();

    public void setItems(List<BannerItem> list) {
        // The caller's list is copied, not kept, so later changes to it reach the pager only
        // through another setItems; a null list leaves the banner with no pages.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so a
        // replaced list never keeps showing old images.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Context context = container.getContext();
        final BannerItem item = items.get(position);
        ResizableImageView imageView = new ResizableImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(item.cover)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item is captured when the page is built, so each page opens the entry it shows.
                ChongwuDetailActivity.start(context, item);
            }
        });
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
