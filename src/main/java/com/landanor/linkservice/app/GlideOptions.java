package com.landanor.linkservice.app;

import com.bumptech.glide.request.RequestOptions;

/**
 * The app's RequestOptions type, which GlideRequests keeps its options in.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {
}
