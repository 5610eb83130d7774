package com.valmelia.maknin.algerie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the subclass's content view, the support Toolbar and Up
 * navigation to the first parent class that is not this screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which themes the platform supports.
     */
    public static class ThemeHelper {
        /** "material" is supported from Lollipop on, so at the app's minSdk 21 always. */
        public boolean isThemeSupported(Context context, String theme) {
            return "material".equals(theme);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the toolbar is looked up; findViewById finds nothing
        // until a content view exists.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow shows only when there is somewhere to go: the parent must be
                // reachable and a listed class other than this screen must load.
                if (actionBar != null && isParentReachable() && getParentClass() != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** The activity's title, which AppCompat also shows on the support Toolbar. */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ignores inflater and detail and returns what the base menu creation returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The screens reload their ad here. Ads are not rebuilt (see AdHelper), so nothing calls it. */
    public void onDelayedAdLoad() {
    }

    /**
     * Takes the toolbar's palette colours, -1 when none; Audio251538 recolours its controls with
     * them. The app makes no palette, so nothing calls it.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textSwatchColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles Up itself when a parent loads. CLEAR_TOP brings back an existing instance of the
        // parent and clears the screens above it, and this one finishes. With no parent it falls
        // through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                // This screen's own name is skipped, so a screen never goes up to itself. Names
                // that fail to load are passed over, and the first loadable other name wins. A
                // null array, or no loadable name, gives null.
                if (!name.equals(getClass().getName())) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // try the next one
                    }
                }
            }
        }
        return null;
    }
}
