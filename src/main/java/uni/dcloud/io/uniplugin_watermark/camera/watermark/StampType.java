package uni.dcloud.io.uniplugin_watermark.camera.watermark;

/**
 * What the Stamper draws onto the master bitmap.
 */
public enum StampType {
    IMAGE
}
