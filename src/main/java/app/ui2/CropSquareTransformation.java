package app.ui2;

import android.graphics.Bitmap;

import j7.d_2;

public class CropSquareTransformation implements d_2 {

    private int cropX;
    private int cropY;

    @Override
    public Bitmap b(Bitmap source) {

        int size = Math.min(source.getWidth(), source.getHeight());

        // Centres the square: a 400x300 source gives size 300, cropX 50, cropY 0.
        cropX = (source.getWidth() - size) / 2;
        cropY = (source.getHeight() - size) / 2;

        Bitmap result = Bitmap.createBitmap(source, cropX, cropY, size, size);
        // createBitmap may return the source itself, and recycling it then would also recycle the
        // result.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String a() { return "CropSquareTransformation(width=" + cropX + ", height=" + cropY + ")"; }
}
