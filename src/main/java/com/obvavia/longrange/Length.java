/*
 * A numeric value plus a unit code from LengthUnitType, which can be turned into whole pixels
 * relative to a parent length.
 */
package com.obvavia.longrange;

import java.nio.ByteBuffer;

import junit.framework.Assert;

public class Length
{
    private double mValue;
    private int mUnit;

    public Length()
    {
    }

    public Length(Length other)
    {
        mValue = other.mValue;
        mUnit = other.mUnit;        
    }

    public Length copy()
    {
        return new Length( this );
    }

    public Length(double value, int unit)
    {
        mValue = value;
        mUnit = unit;
    }

    public double getValue()
    {
        return mValue;
    }
    
    public void setValue( double value )
    {
        mValue = value;
    }
    
    public void setUnit( int unit )
    {
        mUnit = unit;
    }
    
    public int getUnit()
    {
        return mUnit;
    }
    
    /**
     * Pixels ignore the parent and percentages scale it, so 25.5 percent of 400 gives 102; the int
     * cast truncates toward zero.
     */
    public int resolveLength( double parentLength )
    {
        int resolvedLength;
        switch ( mUnit )
        {
        case LengthUnitType.PIXEL:
            resolvedLength = (int) ( mValue );
            break;

        case LengthUnitType.PERCENTAGE:
            resolvedLength = (int)( mValue * parentLength / 100.0 );
            break;

        default:
            resolvedLength = 0;
            // Any other unit code throws through Assert.fail, so the method does not return for
            // it.
            Assert.fail();
            break;
        }

        return resolvedLength;
    }

    public boolean isZero()
    {
        // Only the value is checked, so zero in any unit counts as zero.
        return mValue == 0;
    }
    
    public static Length fromByteBuffer( ByteBuffer dataStream)
    {
        
        // The value is stored as a long count of hundredths, so 2550 becomes 25.5, and the unit
        // int follows it.
        double value = (double)dataStream.getLong() / 100;
        int unitType = dataStream.getInt();
        
        return new Length( value, unitType );
    }
}
