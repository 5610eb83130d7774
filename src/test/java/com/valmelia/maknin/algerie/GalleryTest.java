/*
 * Tests the gallery screens Gallery123860 and Gallery123860_Content, the image decoding behind
 * them and the two ways a photo leaves the app. The grid test waits for background decodes through
 * Host.awaitImages and follows a tap into the full-size screen, while the decode test runs
 * ImageTask directly. The wallpaper and share tests pick context items built by contextItem and
 * read back the intent that chosen unwraps from the chooser. MediaRows supplies the MediaStore
 * rows that Robolectric's own provider lacks, so the wallpaper uri can be checked.
 */
package com.valmelia.maknin.algerie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The authority FileAssetProvider is registered under; share uris are built on it.
     */
    private static final String AUTHORITY = "com.valmelia.maknin.algerie.provider.FileAssetProvider";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The decodes run on background threads: idle the main looper until every view has its image. */
    private static byte[] read(InputStream in) throws IOException {
        // Copies the stream in 8 KB chunks until read returns -1, then closes it. Assets, written
        // files and provider streams are compared byte for byte through it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Raw bytes of an asset file, the reference for every copy checked below.
     */
    private byte[] asset(String path) throws IOException {
        return read(app.getAssets().open(path));
    }

    /**
     * The item id is the photo position and the group picks the action: the tests use group 1 for
     * a wallpaper and group 3 for a share, where position n is photo_(n+1).
     */
    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The intent the chooser that the activity started last wraps. */
    private static Intent chosen(Gallery123860 activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Fails the test if the last started activity was not a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void gridShowsEachPhotoAndATapOpensItFullSize() throws Exception {
        Gallery123860 activity = Robolectric.buildActivity(Gallery123860.class).setup().get();
        // Lets the list lay out its rows before the children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.recycler);
        // One row per entry of the photo index array, all laid out at once.
        int photos = app.getResources().getStringArray(R.array.Gallery123860_photo_index_files).length;
        assertEquals(photos, grid.getChildCount());
        ImageView[] thumbnails = new ImageView[photos];
        for (int i = 0; i < photos; i++) {
            thumbnails[i] = grid.getChildAt(i).findViewById(R.id.thumbnail);
        }
        // Decodes finish on background threads; awaitImages polls until every thumbnail has a
        // drawable.
        Host.awaitImages(thumbnails);

        // The third row, position 2.
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Gallery123860_Content.class.getName(), intent.getComponent().getClassName());
        // index_position carries the tapped position to the full-size screen.
        assertEquals(2, intent.getIntExtra("index_position", -1));

        Gallery123860_Content content =
                Robolectric.buildActivity(Gallery123860_Content.class, intent).setup().get();
        ImageView photo = content.findViewById(R.id.photo);
        Host.awaitImages(photo);
        // Index and full-size files share their names, so the screen shows the grid's decoded photo 3.
        assertSame(thumbnails[2].getDrawable(), photo.getDrawable());
    }

    @Test
    public void aDecodeSkipsAViewReboundToAnotherPhoto() throws Exception {
        // Both tasks decode the same path; only the tags of their views differ.
        String path = "Gallery123860/gallery_1/photo_1.jpg";
        ImageView waiting = new ImageView(app);
        waiting.setTag(path);
        ImageView rebound = new ImageView(app);
        rebound.setTag("Gallery123860/gallery_1/photo_2.jpg");
        ImageTask forWaiting = new ImageTask(waiting, path);
        ImageTask forRebound = new ImageTask(rebound, path);
        // get waits for the background decode; idling the main looper then lets each task hand its
        // result to its view.
        forWaiting.execute(ImageLoader.getInstance(app)).get();
        forRebound.execute(ImageLoader.getInstance(app)).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(forWaiting.get(), waiting.getDrawable());
        // The rebound view's tag no longer matches the decoded path, so it gets no drawable.
        assertNull(rebound.getDrawable());
    }

    /**
     * The device's MediaStore part: from Android 11 each file written under Pictures has its row
     * from the moment it is created. Robolectric's fake MediaStore keeps no rows for such files.
     */
    public static final class MediaRows extends ContentProvider {
        /**
         * Paths seen so far; a path's row id is its place in this list plus one, so the first file
         * queried gets id 1 and the second id 2.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (new File(args[0]).exists()) {
                if (!paths.contains(args[0])) {
                    paths.add(args[0]);
                }
                cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        /**
         * The wallpaper test uses only query; these return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setAsWallpaperCopiesThePhotoToPicturesAndOffersItByMediaStoreUri() throws Exception {
        // Granted so the copy into public Pictures is allowed.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Registered under the MediaStore authority so the screen's id lookup reaches these rows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        Gallery123860 activity = Robolectric.buildActivity(Gallery123860.class).setup().get();
        // The folder that receives the wallpaper copies.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "valmelia algerie");

        // Group 1, position 1: a wallpaper from photo_2; true means the item was handled.
        assertTrue(activity.onContextItemSelected(contextItem(1, 1)));
        assertArrayEquals(asset("Gallery123860/gallery_1/photo_2.jpg"),
                read(new FileInputStream(new File(dir, "wallpaper.jpg"))));
        Intent setAs = chosen(activity);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The first file MediaRows was asked about, so its id is 1.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), setAs.getData());

        // A second wallpaper does not overwrite the first copy.
        activity.onContextItemSelected(contextItem(1, 0));
        // Because wallpaper.jpg already exists, the second copy is named wallpaper1.jpg.
        assertArrayEquals(asset("Gallery123860/gallery_1/photo_1.jpg"),
                read(new FileInputStream(new File(dir, "wallpaper1.jpg"))));
        // The second new path gets id 2.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"),
                chosen(activity).getData());
    }

    @Test
    public void sharedUriServesTheAssetThroughTheProvider() throws Exception {
        // FileAssetProvider serves the app's assets under AUTHORITY.
        Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
        Gallery123860 activity = Robolectric.buildActivity(Gallery123860.class).setup().get();

        // Group 3, position 3: share photo_4.
        assertTrue(activity.onContextItemSelected(contextItem(3, 3)));
        // The shared photo goes out as EXTRA_STREAM.
        Uri uri = chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = app.getContentResolver();
        assertArrayEquals(asset("Gallery123860/gallery_1/photo_4.jpg"), read(resolver.openInputStream(uri)));
        assertEquals("image/jpeg", resolver.getType(uri));

        try {
            // A path with no asset behind it must make the provider throw FileNotFoundException.
            resolver.openInputStream(Uri.parse("content://" + AUTHORITY + "/Gallery123860/missing.jpg"));
            fail("missing asset opened");
        } catch (FileNotFoundException expected) {
            // no such asset
        }
    }
}
