// Stand-in for GPUImage's GPUImageFilter (jp.co.cyberagent.android.gpuimage); not the real library.
// A filter here is only a colour matrix; this plain filter is the identity.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    /** Row-major 4x4 matrix on (R, G, B, A) in 0..1, read by GPUImageView. */
    final float[] matrix = {
            1, 0, 0, 0,
            0, 1, 0, 0,
            0, 0, 1, 0,
            0, 0, 0, 1
    };

    public GPUImageFilter() {
    }
}
