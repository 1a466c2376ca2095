package uni.dcloud.io.uniplugin_watermark.camera.watermark;

import android.graphics.Bitmap;

/**
 * Receives the Stamper's result, tagged with the request id that the caller set.
 */
public abstract class StampWatcher {

    protected void onSuccess(Bitmap bitmap, int requestId) {
    }

    protected void onError(String message, int requestId) {
    }
}
