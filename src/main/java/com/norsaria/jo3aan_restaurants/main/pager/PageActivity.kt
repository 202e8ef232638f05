/*
 * Shows one content page fetched from the API. onCreate takes the page id from the launching
 * intent and passes it to getData, which requests the page on an IO thread and handles the reply
 * on the main thread. A successful reply fills the title view and loads the body into a web view,
 * wrapped in right-to-left justified HTML; any other reply or a failure shows a toast. The
 * request's Disposable is kept in a field so that onDestroy can drop it.
 */
package com.norsaria.jo3aan_restaurants.main.pager

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import im.delight.android.webview.AdvancedWebView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PageActivity : AppCompatActivity() {

    // services declaration
    private var disposable: Disposable? = null

    override fun attachBaseContext(newBase: Context) {
        // The base context is passed through LocaleManager.setLocale before the activity uses it,
        // so resources such as the error strings are read from that context.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hide statues bar
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Set main view
        setContentView(R.layout.activity_page)

        // The id comes from the "PageId" extra and is put into the request path as
        // "contents/show/<id>".
        getData(intent.getStringExtra("PageId").toString())

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
            animateStart(this)
        }
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LocaleManager.setLocale(this)
    }

    // hide keyboard when touching outside the focused field
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The check runs only on ACTION_DOWN, so each gesture is tested once, at its start.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // The raw touch position is compared with the field's global visible rectangle.
                // For example, with the field at (0,100)-(1080,220), a tap at y=500 falls outside
                // it, so focus is cleared and the keyboard is hidden.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(event)
    }

    fun getData(pageId: String) {

        hideKeyboard(this)
        showLoading(this)
        // subscribeOn runs the network call on the IO scheduler, and observeOn brings the result
        // back to the main thread, where the views below can be changed.
        disposable = ApiService.create()
            .getPage("contents/show/${pageId}")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe(
                { result ->


                    disposable?.dispose()

                    // If the message is null or anything other than "success", the reply goes to
                    // the error toast.
                    if (result.message.equals("success")) {
                        val title = findViewById<TextView>(R.id.titleName)
                        title.text = result.data?.content?.title
                        val pageContent = findViewById<AdvancedWebView>(R.id.pageContent)
                        pageContent.loadHtml("<head><style type=\"text/css\">body {\n" +
                                "    text-align: justify;\n" +
                                "}\n" +
                                "</style>\n" +
                                "</head><body style=\"direction: rtl; text-align: justify;text-justify: inter-word;\">" + result.data?.content?.body+"</body>\n" + "</html>")


                    } else {
                        showToast(
                            this,
                            resources.getString(R.string.someError)
                        )

                    }

                    // The loading indicator is dismissed after both the success branch and the
                    // error branch.
                    dissmisLoading(this)

                }
            ) { throwable ->
                disposable?.dispose()
                // Every error from the request, whatever its cause, is reported with the same
                // no-internet message.
                dissmisLoading(this)
                showToast(
                    this,
                    resources.getString(R.string.noInternet)
                )
            }
    }

    // A request still running when the screen closes is dropped with it.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }
}
