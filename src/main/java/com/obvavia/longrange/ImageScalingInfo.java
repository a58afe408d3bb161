/*
 * Holds separate width and height Lengths for the portrait and landscape orientations and turns
 * them into a pixel Size for a given parent size or bitmap. resolve picks the orientation from the
 * parent's shape. When the chosen pair is missing or zero it falls back to the other orientation's
 * pair with width and height swapped, and it fills a null dimension from the parent's aspect
 * ratio. fromByteBuffer reads the four Lengths in the order portrait width, portrait height,
 * landscape width, landscape height.
 */
package com.obvavia.longrange;

import android.graphics.Bitmap;

import com.obvavia.drawing.Size;

import java.nio.ByteBuffer;

public class ImageScalingInfo
{
    private Length mPortraitWidth;
    private Length mPortraitHeight;
    private Length mLandscapeWidth;
    private Length mLandscapeHeight;
    
    public ImageScalingInfo()
    {
        
    }
    
    /**
     * Deep copy: each non-null Length is copied, so a later setValue on one object's Lengths does
     * not affect the other, and null fields stay null.
     */
    public ImageScalingInfo( ImageScalingInfo other )
    {
        if ( other.mPortraitWidth != null )
            mPortraitWidth = other.mPortraitWidth.copy();
        
        if ( other.mPortraitHeight != null )
            mPortraitHeight = other.mPortraitHeight.copy();
        
        if ( other.mLandscapeWidth != null )
            mLandscapeWidth = other.mLandscapeWidth.copy();
        
        if ( other.mLandscapeHeight != null )
            mLandscapeHeight = other.mLandscapeHeight.copy();
    }
    
    public ImageScalingInfo copy()
    {
        return new ImageScalingInfo( this );
    }
    
    /**
     * Both orientations share the same Length objects, so changing one through its setters also
     * changes the other.
     */
    public ImageScalingInfo(Length width, Length height)
    {
        mLandscapeWidth = width;
        mPortraitWidth = width;
        
        mLandscapeHeight = height;
        mPortraitHeight = height;
    }
    
    public ImageScalingInfo(Length portraitWidth, Length portraitHeight, Length landscapeWidth, Length landscapeHeight)
    {
        mPortraitWidth = portraitWidth;
        mPortraitHeight = portraitHeight;
        mLandscapeWidth = landscapeWidth;
        mLandscapeHeight = landscapeHeight;
    }
    
    /**
     * Reads four consecutive Lengths, which advances the buffer's position past all four, so the
     * order must match the order in which the data was written.
     */
    public static ImageScalingInfo fromByteBuffer( ByteBuffer dataStream )
    {
        ImageScalingInfo imageScalingInfo = new ImageScalingInfo();
        imageScalingInfo.mPortraitWidth = Length.fromByteBuffer( dataStream );
        imageScalingInfo.mPortraitHeight = Length.fromByteBuffer( dataStream );
        imageScalingInfo.mLandscapeWidth = Length.fromByteBuffer( dataStream );
        imageScalingInfo.mLandscapeHeight = Length.fromByteBuffer( dataStream );
        
        return imageScalingInfo;
    }

    /**
     * When the portrait pair is unusable, portrait is derived from landscape turned by ninety
     * degrees, so portrait width becomes landscape height.
     */
    public Length getPortraitWidth()
    {
        return hasPortraitValue() ? mPortraitWidth : mLandscapeHeight;
    }
    
    public Length getPortraitHeight()
    {
        return hasPortraitValue() ? mPortraitHeight : mLandscapeWidth;
    }
    
    public Length getLandscapeWidth()
    {
        return hasLandscapeValue() ? mLandscapeWidth : mPortraitHeight;
    }
    
    public Length getLandscapeHeight()
    {
        return hasLandscapeValue() ? mLandscapeHeight : mPortraitWidth;
    }
    
    /**
     * Both values must be present and non-zero, so a single zero makes the whole pair fall back to
     * the other orientation.
     */
    public boolean hasPortraitValue()
    {
        return mPortraitWidth != null && mPortraitHeight != null && !mPortraitWidth.isZero() && !mPortraitHeight.isZero();
    }
    
    public boolean hasLandscapeValue()
    {
        return mLandscapeWidth != null && mLandscapeHeight != null && !mLandscapeWidth.isZero() && !mLandscapeHeight.isZero();
    }

    /**
     * Swaps width and height within each orientation, whereas swapPortraitAndLandscape exchanges
     * the two pairs.
     */
    public void swapWidthAndHeight()
    {
        Length saveW = mPortraitWidth;
        mPortraitWidth = mPortraitHeight;
        mPortraitHeight = saveW;
        
        saveW = mLandscapeWidth;
        mLandscapeWidth = mLandscapeHeight;
        mLandscapeHeight= saveW;
    }
    
    public void swapPortraitAndLandscape()
    {
        Length savePortraitW = mPortraitWidth;
        Length savePortraitH = mPortraitHeight;
        mPortraitWidth = mLandscapeWidth;
        mPortraitHeight = mLandscapeHeight;
        mLandscapeWidth = savePortraitW;
        mLandscapeHeight = savePortraitH;
    }

    public Size resolve( Size parentSize )
    {
        return resolve( parentSize.getWidth(), parentSize.getHeight() );
    }

    public Size resolve( int parentWidth, int parentHeight )
    {
        // A square parent counts as landscape.
        final boolean portrait = parentWidth < parentHeight;
        Size out = new Size( parentWidth, parentHeight );
        
        Length w;
        Length h;
        
        if ( portrait )
        {
            w = getPortraitWidth();
            h = getPortraitHeight();
        }
        else
        {
            w = getLandscapeWidth();
            h = getLandscapeHeight();
        }
        
        // A null Length leaves the parent's dimension in out until the aspect-ratio step below.
        // Example: for a landscape parent of 800 by 600, a width of 50 percent and a height of 100
        // pixels give 400 by 100.
        if ( w != null )
            out.setWidth( w.resolveLength( parentWidth ) );
        if ( h != null )
            out.setHeight( h.resolveLength( parentHeight ) );
        
        // Missing dimensions keep the parent's aspect ratio
        if ( w == null )
            out.setWidth( (int) ( out.getHeight() * ( (double) parentWidth / parentHeight ) ) );
        
        // Runs after the width is final, including a width derived just above. Example: for a
        // parent of 600 by 800, a width resolving to 300 and a null height give 300 * 800 / 600 =
        // 400.
        if ( h == null )
            out.setHeight( (int) ( out.getWidth() * ( (double) parentHeight / parentWidth ) ) );
        
        return out;
    }
    
    public Bitmap scaleBitmap( Bitmap srcBmp )
    {
        // The bitmap's own size acts as the parent, so percentages scale relative to the bitmap
        // and its shape picks the orientation pair; passing false turns off bilinear filtering.
        Size scaledSize = this.resolve( srcBmp.getWidth(), srcBmp.getHeight() );
        return Bitmap.createScaledBitmap( srcBmp, scaledSize.getWidth(), scaledSize.getHeight(), false );
    }
    
    /**
     * True only when every field is null or zero, whereas hasPortraitValue fails as soon as any
     * one value is.
     */
    public boolean isZero()
    {
        return ( mPortraitWidth == null || mPortraitWidth.isZero() )
                && (  mPortraitHeight == null || mPortraitHeight.isZero() )
                && ( mLandscapeWidth == null || mLandscapeWidth.isZero() )
                && (  mLandscapeHeight == null || mLandscapeHeight.isZero() );
    }
}
