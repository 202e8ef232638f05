/*
 * Helpers for text fields. loadFont sets a typeface from a path inside the app assets.
 * textChangedListener adds a watcher that calls onEmpty whenever the field becomes empty.
 */
package com.norsaria.jo3aan_restaurants.utils

import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout.loadFont(font: String) {
    this.typeface = Typeface.createFromAsset(context.assets, font)
}

fun EditText.textChangedListener(onEmpty: () -> Unit, callback: (String) -> Unit) {

    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            if (s.toString().isEmpty()) {
                onEmpty()
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // This fires whenever the text is exactly one character after a change, for example
            // typing "a" into an empty field, or deleting "ab" down to "a".
            if (s.toString().length == 1)
                callback(s.toString())
        }

    })

}
