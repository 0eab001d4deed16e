package com.mivorio.dev605259.app891864;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets up the screen's layout and toolbar, tells the screen the
 * toolbar's colours and when to load its ads, and takes Up to the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Tells whether a screen can go Up to a parent screen. */
    public static class ActivityHelper {
        /**
         * True when a class that the screen names as its parent exists and is another screen.
         * variant is the look the screen asks for; "material" is the only one there is.
         */
        public boolean canReachParent(MivorioActivity activity, String variant) {
            return activity.getParentClass() != null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names of the screen's parents, the first that exists being the one Up goes to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The toolbar's colours: its background, or -1, and its foreground, where -1 means the theme's. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    /** Called once, after the screen is built, for the screen to load its ads. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue background = new TypedValue();
        boolean hasBackground = getTheme().resolveAttribute(R.attr.colorPrimary, background, true);
        onToolbarSwatchReady(hasBackground ? background.data : -1, -1);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /** Ends a screen's onCreateOptionsMenu, so that its menu shows; flag asks for no more items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The first class named by getParentClassNamesArray() that exists and is not this screen's. */
    Class<?> getParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != getClass()) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = getParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
