/*
 * Shows no ad: loading only hides the given container when it is not null, so the ad space takes
 * no room, and resetting does nothing because no load state is kept.
 */
package com.miritix.amakyedede;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. The screens link to an ad service that is not part of this
 * build, and nothing here contacts one: this class shows no ad. It only hides the ad container,
 * so an empty ad space takes no room on the screen.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would fill the container with an ad; the stand-in hides it. The container may be null.
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Would let the next load fetch a new ad; the stand-in has no state.
     */
    public static void resetLoadState() {
    }
}
