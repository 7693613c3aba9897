// Stand-in for GPUImage's GPUImage (jp.co.cyberagent.android.gpuimage); not the real library.
// It only lets a GPUImageView drop its image.
package jp.co.cyberagent.android.gpuimage;

public class GPUImage {

    private final GPUImageView view;

    GPUImage(GPUImageView view) {
        this.view = view;
    }

    /** Drops the view's image; the view draws nothing until the next setImage. */
    public void deleteImage() {
        view.setImage(null);
    }
}
