// Stand-in for GPUImage's GPUImageColorMatrixFilter (jp.co.cyberagent.android.gpuimage); not the
// real library.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageColorMatrixFilter extends GPUImageFilter {

    /**
     * colorMatrix is a row-major 4x4 matrix on (R, G, B, A) in 0..1. The applied matrix is
     * intensity * colorMatrix + (1 - intensity) * identity.
     */
    public GPUImageColorMatrixFilter(float intensity, float[] colorMatrix) {
        for (int i = 0; i < 16; i++) {
            matrix[i] = intensity * colorMatrix[i] + (1 - intensity) * matrix[i];
        }
    }
}
