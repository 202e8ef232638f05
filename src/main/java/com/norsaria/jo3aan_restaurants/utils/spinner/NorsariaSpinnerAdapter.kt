package com.norsaria.jo3aan_restaurants.utils.spinner

import android.app.Activity
import android.widget.ArrayAdapter

/**
 * Shows each text of data in the TextView textViewId of layoutRes; data[0] is the hint.
 */
class NorsariaSpinnerAdapter(
    activity: Activity,
    layoutRes: Int,
    data: MutableList<String>,
    textViewId: Int
) : ArrayAdapter<String>(activity, layoutRes, textViewId, data)
