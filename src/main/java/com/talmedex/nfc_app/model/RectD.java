package com.talmedex.nfc_app.model;

/**
 * A rectangle in double coordinates: x from left to right, y from top to bottom.
 */
public class RectD {
    private double top, left, right, bottom;

    public RectD(double top, double left, double right, double bottom) {
        set(top, left, right, bottom);
    }

    public void set(double top, double left, double right, double bottom) {
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean contains(double x, double y) {
        return left <= x && x <= right && top <= y && y <= bottom;
    }
}
