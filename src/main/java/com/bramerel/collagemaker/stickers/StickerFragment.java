/*
 * Shows one category's stickers in a dialog as a three-column grid. onCreateView reads the
 * category name from the arguments, maps it to a fixed array of drawable ids, and gives that array
 * and this fragment to StickerAdapter. An unknown or absent category gives an empty grid rather
 * than an error.
 */
package com.bramerel.collagemaker.stickers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bramerel.collagemaker.adapter.StickerAdapter;
import com.collagemaker.filter.textonphotos.stickers.frames.R;

/**
 * Dialog with a grid of one category's stickers. The category name comes in the
 * "sticker_category" argument; StickerAdapter broadcasts the tapped sticker and dismisses this.
 */
public class StickerFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments and a missing key both give null, which stickerIds turns into an empty
        // array.
        String category = args != null ? args.getString("sticker_category") : null;
        RecyclerView grid = new RecyclerView(getContext());
        grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // The fragment itself goes to the adapter, which needs it to close this dialog after a
        // tap.
        grid.setAdapter(new StickerAdapter(getContext(), stickerIds(category), this));
        return grid;
    }

    /**
     * The drawables of a CollageActivity category name; none for an unknown name.
     */
    private static int[] stickerIds(String category) {
        // A switch on a null String throws NullPointerException, so null is handled before the
        // switch.
        if (category == null) {
            return new int[0];
        }
        // Names match exactly and case-sensitively, so "cat" falls to the default. Each known
        // category has three drawables, in the order the grid shows them.
        switch (category) {
            case "EyeMask":
                return new int[]{R.drawable.eyemask_1, R.drawable.eyemask_2, R.drawable.eyemask_3};
            case "Cat":
                return new int[]{R.drawable.cat_1, R.drawable.cat_2, R.drawable.cat_3};
            case "Faces":
                return new int[]{R.drawable.face_1, R.drawable.face_2, R.drawable.face_3};
            case "HairBeared":
                return new int[]{R.drawable.beard_1, R.drawable.beard_2, R.drawable.beard_3};
            case "Glasses":
                return new int[]{R.drawable.glasses_1, R.drawable.glasses_2, R.drawable.glasses_3};
            case "Mouths":
                return new int[]{R.drawable.mouth_1, R.drawable.mouth_2, R.drawable.mouth_3};
            case "Head":
                return new int[]{R.drawable.head_1, R.drawable.head_2, R.drawable.head_3};
            case "Moustaches":
                return new int[]{R.drawable.mustache_1, R.drawable.mustache_2, R.drawable.mustache_3};
            case "Hats":
                return new int[]{R.drawable.hat_1, R.drawable.hat_2, R.drawable.hat_3};
            case "Others":
                return new int[]{R.drawable.others_1, R.drawable.others_2, R.drawable.others_3};
            default:
                return new int[0];
        }
    }
}
