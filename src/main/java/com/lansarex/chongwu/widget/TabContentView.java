/*
 * A three-column grid of items, each showing a cover image and a name, which opens a detail screen
 * on tap. setData replaces the whole list held by the inner adapter. Each view holder rebinds its
 * image, text and click target whenever RecyclerView reuses it.
 */
package com.lansarex.chongwu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.ui.ChongwuDetailActivity;
import com.lansarex.chongwu.d.e.BannerItem;

import java.util.ArrayList;
import java.util.List;

public class TabContentView extends RecyclerView {

    private ItemAdapter adapter;

    public TabContentView(Context context) {
        this(context, null);
    }

    public TabContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new ItemAdapter();
        setAdapter(adapter);
    }

    public void setData(List<BannerItem> items) {
        adapter.setItems(items);
    }

    class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        public List<BannerItem> items = new ArrayList<>();

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with a null parent, so the root layout params of the item file are dropped
            // and the grid's layout manager supplies its own.
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tab_content_item, null));
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int i) {
            viewHolder.bind(items.get(i));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The adapter keeps its own list and adds the given items into it, so later changes to the
         * caller's list do not show here. Null or empty input clears the grid.
         */
        public void setItems(List<BannerItem> items) {
            this.items.clear();
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView nameView;

        public ItemViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.icon);
            nameView = v.findViewById(R.id.name);
        }

        public void bind(final BannerItem item) {
            // DiskCacheStrategy.ALL keeps both the downloaded source and the resized result on
            // disk, so a cover seen again is not fetched anew.
            Glide.with(itemView.getContext()).load(item.cover)
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(icon);
            nameView.setText(item.name);
            // The listener is replaced on every bind, so a recycled holder opens the item it
            // currently shows rather than the first item it displayed.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChongwuDetailActivity.start(itemView.getContext(), item);
                }
            });
        }
    }
}
