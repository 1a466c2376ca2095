package uni.dcloud.io.uniplugin_watermark.camera.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * dp and sp to pixels, with the system display metrics, so no context is needed.
 */
public class DisplayUtil {

    public static int dp2px(float dp) {
        return toPx(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    public static int sp2px(float sp) {
        return toPx(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    private static int toPx(int unit, float value) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(unit, value, metrics));
    }
}
