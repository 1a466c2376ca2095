package uni.dcloud.io.uniplugin_watermark.camera.listener;

import android.graphics.Bitmap;

/**
 * Results of JCameraView, delivered on the main thread.
 */
public interface JCameraListener {

    /**
     * A picture was taken; the bitmap is the decoded JPEG, upright.
     */
    void captureSuccess(Bitmap bitmap);

    /**
     * A recording was stopped. path is the MP4 file; firstFrame may be null when it can't be had.
     */
    void recordSuccess(String path, Bitmap firstFrame);
}
