/*
 * Builds a stamped copy of a master bitmap. The setters fill fields in any order and each returns
 * the same Stamper for chaining; build then reads them once and reports to the watcher under the
 * request id. Nothing is drawn on the master itself, only on a mutable ARGB_8888 copy of it.
 * Labels are drawn whatever the stamp type, while the watermark bitmap is drawn only for IMAGE.
 */
package uni.dcloud.io.uniplugin_watermark.camera.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws a watermark bitmap, and up to two lines of label text, onto a copy of a master bitmap.
 */
public class Stamper {

    private String label;
    private String label2;
    private int labelColor;
    private float labelSize;
    private Bitmap masterBitmap;
    private Bitmap watermark;
    private StampType stampType;
    /**
     * Defaults to no offset, so without setStampPadding the watermark's top edge sits on the
     * master's bottom edge.
     */
    private StampPadding stampPadding = new StampPadding(0, 0);
    private StampWatcher stampWatcher;
    private int requestId;

    private Stamper() {
    }

    public static Stamper with(Context context) {
        return new Stamper();
    }

    public Stamper setLabel(String label) {
        this.label = label;
        return this;
    }

    public Stamper setLabel2(String label2) {
        this.label2 = label2;
        return this;
    }

    public Stamper setLabelColor(int labelColor) {
        this.labelColor = labelColor;
        return this;
    }

    public Stamper setLabelSize(float labelSize) {
        this.labelSize = labelSize;
        return this;
    }

    public Stamper setMasterBitmap(Bitmap masterBitmap) {
        this.masterBitmap = masterBitmap;
        return this;
    }

    public Stamper setWatermark(Bitmap watermark) {
        this.watermark = watermark;
        return this;
    }

    public Stamper setStampType(StampType stampType) {
        this.stampType = stampType;
        return this;
    }

    public Stamper setStampPadding(StampPadding stampPadding) {
        this.stampPadding = stampPadding;
        return this;
    }

    public Stamper setStampWatcher(StampWatcher stampWatcher) {
        this.stampWatcher = stampWatcher;
        return this;
    }

    public Stamper setRequestId(int requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * The watermark's left edge is the padding's first value, and its top edge the second value
     * above the master's bottom edge. The result, or the reason there is none, goes to the watcher.
     */
    public void build() {
        // Both bitmaps are required even when stampType is not IMAGE. The error goes out with the
        // current requestId, and with no watcher the call just returns.
        if (masterBitmap == null || watermark == null) {
            if (stampWatcher != null) {
                stampWatcher.onError("master bitmap or watermark is missing", requestId);
            }
            return;
        }
        Bitmap result = masterBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        float left = stampPadding.horizontalPadding;
        // For a 720 x 1280 master and a vertical padding of 200, top is 1080. The watermark then
        // fills rows from 1080 downward, and the canvas clips any part taller than 200.
        float top = result.getHeight() - stampPadding.verticalPadding;
        if (stampType == StampType.IMAGE) {
            canvas.drawBitmap(watermark, left, top, null);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(labelColor);
        paint.setTextSize(labelSize);
        if (label != null && !label.isEmpty()) {
            // drawText takes a baseline, so the first label sits one label size below top. With
            // top 1080 and size 30 its baseline is 1110, and label2's is 1140.
            canvas.drawText(label, left, top + labelSize, paint);
        }
        if (label2 != null && !label2.isEmpty()) {
            canvas.drawText(label2, left, top + 2 * labelSize, paint);
        }
        // The watcher gets the copy; nothing is reported when stampWatcher is null.
        if (stampWatcher != null) {
            stampWatcher.onSuccess(result, requestId);
        }
    }
}
