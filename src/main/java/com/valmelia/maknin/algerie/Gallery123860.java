/*
 * Shows a grid of photo thumbnails that are bundled as app assets, and opens a detail screen when
 * one is tapped. A long press opens a context menu that can set the photo as wallpaper or share
 * it. GalleryAdapter reads the thumbnail names from a string array and binds them through the
 * shared image loader. Wallpaper requests first check the storage-write permission, then either
 * write the asset straight to WallpaperManager or copy it into the public Pictures folder and
 * offer it to a "set as" chooser. A registered receiver shows a confirmation only for a wallpaper
 * change that this screen started.
 */
package com.valmelia.maknin.algerie;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery123860 extends AndromoActivity implements PhotoClickListener {
    /**
     * Feeds the RecyclerView with one square thumbnail per entry of the photo index array. Taps
     * and menu events go to the listener passed in, which is the activity.
     */
    public static final class GalleryAdapter
            extends RecyclerView.Adapter<GalleryAdapter.ThumbnailHolder> {
        private ImageLoader imageLoader = null;
        /**
         * The list of thumbnail file names. Its length is the item count, and entry N is the
         * thumbnail at adapter position N.
         */
        String[] photoFiles;
        private final LayoutInflater inflater;
        Resources resources;
        /**
         * The edge length in pixels that every thumbnail view is given, computed by the activity
         * from the display width.
         */
        private int thumbnailSize;
        int photoFilesResId = R.array.Gallery123860_photo_index_files;
        private PhotoClickListener clickListener;

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final ThumbnailHolder thumbnailHolder, int position) {
            // The path is stored as the view's tag before loading starts. If the loader returns a
            // drawable at once, the image is set and the tag is cleared. If it returns null, the
            // tag keeps the path and the view is left to the task that was passed in.
            if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
                String thumbnailImage =
                        "Gallery123860/gallery_1/" + photoFiles[position];
                ImageTask task = new ImageTask(thumbnailHolder.thumbnail, thumbnailImage);
                thumbnailHolder.thumbnail.setTag(thumbnailImage);
                BitmapDrawable bitmapDrawable = imageLoader.loadDrawable(thumbnailImage, task);
                if (bitmapDrawable != null) {
                    thumbnailHolder.thumbnail.setImageDrawable(bitmapDrawable);
                    thumbnailHolder.thumbnail.setTag(null);
                }
            }
        }

        /**
         * Resources are read once here, so photoFiles is fixed for the adapter's lifetime. A
         * change to the array needs a new adapter.
         */
        public GalleryAdapter(Context context, int thumbnailSize, PhotoClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageLoader.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesResId);
            this.thumbnailSize = thumbnailSize;
            clickListener = listener;
        }

        @Override
        public final ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated with attachToRoot set to false, because RecyclerView attaches
            // item views itself.
            View photoIndexView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.index_grid_entry, parent, false);
            return new ThumbnailHolder(photoIndexView, thumbnailSize, clickListener);
        }

        /**
         * Holds one thumbnail cell. It forwards a tap to openPhotoAt and builds the long-press
         * menu. It is a static nested class, so it reads the feature flags through the outer
         * class's static fields.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private PhotoClickListener listener;

            public ThumbnailHolder(View view, int thumbnailSize, PhotoClickListener listener) {
                super(view);
                this.listener = listener;
                view.setOnClickListener(this);
                // The context-menu listener is registered only when at least one menu action is
                // enabled, so a long press with both disabled shows no empty menu.
                if (Gallery123860.wallpaperEnabled || Gallery123860.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces the cell to a thumbnailSize × thumbnailSize square, whatever the
                    // inflated layout declares.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while layout is
                    // pending. That value is passed on unchanged.
                    int position = getAdapterPosition();
                    listener.openPhotoAt(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                // Each menu item uses the action as its group id and the photo position as its
                // item id. onContextItemSelected decodes both values back from the selected
                // MenuItem.
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery123860.wallpaperEnabled) {
                    menu.add(
                            Gallery123860.ContextItem.WALLPAPER, position, 0,
                            R.string.photo_context_menu_wallpaper);
                }
                if (Gallery123860.shareEnabled) {
                    menu.add(
                            Gallery123860.ContextItem.SHARE, position, 0,
                            R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Group ids for the context-menu actions. onContextItemSelected switches on these values, so
     * they must stay distinct from each other and from the literal 2 it also handles.
     */
    private static final class ContextItem {
        private static final int SHARE = 3;
        private static final int WALLPAPER = 1;
    }

    /**
     * Created along with the activity, registered in onCreate and unregistered in onDestroy. Those
     * two calls must stay paired, or unregisterReceiver throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Answers the permission-rationale dialog. Only the OK button leads to a permission request.
     * Cancel matches no case, so nothing happens.
     */
    private final class OnWallpaperConfirmedListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE :
                    // Uses pendingRequestCode (2), so the result reaches the branch in
                    // onRequestPermissionsResult that resumes with pendingPosition.
                    ActivityCompat.requestPermissions(Gallery123860.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            Gallery123860.this.pendingRequestCode);
            }
        }
    }

    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The receiver fires on any wallpaper change, including changes made by other apps.
            // The flag limits the toast to changes this screen started, and clearing it keeps a
            // second broadcast from repeating the toast.
            if (Gallery123860.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery123860.this.wallpaperPending = false;
            }
        }
    }

    GalleryAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means "not assigned yet". onCreate fills it from ContentIdProvider only in that case.
     */
    int sourceId = -1;
    private int selectedPosition = -1;
    /**
     * Set to true just before a direct WallpaperManager write, and reset to false on failure or
     * once the change broadcast arrives.
     */
    private boolean wallpaperPending = false;
    /**
     * Position saved across the asynchronous permission request. onRequestPermissionsResult reads
     * it to know which photo to use.
     */
    private int pendingPosition;
    int pendingRequestCode;
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid of columnCount columns with spacing decoration. 0, or any other value,
     * selects a single-column linear list.
     */
    private int layoutMode = 1;
    /**
     * Static so that the static ThumbnailHolder can read it. It is evaluated once, when the class
     * loads.
     */
    private static boolean wallpaperEnabled = !BuildChecker.isWallpaperUnsupported();
    private static boolean shareEnabled = true;
    private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

    private Uri exportToPictures(int position, boolean forWallpaper) {
        String path = getAssetPath(position);
        if (path == "") {
            return null;
        }
        Uri assetUri = Uri.parse(path);
        if (assetUri == null) {
            return null;
        }
        String lastPath = assetUri.getLastPathSegment();
        String extension = lastPath.substring(lastPath.lastIndexOf("."));
        if (forWallpaper) {
            if (lastPath == null || "".equals(lastPath)) {
                lastPath = "wallpaper";
                extension = ".jpg";
            } else {
                extension = lastPath.substring(lastPath.lastIndexOf("."));
                lastPath = "wallpaper";
            }
        } else if (lastPath == null || "".equals(lastPath)) {
            lastPath = "image";
            extension = ".jpg";
        }
        File currentAlbumDir;
        // getExternalStoragePublicDirectory exists only from API 8 (Froyo). Older devices build
        // the same Pictures path by hand from the storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            currentAlbumDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    File.separator + "valmelia algerie");
        } else {
            currentAlbumDir = new File(
                    Environment.getExternalStorageDirectory() + File.separator
                            + Environment.DIRECTORY_PICTURES + File.separator
                            + "valmelia algerie");
        }
        // mkdirs also creates any missing parent folders. Its boolean result is not checked, so a
        // failure shows up later, as an IOException during the copy.
        if (!currentAlbumDir.exists()) {
            currentAlbumDir.mkdirs();
        }

        String filename = currentAlbumDir.getAbsolutePath();
        if (filename != null) {
            filename = uniqueFilePath(filename, lastPath, extension);
        }
        Uri fileUri = null;
        File outputFile = null;
        if (filename != null) {
            fileUri = Uri.parse(filename);
            if (fileUri != null) {
                outputFile = new File(fileUri.getPath());
            }
        }
        if (outputFile != null) {
            try {
                AssetFileDescriptor afd =
                        this.getResources().getAssets().openFd(path);
                copyStream(afd, outputFile);
                // Asks the media scanner to index the new file, so gallery apps and MediaStore
                // queries can see it.
                this.sendBroadcast(
                        new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
            } catch (IOException ioException) {
                ioException.printStackTrace();
                // A partial copy is removed, so it is not found and offered as the photo.
                outputFile.delete();
            }
        }

        return fileUri;
    }

    /**
     * Returns a MediaStore content Uri for the file. It first looks up an existing row by its
     * _data path. If there is no row and the file exists on disk, it inserts one. It returns null
     * when there is no row and no file.
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, "_data=? ",
                new String[] {path}, null);
        int id;
        Uri uri = null;
        // The first matching row's _ID is appended to the images collection Uri, for example id 42
        // gives …/images/media/42.
        if (c != null && c.moveToFirst()) {
            id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(id));
        } else if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            uri = context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed on both branches before returning. A null cursor is skipped.
        if (c != null) {
            c.close();
        }

        return uri;
    }

    private static String uniqueFilePath(String dir, String name, String extension) {
        String imageFilename = name + extension;
        int id = 0;
        for(File file = new File(dir, imageFilename); file.exists(); file = new File(dir,
                imageFilename)) {
            ++id;
            imageFilename = name + id + extension;
        }

        return "file://" + dir + File.separator + imageFilename;
    }

    /**
     * Copies the whole asset to file in 8 KB chunks. Both streams are closed in finally on every
     * path, and any read, write or close error is rethrown to the caller.
     */
    private static void copyStream(AssetFileDescriptor afd, File file)
            throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));

            while(true) {
                int len = in.read(buf);
                if(len == -1) {
                    // Returning from inside try still runs the finally block, so the output stream
                    // is flushed and closed at end of input.
                    return;
                }

                out.write(buf, 0, len);
            }
        } catch (IOException ioException) {
            ioException.printStackTrace();
            throw ioException;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }

                if(out != null) {
                    out.close();
                }
            } catch (IOException closeException) {
                closeException.printStackTrace();
                throw closeException;
            }
        }
    }

    /**
     * Maps a grid position to the full-size asset path, using a different array from the adapter's
     * thumbnail array. The same position indexes both, so the two arrays need matching order and
     * length. An empty entry gives "".
     */
    private String getAssetPath(int position) {
        String[] photoFiles =
                getResources().getStringArray(R.array.Gallery123860_photo_files);
        return "".equals(photoFiles[position]) ? "" : "Gallery123860/gallery_1/" +
                photoFiles[position];
    }

    /**
     * Chooses how to set the wallpaper. Below Gingerbread, when WallpaperHelper does not prefer a
     * chooser, the asset is streamed straight into WallpaperManager. Every other case goes through
     * attachAsWallpaper.
     */
    private void setWallpaper(int position) {
        if (Gallery123860.wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                if (!WallpaperHelper.isChooserPreferred()) {
                    String imageLocation = getAssetPath(position);
                    if (imageLocation == "") {
                        return;
                    } else {
                        try {
                            // Set before setStream, because the WALLPAPER_CHANGED broadcast can
                            // arrive as soon as the write completes, and the receiver only shows
                            // its toast when this flag is true.
                            this.wallpaperPending = true;
                            Resources resources = this.getResources();
                            InputStream inputStream = resources.getAssets().open(imageLocation);
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            manager.setStream(inputStream);
                            inputStream.close();
                            this.getActivityTitleForAnalytics();
                            return;
                        } catch (IOException ioException) {
                            this.wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }
            }

            this.attachAsWallpaper(position);
        }
    }

    /**
     * Exports the photo to Pictures, resolves a MediaStore Uri for it, and offers it to apps that
     * accept ACTION_ATTACH_DATA ("set as"). If no app handles that, it tries WallpaperHelper's
     * fallback and then a direct WallpaperManager write.
     */
    private void attachAsWallpaper(int position) {
        if (Gallery123860.wallpaperEnabled) {
            String imageLocation = this.getAssetPath(position);
            if (imageLocation == "") {
                return;
            } else {
                // wallpaperEnabled is true on this path, so the export takes the "wallpaper"
                // naming branch.
                Uri imageUri = this.exportToPictures(position, Gallery123860.wallpaperEnabled);
                Uri mediaUri = findOrInsertMediaUri(this, new File(imageUri.getPath()));
                if (mediaUri != null) {
                    Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    setAsIntent.setDataAndType(mediaUri, "image/*");
                    setAsIntent.putExtra("mimeType", "image/*");
                    // The receiving app needs read access to the MediaStore Uri. Without the grant
                    // flags it could fail to open the image.
                    setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent =
                            Intent.createChooser(setAsIntent, this.getString(R.string.set_as_chooser_title));
                    // The chooser is started with NEW_TASK, so the chosen app runs in its own
                    // task, not on top of this activity's stack.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    try {
                        this.startActivity(chooserIntent);
                        return;
                    } catch (ActivityNotFoundException activityNotFoundException) {
                        // The direct write below runs only when startActivity failed and
                        // WallpaperHelper has no fallback of its own.
                        if (WallpaperHelper.canHandleFallback()) {
                            WallpaperHelper.handleFallback(this);
                            return;
                        }
                    }

                    // No "set as" handler: set the wallpaper directly
                    try {
                        if (imageLocation == "") {
                            return;
                        }

                        try {
                            this.wallpaperPending = true;
                            Resources resources = this.getResources();
                            InputStream inputStream = resources.getAssets().open(imageLocation);
                            WallpaperManager manager = WallpaperManager.getInstance(this);
                            manager.setStream(inputStream);
                            inputStream.close();
                            this.getActivityTitleForAnalytics();
                            return;
                        } catch (IOException ioException) {
                            this.wallpaperPending = false;
                            Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NullPointerException nullPointerException) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final void openPhotoAt(int position) {
        try {
            Class contentClass =
                    Class.forName("com.valmelia.maknin.algerie.Gallery123860_Content");
            Intent intent = new Intent(this, contentClass);
            // The "index_position" key must match what the detail activity reads.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.launch(this, intent);
        } catch (ClassNotFoundException err) {
            // Nothing to open without the detail activity
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery123860_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up/parent navigation is available only when the theme helper reports support for the
        // "material" theme.
        return helper.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position that ThumbnailHolder put there, and the group id
        // holds the action. A -1 position is passed on to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int contextMenuId = item.getGroupId();
            switch (contextMenuId) {
                case Gallery123860.ContextItem.WALLPAPER :
                    if (Gallery123860.wallpaperEnabled) {
                        // These two values are stored before any permission step, so both the
                        // dialog path and the direct request path can later resume with the same
                        // photo.
                        this.pendingRequestCode = 2;
                        this.pendingPosition = position;
                        int permissionCheck =
                                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Only a granted check goes straight to setWallpaper.
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            // True after an earlier denial that did not choose "don't ask again".
                            // In that case an explanation dialog is shown first, and its OK button
                            // sends the actual request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String explanation = this.getString(R.string.file_save_permission_request);
                                AlertDialog.Builder builder =
                                        new AlertDialog.Builder(this);
                                OnWallpaperConfirmedListener listener = new OnWallpaperConfirmedListener();
                                builder.setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
                                builder.create().show();
                                return true;
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                return true;
                            }
                        } else {
                            this.setWallpaper(position);
                            return true;
                        }
                    }
                    return true;

                // The literal 2 matches no ContextItem constant. It consumes the event without
                // doing anything.
                case 2 :
                    return true;

                case Gallery123860.ContextItem.SHARE :
                    if (shareEnabled) {
                        Intent intent = null;
                        // The image is shared through a content Uri that points to the app's asset
                        // file provider, with the asset path appended. No copy is written to
                        // storage first.
                        if (Gallery123860.shareEnabled) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String path = getAssetPath(position);
                            if (path == "") {
                                intent = null;
                            } else {
                                Uri uri =
                                        Uri.parse("content://com.valmelia.maknin.algerie.provider.FileAssetProvider/"
                                                + path);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent =
                                        Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                            }
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;

                default :
                    return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperReceiver, filter);
        if (sourceId == -1) {
            this.sourceId =
                    ContentIdProvider.getId(this);
        }

        this.setToolbarTitle(R.string.Gallery123860_activity_title);
        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        if (this.recyclerView != null) {
            Display display =
                    ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Starts from a third of the shorter display side, rounds the column count up, then
            // widens the cells to fill the width. For a 1000×1800 display: min(333, 600) = 333,
            // 1000/333 = 3 columns, ratio 3.003 > 3 gives 4 columns, and the cells are 1000/4 =
            // 250 px.
            this.thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            this.columnCount = display.getWidth() / this.thumbnailSize;
            double widthRatio = (double)display.getWidth() / this.thumbnailSize;
            // The integer division above truncates, so a fractional ratio means the cells would
            // leave a gap. Adding one column lets them shrink to fit the width exactly.
            if (this.columnCount < widthRatio) {
                ++this.columnCount;
            }

            this.thumbnailSize = display.getWidth() / this.columnCount;
            this.recyclerView.setHasFixedSize(true);
            switch(this.layoutMode) {
                case 0 :
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1 :
                    layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;
                default :
                    layoutManager = new LinearLayoutManager(this);
            }

            this.recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new GalleryAdapter(this, this.thumbnailSize, this);
            if (this.layoutMode == 1) {
                // The 4.0 spacing decoration is added only in grid mode. The linear list gets no
                // spacing.
                this.recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }

            this.recyclerView.setAdapter(adapter);
        }

        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2 :
                // A denial leaves the wallpaper unset without any message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPosition was saved in onContextItemSelected before the request,
                    // because the callback receives no photo position.
                    this.setWallpaper(this.pendingPosition);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_index_main);
    }
}
