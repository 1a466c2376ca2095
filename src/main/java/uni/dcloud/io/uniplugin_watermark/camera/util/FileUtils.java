package uni.dcloud.io.uniplugin_watermark.camera.util;

import android.content.Context;

import java.io.File;

/**
 * The app's own media folder.
 */
public class FileUtils {

    /**
     * The app's external files folder, or its internal one when there is no external storage. The
     * folder exists when this returns.
     */
    public static String getFilePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
