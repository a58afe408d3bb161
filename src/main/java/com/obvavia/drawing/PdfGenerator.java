/*
 * Renders an Android view into a PDF by rasterising it one page-sized slice at a time, through
 * native methods that pass opaque long handles for a document and its pages. A document handle
 * comes from newDoc and pages from addPage, and every path that gets a nonzero document ends in
 * deleteDoc. getPageSize builds a throwaway document only to read the portrait page dimensions for
 * a paper-size code.
 */
package com.obvavia.drawing;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.obvavia.StringUtil;
import com.obvavia.io.FileUtil;

import java.io.File;

/**
 *  Class to generate a PDF document based on rendering a view to it.
 */
public class PdfGenerator {
    /**
     * Paper-size codes passed as the size argument to setPageSize.
     */
    public static final int PAPER_SIZE_LETTER = 0;
    public static final int PAPER_SIZE_LEGAL = 1;
    public static final int PAPER_SIZE_A3 = 2;
    public static final int PAPER_SIZE_A4 = 3;
    public static final int PAPER_SIZE_A5 = 4;
    public static final int PAPER_SIZE_B4 = 5;
    public static final int PAPER_SIZE_B5 = 6;

    public static Size getPageSize(int size) {

        // A zero handle is treated as failure, and the caller then gets a 0 by 0 size.
        long doc = newDoc();
        if (doc == 0) {
            return new Size(0, 0);
        }

        long page = addPage(doc);
        if (page == 0) {
            deleteDoc(doc);
            return new Size(0, 0);
        }

        setPageSize(page, size, false);

        Size pageSize = new Size(
                getPageW(page),
                getPageH(page));
        deleteDoc(doc);
        return pageSize;
    }

    @SuppressLint("NewApi")
    public static void renderViewToPdf(String tempFilePath, View view, int size, int orientation) {

        if (view == null || StringUtil.isNullOrEmpty(tempFilePath, true)) {
            return;
        }

        int height = view.getHeight();
        if (view instanceof WebView) {
            WebView webView = (WebView) view;

            // The scaled content height is used because a WebView's content can be taller than the
            // view itself; for example, 1000 content units at scale 1.5 give 1500.
            height = Math.round((webView.getContentHeight() * webView.getScale()));
        }

        int offset = 0;

        long doc = newDoc();
        if (doc == 0) {
            return;
        }

        int pageIndex = 0;
        // Adds one page per page-height slice: with a height of 1500 and pages 800 high, offsets 0
        // and 800 produce two pages, and the second is drawn with the canvas shifted up by 800.
        while (offset < height) {

            long page = addPage(doc);
            if (page == 0) {
                break;
            }

            boolean bLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            setPageSize(page, size, bLandscape);

            int pageWidth = getPageW(page);
            int pageHeight = getPageH(page);

            try {
                Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                canvas.translate(0, -pageIndex* pageHeight);
                view.draw(canvas);

                // Each slice passes through a temporary JPEG file, which is removed once it has
                // been drawn into the page.
                File tempFile = FileUtil.createTempFile("jpg");
                BitmapUtil.saveBitmapToFile(bitmap, tempFile, 100, Bitmap.CompressFormat.JPEG);

                drawJpegImage(doc, page, tempFile.getAbsolutePath(), 0, 0);

                tempFile.delete();

                bitmap.recycle();

            } catch (Exception e) {
                // Stops adding pages on any error; pages already drawn are still saved below.
                break;
            }

            offset += pageHeight;
            pageIndex++;
        }

        save(doc, tempFilePath);

        deleteDoc(doc);
    }

    private static native long newDoc();
    private static native void deleteDoc(long doc);
    private static native long addPage(long doc);
    private static native void setPageSize(long page, int size, boolean landscape);
    private static native int getPageW(long page);
    private static native int getPageH(long page);
    private static native void drawJpegImage(long doc, long page, String filePath, int left, int top);
    private static native void save(long doc, String filePath);
}
