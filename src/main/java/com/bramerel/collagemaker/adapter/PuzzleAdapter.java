/*
 * Shows each PuzzleLayout from the list as a small, non-interactive SquarePuzzleView with its
 * inner and outer lines drawn. setLayouts swaps in a new list and redraws every row. setListener
 * registers the receiver that a row tap reports to, along with the layout's theme, and taps made
 * before a listener is set do nothing.
 */
package com.bramerel.collagemaker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.collagemaker.filter.textonphotos.stickers.frames.R;
import com.bramerel.collagemaker.layout.grid.GridPuzzleLayout;
import com.bramerel.collagemaker.layout.slant.SlantPuzzleLayout;
import com.xiaopo.flying.puzzle.SquarePuzzleView;
import com.xiaopo.flying.puzzle.PuzzleLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class PuzzleAdapter extends RecyclerView.Adapter<PuzzleAdapter.PuzzleViewHolder> {

    /**
     * Holds the list as passed to setLayouts, with no copy, so later changes to that list show
     * here once the adapter is notified.
     */
    private List<PuzzleLayout> layouts;
    private TreeSet selections;
    private OnLayoutSelectedListener listener;

    public PuzzleAdapter() {
        layouts = new ArrayList<>();
        selections = new TreeSet();
    }

    @Override
    public int getItemCount() {
        // setLayouts accepts null, so the count falls back to zero instead of throwing.
        if (layouts == null) {
            return 0;
        }
        return layouts.size();
    }

    @Override
    public PuzzleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(PuzzleViewHolder holder, int position) {
        bindPuzzle(holder, position);
    }

    public void setListener(OnLayoutSelectedListener listener) {
        this.listener = listener;
    }

    public void bindPuzzle(final PuzzleViewHolder holder, int position) {
        // The layout is fixed here at bind time and captured by the click listener below.
        final PuzzleLayout layout = layouts.get(position);
        // Both line flags make the preview show cell borders, and touch is turned off so the view
        // only displays the layout while the row's click listener takes the tap.
        holder.puzzleView.setNeedDrawLine(true);
        holder.puzzleView.setNeedDrawOuterLine(true);
        holder.puzzleView.setTouchEnable(false);
        holder.puzzleView.setPuzzleLayout(layout);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The value passed on comes from the layout's own theme, not the row position.
                    // Layouts of any other class report 0.
                    int themeId = 0;
                    if(layout instanceof GridPuzzleLayout) {
                        themeId = ((GridPuzzleLayout)layout).getTheme();
                    }
                    else if(layout instanceof SlantPuzzleLayout) {
                        themeId = ((SlantPuzzleLayout) layout).getTheme();
                    }
                    listener.onLayoutSelected(layout, themeId);
                }
            }
        });
    }

    public void setLayouts(List<PuzzleLayout> layouts) {
        // notifyDataSetChanged rebinds every row, since nothing tracks which layouts changed.
        this.layouts = layouts;
        notifyDataSetChanged();
    }

    public PuzzleViewHolder inflateViewHolder(ViewGroup parent, int viewType){
        // The adapter holds no Context, so it inflates with the parent's.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_collage_layout, parent, false);
        PuzzleViewHolder holder = new PuzzleViewHolder(view);
        return holder;
    }

    /**
     * Static because it needs nothing from the adapter instance.
     */
    public static class PuzzleViewHolder extends RecyclerView.ViewHolder {

        SquarePuzzleView puzzleView;

        public PuzzleViewHolder(View itemView) {
            super(itemView);
            puzzleView = itemView.findViewById(R.id.puzzle);
        }
    }

    /**
     * Receives the tapped layout and its theme, which is 0 unless it is a GridPuzzleLayout or
     * SlantPuzzleLayout.
     */
    public interface OnLayoutSelectedListener {
        void onLayoutSelected(PuzzleLayout layout, int themeId);
    }
}
