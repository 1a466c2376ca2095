package uniapphost;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import uni.dcloud.io.uniplugin_watermark.R;
import uni.dcloud.io.uniplugin_watermark.camera.JCameraView;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a person does on a camera page in the tests: tap or hold the capture button, and wait
 * while the work in the background (FFmpeg, HTTP) finishes and posts back to the main looper.
 */
public final class Capture {

    private Capture() {
    }

    public static View button(Activity page) {
        JCameraView cameraView = page.findViewById(R.id.camera_view);
        return cameraView.getmCaptureLayout().findViewWithTag("capture");
    }

    public static void tap(Activity page) {
        button(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the button past the long press, then lets go. */
    public static void hold(Activity page) {
        touch(button(page), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(button(page), MotionEvent.ACTION_UP);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Idles the main looper until the condition holds; fails after 60 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
