package com.bramerel.collagemaker.layout.slant;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Areas split by slanted lines. Cut i of count - 1 runs from i / count + s on one side of the
 * square to i / count - s on the opposite side, with s = 0.2 / count: for 2 pieces the cut runs
 * from 0.6 to 0.4, for 3 pieces the cuts run from 0.4 to 0.27 and from 0.73 to 0.6.
 * Theme 0 cuts from the top edge to the bottom edge (pieces side by side, left to right); theme 1
 * cuts from the left edge to the right edge (pieces stacked, top to bottom).
 */
public class SlantPuzzleLayout extends PuzzleLayout {

    private final int theme;

    public SlantPuzzleLayout(int pieceCount, int theme) {
        this.theme = theme;
        int count = Math.max(1, pieceCount);
        float slant = 0.2f / count;
        boolean rows = theme == 1;
        for (int i = 0; i < count; i++) {
            // Where the cuts before and after this piece meet the first side (a) and the opposite
            // side (b); the square's own edges do not slant.
            float a0 = i == 0 ? 0 : (float) i / count + slant;
            float b0 = i == 0 ? 0 : (float) i / count - slant;
            float a1 = i == count - 1 ? 1 : (float) (i + 1) / count + slant;
            float b1 = i == count - 1 ? 1 : (float) (i + 1) / count - slant;
            if (rows)
                addArea(0, a0, 1, b0, 1, b1, 0, a1);
            else
                addArea(a0, 0, a1, 0, b1, 1, b0, 1);
        }
    }

    public int getTheme() {
        return theme;
    }
}
