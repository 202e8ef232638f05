// Shared by the menu tests: the tabs and rows the menu shows, and the dishes as the server now holds them.
package com.norsaria.jo3aan_restaurants.main.menu

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import host.Host

object MenuScreens {

    fun signIn() {
        Host.freshSignIn()
        Hawk.put("Lang", "en")
    }

    fun tabs(a: MenuActivity): List<String> {
        val t = a.findViewById<TabLayout>(R.id.searchLayout)
        return (0 until t.tabCount).map { (t.getTabAt(it)!!.customView as TextView).text.toString() }
    }

    /** Waits until the menu and the category list have both arrived. */
    fun loaded(a: MenuActivity, tabCount: Int) = Host.idleUntil {
        tabs(a).size == tabCount && (MenuActivity::class.java.getDeclaredField("categories")
            .apply { isAccessible = true }.get(a) as List<*>).isNotEmpty()
    }

    /** The list on the page the pager shows. */
    fun list(a: MenuActivity): RecyclerView {
        Host.idle()
        return a.supportFragmentManager.fragments.filterIsInstance<MenuFragment>()
            .last { it.isResumed && it.titleFragment == tabs(a)[a.findViewById<ViewPager>(R.id.searchPager).currentItem] }
            .requireView().findViewById(R.id.recycler)
    }

    fun row(a: MenuActivity, position: Int): View {
        val list = list(a)
        list.scrollToPosition(position)
        Host.idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun titles(a: MenuActivity) = (0 until list(a).adapter!!.itemCount).map {
        row(a, it).findViewById<TextView>(R.id.title).text.toString()
    }

    fun serverDish(id: Int) =
        ApiService.create().getMenu("dishes?branch_id=1").blockingFirst().data!!.dishes!!.first { it.dish_id == id }
}
