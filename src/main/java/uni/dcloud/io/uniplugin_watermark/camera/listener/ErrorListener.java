package uni.dcloud.io.uniplugin_watermark.camera.listener;

/**
 * Errors of JCameraView, delivered on the main thread.
 */
public interface ErrorListener {

    /**
     * The camera could not be opened.
     */
    void onError();

    /**
     * The recorder could not start, usually because the microphone is not granted.
     */
    void AudioPermissionError();
}
