package com.miritix.amakyedede;

/** The styleable attribute arrays of this app's custom views, as aapt makes them in R. */
final class ViewAttrs {
    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
