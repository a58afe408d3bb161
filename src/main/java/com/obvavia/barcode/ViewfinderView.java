package com.obvavia.barcode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.obvavia.Application;
import com.obvavia.longrange.R;

/**
 * This view is overlaid on top of the camera preview, and can also show a result bitmap.
 */
public final class ViewfinderView extends View
{
    /**
     * The viewfinder rectangle size,  as a percentage of the dimensions of the parent control
     */
    private int mPercentW = 100;
    private int mPercentH = 100;

    private final Paint paint;
    private final Paint fontPaint;
    private Bitmap resultBitmap;
    private final int maskColor;
    private final int resultColor;
    private final int frameColor;
    private final int laserColor;
    /**
     * This is a repeating pulse. One step is taken on each draw, and the index wraps after 8
     * entries.
     */
    private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
    private static final int CURRENT_POINT_OPACITY = 0xA0;
    private int scannerAlpha;
    private String mTitle;

    public ViewfinderView(Context context)
    {
        super(context);

        // Initialize these once for performance rather than calling them every time in onDraw().
        Resources resources = getResources();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fontPaint = new Paint();
        this.fontPaint.setColor(Color.WHITE);
        this.fontPaint.setTextSize(Application.convertDpToPixel(16));

        maskColor = resources.getColor(R.color.barcodescanner_viewfinder_mask);
        resultColor = resources.getColor(R.color.barcodescanner_result_view);
        frameColor = resources.getColor(R.color.barcodescanner_viewfinder_frame);
        laserColor = resources.getColor(R.color.barcodescanner_viewfinder_laser);
        scannerAlpha = 0;

    }

    public void setRectPercentageSize(int percentW, int percentH)
    {
        mPercentW = percentW;
        mPercentH = percentH;
    }

    public void setTitle(String title)
    {
        mTitle = title;
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // The rectangle is centred the same way as the decode crop. For example, a 1000x600 view
        // at 80% by 50% gives an 800x300 rectangle at (100, 150).
        int rectWidth = width * mPercentW / 100;
        int rectHeight = height * mPercentH / 100;
        int rectX = (width - rectWidth) / 2;
        int rectY = (height - rectHeight) / 2;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.resultBitmap != null ? this.resultColor : this.maskColor);
        // Draw the exterior (i.e. outside the framing rect) darkened
        canvas.drawRect(0, 0, width, rectY, paint);
        // The side and bottom mask strips start one pixel past the rectangle edge, so they do not
        // paint over the frame stroke.
        canvas.drawRect(0, rectY, rectX, rectY + rectHeight + 1, paint);
        canvas.drawRect(rectX + rectWidth + 1, rectY, width, rectY + rectHeight + 1, paint);
        canvas.drawRect(0, rectY + rectHeight + 1, width, height, paint);

        if (this.resultBitmap != null)
        {
            // Draw the opaque result bitmap over the scanning rectangle
            this.paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(this.resultBitmap, null, new Rect(rectX, rectY, rectX + rectWidth, rectY + rectHeight), this.paint);
        }
        else
        {
            // Draw the frame rectangle around the scanning area
            paint.setColor(this.frameColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            canvas.drawRect(rectX, rectY, rectX + rectWidth, rectY + rectHeight, paint);

            // Draw a "laser scanner" line through the middle to show decoding is active
            paint.setColor(laserColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
            // Each draw advances the laser alpha. drawViewfinder is called once per requested
            // frame, so the pulse follows the frame rate.
            scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;
            int middle = height / 2;
            canvas.drawRect(rectX + 2, middle - 1, rectX + rectWidth - 1, middle + 2, paint);

            if (mTitle != null)
            {
                float Xpos = Application.convertDpToPixel(20);
                float Ypos = Application.convertDpToPixel(30);
                canvas.drawText(mTitle, Xpos, Ypos, fontPaint);
            }
        }
    }

    public void drawViewfinder()
    {
        // Any result bitmap is cleared and recycled first, so the next draw shows the live
        // scanning display again.
        Bitmap resultBitmap = this.resultBitmap;
        this.resultBitmap = null;
        if (resultBitmap != null)
        {
            resultBitmap.recycle();
        }
        invalidate();
    }

    /**
     * Draw a bitmap with the result points highlighted instead of the live scanning display.
     * Set the image frame that barcodes scanned came from.
     * @param barcode An image of the decoded barcode.
     */
    public void drawResultBitmap(Bitmap barcode)
    {
        resultBitmap = barcode;
        invalidate();
    }
}
