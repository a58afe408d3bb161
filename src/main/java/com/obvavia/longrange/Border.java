/*
 * Holds a border's color, thickness and corner radius as ints, read from a ByteBuffer or set
 * directly.
 */
package com.obvavia.longrange;

import java.nio.ByteBuffer;

public class Border
{
    private int mColor;
    private int mThickness;
    private int mCornerRadius;

    public int getThickness()
    {
        return mThickness;
    }

    public void setThickness(int v)
    {
        mThickness = v;
    }

    public int getColor()
    {
        return mColor;
    }

    public void setColor(int v)
    {
        mColor = v;
    }

    public int getCornerRadius()
    {
        return mCornerRadius;
    }

    public void setCornerRadius(int v)
    {
        mCornerRadius = v;
    }

    public void readFromByteBuffer(ByteBuffer bb)
    {
        // Reads 12 bytes in the order thickness, color, corner radius, which differs from the
        // field order, using the buffer's byte order; fewer than 12 remaining bytes throws
        // BufferUnderflowException.
        mThickness = bb.getInt();
        mColor = bb.getInt();
        mCornerRadius = bb.getInt();
    }

    public static Border fromByteBuffer(ByteBuffer bb)
    {
        Border b = new Border();
        b.readFromByteBuffer(bb);
        return b;
    }
}
