// Stand-in for the koi extension library: dp to px, the Activity behind a View, a TextWatcher with empty defaults.
package com.mcxiaoke.koi.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.text.Editable
import android.text.TextWatcher
import android.view.View

fun Context.dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()

fun View.getActivity(): Activity {
    var c: Context = context
    while (c !is Activity) {
        c = (c as? ContextWrapper)?.baseContext ?: throw IllegalStateException("View is not attached to an Activity")
    }
    return c
}

open class KoiTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable) {}
}
