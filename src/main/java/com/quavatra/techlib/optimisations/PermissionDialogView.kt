/*
 * Builds a scrollable view that stacks an explanatory text above a WebView showing per-app help.
 * The init block runs addParentView, addDetail and addWebView. parentView is the ScrollView's only
 * direct child, since a ScrollView accepts just one, and the other two steps add their views into
 * it.
 */
package com.quavatra.techlib.optimisations

import android.content.Context
import android.graphics.Color
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavatra.techlib.utils.AppsEnum

class PermissionDialogView(context: Context, val app: AppsEnum) : ScrollView(context) {

    /**
     * Vertical container for every visible child, created at construction so all three init steps
     * share it.
     */
    val parentView = LinearLayout(context)

    init {
        addParentView()
        addDetail()
        addWebView()
    }

    fun addParentView() {
        val parentLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // setMargins takes pixels, not dp, so the 20 px side margins shrink visually on denser
        // screens.
        parentLayout.setMargins(20, parentView.top, 20, parentView.bottom)
        parentView.layoutParams = parentLayout
        parentView.orientation = LinearLayout.VERTICAL
        this.addView(parentView)
    }

    fun addDetail() {
        val popUpDetail = TextView(context)
        popUpDetail.text =
            "Bildirimleri alabilmek için ilgili yönergeleri yerine getirmek üzere ayarlar sayfasına yönlendirileceksiniz"
        popUpDetail.textSize = 18f
        popUpDetail.setTextColor(Color.parseColor("#027CE1"))
        val detailLayout = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        detailLayout.setMargins(15, 20, 15, 10)
        parentView.addView(popUpDetail, detailLayout)
    }

    fun addWebView() {
        val webView = WebView(context)
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Help pages load with JavaScript enabled.
        webView.settings.javaScriptEnabled = true
        // Seven AppsEnum values each load their own help page; any other value leaves the WebView
        // empty, though it is still added below the text.
        when(app) {
            AppsEnum.VIU -> webView.loadUrl("https://help.vendor.example/helppage/viu.html")
            AppsEnum.WORKTABLE -> webView.loadUrl("https://help.vendor.example/helppage/worktable.html")
            AppsEnum.TECHPASS -> webView.loadUrl("https://help.vendor.example/helppage/techpass.html")
            AppsEnum.DIGITAL_AYNA -> webView.loadUrl("https://help.vendor.example/helppage/digitalayna.html")
            AppsEnum.ERA_INTRANET -> webView.loadUrl("https://help.vendor.example/helppage/eraintranet.html")
            AppsEnum.OKYANUS_PUSULAM -> webView.loadUrl("https://help.vendor.example/helppage/okyanuspusulam.html")
            AppsEnum.OKYANUS_AVANTAJ -> webView.loadUrl("https://help.vendor.example/helppage/okyanusavantaj.html")
            else -> {}
        }
        // FAR shows the loaded page zoomed out.
        webView.settings.defaultZoom = WebSettings.ZoomDensity.FAR
        // Added after the text view, so the vertical layout places it underneath.
        parentView.addView(webView)
    }
}
