package uni.dcloud.io.uniplugin_watermark.camera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saving pictures to the app's media folder, and file names.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Saves the bitmap as a JPEG named IMG_<millis>.jpg in FileUtils.getFilePath(context) and
     * returns its path, or null when there is no bitmap or it can't be written. Two saves in the
     * same millisecond get different names.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File dir = new File(FileUtils.getFilePath(context));
        long millis = System.currentTimeMillis();
        File file = new File(dir, "IMG_" + millis + ".jpg");
        while (file.exists()) {
            millis++;
            file = new File(dir, "IMG_" + millis + ".jpg");
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The name part of a path: what follows the last separator.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }
}
