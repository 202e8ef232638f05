// Stand-in for the Toasty library: coloured toasts with the configured typeface and text size.
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextView
import android.widget.Toast

object Toasty {
    const val LENGTH_SHORT = Toast.LENGTH_SHORT

    private var config = Config()
    private var lastToast: Toast? = null

    @JvmStatic
    @JvmOverloads
    fun info(context: Context, text: CharSequence, duration: Int, withIcon: Boolean = true) =
        make(context, text, duration, withIcon, Color.rgb(0x21, 0x65, 0xC0), android.R.drawable.ic_dialog_info)

    @JvmStatic
    @JvmOverloads
    fun error(context: Context, text: CharSequence, duration: Int, withIcon: Boolean = true) =
        make(context, text, duration, withIcon, Color.rgb(0xC6, 0x28, 0x28), android.R.drawable.ic_delete)

    @JvmStatic
    @JvmOverloads
    fun success(context: Context, text: CharSequence, duration: Int, withIcon: Boolean = true) =
        make(context, text, duration, withIcon, Color.rgb(0x2E, 0x7D, 0x32), android.R.drawable.checkbox_on_background)

    @JvmStatic
    @JvmOverloads
    fun warning(context: Context, text: CharSequence, duration: Int, withIcon: Boolean = true) =
        make(context, text, duration, withIcon, Color.rgb(0xE6, 0x8A, 0x00), android.R.drawable.ic_dialog_alert)

    private fun make(context: Context, text: CharSequence, duration: Int, withIcon: Boolean, colour: Int, icon: Int): Toast {
        if (!config.allowQueue) lastToast?.cancel()
        val density = context.resources.displayMetrics.density
        // The toast is a plain TextView with a flat colour background, and Android system
        // drawables serve as its compound-drawable icons. The real Toasty inflates its own toast
        // layout, with a separate icon view, its own icons and a rounded, tinted frame.
        val view = TextView(context)
        view.text = text
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(colour)
        view.textSize = config.textSize.toFloat()
        config.typeface?.let { view.typeface = it }
        view.setPadding((16 * density).toInt(), (10 * density).toInt(), (16 * density).toInt(), (10 * density).toInt())
        if (withIcon) {
            val drawable = context.getDrawable(icon)?.mutate()
            if (drawable != null && config.tintIcon) drawable.setTint(Color.WHITE)
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
            view.compoundDrawablePadding = (8 * density).toInt()
        }
        val toast = Toast.makeText(context, text, duration)
        @Suppress("DEPRECATION")
        toast.view = view
        lastToast = toast
        return toast
    }

    class Config {
        internal var tintIcon = true
        internal var typeface: Typeface? = null
        internal var textSize = 16
        internal var allowQueue = true

        fun tintIcon(tintIcon: Boolean): Config {
            this.tintIcon = tintIcon
            return this
        }

        fun setToastTypeface(typeface: Typeface): Config {
            this.typeface = typeface
            return this
        }

        fun setTextSize(sizeInSp: Int): Config {
            textSize = sizeInSp
            return this
        }

        fun allowQueue(allowQueue: Boolean): Config {
            this.allowQueue = allowQueue
            return this
        }

        fun apply() {
            Toasty.config = this
        }

        companion object {
            @JvmStatic
            fun getInstance() = Config()
        }
    }
}
