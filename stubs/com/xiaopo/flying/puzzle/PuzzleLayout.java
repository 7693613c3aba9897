/*
 * Stand-in for PuzzleLayout of the puzzle library (com.xiaopo.flying.puzzle), which no registry here
 * serves: a small working replacement holding a layout's areas.
 */
package com.xiaopo.flying.puzzle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A collage layout: its areas, each a convex polygon in the unit square given as
 * {x0, y0, x1, y1, ...}. Subclasses add the areas in their constructor.
 */
public abstract class PuzzleLayout {

    private final List<float[]> areas = new ArrayList<>();

    protected void addArea(float... points) {
        areas.add(points);
    }

    public List<float[]> getAreas() {
        return Collections.unmodifiableList(areas);
    }

    /**
     * The number of areas.
     */
    public int getAreaCount() {
        return areas.size();
    }
}
