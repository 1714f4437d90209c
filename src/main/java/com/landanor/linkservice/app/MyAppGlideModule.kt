package com.landanor.linkservice.app

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Lets Glide's annotation processor generate the app's Glide API; the class needs no body for
 * that.
 */
@GlideModule
class MyAppGlideModule : AppGlideModule(){
}
