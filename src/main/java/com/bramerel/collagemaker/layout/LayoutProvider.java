package com.bramerel.collagemaker.layout;

import com.bramerel.collagemaker.layout.grid.GridPuzzleLayout;
import com.bramerel.collagemaker.layout.slant.SlantPuzzleLayout;
import com.xiaopo.flying.puzzle.PuzzleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts the picker offers, and the way back from the picker's extras to a layout.
 */
public class LayoutProvider {

    /**
     * Grid layouts for 1 to 6 photos in both themes, except 1 and 4 whose two themes would give
     * the same areas, then slant layouts for 2 and 3 photos in both themes: 14 layouts.
     */
    public static List<PuzzleLayout> getLayouts() {
        List<PuzzleLayout> layouts = new ArrayList<>();
        for (int count = 1; count <= 6; count++) {
            layouts.add(new GridPuzzleLayout(count, 0));
            if (count != 1 && count != 4)
                layouts.add(new GridPuzzleLayout(count, 1));
        }
        for (int count = 2; count <= 3; count++) {
            layouts.add(new SlantPuzzleLayout(count, 0));
            layouts.add(new SlantPuzzleLayout(count, 1));
        }
        return layouts;
    }

    /**
     * Type 0 is a slant layout, any other type a grid layout.
     */
    public static PuzzleLayout getPuzzleLayout(int type, int pieceSize, int themeId) {
        if (type == 0)
            return new SlantPuzzleLayout(pieceSize, themeId);
        return new GridPuzzleLayout(pieceSize, themeId);
    }
}
