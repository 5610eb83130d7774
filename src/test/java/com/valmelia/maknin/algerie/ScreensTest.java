/*
 * Opens one launcher screen, picked by the end of its class name, and checks that its list rows
 * show the track titles and descriptions from the resource arrays. open() resolves the screen
 * through the same LAUNCHER query as a real launch, builds the activity with setup(), then runs
 * the services it bound or started. texts() then gathers each row's text for the comparison.
 */
package com.valmelia.maknin.algerie;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio screen opens from its LAUNCHER intent and shows its resource data. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Host host;

    private Activity open(String name) throws Exception {
        // A new Host on each call binds the audio services before the activity exists, so the
        // screen's bindings have something to connect to.
        host = new Host().bindAudioServices();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0)) {
            // The name is matched by suffix, so ".Audio251538" with its leading dot matches that
            // class name and not a longer one that merely ends the same way.
            if (info.activityInfo.name.endsWith(name)) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class),
                        new Intent(main).setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name))
                        .setup().get();
                // Runs the bound and started services after setup(), so the list is filled before
                // any assertion reads it.
                host.runServices();
                return activity;
            }
        }
        throw new AssertionError(name + " has no LAUNCHER intent");
    }

    /**
     * Walks the tree depth-first, so texts come in on-screen order. Empty and hidden TextViews are
     * kept too.
     */
    private static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void audioScreenListsTheResourceTracks() throws Exception {
        Activity activity = open(".Audio251538");
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio251538_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio251538_track_descriptions);
        // One laid-out child per title; a list that recycled or skipped rows would fail here.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            List<String> row = texts(list.getChildAt(i), new ArrayList<String>());
            // Title and description may sit in any of the row's TextViews. Only their presence is
            // checked.
            assertEquals(true, row.contains(titles[i]) && row.contains(descriptions[i]));
        }
    }
}
