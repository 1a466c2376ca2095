package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for RxFFmpeg's RxFFmpegSubscriber (io.microshow.rxffmpeg), which no registry serves
 * here. A subscribed command runs as a process of Debian's ffmpeg (/usr/bin/ffmpeg for the word
 * "ffmpeg") on a thread of its own. On the main thread: onProgress(percent, milliseconds done) as
 * ffmpeg's "time=" goes against the first input's "Duration:", then onFinish when ffmpeg exits
 * with 0, or onError with ffmpeg's last line otherwise. dispose() ends the running ffmpeg, and no
 * callback comes after it; a disposed subscriber runs nothing more. onCancel is never called.
 */
public abstract class RxFFmpegSubscriber {

    private static final String FFMPEG = "/usr/bin/ffmpeg";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean disposed;
    private Process process;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    public void dispose() {
        synchronized (this) {
            disposed = true;
            if (process != null) {
                process.destroy();
            }
        }
    }

    void run(final String[] command) {
        if (disposed) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                execute(command);
            }
        }, "RxFFmpeg");
        thread.setDaemon(true);
        thread.start();
    }

    private void execute(String[] command) {
        String[] args = command.clone();
        if (args.length > 0 && "ffmpeg".equals(args[0]) && new File(FFMPEG).canExecute()) {
            args[0] = FFMPEG;
        }
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.redirectErrorStream(true);
        builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
        Process p;
        synchronized (this) {
            if (disposed) {
                return;
            }
            try {
                p = builder.start();
            } catch (IOException e) {
                postError(String.valueOf(e.getMessage()));
                return;
            }
            process = p;
        }
        String last = "";
        long duration = -1;
        try {
            // ffmpeg ends its progress lines with \r and the others with \n.
            Reader reader = new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c != '\r' && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString().trim();
                line.setLength(0);
                if (text.isEmpty()) {
                    continue;
                }
                last = text;
                if (duration <= 0) {
                    duration = timeAfter(text, "Duration: ");
                }
                long time = timeAfter(text, "time=");
                if (time >= 0 && duration > 0) {
                    postProgress((int) Math.min(100, time * 100 / duration), time);
                }
            }
            if (line.length() > 0) {
                last = line.toString().trim();
            }
            int code = p.waitFor();
            if (code == 0) {
                postFinish();
            } else {
                postError(last);
            }
        } catch (IOException e) {
            postError(String.valueOf(e.getMessage()));
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                if (process == p) {
                    process = null;
                }
            }
        }
    }

    /**
     * The HH:MM:SS.xx time after the key in ffmpeg's line, in milliseconds; -1 if there is none.
     */
    private static long timeAfter(String text, String key) {
        int at = text.indexOf(key);
        if (at < 0) {
            return -1;
        }
        int start = at + key.length();
        int end = start;
        while (end < text.length() && "0123456789:.".indexOf(text.charAt(end)) >= 0) {
            end++;
        }
        String[] parts = text.substring(start, end).split(":");
        if (parts.length != 3) {
            return -1;
        }
        try {
            double seconds = Integer.parseInt(parts[0]) * 3600.0 + Integer.parseInt(parts[1]) * 60.0
                    + Double.parseDouble(parts[2]);
            return Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void postProgress(final int progress, final long time) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    onProgress(progress, time);
                }
            }
        });
    }

    private void postFinish() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    onFinish();
                }
            }
        });
    }

    private void postError(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    onError(message);
                }
            }
        });
    }
}
