/*
 * Reads the application theme and label from the app's ApplicationInfo.
 */
package com.miritix.amakyedede;

import android.content.Context;

/**
 * The app's own theme and name, as the manifest declares them.
 */
public final class AppResources {

    private AppResources() {
    }

    /**
     * The style resource of the application theme, or 0 when none is declared.
     */
    public static int getThemeStyle(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The application label. The name does not depend on the theme style.
     */
    public static String getAppName(Context context, int themeStyle) {
        // loadLabel resolves the manifest label and falls back to the package name when none is
        // set.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
