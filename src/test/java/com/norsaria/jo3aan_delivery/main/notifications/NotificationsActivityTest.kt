/*
 * Robolectric tests for the notifications screen, each starting from Host.freshSignIn. One test
 * opens the screen from the main screen and checks the five rows, their order and their dates. The
 * other starts it with a token the server rejects and expects a return to login with the session
 * cleared.
 */
package com.norsaria.jo3aan_delivery.main.notifications

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    @Test
    fun listsTitleBodyAndDateNewestFirst() {
        val a = Host.fromMain(R.id.notifications)
        assertTrue(a is NotificationsActivity)
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        // Waits for the adapter to fill, because the list fills after launch and reading itemCount
        // at once would see zero.
        Host.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(5, list.adapter!!.itemCount)
        val rows = (0 until 5).map { i ->
            list.scrollToPosition(i)
            Host.idle()
            val v = list.findViewHolderForAdapterPosition(i)!!.itemView
            listOf(R.id.title, R.id.body, R.id.date).map { v.findViewById<TextView>(it).text.toString() }
        }
        // Dates are relative to today, so the expected text is built from LocalDate.now and not
        // fixed.
        assertEquals(listOf("New order", "Order LZ-10001 is waiting for your approval.", "${LocalDate.now()} 12:41"), rows[0])
        assertEquals(listOf("Order canceled", "Weekly report", "New review", "Covered areas"), rows.drop(1).map { it[0] })
        assertEquals("${LocalDate.now().minusDays(6)} 10:30", rows[4][2])
    }

    @Test
    fun rejectedTokenLogsOut() {
        Hawk.put("Token", "bearer expired-token")
        val a = Host.launch<NotificationsActivity>(Intent(Host.app, NotificationsActivity::class.java))
        Host.idleUntil { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
        assertNull(Hawk.get<String>("Token"))
        assertNull(Hawk.get<String>("User"))
    }
}
