/*
 * Lists frame drawables from frameIds as thumbnails, with Picasso loading each one into its row.
 * Tapping a row loads the same drawable into frameImage of the hosting CollageActivity, so the
 * Context passed in must be that activity or the tap throws a ClassCastException.
 */
package com.bramerel.collagemaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.activity.CollageActivity;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder>{

    private Context context;
    /**
     * Drawable resource ids, one per row; the array's length is the item count.
     */
    int[] frameIds;

    public FrameAdapter(Context context, int[] frameIds) {
        this.context = context;
        this.frameIds = frameIds;
    }

    @Override
    public int getItemCount() {
        return frameIds.length;
    }

    @Override
    public FrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(FrameViewHolder frameViewHolder, int position) {
            bindFrame(frameViewHolder, position);
    }

    public void bindFrame(final FrameViewHolder holder, final int position) {
        // Picasso takes the int as a resource id, so the thumbnail is the frame drawable itself.
        Picasso.with(context).load(frameIds[position]).into(holder.frameImage);
        holder.frameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when the row was bound and loads that drawable into
                // the activity's frame view, replacing whatever frame it showed.
                Picasso.with(context).load(frameIds[position]).into(((CollageActivity)context).frameImage);
            }
        });
    }

    public FrameViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.collage_frame_single_item, parent, false);
        FrameViewHolder holder = new FrameViewHolder(view);
        return holder;
    }

    public class FrameViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout frameTab;
        private ImageView frameImage;

        public FrameViewHolder(View itemView) {
            super(itemView);
            frameTab = itemView.findViewById(R.id.frame_tab);
            frameImage = itemView.findViewById(R.id.image_frame);
        }
    }
}
