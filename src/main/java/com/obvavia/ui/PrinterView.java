package com.obvavia.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvavia.Disposable;
import com.obvavia.drawing.PdfGenerator;
import com.obvavia.drawing.Size;

/**
 * A view for printing text and HTML content.  The content is shown in a web view sized to a printable page.
 * <p/>
 * The view must be added to the UI somewhere so that it gets fully laid-out before printing.
 */
public class PrinterView extends LinearLayout implements Disposable {
    public interface OnLoadFinishedListener {
        void onLoadFinished(PrinterView printerView);
    }

    private WebView mWebView;
    private String mWebViewData;
    private OnLoadFinishedListener mListener;

    public PrinterView(Context context, int orientation) {
        super(context);

        mWebView = new WebView(context);
        // A fixed scale of 100 makes the rendered content map one to one onto page pixels.
        mWebView.setInitialScale(100);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This fires each time a page finishes loading, so every call to setHtml or
                // setText produces another callback.
                if  (mListener != null) {
                    mListener.onLoadFinished(PrinterView.this);
                }
            }
        });

        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        setOrientation(LinearLayout.VERTICAL);

        ScrollView scrollView = new ScrollView(context);
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);

        // Width of the web view follows the page size; landscape uses the page height as width.
        Size webViewExtents = PdfGenerator.getPageSize(PdfGenerator.PAPER_SIZE_A4);
        // In landscape the width and height are swapped.
        int requestedWidth = orientation == Configuration.ORIENTATION_LANDSCAPE ? webViewExtents.getHeight() : webViewExtents.getWidth();
        scrollView.addView(mWebView, new LayoutParams(requestedWidth, LayoutParams.WRAP_CONTENT));

        // The content scrolls both ways, because the page width can exceed the screen.
        horizontalScrollView.addView(scrollView);
        addView(horizontalScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void dispose() {
    }

    /**
     * Only the web view is drawn, bypassing the scroll containers, so the output is the page
     * content without any scroll offset.
     */
    @Override
    public void draw(Canvas canvas) {
        // Draws only the web view content.
        mWebView.draw(canvas);
    }

    public void setHtml(String html) {
        mWebViewData = html;
        mWebView.loadData(mWebViewData, "text/html;charset=utf-8", null);
    }

    public void setText(String text) {
        // The text goes into the HTML unescaped, so any markup in it is rendered.
        mWebViewData = "<html><body>" + text + "</body></html>";
        mWebView.loadData(mWebViewData, "text/html;charset=utf-8", null);
    }

    public void setImage(Bitmap printImage) {
    }

    /**
     * Sometimes the printer view has to asynchronously load its content and we need to allow for that eventuality
     * in document generation.
     */
    public void setOnLoadFinished(OnLoadFinishedListener listener) {
        mListener = listener;
    }
}
