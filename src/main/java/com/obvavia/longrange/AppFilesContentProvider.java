package com.obvavia.longrange;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.obvavia.Application;
import com.obvavia.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AppFilesContentProvider extends ContentProvider
{
    public static String getRootUrl()
    {
        return "content://" + Application.getAppContext().getPackageName() + "/";
    }

    public static String getFileUrl(String path)
    {
        return getRootUrl() + StringUtil.ensureDoesNotStartWith(path, File.separator, true);
    }

    public static String getAFSRootFolder()
    {
        synchronized (AppFilesContentProvider.class)
        {
            return NVCacheManager.getCacheRootFolder(Sys.getCacheManager());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public boolean onCreate()
    {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        final File rootFolder = new File(getAFSRootFolder());
        // The requested mode is ignored; the root URL prefix is taken off the URI text, and the
        // rest is resolved against the root folder.
        final File file = new File(rootFolder, StringUtil.ensureDoesNotStartWith(uri.toString(), getRootUrl(), false));

        // Returns null rather than throwing when the target is outside the root, missing or a
        // directory.
        if (isInsideFolder(rootFolder, file) && file.exists() && file.isFile())
        {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        return null;
    }

    private static boolean isInsideFolder(File folder, File file)
    {
        try
        {
            final String folderPath = new File(folder, "").getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as /cache2/x from matching the root
            // /cache, and the root itself fails because /cache lacks the final slash;
            // getCanonicalPath resolves "../" segments before the check.
            final String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
