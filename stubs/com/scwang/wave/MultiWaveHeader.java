// Stand-in for scwang's MultiWaveHeader (com.scwang.wave, not served here): a header that fills its lower part with
// a gradient wave which moves while it runs.
package com.scwang.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class MultiWaveHeader extends ViewGroup {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float velocity = 1f;
    private float progress = 1f;
    private int gradientAngle = 45;
    private int waveHeight = 50;
    private int startColor = 0xFF00BBFF;
    private int closeColor = 0xFF0066FF;
    private boolean running;
    private long startTime;

    public MultiWaveHeader(Context context) {
        this(context, null);
    }

    public MultiWaveHeader(Context context, AttributeSet attrs) {
        // No XML attributes are read, so the header starts from the defaults above; the library
        // reads its mwh attributes such as velocity, progress, wave height and colors.
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setVelocity(float velocity) {
        this.velocity = velocity;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    public void setGradientAngle(int angle) {
        gradientAngle = angle;
        invalidate();
    }

    public void setWaveHeight(int heightDp) {
        waveHeight = heightDp;
        invalidate();
    }

    public void setStartColor(int color) {
        startColor = color;
        invalidate();
    }

    public void setCloseColor(int color) {
        closeColor = color;
        invalidate();
    }

    public void start() {
        if (!running) {
            running = true;
            startTime = System.currentTimeMillis();
            invalidate();
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without an exact height the header is as tall as its children or two wave heights, whichever is more.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (2 * waveHeight * getResources().getDisplayMetrics().density);
        for (int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), widthMeasureSpec, heightMeasureSpec);
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float amplitude = waveHeight * getResources().getDisplayMetrics().density / 2f;
        float level = height * (1f - progress) + amplitude;
        float phase = running ? (System.currentTimeMillis() - startTime) / 1000f * velocity : 0f;
        // A single sine wave is drawn; the library draws each of several configured waves with its
        // own offset and speed.
        path.reset();
        path.moveTo(0, height);
        for (int x = 0; x <= width; x += 8) {
            path.lineTo(x, level + amplitude * (float) Math.sin(2 * Math.PI * x / width + phase));
        }
        path.lineTo(width, height);
        path.close();
        double angle = Math.toRadians(gradientAngle);
        float dx = (float) Math.cos(angle) * width;
        float dy = (float) Math.sin(angle) * height;
        paint.setShader(new LinearGradient(0, 0, dx, dy, startColor, closeColor, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        if (running) {
            postInvalidateOnAnimation();
        }
    }
}
