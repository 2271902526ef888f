package com.miritix.amakyedede;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide Configuration
 */

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as full ARGB_8888, trading memory for quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
