/*
 * Converts density-independent pixels to pixels and mixes two colours evenly.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;

public class DisplayUtils {
    public static float dpToPixels(float dips, Context context) {
        // densityDpi/160 is the scale factor, so at 320 dpi 8 dp gives 16 pixels.
        return dips * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int blendColors(int colorFrom, int colorTo) {
        // Each channel is halved with integer division before adding, so 255 and 255 give 127 +
        // 127 = 254; alpha is dropped and the result is opaque.
        float r = Color.red(colorTo)/2 + Color.red(colorFrom)/2;
        float g = Color.green(colorTo)/2 + Color.green(colorFrom)/2;
        float b = Color.blue(colorTo)/2 + Color.blue(colorFrom)/2;
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
