/*
 * Replaces Glide's GlideUrl-to-InputStream loader with one that passes each URL through
 * RequestMgr.redirect and then hands it to Glide's own HttpGlideUrlLoader. Avatar and other image
 * loads therefore follow the same base-URL property as the API calls, read afresh for each load.
 * applyOptions leaves Glide's defaults as they are.
 */
package com.tl.techpass.base

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.module.GlideModule
import com.quavatra.techlib.api.RequestMgr
import java.io.InputStream

/** Sends Glide's image requests where RequestMgr sends the portal calls (the manifest registers it). */
class PortalGlideModule : GlideModule {

    override fun applyOptions(context: Context, builder: GlideBuilder) {}

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.replace(GlideUrl::class.java, InputStream::class.java, object : ModelLoaderFactory<GlideUrl, InputStream> {
            override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> = object : ModelLoader<GlideUrl, InputStream> {
                private val http = HttpGlideUrlLoader()

                // Only the URL string goes into the new GlideUrl; any headers on the original
                // model are not passed on.
                override fun buildLoadData(model: GlideUrl, width: Int, height: Int, options: Options) =
                    http.buildLoadData(GlideUrl(RequestMgr.redirect(model.toStringUrl())), width, height, options)

                // Claims every GlideUrl, so no image request bypasses the redirect.
                override fun handles(model: GlideUrl) = true
            }

            override fun teardown() {}
        })
    }
}
