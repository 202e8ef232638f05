package com.norsaria.jo3aan_restaurants.utils

import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter

/**
 * Tabs Pager Adapter
 */
class TabsPagerAdapter(fm: FragmentManager, val data: List<TabFragment>) : FragmentStatePagerAdapter(fm) {


    /**
     * Each call builds a new fragment, so the entries in data serve only as templates.
     */
    override fun getItem(position: Int): Fragment {
        return data[position].newInstance()
    }

    override fun getPageTitle(position: Int): CharSequence {
        return data[position].getTitle()
    }

    override fun getCount(): Int {
        return data.size
    }

    /**
     * The pages are built from data held in memory, so none is saved: a recreated screen builds
     * its tabs anew.
     */
    override fun saveState(): Parcelable? = null

    /**
     * POSITION_NONE makes notifyDataSetChanged recreate every page.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
