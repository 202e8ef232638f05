package com.norsaria.jo3aan_delivery.util

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

//PagerAdapter take data (some kind of array of fragment )
// and inject it to the view pager
class PagerAdapter(fragmentManager: FragmentManager, val data: MutableList<Fragment>) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Positions map directly to list indices. A position outside data throws, so getCount must
     * stay data.size.
     */
    override fun getItem(position: Int): Fragment {
        return data[position]
    }

    override fun getCount(): Int {
       return data.size
    }

}
