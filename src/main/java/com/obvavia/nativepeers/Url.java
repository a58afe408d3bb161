/*
 * Splits URLs into their parts with Android's Uri and resolves relative URLs against a base with
 * java.net.URL, for calls from native code.
 */
package com.obvavia.nativepeers;

import android.net.Uri;

import com.obvavia.Application;

import java.net.URL;

@SuppressWarnings("unused")
public class Url {

    @SuppressWarnings("ConstantConditions")
    public static final String NI_getScheme(final String url) {
        // A null url gives an empty string, but Uri returns null for a part that is missing from a
        // parsed url.
        return (url != null) ? Uri.parse(url).getScheme() : "";
    }

    @SuppressWarnings("ConstantConditions")
    public static final String NI_getHost(final String url) {
        return (url != null) ? Uri.parse(url).getHost() : "";
    }

    @SuppressWarnings("ConstantConditions")
    public static final String NI_getPath(final String url) {
        return (url != null) ? Uri.parse(url).getPath() : "";
    }

    @SuppressWarnings("ConstantConditions")
    public static final String NI_getQuery(final String url) {
        return (url != null) ? Uri.parse(url).getQuery() : "";
    }

    public static final String NI_absoluteUrl(final String relativeUrl, final String baseUrl) {
        String result = null;
        try {
            URL base = new URL(baseUrl);
            URL url = new URL(base, relativeUrl);
            result = url.toString();
        } catch (Exception e) {
            Application.trace("failed to resove abs url, exception:" + e.getMessage());
        }
        return result;
    }

}
