/*
 * Stand-in for PuzzlePiece of the puzzle library (com.xiaopo.flying.puzzle), which no registry here
 * serves: a small working replacement for one photo in one area of a PuzzleView.
 */
package com.xiaopo.flying.puzzle;

import android.graphics.Bitmap;

public class PuzzlePiece {

    private Bitmap bitmap;
    private float rotation;
    private boolean flippedHorizontally, flippedVertically;

    PuzzlePiece(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Rotation in degrees, 0 to 360 (exclusive).
     */
    public float getRotation() {
        return rotation;
    }

    void rotate(float degrees) {
        rotation = ((rotation + degrees) % 360 + 360) % 360;
    }

    public boolean isFlippedHorizontally() {
        return flippedHorizontally;
    }

    void flipHorizontally() {
        flippedHorizontally = !flippedHorizontally;
    }

    public boolean isFlippedVertically() {
        return flippedVertically;
    }

    void flipVertically() {
        flippedVertically = !flippedVertically;
    }
}
