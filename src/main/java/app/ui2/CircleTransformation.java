/*
 * Picasso transformation that crops the centre square of a bitmap. It paints that square into a
 * new bitmap of the same size as an anti-aliased circle filled with the cropped pixels.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // The offsets centre the square: a 300x200 source gives size 200, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap sourceBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // When the crop is a new bitmap, the input is recycled, as Picasso expects from a
        // transformation that returns a different bitmap.
        if (sourceBitmap != source) {
            source.recycle();
        }

        Bitmap targetBitmap = Bitmap.createBitmap(size,
                size, source.getConfig());

        Canvas canvas = new Canvas(targetBitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        sourceBitmap.recycle();

        return targetBitmap;
    }

    @Override
    public String key() {
        return "circle";
    }

}
