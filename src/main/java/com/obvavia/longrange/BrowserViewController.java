/*
 * Shows a URI, either from a local asset path or a given Uri, in a new WebView for each view
 * build. For paths ending in .pdf it also offers an external viewer through a system chooser.
 */
package com.obvavia.longrange;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvavia.Application;
import com.obvavia.ui.Activity;
import com.obvavia.ui.ViewController;

import java.io.File;

public class BrowserViewController extends ViewController
{
    private final Uri mUri;

    public BrowserViewController(String assetFile, int titleResource)
    {
        mUri = Uri.fromFile(new File(assetFile));
        setTitle(titleResource);
    }

    public BrowserViewController(Uri uri, int titleResource)
    {
        mUri = uri;
        setTitle(titleResource);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        final WebView view = new WebView(getContext());

        // A null Uri, possible only through the Uri constructor, leaves the WebView blank.
        if(mUri != null)
        {
            view.loadUrl(mUri.toString());

            final String path = mUri.getPath();

            // PDFs are additionally handed to an external viewer
            if(path != null && path.toLowerCase().endsWith(".pdf"))
            {
                // The .pdf match ignores case; the chooser is launched with request code 100, and
                // its completion listener ignores the result.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(mUri, "application/pdf");
                Application.launchActivity(Intent.createChooser(intent, ""), 100, new Activity.OnActivityCompletedListener()
                {
                    @Override
                    public void onActivityCompleted(int requestCode, int resultCode, Intent data)
                    {
                    }
                });
            }
        }

        return view;
    }
}
