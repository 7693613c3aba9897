// Stand-in for GPUImage's GPUImageView (jp.co.cyberagent.android.gpuimage); not the real library,
// which renders with OpenGL ES. This View draws its image scaled to fit, through the current
// filter's colour matrix as a ColorMatrixColorFilter.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GPUImageView extends View {

    private final GPUImage gpuImage = new GPUImage(this);
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap image;

    public GPUImageView(Context context) {
        super(context);
        setFilter(new GPUImageFilter());
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilter(new GPUImageFilter());
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    /** Turns the filter's 4x4 matrix into Android's 4x5 ColorMatrix, with zero offsets. */
    public void setFilter(GPUImageFilter filter) {
        float[] m = new float[20];
        for (int r = 0; r < 4; r++) {
            System.arraycopy(filter.matrix, r * 4, m, r * 5, 4);
        }
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(m)));
        invalidate();
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    /** Returns a new bitmap of the image at its own size with the filter applied, or null. */
    public Bitmap capture() throws InterruptedException {
        if (image == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(image, 0, 0, paint);
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / image.getWidth(),
                (float) getHeight() / image.getHeight());
        float w = image.getWidth() * scale;
        float h = image.getHeight() * scale;
        float left = (getWidth() - w) / 2;
        float top = (getHeight() - h) / 2;
        canvas.drawBitmap(image, null, new RectF(left, top, left + w, top + h), paint);
    }
}
