package com.norsaria.jo3aan_restaurants.utils.spinner

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

/**
 * Wires spinner, adapter and callback. Position 0 holds the hint and selects nothing; a pick at
 * position n reaches the callback as n - 1, the index into the list without the hint.
 */
class NorsariaSpinner(spinner: Spinner, adapter: NorsariaSpinnerAdapter, callback: Callback) {

    interface Callback {
        fun onItemSelected(position: Int)
    }

    init {
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position > 0) callback.onItemSelected(position - 1)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
}
