package com.bramerel.collagemaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.a.a.t;
import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.activity.CollageActivity;

/**
 * One row per frame drawable id; the row shows the frame, and a tap puts the same frame on the
 * activity's main frame image.
 */
public class FrameAdapter extends RecyclerView.a<FrameAdapter.FrameViewHolder>{

    private Context context;
    /**
     * Kept by reference, so changes to the caller's array show up in rows bound after them.
     */
    int[] frameIds;

    public FrameAdapter(Context context, int[] frameIds) {
        this.context = context;
        this.frameIds = frameIds;
    }

    @Override
    public int a() {
        return frameIds.length;
    }

    @Override
    public FrameViewHolder a(ViewGroup viewGroup, int position){
        return createViewHolder(viewGroup, position);
    }

    @Override
    public void a(FrameViewHolder frameViewHolder, int position) {
            bindFrame(frameViewHolder, position);
    }

    public void bindFrame(final FrameViewHolder holder, final int position) {
        t.a(context).a(frameIds[position]).a(holder.frameImage);
        // The frame chosen is the position captured when the row was bound. context must be a
        // CollageActivity, or the cast in the handler throws.
        holder.frameTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                t.a(context).a(frameIds[position]).a(((CollageActivity)context).frameImage);
            }
        });
    }

    public FrameViewHolder createViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.collage_frame_single_item, parent, false);
        FrameViewHolder holder = new FrameViewHolder(view);
        return holder;
    }

    public class FrameViewHolder extends RecyclerView.w {

        private RelativeLayout frameTab;
        private ImageView frameImage;

        public FrameViewHolder(View itemView) {
            super(itemView);
            frameTab = (RelativeLayout) itemView.findViewById(R.id.frame_tab);
            frameImage = (ImageView) itemView.findViewById(R.id.image_frame);
        }
    }
}
