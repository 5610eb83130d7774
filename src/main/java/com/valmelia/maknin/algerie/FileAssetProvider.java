/*
 * Lets other apps read packaged assets through a content uri. openAssetFile turns the uri path
 * into an asset path and opens it as a file descriptor, and getType guesses the MIME type from
 * that path's file name. query, insert, delete and update read or change nothing and return null
 * or 0.
 */
package com.valmelia.maknin.algerie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Serves the app's assets to other apps, such as the one a photo is shared with:
 * content://com.valmelia.maknin.algerie.provider.FileAssetProvider/&lt;asset path&gt;.
 * Assets must be stored uncompressed to be opened this way.
 */
public class FileAssetProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri path starts with a slash that asset paths lack, so
        // "/Gallery123860/gallery_1/a.jpg" becomes "Gallery123860/gallery_1/a.jpg".
        String path = uri.getPath().substring(1);
        try {
            return getContext().getAssets().openFd(path);
        } catch (IOException e) {
            // openAssetFile may only throw FileNotFoundException, so any IOException from openFd,
            // such as a missing or compressed asset, becomes one.
            throw new FileNotFoundException("No asset " + path);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the file extension alone, so ".jpg" gives "image/jpeg", and an
        // unknown extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
