/*
 * Fills a RecyclerView with one live preview per entry in filterNames. Each row draws the shared
 * source bitmap through a GPUImage filter that FilterFactory builds from the row position, with
 * the filter name below it. Tapping a row builds a new filter for that row and sets it on
 * previewView of the hosting CollageFilterActivity, so the adapter must be created with that
 * activity as its Context or the tap throws a ClassCastException.
 */
package com.bramerel.collagemaker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.activity.CollageFilterActivity;
import com.bramerel.collagemaker.filter.FilterFactory;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    /**
     * Row labels in display order: a row's position is both the index into this array and the
     * argument to FilterFactory.createFilter, so the order here decides which filter each label
     * sits under.
     */
    String[] filterNames = {"NORMAL", "AMARO", "RISE", "HUDSON", "XPROII", "SIERRA", "LOMOFI", "EARLYBIRD", "SUTRO", "TOASTER", "BRANNAN",
            "INKWELL", "WALDEN", "HEFE", "VALENCIA", "NASHVILLE", "1977", "LORDKELVIN"};
    Context context;
    /**
     * Source image shared by every row; each preview draws this same bitmap under its own filter.
     */
    Bitmap bitmap;

    public FilterAdapter(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
    }

    @Override
    public int getItemCount() {
        return filterNames.length;
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {
        bindFilter(holder, position);
    }

    @Override
    public void onViewRecycled(FilterViewHolder holder) {
        resetHolder(holder);
    }

    /**
     * Clears the GPUImage's current image, puts the shared bitmap back and marks the holder as not
     * recyclable, then passes on to the base callback.
     */
    public void resetHolder(FilterViewHolder holder) {
        holder.preview.getGPUImage().deleteImage();
        holder.preview.setImage(bitmap);
        holder.setIsRecyclable(false);

        super.onViewRecycled(holder);
    }

    public void bindFilter(final FilterViewHolder holder, final int position) {
        holder.preview.setImage(bitmap);
        holder.preview.setFilter(FilterFactory.createFilter(context, position));
        holder.nameView.setText(filterNames[position]);
        holder.preview.setOnClickListener(new View.OnClickListener() {
            // The position is read at tap time through getAdapterPosition rather than the bound
            // value, so the filter matches the row the holder shows now.
            @Override
            public void onClick(View v) {
                ((CollageFilterActivity) context).previewView.setFilter(
                        FilterFactory.createFilter(context, holder.getAdapterPosition()));
            }
        });
    }

    public FilterViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.collage_filter_single_item, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        return holder;
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {

        private GPUImageView preview;

        private TextView nameView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.filter_preview);
            nameView = itemView.findViewById(R.id.filter_name);
        }
    }
}
