// Stand-in for MPAndroidChart's Highlight (not served here): which value is selected and where it is drawn.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float x;
    private float y = Float.NaN;
    private float xPx;
    private float yPx;
    private int dataIndex = -1;
    private final int dataSetIndex;
    private final int stackIndex;

    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this.x = x;
        this.dataSetIndex = dataSetIndex;
        this.stackIndex = stackIndex;
    }

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex) {
        this(x, dataSetIndex, -1);
        this.y = y;
        this.xPx = xPx;
        this.yPx = yPx;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getXPx() {
        return xPx;
    }

    public float getYPx() {
        return yPx;
    }

    /**
     * This overwrites the values getXPx and getYPx return; MPAndroidChart keeps the draw position
     * separate, behind getDrawX and getDrawY.
     */
    public void setDraw(float xPx, float yPx) {
        this.xPx = xPx;
        this.yPx = yPx;
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    public int getStackIndex() {
        return stackIndex;
    }
}
