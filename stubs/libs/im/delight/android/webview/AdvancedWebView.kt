// Stand-in for the AdvancedWebView library: a WebView that loads an HTML string.
package im.delight.android.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class AdvancedWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyleAttr) {

    fun loadHtml(html: String) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }
}
