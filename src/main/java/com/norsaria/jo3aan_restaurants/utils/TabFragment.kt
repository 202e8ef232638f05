/*
 * Base for pager tabs: each gives its title and builds a new fragment for its page.
 */
package com.norsaria.jo3aan_restaurants.utils

import androidx.fragment.app.Fragment

abstract class TabFragment : Fragment() {

    abstract fun getTitle(): String

    abstract fun newInstance(): TabFragment
}
