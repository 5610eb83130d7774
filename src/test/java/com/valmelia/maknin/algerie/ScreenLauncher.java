package com.valmelia.maknin.algerie;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts each screen from its LAUNCHER intent under Robolectric, the app's host here, and prints
 * what it shows; a PNG of each screen goes to target/screens/. It plays the host's part: it binds
 * and runs the services that the screens bind or start, and gives MediaPlayer its media info.
 * Not a test of its own (the name keeps it out of the test run):
 * mvn -q test -Dtest=ScreenLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        // The device's decoder: every track lasts two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // One host serves every screen in turn.
        Host host = new Host().bindAudioServices();
        Application app = host.app;

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Only this package's activities with a LAUNCHER filter are listed; if there are none,
        // nothing is printed or drawn.
        List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo screen : screens) {
            Intent intent = new Intent(main).setClassName(app, screen.activityInfo.name);
            // Throws ClassCastException if a LAUNCHER entry names a class that is not an Activity.
            Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // This runs after setup, so services the screen started or bound while resuming have
            // run before it is shown.
            host.runServices();
            if (activity instanceof Gallery123860) {
                // The thumbnails decode in the background.
                RecyclerView grid = activity.findViewById(R.id.recycler);
                // Only rows the RecyclerView has laid out are children, so thumbnails of rows off
                // screen are not awaited.
                ImageView[] thumbnails = new ImageView[grid.getChildCount()];
                for (int i = 0; i < thumbnails.length; i++) {
                    thumbnails[i] = grid.getChildAt(i).findViewById(R.id.thumbnail);
                }
                Host.awaitImages(thumbnails);
            }
            show(activity, "opened");
            if (activity instanceof Audio251538) {
                // Tap the first track, as a user would.
                ((Audio251538) activity).onItemSelected(0);
                // The tap may start or bind services, and they run before the second snapshot.
                host.runServices();
                show(activity, "after tapping the first track");
            }
        }
    }

    private void show(Activity activity, String when) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + ", " + when + " ==");
        print(root, "");
        // createBitmap rejects a zero width or height, so an unmeasured window gives a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example "Audio251538-after-tapping-the-first-track.png"; the same screen and moment
        // overwrite the earlier file.
        String name = activity.getClass().getSimpleName() + "-" + when.replace(' ', '-') + ".png";
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // Hidden views are skipped with all their children, so text inside a GONE or INVISIBLE
        // container is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // An image with no content description prints its size instead, such as "[image
            // 96x96]".
            System.out.println(indent + "[image " + (view.getContentDescription() != null
                    ? view.getContentDescription() : view.getWidth() + "x" + view.getHeight()) + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
