package com.mivorio.dev430593.app476307;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Assigns PREFER_ARGB_8888, the DecodeFormat with full 32-bit colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
