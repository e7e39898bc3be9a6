package com.mivorio.dev413647.app993834;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Glide prefers full 32-bit ARGB decoding over a smaller pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
