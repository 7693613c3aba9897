package com.bramerel.collagemaker.views;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view with the finger. It uses raw (screen) coordinates, since the view itself moves
 * under the finger.
 */
public class DragMover {

    private final View view;
    private float lastX, lastY;

    public DragMover(View view) {
        this.view = view;
    }

    /** Takes the finger's position as the point the next move is measured from. */
    public void start(MotionEvent event) {
        lastX = event.getRawX();
        lastY = event.getRawY();
    }

    /** Starts on down and moves on move, returning true; other actions are left to the caller. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                view.setX(view.getX() + event.getRawX() - lastX);
                view.setY(view.getY() + event.getRawY() - lastY);
                start(event);
                return true;
            default:
                return false;
        }
    }
}
