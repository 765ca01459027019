/*
 * Crops a bitmap to its largest centered square for Picasso. For example, 400x300 gives size 300,
 * cropX 50 and cropY 0. The source is recycled only when createBitmap returned a new bitmap.
 */
package app.ui2;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class CropSquareTransformation implements Transformation {

    private int cropX;
    private int cropY;

    @Override
    public Bitmap transform(Bitmap source) {

        int size = Math.min(source.getWidth(), source.getHeight());

        cropX = (source.getWidth() - size) / 2;
        cropY = (source.getHeight() - size) / 2;

        Bitmap result = Bitmap.createBitmap(source, cropX, cropY, size, size);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() { return "CropSquareTransformation(width=" + cropX + ", height=" + cropY + ")"; }
}
