/*
 * Shows the back camera's preview and turns presses on a round button into a picture or a video,
 * handed to a JCameraListener. A tap goes through the button's click listener to takePicture. A
 * hold posts a delayed runnable on the main handler that starts a MediaRecorder on the unlocked
 * camera, and releasing the button stops it. The fields previewing, capturing and mediaRecorder
 * hold the camera's state and keep these steps from overlapping, while the surface callbacks
 * restart or stop the preview as the surface comes and goes. onResume opens the camera and onPause
 * releases it.
 */
package uni.dcloud.io.uniplugin_watermark.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import uni.dcloud.io.uniplugin_watermark.camera.listener.ClickListener;
import uni.dcloud.io.uniplugin_watermark.camera.listener.ErrorListener;
import uni.dcloud.io.uniplugin_watermark.camera.listener.JCameraListener;
import uni.dcloud.io.uniplugin_watermark.camera.util.DisplayUtil;
import uni.dcloud.io.uniplugin_watermark.camera.util.FileUtils;

/**
 * The back camera's preview with a capture layout at the bottom: a tip, a round capture button
 * (tap: picture, hold: video until released) and a left button. The owner calls onResume and
 * onPause from its activity's.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {

    private static final String TAG = "JCameraView";

    /** setFeatures: pictures only. */
    private static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    /** setFeatures: videos only. */
    private static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    /** setFeatures: pictures and videos. */
    private static final int BUTTON_STATE_BOTH = 0x103;

    /** How long the capture button must be held before recording starts. */
    private static final long LONG_PRESS_MS = 500;

    /**
     * These are the button fill colours; startRecording turns captureShape red and stopRecording
     * turns it white again.
     */
    private static final int BUTTON_COLOR = Color.WHITE;
    private static final int BUTTON_RECORDING_COLOR = 0xFFE53935;

    /**
     * Runs the long-press runnable and the picture results on the main thread; cancelHold removes
     * the runnable from it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SurfaceView surfaceView;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startPreview and startRecording
     * attach the surface only while it is true.
     */
    private boolean surfaceReady;
    private FrameLayout mCaptureLayout;
    private TextView tipView;
    private View captureButton;
    private GradientDrawable captureShape;
    private TextView leftButton;

    private Camera camera;
    /**
     * Degrees the camera image is turned. It stays 90 until openCamera reads the back camera's
     * CameraInfo, and is then used for the display, the picture rotation and the recorder's hint.
     */
    private int cameraOrientation = 90;
    /**
     * True once camera.startPreview has run and the preview has not been stopped; startPreview
     * returns early while it is set.
     */
    private boolean previewing;
    /**
     * True from takePicture until its callback reaches onPicture; meanwhile it blocks a second
     * picture, a recording and preview restarts.
     */
    private boolean capturing;
    /**
     * Non-null exactly while a recording runs, so it serves as the recording flag everywhere.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Path of the current or last recording; startRecording chooses it and stopRecording reads it.
     */
    private String videoPath;
    /**
     * True from ACTION_DOWN posting longPress until the runnable runs or cancelHold clears it;
     * ACTION_UP uses it to tell a tap from a finished hold.
     */
    private boolean longPressPending;

    /**
     * Compared only against ONLY_CAPTURE and ONLY_RECORDER, so any other value acts as both.
     */
    private int features = BUTTON_STATE_BOTH;
    /**
     * Video bit rate of 1,600,000 bits per second until setMediaQuality changes it.
     */
    private int mediaQuality = 1600000;
    /**
     * When null, getSaveVideoPath falls back to FileUtils.getFilePath.
     */
    private String saveVideoPath;

    private JCameraListener jCameraListener;
    private ErrorListener errorListener;
    private ClickListener leftClickListener;

    /**
     * Fires LONG_PRESS_MS after ACTION_DOWN unless cancelled. Clearing the flag first makes the
     * later ACTION_UP stop the recording instead of counting as a tap; if startRecording fails,
     * that up does nothing.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressPending = false;
            startRecording();
        }
    };

    public JCameraView(Context context) {
        this(context, null);
    }

    public JCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here, so the child views exist whichever constructor is used.
     */
    public JCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Builds the children in code: the full-size preview surface, then a 170dp bottom layout
     * holding the tip, the 76dp capture button and the 56dp left button. The surface is added
     * first, so the layout is drawn above it.
     */
    private void initView(Context context) {
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mCaptureLayout = new FrameLayout(context);
        addView(mCaptureLayout, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(170),
                Gravity.BOTTOM));

        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tipView.setShadowLayer(4, 0, 1, Color.BLACK);
        tipView.setGravity(Gravity.CENTER);
        LayoutParams tipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        tipParams.topMargin = DisplayUtil.dp2px(12);
        mCaptureLayout.addView(tipView, tipParams);

        // A white disc with a grey ring; red while recording.
        captureShape = new GradientDrawable();
        captureShape.setShape(GradientDrawable.OVAL);
        captureShape.setColor(BUTTON_COLOR);
        captureShape.setStroke(DisplayUtil.dp2px(6), 0xFFB0B0B0);
        captureButton = new View(context);
        captureButton.setBackground(captureShape);
        // The tags give each button a name that findViewWithTag can match.
        captureButton.setTag("capture");
        captureButton.setContentDescription("拍摄");
        int size = DisplayUtil.dp2px(76);
        LayoutParams buttonParams = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        buttonParams.bottomMargin = DisplayUtil.dp2px(36);
        mCaptureLayout.addView(captureButton, buttonParams);
        // The touch listener consumes every event, so the view's own click detection never runs
        // and clicks come only through performClick in onCaptureTouch.
        captureButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onCaptureTouch(v, event);
            }
        });
        // Reached from performClick; in videos-only mode a tap does nothing.
        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (features != BUTTON_STATE_ONLY_RECORDER) {
                    takePicture();
                }
            }
        });

        // A dark grey disc with a word, left of the capture button.
        GradientDrawable leftShape = new GradientDrawable();
        leftShape.setShape(GradientDrawable.OVAL);
        leftShape.setColor(0xCC333333);
        leftShape.setStroke(DisplayUtil.dp2px(1), Color.WHITE);
        leftButton = new TextView(context);
        leftButton.setBackground(leftShape);
        leftButton.setText("返回");
        leftButton.setTag("left");
        leftButton.setTextColor(Color.WHITE);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        leftButton.setGravity(Gravity.CENTER);
        int leftSize = DisplayUtil.dp2px(56);
        LayoutParams leftParams = new LayoutParams(leftSize, leftSize, Gravity.BOTTOM | Gravity.START);
        leftParams.leftMargin = DisplayUtil.dp2px(40);
        leftParams.bottomMargin = DisplayUtil.dp2px(46);
        mCaptureLayout.addView(leftButton, leftParams);
        // Without a listener the left button does nothing.
        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftClickListener != null) {
                    leftClickListener.onClick();
                }
            }
        });
    }

    /**
     * Down arms the long press (when videos are allowed); up stops a recording, or is a tap.
     */
    private boolean onCaptureTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Dropping any runnable left from an earlier press means one press arms at most
                // one long press.
                cancelHold();
                // There is no long press while recording or in pictures-only mode; in
                // pictures-only mode the up then counts as a tap.
                if (features != BUTTON_STATE_ONLY_CAPTURE && mediaRecorder == null) {
                    longPressPending = true;
                    mainHandler.postDelayed(longPress, LONG_PRESS_MS);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Read before cancelHold clears it. For example, a release at 200 ms finds the
                // runnable still pending, so wasPending is true and performClick takes a picture;
                // a release at 800 ms comes after startRecording ran at 500 ms, so this up stops
                // the recording.
                boolean wasPending = longPressPending;
                cancelHold();
                if (mediaRecorder != null) {
                    stopRecording(true);
                } else if (wasPending || features == BUTTON_STATE_ONLY_CAPTURE) {
                    v.performClick();
                }
                return true;
            // A cancelled gesture never takes a picture, but it still ends a running recording and
            // delivers the file.
            case MotionEvent.ACTION_CANCEL:
                cancelHold();
                if (mediaRecorder != null) {
                    stopRecording(true);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Called on every down, up, cancel and onPause, so a stale long press can't start a recording
     * later.
     */
    private void cancelHold() {
        longPressPending = false;
        mainHandler.removeCallbacks(longPress);
    }

    // ---- camera ----

    /**
     * Opens the back camera if it is not open, and starts the preview. Safe to call again.
     */
    public void onResume() {
        // If opening fails, onError is called and no preview starts; camera stays null, so a later
        // onResume tries again.
        if (camera == null && !openCamera()) {
            if (errorListener != null) {
                errorListener.onError();
            }
            return;
        }
        // While recording or taking a picture, the preview is left as it is.
        if (mediaRecorder == null && !capturing) {
            startPreview();
        }
    }

    /**
     * Stops a recording (its file is dropped, nobody is told) and releases the camera.
     */
    public void onPause() {
        // Cancelled first so a pending long press can't start recording on the camera about to be
        // released.
        cancelHold();
        if (mediaRecorder != null) {
            // With false, the file is deleted and recordSuccess is not called.
            stopRecording(false);
        }
        releaseCamera();
    }

    /**
     * Opens the first camera whose CameraInfo faces back and keeps its orientation; returns false
     * when there is none or Camera.open throws.
     */
    private boolean openCamera() {
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int count = Camera.getNumberOfCameras();
            for (int id = 0; id < count; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    camera = Camera.open(id);
                    cameraOrientation = info.orientation;
                    break;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera", e);
            camera = null;
        }
        if (camera == null) {
            return false;
        }
        // A freshly opened camera has no preview running and no picture in flight.
        previewing = false;
        capturing = false;
        try {
            // The activities are portrait.
            camera.setDisplayOrientation(cameraOrientation);
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is set only when the camera lists it; a failure here is
            // logged and the camera is still used.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "camera parameters", e);
        }
        return true;
    }

    /**
     * Does nothing when no camera is open; the camera and state flags are reset even if
     * stopPreview or release throws.
     */
    private void releaseCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
            camera.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "release camera", e);
        }
        camera = null;
        previewing = false;
        capturing = false;
    }

    /**
     * Starts the preview. Without a surface yet, it starts as soon as surfaceCreated hands one.
     */
    private void startPreview() {
        if (camera == null || previewing) {
            return;
        }
        try {
            // Without a surface the preview starts with no display; surfaceCreated later stops it
            // and starts it again with the holder.
            if (surfaceReady) {
                camera.setPreviewDisplay(surfaceView.getHolder());
            }
            camera.startPreview();
            previewing = true;
        } catch (Exception e) {
            // A failure leaves previewing false, so the next call tries again.
            Log.e(TAG, "start preview", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A preview already running is restarted so it attaches to this surface. During a
        // recording the camera belongs to the recorder, and during a picture onPicture restarts
        // the preview.
        surfaceReady = true;
        if (camera != null && mediaRecorder == null) {
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            if (!capturing) {
                startPreview();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // While recording, the preview is left to the recorder.
        if (camera != null && previewing && mediaRecorder == null) {
            camera.stopPreview();
            previewing = false;
        }
    }

    // ---- picture ----

    private void takePicture() {
        // One picture at a time, and none during a recording.
        if (camera == null || capturing || mediaRecorder != null) {
            return;
        }
        // takePicture needs a running preview; startPreview does nothing if one is already
        // running.
        startPreview();
        capturing = true;
        // Keeps the camera that takes the picture so onPicture can ignore a result from a camera
        // that onPause has released.
        final Camera current = camera;
        try {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(final byte[] data, Camera c) {
                    // runOnMain runs onPicture at once when already on the main thread and posts
                    // it otherwise, since onPicture touches views and shared state.
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            onPicture(current, data);
                        }
                    });
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "take picture", e);
            // The picture never started, so capturing is cleared and another can be tried.
            capturing = false;
        }
    }

    private void onPicture(Camera from, byte[] data) {
        if (from != camera) {
            // Released meanwhile (onPause).
            return;
        }
        capturing = false;
        // The camera stops its preview for a picture; start it again for the next one.
        previewing = false;
        startPreview();
        Bitmap bitmap = null;
        // Missing or empty data, or bytes BitmapFactory can't decode, end here without telling the
        // listener.
        if (data != null && data.length > 0) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        if (bitmap == null) {
            Log.e(TAG, "picture could not be decoded");
            return;
        }
        // The sensor is landscape; a landscape picture is turned upright for the portrait screen.
        if (bitmap.getWidth() > bitmap.getHeight() && cameraOrientation != 0) {
            // For example, a 4000x3000 picture with orientation 90 becomes 3000x4000; a picture
            // already taller than it is wide is not turned.
            Matrix matrix = new Matrix();
            matrix.postRotate(cameraOrientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        if (jCameraListener != null) {
            jCameraListener.captureSuccess(bitmap);
        }
    }

    // ---- video ----

    private void startRecording() {
        // The same guards as takePicture: a camera must be open and no picture or recording may be
        // running.
        if (camera == null || capturing || mediaRecorder != null) {
            return;
        }
        File dir = new File(getSaveVideoPath());
        dir.mkdirs();
        // The name carries the current time in milliseconds, so each recording gets its own file.
        videoPath = new File(dir, "video_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        MediaRecorder recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before setCamera. The calls follow the order
            // MediaRecorder requires: sources, output format, encoders, then size, rate, hint and
            // file, then prepare and start.
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The video size is fixed at 1280x720, whatever sizes the camera offers.
            recorder.setVideoSize(1280, 720);
            recorder.setVideoEncodingBitRate(mediaQuality);
            // Stores the display rotation in the file, the same angle as the preview.
            recorder.setOrientationHint(cameraOrientation);
            recorder.setOutputFile(videoPath);
            if (surfaceReady) {
                recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
            }
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "start recording", e);
            recorder.release();
            lockCamera();
            new File(videoPath).delete();
            if (errorListener != null) {
                errorListener.AudioPermissionError();
            }
            return;
        }
        // Only a started recorder is kept; from here ACTION_UP, ACTION_CANCEL or onPause stops it.
        mediaRecorder = recorder;
        captureShape.setColor(BUTTON_RECORDING_COLOR);
    }

    /**
     * Stops the recording; with deliver, hands the file to recordSuccess. A recording too short to
     * have data is dropped.
     */
    private void stopRecording(boolean deliver) {
        // mediaRecorder is cleared before stop, so the view no longer reads as recording even if
        // stop throws.
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        captureShape.setColor(BUTTON_COLOR);
        boolean saved = true;
        try {
            // If stop throws, the file is marked as not saved and deleted below.
            recorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop recording", e);
            saved = false;
        }
        recorder.release();
        // Takes the camera back from the recorder so the preview and pictures can use it again.
        lockCamera();
        String path = videoPath;
        if (!saved || !deliver) {
            new File(path).delete();
            return;
        }
        if (jCameraListener != null) {
            // The thumbnail is the file's first frame, or null when it can't be read.
            jCameraListener.recordSuccess(path, firstFrame(path));
        }
    }

    /**
     * Failures are logged rather than thrown, because it runs in the recording cleanup paths.
     */
    private void lockCamera() {
        try {
            camera.lock();
        } catch (RuntimeException e) {
            Log.e(TAG, "lock camera", e);
        }
    }

    /**
     * Returns the frame at time 0, or null when the retriever can't read the file; the retriever
     * is released on both paths.
     */
    private static Bitmap firstFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(0);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private String getSaveVideoPath() {
        if (saveVideoPath == null) {
            return FileUtils.getFilePath(getContext());
        }
        return saveVideoPath;
    }

    // ---- settings ----

    /**
     * The folder for recordings; it is created now.
     */
    public void setSaveVideoPath(String path) {
        // startRecording creates this folder again before each file.
        saveVideoPath = path;
        new File(path).mkdirs();
    }

    /**
     * 257 pictures only, 258 videos only, 259 both.
     */
    public void setFeatures(int state) {
        // Any value other than 257 or 258 acts as 259.
        features = state;
    }

    /**
     * The recorder's video bit rate, in bits per second.
     */
    public void setMediaQuality(int quality) {
        // Read in startRecording, so a change applies from the next recording.
        mediaQuality = quality;
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public FrameLayout getmCaptureLayout() {
        return mCaptureLayout;
    }

    /**
     * Receives captureSuccess and recordSuccess; without a listener, results are dropped.
     */
    public void setJCameraLisenter(JCameraListener listener) {
        jCameraListener = listener;
    }

    /**
     * Gets onError when no camera opens and AudioPermissionError when a recording can't start.
     */
    public void setErrorLisenter(ErrorListener listener) {
        errorListener = listener;
    }

    public void setLeftClickListener(ClickListener listener) {
        leftClickListener = listener;
    }
}
