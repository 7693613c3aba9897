/*
 * Lists sticker drawables from stickerIds inside a StickerFragment dialog. Tapping a row sends a
 * broadcast with action sticker_broadcast that carries the drawable's id, then dismisses the
 * dialog, so receivers registered for that action get the chosen sticker.
 */
package com.bramerel.collagemaker.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.stickers.StickerFragment;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder>{

    private Context context;
    /**
     * Drawable resource ids; one position both draws the icon and picks the id that is broadcast.
     */
    int[] stickerIds;
    /**
     * The dialog that hosts this list, closed after each pick.
     */
    private StickerFragment dialog;

    public StickerAdapter(Context context, int[] stickerIds, StickerFragment dialog) {
        this.context = context;
        this.stickerIds = stickerIds;
        this.dialog = dialog;
    }

    @Override
    public int getItemCount() {
        return stickerIds.length;
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(StickerViewHolder stickerViewHolder, int position) {
        bindSticker(stickerViewHolder, position);
    }

    public void bindSticker(final StickerViewHolder holder, final int position) {
        // The icon is the sticker drawable itself, set directly by resource id.
        holder.stickerIcon.setImageResource(stickerIds[position]);
        holder.stickerTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A drawable resource id, put as an int extra under "sticker_url", so receivers
                // must read it with an int getter.
                int stickerId = stickerIds[position];

                // Sent with sendBroadcast and no target package, so any receiver registered for
                // this action string gets it.
                Intent intent = new Intent("sticker_broadcast");
                intent.putExtra("sticker_url", stickerId);
                context.sendBroadcast(intent);
                // Closing the dialog limits each opening to one pick.
                dialog.dismiss();
            }
        });
    }

    public StickerViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.single_sticker_item, parent, false);
        StickerViewHolder holder = new StickerViewHolder(view);
        return holder;
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout stickerTab;
        private ImageView stickerIcon;

        public StickerViewHolder(View itemView) {
            super(itemView);
            stickerTab = itemView.findViewById(R.id.sticker_tab);
            stickerIcon = itemView.findViewById(R.id.sticker_icon);
        }
    }
}
