/*
 * Builds a photo picker grid from every image in the external MediaStore, newest first, and tracks
 * which photos the user selects. The constructor runs the query once: paths holds the file paths,
 * and items holds one PhotoItem per path, at the same index, carrying the selected flag. A tap
 * toggles that flag, appends the path to selectedPaths or removes it, and spends or refunds
 * remainingSelections, which caps how many photos can be picked. The hosting Context must be an
 * ImagePicker, whose noImagesText is shown when the query finds nothing.
 */
package com.bramerel.collagemaker.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.activity.ImagePicker;
import com.bramerel.collagemaker.model.PhotoItem;

import java.util.ArrayList;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private Context context;
    private String[] paths;
    /**
     * Same index as paths; the flag here, not the holder, decides whether a row's overlay shows.
     */
    public ArrayList<PhotoItem> items = new ArrayList<>();
    /**
     * Chosen paths in tap order; deselecting removes one entry and keeps the rest in their order.
     */
    public ArrayList<String> selectedPaths = new ArrayList<>();
    private int count = 0;
    /**
     * Picks still allowed: starting at 3, selecting two photos leaves 1, and deselecting one
     * brings it back to 2.
     */
    private int remainingSelections = 0;

    public ImageAdapter(Context context, int remainingSelections) {
        this.context = context;
        this.remainingSelections = remainingSelections;
        loadImages();
        // loadImages has filled paths by this point, so an empty gallery shows the no-images text
        // right away.
        if(paths.length == 0) {
            final ImagePicker activity = (ImagePicker) context;
            activity.noImagesText.setVisibility(View.VISIBLE);
        }
    }

    private void loadImages() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only DATA, the file path, is read below; DATE_TAKEN drives the ordering.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_TAKEN};

        final String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, orderBy);

        // count sizes the array and is returned by getItemCount, so paths, items and the grid have
        // the same length.
        count = cursor.getCount();
        paths = new String[count];

        if (count != 0) {
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                int dataColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

                paths[i] = cursor.getString(dataColumnIndex);
                PhotoItem item = new PhotoItem();
                item.setPath(cursor.getString(dataColumnIndex));
                item.setSelected(false);
                items.add(item);
                Log.i("PATH", paths[i]);
            }
        }
        cursor.close();
    }

    @Override
    public int getItemCount() {
        return count;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        bindImage(holder, position);
    }

    public void bindImage(final ImageViewHolder holder, final int position) {
        final ImagePicker activity = (ImagePicker) context;
        if(paths.length == 0) {
            activity.noImagesText.setVisibility(View.VISIBLE);
            return;
        }
        else {
            activity.noImagesText.setVisibility(View.GONE);
        }
        // The overlay follows the PhotoItem's flag, so a recycled holder does not keep another
        // row's overlay.
        if(items.get(holder.getAdapterPosition()).isSelected()) {
            holder.selectedOverlay.setVisibility(View.VISIBLE);
        }
        else {
            holder.selectedOverlay.setVisibility(View.GONE);
        }
        Picasso.with(context).load(Uri.parse("file://"+paths[position])).fit().centerCrop().into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // select the image if it is not selected yet, otherwise deselect it
                if(!items.get(holder.getAdapterPosition()).isSelected()) {
                    // At zero the tap is refused with a toast and nothing changes.
                    if(remainingSelections == 0) {
                        Toast.makeText(context, "You cannot select more photos for this type of layout", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        selectedPaths.add(paths[holder.getAdapterPosition()]);
                        items.get(holder.getAdapterPosition()).setSelected(true);
                        holder.selectedOverlay.setVisibility(View.VISIBLE);
                        // Rebinding every row keeps all overlays in step with items.
                        notifyDataSetChanged();
                        remainingSelections--;
                    }
                }
                else {
                    // indexOf finds the first matching entry, and passing its int index calls
                    // remove(int), which deletes that slot rather than matching an object.
                    int removeIndex = selectedPaths.indexOf(paths[holder.getAdapterPosition()]);
                    items.get(holder.getAdapterPosition()).setSelected(false);
                    selectedPaths.remove(removeIndex);
                    holder.selectedOverlay.setVisibility(View.GONE);
                    notifyDataSetChanged();
                    remainingSelections++;
                }
            }
        });
    }

    public ImageViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.single_grid_item, parent, false);
        ImageViewHolder holder = new ImageViewHolder(view);
        return holder;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private RelativeLayout selectedOverlay;
        private boolean selected = false;

        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            selectedOverlay = itemView.findViewById(R.id.selected_image_view);
        }
    }
}
