/*
 * Both touch hooks return false, so the pager neither intercepts nor consumes touch events.
 * Swiping never moves pages, and pages change only when the code sets them.
 */
package com.norsaria.jo3aan_restaurants.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

// A ViewPager whose pages cannot be changed by swiping
class CustomViewPager : ViewPager {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return false
    }
}
