package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

public class ScreenshotColors {

    /**
     * Keeps hue and saturation but sets the HSV value to 0.3 whatever the input brightness, so
     * pure black comes out as dark grey.
     */
    public static int darkenColor(int rgb) {

        final float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);

        final float brightnessLimit = 0.3f;

        hsv[2] = (float) brightnessLimit;

        // 242 of 255 is about 95% opacity.
        final int alpha = 242;
        final int correctedRGB = Color.HSVToColor(alpha, hsv);

        return correctedRGB;
    }

    /**
     * Scales the screen down to one pixel. Black stands in when no screenshot is produced.
     */
    public static int getActivityColor(final Activity activity) {
        final Bitmap bitmap = takeScreenshot(activity, 1, 1, false);
        int rgb = Color.BLACK;
        if (bitmap != null) {
            rgb = bitmap.getPixel(0, 0);
        }

        return darkenColor(rgb);
    }

    /**
     * Takes a screenshot of an Activity, returning a scaled image.
     * <p/>
     * The caller is responsible for recycling the image when finished.
     *
     * @param activity           The Activity to screenshot
     * @param divisorWidth       The width of the image, or the amount to divide the width by if relativeToRootView is set
     * @param divisorHeight      The height of the image, or the amount to divide the height by if relativeToRootView is set
     * @param relativeToRootView Whether the given sizes divide the root view's size instead of being used as they are
     * @return A screenshotted bitmap, or null if none could be produced
     */
    public static Bitmap takeScreenshot(Activity activity, int divisorWidth, int divisorHeight, boolean relativeToRootView) {
        final View view = activity.findViewById(android.R.id.content).getRootView();
        final boolean initialCacheState = view.isDrawingCacheEnabled();

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        Bitmap screenshot = null;
        final Bitmap cache = view.getDrawingCache();
        if (null != cache && cache.getWidth() > 0 && cache.getHeight() > 0) {
            int desiredWidth = divisorWidth;
            int desiredHeight = divisorHeight;

            if (relativeToRootView) {
                // Integer division: width 1080 with divisor 4 gives 270. A divisor above the size
                // gives 0 and a null result, and a divisor of 0 throws ArithmeticException.
                desiredWidth = cache.getWidth() / divisorWidth;
                desiredHeight = cache.getHeight() / divisorHeight;
            }

            if (desiredWidth > 0 && desiredHeight > 0) {
                try {
                    screenshot = Bitmap.createScaledBitmap(cache, desiredWidth, desiredHeight, false);
                } catch (final OutOfMemoryError e) {
                    Logger.info("MixpanelAPI.ActImgUtils", "Not enough memory to produce scaled image, returning a null screenshot");
                }
            }
        }

        // Restores the cache setting only if it was off on entry.
        if (!initialCacheState) {
            view.setDrawingCacheEnabled(false);
        }

        return screenshot;
    }
}
