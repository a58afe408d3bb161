/*
 * Fetches an app resource string by its lowercased id and passes the format arguments through to
 * the resource manager.
 */
package com.obvavia.nativepeers;

import com.obvavia.AppResourceManager;
import com.obvavia.StringUtil;

@SuppressWarnings("unused")
final class TextResources {
    protected static final String NI_getString(final String textId, final String[] formatArgs) {
        return AppResourceManager.getString(StringUtil.toLowerInvariant(textId), formatArgs);
    }
}
