/*
 * Makes stop() of a started recording write a fixed test clip, through an ffmpeg run that blocks
 * the calling thread. Only the recorder's video bit rate carries over, or 1600000 when it is
 * unset, so the size, frame rate and encoders set on the recorder are ignored, unlike Android,
 * which records with them.
 */
package devicestub;

import android.Manifest;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the phone's recorder (android.media.MediaRecorder) under Robolectric, named in
 * robolectric.properties. setAudioSource fails, as on a phone, unless the app holds the
 * RECORD_AUDIO permission. stop() of a started recording writes a real MP4 at the output file:
 * Debian's ffmpeg, lavfi testsrc and a sine, 720x1280, 2 s, H.264 + AAC. The rest is Robolectric's
 * ShadowMediaRecorder.
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    @Implementation
    @Override
    protected void setAudioSource(int audioSource) {
        if (!ShadowDeviceCamera.granted(Manifest.permission.RECORD_AUDIO)) {
            throw new RuntimeException("setAudioSource failed.");
        }
        super.setAudioSource(audioSource);
    }

    @Implementation
    @Override
    protected void stop() {
        if (getState() != STATE_RECORDING) {
            throw new IllegalStateException("stop called in an invalid state: " + getState());
        }
        super.stop();
        if (getOutputPath() != null) {
            writeVideo(getOutputPath(), getVideoEncodingBitRate());
        }
    }

    private static void writeVideo(String path, int bitRate) {
        String rate = String.valueOf(bitRate > 0 ? bitRate : 1600000);
        ProcessBuilder builder = new ProcessBuilder(FFMPEG, "-nostdin", "-y", "-loglevel", "error",
                "-f", "lavfi", "-i", "testsrc=size=720x1280:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=2",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-b:v", rate,
                "-c:a", "aac", "-shortest", "-movflags", "+faststart", "-f", "mp4", path);
        builder.redirectErrorStream(true);
        try {
            java.lang.Process process = builder.start();
            process.getOutputStream().close();
            String output = readAll(process.getInputStream());
            if (process.waitFor() != 0) {
                throw new RuntimeException("stop failed: " + output);
            }
        } catch (IOException e) {
            throw new RuntimeException("stop failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("stop failed", e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
