/*
 * Lists sticker categories as icon tabs; tapping one opens a new StickerFragment dialog whose
 * arguments name the chosen category. iconIds and categoryNames are read at the same position, and
 * each dialog is shown through the FragmentManager given at construction.
 */
package com.bramerel.collagemaker.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.stickers.StickerFragment;

public class StickerCategoryAdapter extends RecyclerView.Adapter<StickerCategoryAdapter.CategoryViewHolder>{

    private Context context;
    /**
     * Must have at least as many entries as categoryNames: the count comes from categoryNames and
     * binding reads iconIds at the same position, so a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] iconIds;
    private String[] categoryNames;
    private FragmentManager fragmentManager;

    public StickerCategoryAdapter(Context context, int[] iconIds, String[] categoryNames, FragmentManager fragmentManager) {
        this.context = context;
        this.iconIds = iconIds;
        this.categoryNames = categoryNames;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return categoryNames.length;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType){
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int position) {
        bindCategory(categoryViewHolder, position);
    }

    public void bindCategory(final CategoryViewHolder holder, final int position) {
        holder.categoryIcon.setImageResource(iconIds[position]);
        holder.categoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is built on every tap, so each opening starts from fresh
                // arguments.
                StickerFragment fragment = new StickerFragment();
                Bundle bundle = new Bundle();
                // The category name travels under the key sticker_category, so the fragment must
                // read that key to know which stickers to show.
                bundle.putString("sticker_category", categoryNames[position]);
                fragment.setArguments(bundle);
                // Shown as a dialog under the tag fragment_edit_name, which the FragmentManager
                // can use to find it later.
                fragment.show(fragmentManager, "fragment_edit_name");
            }
        });
    }

    public CategoryViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(context).inflate(R.layout.single_sticker_category_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);
        return holder;
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout categoryTab;
        private ImageView categoryIcon;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            categoryTab = itemView.findViewById(R.id.category_tab);
            categoryIcon = itemView.findViewById(R.id.category_icon);
        }
    }
}
