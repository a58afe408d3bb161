/*
 * A mutable integer position; a new point is at 0,0 unless both coordinates are given, and they
 * can be changed one at a time or together.
 */
package com.obvavia.drawing;

/**
 * Represents a position in a view or drawing object.
 */
public class Point {
    private int x;
    private int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setTo(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
