/*
 * Adds a Glide loader for plain String models that are web addresses. Glide calls
 * registerComponents when it builds its instance. The factory then wraps the registry's
 * GlideUrl-to-stream loader, and handles decides for each string whether this loader takes it.
 * Strings it accepts pass through ServerSetting.url and are then fetched as GlideUrl.
 */
package com.landanor.linkservice.app

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.bumptech.glide.module.AppGlideModule
import com.landanor.linkservice.retrofit.ServerSetting
import java.io.InputStream

/** Lets Glide's annotation processor generate the app's Glide API. */
@GlideModule
class MyAppGlideModule : AppGlideModule(){
    /** Image addresses go to the host that ServerSetting names, as the app's API calls do. */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // prepend puts this loader ahead of Glide's built-in String loaders, so it gets the first
        // try at matching strings.
        registry.prepend(String::class.java, InputStream::class.java, object : ModelLoaderFactory<String, InputStream> {
            override fun build(factory: MultiModelLoaderFactory): ModelLoader<String, InputStream> =
                    object : BaseGlideUrlLoader<String>(factory.build(GlideUrl::class.java, InputStream::class.java)) {
                        override fun getUrl(model: String, width: Int, height: Int, options: Options) = ServerSetting.url(model)
                        // Matches both "http" and "https" addresses. Other strings, such as file
                        // paths, go on to the later loaders.
                        override fun handles(model: String) = model.startsWith("http")
                    }

            // No resources are held, so there is nothing to release.
            override fun teardown() {}
        })
    }
}
