package app.ui2;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files for the photos the camera takes.
 */
public class BitmapUtils {
    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * A file Uri for a new, time-stamped photo in the shared pictures folder, or null when the
     * type is not an image or the folder cannot be made.
     */
    public static Uri getOutputMediaFileUri(int type) {
        if (type != MEDIA_TYPE_IMAGE) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Healthcare");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("FM", "BitmapUtils: could not create " + dir);
            return null;
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return Uri.fromFile(new File(dir, "IMG_" + stamp + ".jpg"));
    }
}
