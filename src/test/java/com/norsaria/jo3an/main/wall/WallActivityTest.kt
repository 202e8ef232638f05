/*
 * Checks that the wall screen lists fifteen rows whose view holders alternate between the plain
 * and the media kind, sampled at positions 0, 1, 2, 13 and 14.
 */
package com.norsaria.jo3an.main.wall

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WallActivityTest {

    @Before
    fun setUp() {
        Host.boot()
    }

    @Test
    fun showsFifteenPlaceholderRowsOfTwoKinds() {
        val screen = Host.launch<WallActivity>(Intent(Host.app, WallActivity::class.java))
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(15, list.adapter!!.itemCount)
        // Host.row runs before each lookup so that the holder at that position exists. Even
        // positions are expected to be plain and odd ones media.
        val kinds = listOf(0, 1, 2, 13, 14).map { Host.row(list, it); list.findViewHolderForAdapterPosition(it)!!.javaClass }
        val plain = WallAdapter.NormalWallViewHolder::class.java
        val media = WallAdapter.WithMediaWallViewHolder::class.java
        assertEquals(listOf(plain, media, plain, media, plain), kinds)
    }
}
