package com.valmelia.maknin.algerie;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes one image asset in the background, puts it in the loader's cache, and sets it on the
 * view when the view's tag still names that asset. A view that was rebound to another photo in
 * the meantime is left alone.
 */
public class ImageTask extends AsyncTask<ImageLoader, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String assetPath;
    private final AssetManager assets;
    private final Resources resources;

    public ImageTask(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
        // Taken from the view here, on the caller's thread, so doInBackground needs nothing from
        // the view.
        this.assets = imageView.getContext().getAssets();
        this.resources = imageView.getResources();
    }

    @Override
    protected BitmapDrawable doInBackground(ImageLoader... loaders) {
        InputStream in = null;
        try {
            in = assets.open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                // decodeStream gives null for data it cannot decode; nothing is cached, and
                // onPostExecute sets nothing.
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // Cached on the background thread, so the image is kept even when the view no longer
            // wants it.
            loaders[0].cache.put(assetPath, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // Only a view whose tag still equals this path takes the image; a view rebound to another
        // path keeps its own.
        if (drawable != null && assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag marks the view as served, so another task for the same path leaves
            // it alone.
            imageView.setTag(null);
        }
    }
}
