package uniapphost;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import uni.dcloud.io.uniplugin_watermark.R;
import uni.dcloud.io.uniplugin_watermark.camera.JCameraView;

import static org.junit.Assert.assertFalse;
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

    /**
     * Asserts that the page has started threads of the type since the snapshot 'before', and that
     * destroying the page ends them within 5 s.
     */
    public static void assertDestroyEnds(Class<? extends Thread> type, Set<Thread> before,
                                         ActivityController<? extends Activity> page) throws InterruptedException {
        List<Thread> started = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread) && !before.contains(thread)) {
                started.add(thread);
            }
        }
        assertFalse(started.isEmpty());
        page.pause().stop().destroy();
        for (Thread thread : started) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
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
