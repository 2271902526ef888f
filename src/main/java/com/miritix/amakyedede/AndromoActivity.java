/*
 * Gives every screen of the app a common start: onCreate hands the activity to NetworkUtils, has
 * the subclass set its layout, then makes the layout's toolbar the action bar, and onPostCreate
 * reports the theme's toolbar colour through onToolbarSwatchReady. Up navigation ties two methods
 * together: isParentReachable decides whether the arrow shows, and findParent resolves the first
 * class name from getParentClassNamesArray that the package manager knows. Pressing Up starts that
 * parent with FLAG_ACTIVITY_CLEAR_TOP and finishes the current screen.
 */
package com.miritix.amakyedede;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's own layout through setContentView() and
 * makes the layout's R.id.toolbar the action bar. Up is offered only when a parent screen named
 * by getParentClassNamesArray exists in this app; the app has none at present.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: one of the class names its
     * getParentClassNamesArray returns is an activity declared in this app's manifest.
     */
    public static class ParentChecker {
        /**
         * findParent returns null for any activity that is not an AndromoActivity, so such an
         * activity is never reachable; flavor plays no part in the answer.
         */
        public boolean isReachable(Activity activity, String flavor) {
            return findParent(activity) != null;
        }
    }

    /**
     * Sets the screen's layout; onCreate calls it before anything looks a view up.
     */
    protected abstract void setContentView();

    /**
     * Decides both whether onCreate shows the Up arrow and whether onOptionsItemSelected acts on
     * Up; ParentChecker.isReachable gives an answer based on the manifest.
     */
    protected abstract boolean isParentReachable();

    /**
     * Class names of the screens Up may lead to, first found first.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.setContext(this);
        // Must run before findViewById, since the toolbar exists only once the layout is set; a
        // layout without R.id.toolbar leaves the screen with no action bar and no Up arrow.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /**
     * Once the layout and the toolbar exist, the screen gets the toolbar's colour for its other
     * bars; a text colour of -1 lets the screen derive its own.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        // A theme without R.attr.toolbar_theme gives 0, and then onToolbarSwatchReady is never
        // called.
        if (toolbarTheme != 0) {
            onToolbarSwatchReady(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        // When there is no action bar (toolbar disabled or absent from the layout), the title goes
        // to the activity itself.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Called by a screen's onCreateOptionsMenu(Menu) once it has inflated its own items; the base
     * adds none. Returns true, so the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    /**
     * Up goes to the parent screen when one is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = findParent(this);
            if (parent != null) {
                // With FLAG_ACTIVITY_CLEAR_TOP, a parent already in the task has the screens above
                // it closed, instead of a new parent being stacked on top; finish() also closes
                // this screen when the parent was not in the task.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Any other item, or Up with no parent found, goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when an ad may be loaded later; the screens load theirs. The base never calls it,
     * since the ad service is a stand-in.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called on the main thread once the toolbar colours are known: color is the toolbar's
     * colour for the screen's other bars (-1: leave them), textColor the colour for text drawn on
     * them (-1: derive it from the theme).
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    private static ComponentName findParent(Activity activity) {
        if (!(activity instanceof AndromoActivity)) {
            return null;
        }
        // Names are tried in order, so the first declared one wins; the array must not be null,
        // and an empty array means no parent.
        for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
            // ComponentName(activity, className) places the class in this app's package, so only
            // screens of this app can match.
            ComponentName component = new ComponentName(activity, className);
            try {
                activity.getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; try the next name
            }
        }
        return null;
    }
}
