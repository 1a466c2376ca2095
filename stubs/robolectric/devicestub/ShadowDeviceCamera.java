package devicestub;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the phone's camera (android.hardware.Camera) under Robolectric, named in
 * robolectric.properties. The device has one camera, id 0, facing back, mounted at 90 degrees.
 * open fails, as on a phone, unless the app holds the CAMERA permission. takePicture needs the
 * preview running, stops it, and hands the callbacks, on the main looper, a real JPEG of a drawn
 * 720x1280 test picture. The rest is Robolectric's ShadowCamera.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    public static final int PICTURE_WIDTH = 720;
    public static final int PICTURE_HEIGHT = 1280;

    private static int pictureCount;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId != 0 || !granted(Manifest.permission.CAMERA)) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId != 0) {
            throw new RuntimeException("Unknown camera ID");
        }
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        final byte[] data = testPicture();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, camera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, camera);
                }
            }
        });
    }

    static boolean granted(String permission) {
        return RuntimeEnvironment.getApplication().checkPermission(permission, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A JPEG of a test picture: colour bars, sky, sun, ground and a label with its number.
     */
    private static byte[] testPicture() {
        int w = PICTURE_WIDTH;
        int h = PICTURE_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(0xFF87CEEB);
        int[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED,
                Color.BLUE, Color.BLACK};
        for (int i = 0; i < bars.length; i++) {
            paint.setColor(bars[i]);
            canvas.drawRect(i * w / bars.length, 0, (i + 1) * w / bars.length, 160, paint);
        }
        paint.setColor(0xFFFFC107);
        canvas.drawCircle(w / 2f, 520, 150, paint);
        paint.setColor(0xFF558B2F);
        canvas.drawRect(0, 820, w, h, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(56);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("TEST " + w + "x" + h + " #" + (++pictureCount), w / 2f, 1050, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
