package com.bramerel.collagemaker.layout.grid;

import com.xiaopo.flying.puzzle.PuzzleLayout;

/**
 * Rectangular areas in straight lines. The pieces go into L = ceil(sqrt(count)) equal lines; each
 * line holds count / L cells and the last count % L lines one more: 1 = [1], 2 = [1, 1],
 * 3 = [1, 2], 4 = [2, 2], 5 = [1, 2, 2], 6 = [2, 2, 2].
 * Theme 0 makes the lines columns side by side, each split into cells stacked top to bottom;
 * theme 1 makes them rows stacked top to bottom, each split into cells side by side.
 * Areas are ordered line by line, cell by cell.
 */
public class GridPuzzleLayout extends PuzzleLayout {

    private final int theme;

    public GridPuzzleLayout(int pieceCount, int theme) {
        this.theme = theme;
        int count = Math.max(1, pieceCount);
        int lines = (int) Math.ceil(Math.sqrt(count));
        boolean rows = theme == 1;
        for (int line = 0; line < lines; line++) {
            int cells = count / lines + (line >= lines - count % lines ? 1 : 0);
            float a0 = (float) line / lines, a1 = (float) (line + 1) / lines;
            for (int cell = 0; cell < cells; cell++) {
                float b0 = (float) cell / cells, b1 = (float) (cell + 1) / cells;
                // Corners clockwise from the top left; a runs across the lines, b along them.
                if (rows)
                    addArea(b0, a0, b1, a0, b1, a1, b0, a1);
                else
                    addArea(a0, b0, a1, b0, a1, b1, a0, b1);
            }
        }
    }

    public int getTheme() {
        return theme;
    }
}
