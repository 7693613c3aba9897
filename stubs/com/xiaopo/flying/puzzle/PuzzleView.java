/*
 * Stand-in for PuzzleView of the puzzle library (com.xiaopo.flying.puzzle), which no registry here
 * serves: a small working replacement that draws one photo per layout area and selects a piece by
 * tap. No gestures beyond a tap and no animation.
 */
package com.xiaopo.flying.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PuzzleView extends View {

    public interface OnPieceSelectedListener {
        void onPieceSelected(PuzzlePiece piece, int position);
    }

    private PuzzleLayout puzzleLayout;
    private final List<PuzzlePiece> pieces = new ArrayList<>();
    private int selected = -1;
    private OnPieceSelectedListener listener;
    private boolean touchEnable = true, needDrawLine, needDrawOuterLine;
    private int lineSize = 4;
    private int lineColor = Color.WHITE, selectedLineColor = Color.BLUE, handleBarColor = Color.BLUE;
    private float piecePadding, pieceRadian;
    private int animateDuration;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public PuzzleView(Context context) {
        super(context);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the layout and drops all pieces.
     */
    public void setPuzzleLayout(PuzzleLayout puzzleLayout) {
        this.puzzleLayout = puzzleLayout;
        pieces.clear();
        selected = -1;
        invalidate();
    }

    /**
     * Puts the bitmap in the next free area; ignored when every area is taken. A null bitmap
     * leaves the area empty.
     */
    public void addPiece(Bitmap bitmap) {
        if (puzzleLayout == null || pieces.size() >= puzzleLayout.getAreaCount())
            return;
        pieces.add(new PuzzlePiece(bitmap));
        invalidate();
    }

    public void setOnPieceSelectedListener(OnPieceSelectedListener listener) {
        this.listener = listener;
    }

    public void setTouchEnable(boolean touchEnable) {
        this.touchEnable = touchEnable;
    }

    public void setNeedDrawLine(boolean needDrawLine) {
        this.needDrawLine = needDrawLine;
        invalidate();
    }

    public void setNeedDrawOuterLine(boolean needDrawOuterLine) {
        this.needDrawOuterLine = needDrawOuterLine;
        invalidate();
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
        invalidate();
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        invalidate();
    }

    public void setSelectedLineColor(int selectedLineColor) {
        this.selectedLineColor = selectedLineColor;
        invalidate();
    }

    public void setHandleBarColor(int handleBarColor) {
        this.handleBarColor = handleBarColor;
        invalidate();
    }

    public void setAnimateDuration(int animateDuration) {
        // Only stored: nothing in this stub reads it, while the library's PuzzleView uses it as
        // the length of its piece animations.
        this.animateDuration = animateDuration;
    }

    public void setPiecePadding(float piecePadding) {
        this.piecePadding = piecePadding;
        invalidate();
    }

    public void setPieceRadian(float pieceRadian) {
        this.pieceRadian = pieceRadian;
        invalidate();
    }

    /**
     * Whether a piece is selected.
     */
    public boolean getSelectedPiece() {
        return selected >= 0;
    }

    /**
     * Clears the selection.
     */
    public void clearHandling() {
        selected = -1;
        invalidate();
    }

    public void replace(Bitmap bitmap) {
        if (selected < 0)
            return;
        pieces.get(selected).setBitmap(bitmap);
        invalidate();
    }

    public void rotate(float degrees) {
        if (selected < 0)
            return;
        pieces.get(selected).rotate(degrees);
        invalidate();
    }

    public void flipHorizontally() {
        if (selected < 0)
            return;
        pieces.get(selected).flipHorizontally();
        invalidate();
    }

    public void flipVertically() {
        if (selected < 0)
            return;
        pieces.get(selected).flipVertically();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnable)
            return false;
        // Only ACTION_UP is acted on, so a drag or pinch selects or unselects like a tap here,
        // while the library's PuzzleView moves and zooms pieces with those gestures.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int index = -1;
            for (int i = 0; i < pieces.size(); i++) {
                if (contains(toPixels(puzzleLayout.getAreas().get(i)), event.getX(), event.getY())) {
                    index = i;
                    break;
                }
            }
            // A tap on the selected piece or off every piece clears the selection.
            if (index < 0 || index == selected) {
                selected = -1;
            } else {
                selected = index;
                if (listener != null)
                    listener.onPieceSelected(pieces.get(index), index);
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (puzzleLayout == null || getWidth() == 0 || getHeight() == 0)
            return;
        List<float[]> areas = puzzleLayout.getAreas();
        for (int i = 0; i < pieces.size(); i++) {
            Bitmap bitmap = pieces.get(i).getBitmap();
            if (bitmap != null)
                drawPiece(canvas, pieces.get(i), bitmap, inset(toPixels(areas.get(i)), piecePadding));
        }
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(lineSize);
        linePaint.setColor(lineColor);
        if (needDrawLine) {
            for (float[] area : areas) {
                float[] p = toPixels(area);
                for (int j = 0; j < area.length; j += 2) {
                    int k = (j + 2) % area.length;
                    boolean onBorder = (area[j] == area[k] && (area[j] == 0 || area[j] == 1))
                            || (area[j + 1] == area[k + 1] && (area[j + 1] == 0 || area[j + 1] == 1));
                    if (!onBorder)
                        canvas.drawLine(p[j], p[j + 1], p[k], p[k + 1], linePaint);
                }
            }
        }
        if (needDrawOuterLine) {
            float half = lineSize / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, linePaint);
        }
        if (selected >= 0) {
            float[] p = inset(toPixels(areas.get(selected)), piecePadding);
            linePaint.setColor(selectedLineColor);
            canvas.drawPath(roundedPath(p, pieceRadian), linePaint);
            // Handle bars: short thick lines over the middle of each edge.
            linePaint.setColor(handleBarColor);
            linePaint.setStrokeWidth(Math.max(lineSize * 3, 6));
            for (int j = 0; j < p.length; j += 2) {
                int k = (j + 2) % p.length;
                float mx = (p[j] + p[k]) / 2, my = (p[j + 1] + p[k + 1]) / 2;
                float dx = (p[k] - p[j]) * 0.15f, dy = (p[k + 1] - p[j + 1]) * 0.15f;
                canvas.drawLine(mx - dx, my - dy, mx + dx, my + dy, linePaint);
            }
        }
    }

    /**
     * Draws the bitmap scaled to cover the polygon's bounds (centre crop), rotated and flipped
     * about their centre, clipped to the polygon with rounded corners.
     */
    private void drawPiece(Canvas canvas, PuzzlePiece piece, Bitmap bitmap, float[] p) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int j = 0; j < p.length; j += 2) {
            left = Math.min(left, p[j]);
            right = Math.max(right, p[j]);
            top = Math.min(top, p[j + 1]);
            bottom = Math.max(bottom, p[j + 1]);
        }
        float w = right - left, h = bottom - top;
        if (w <= 0 || h <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0)
            return;
        double angle = Math.toRadians(piece.getRotation());
        float cos = (float) Math.abs(Math.cos(angle)), sin = (float) Math.abs(Math.sin(angle));
        // The rotated bitmap covers the w x h box when both of its sides reach the box's extent
        // along them.
        float scale = Math.max((w * cos + h * sin) / bitmap.getWidth(),
                (w * sin + h * cos) / bitmap.getHeight());
        matrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(piece.getRotation());
        matrix.postScale(piece.isFlippedHorizontally() ? -1 : 1, piece.isFlippedVertically() ? -1 : 1);
        matrix.postTranslate(left + w / 2, top + h / 2);
        canvas.save();
        canvas.clipPath(roundedPath(p, pieceRadian));
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        canvas.restore();
    }

    private float[] toPixels(float[] area) {
        float[] p = new float[area.length];
        for (int j = 0; j < area.length; j++)
            p[j] = area[j] * (j % 2 == 0 ? getWidth() : getHeight());
        return p;
    }

    /**
     * Moves each edge of a convex polygon inwards by d; its corners are where the moved edges
     * meet.
     */
    private static float[] inset(float[] p, float d) {
        int n = p.length / 2;
        if (d <= 0 || n < 3)
            return p;
        float area = 0;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += p[2 * i] * p[2 * j + 1] - p[2 * j] * p[2 * i + 1];
        }
        float side = area > 0 ? 1 : -1;
        float[] out = new float[p.length];
        for (int i = 0; i < n; i++) {
            int h = (i + n - 1) % n, j = (i + 1) % n;
            float ux = p[2 * i] - p[2 * h], uy = p[2 * i + 1] - p[2 * h + 1];
            float vx = p[2 * j] - p[2 * i], vy = p[2 * j + 1] - p[2 * i + 1];
            float ul = (float) Math.hypot(ux, uy), vl = (float) Math.hypot(vx, vy);
            // Points on the moved previous edge and the moved next edge.
            float ax = p[2 * h] - side * uy / ul * d, ay = p[2 * h + 1] + side * ux / ul * d;
            float bx = p[2 * i] - side * vy / vl * d, by = p[2 * i + 1] + side * vx / vl * d;
            float cross = ux * vy - uy * vx;
            if (Math.abs(cross) < 1e-6f * ul * vl) {
                out[2 * i] = bx;
                out[2 * i + 1] = by;
            } else {
                float t = ((bx - ax) * vy - (by - ay) * vx) / cross;
                out[2 * i] = ax + t * ux;
                out[2 * i + 1] = ay + t * uy;
            }
        }
        return out;
    }

    /**
     * The polygon as a path whose corners are cut by quadratic curves reaching r along each edge
     * (at most half the edge).
     */
    private static Path roundedPath(float[] p, float r) {
        Path path = new Path();
        int n = p.length / 2;
        for (int i = 0; i < n; i++) {
            float x = p[2 * i], y = p[2 * i + 1];
            if (r <= 0) {
                if (i == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
                continue;
            }
            int h = (i + n - 1) % n, j = (i + 1) % n;
            float[] a = toward(x, y, p[2 * h], p[2 * h + 1], r);
            float[] b = toward(x, y, p[2 * j], p[2 * j + 1], r);
            if (i == 0)
                path.moveTo(a[0], a[1]);
            else
                path.lineTo(a[0], a[1]);
            path.quadTo(x, y, b[0], b[1]);
        }
        path.close();
        return path;
    }

    private static float[] toward(float x, float y, float tx, float ty, float r) {
        float dx = tx - x, dy = ty - y;
        float length = (float) Math.hypot(dx, dy);
        float f = length == 0 ? 0 : Math.min(r, length / 2) / length;
        return new float[]{x + dx * f, y + dy * f};
    }

    private static boolean contains(float[] p, float x, float y) {
        boolean inside = false;
        int n = p.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = p[2 * i], yi = p[2 * i + 1], xj = p[2 * j], yj = p[2 * j + 1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                inside = !inside;
        }
        return inside;
    }
}
