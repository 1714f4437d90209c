package com.landanor.linkservice.account;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the GIF decoder's native library, which is built for the device and can't load in
 * the host's JVM: a GIF opens as one frame that is never redrawn; the other native calls are
 * Robolectric's no-ops. Needs {@code @Config(instrumentedPackages = "pl.droidsonroids.gif")}.
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {

    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Opens nothing: the host can't close the resource's descriptor without more module access. */
    @Implementation
    protected void __constructor__(AssetFileDescriptor afd) {
    }

    @Implementation
    protected static int getWidth(long gifInfoPtr) {
        return 1;
    }

    @Implementation
    protected static int getHeight(long gifInfoPtr) {
        return 1;
    }

    @Implementation
    protected static long renderFrame(long gifInfoPtr, Bitmap frameBuffer) {
        return -1;
    }
}
