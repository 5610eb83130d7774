package com.valmelia.maknin.algerie;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery full size: the entry of Gallery123860_photo_files at the
 * intent's "index_position", which Gallery123860.openPhotoAt puts there.
 */
public class Gallery123860_Content extends AndromoActivity {
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the first photo when the extra is absent.
        int position = getIntent().getIntExtra("index_position", 0);
        String[] photoFiles = getResources().getStringArray(R.array.Gallery123860_photo_files);
        // E.g. entry a.jpg gives the asset path Gallery123860/gallery_1/a.jpg.
        String path = "Gallery123860" + "/" + "gallery_1" + "/" + photoFiles[position];
        // As in the grid, the tag names the asset the view waits for while it is decoded.
        ImageView photo = (ImageView) findViewById(R.id.photo);
        photo.setTag(path);
        BitmapDrawable drawable =
                ImageLoader.getInstance(this).loadDrawable(path, new ImageTask(photo, path));
        // A drawable returned at once is shown now, and the cleared tag marks the view as no
        // longer waiting.
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery123860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Gallery123860 is the parent this screen goes up to.
        return new String[] {Gallery123860.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up to the gallery is offered only under the material theme.
        return helper.isThemeSupported(this, "material");
    }

    /** The photo fills the screen, without a toolbar. */
    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_content);
    }
}
