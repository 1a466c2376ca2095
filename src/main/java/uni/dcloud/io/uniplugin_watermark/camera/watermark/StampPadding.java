package uni.dcloud.io.uniplugin_watermark.camera.watermark;

/**
 * Where the watermark goes: its left edge, and how far its top edge sits above the master's
 * bottom edge.
 */
public class StampPadding {

    public final int horizontalPadding;
    public final int verticalPadding;

    public StampPadding(int horizontalPadding, int verticalPadding) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }
}
