package uni.dcloud.io.uniplugin_watermark.camera.listener;

/**
 * A click on one of JCameraView's buttons (the left button).
 */
public interface ClickListener {

    void onClick();
}
