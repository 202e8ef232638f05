/*
 * Shows Toasty toasts and sets up their shared style. showToast picks the style from
 * ToastableType, with Error as the default, and always uses a long duration with an icon.
 */
package com.norsaria.jo3aan_restaurants.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.Toast

import com.orhanobut.hawk.Hawk

import es.dmoral.toasty.Toasty

fun Context.showToast(message: String, toastType: ToastableType = ToastableType.Error) {
    when (toastType) {
        ToastableType.Info -> Toasty.info(this, message, Toast.LENGTH_LONG, true).show()
        ToastableType.Error -> Toasty.error(this, message, Toast.LENGTH_LONG, true).show()
        ToastableType.Success -> Toasty.success(this, message, Toast.LENGTH_LONG, true).show()
        ToastableType.Warning -> Toasty.warning(this, message, Toast.LENGTH_LONG, true).show()
    }

}

@JvmName("showToastOf")
fun showToast(context: Context, message: String, toastType: ToastableType = ToastableType.Error) =
    context.showToast(message, toastType)

fun Context.initToastable() {
    // The language here is read from Hawk under "Lang", apart from LocaleManager's preference. A
    // value of "ar" gives the font path "font-ar/effra_std.ttf", so the font must exist in the
    // assets under that path.
    val lang: String = Hawk.get("Lang", "ar")

    // This config applies to toasts shown after it, so it should run before showToast. allowQueue
    // lets toasts wait their turn instead of replacing each other.
    Toasty.Config.getInstance()
        .tintIcon(true) // apply textColor also to the icon
        .setToastTypeface(Typeface.createFromAsset(assets, "font-$lang/effra_std.ttf"))
        .setTextSize(14)
        .allowQueue(true)
        .apply()
}

@JvmName("initToastableOf")
fun initToastable(context: Context) = context.initToastable()
