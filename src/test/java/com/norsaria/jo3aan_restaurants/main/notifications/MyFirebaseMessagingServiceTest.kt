/*
 * Feeds push messages straight into `MyFirebaseMessagingService` and checks everything that
 * follows from them. That covers the posted notification, its sound, channel and target screen,
 * the `refreshOrders` flag in Hawk, the static alert record in `DatabaseHelper`, `alarmCount` and
 * the open orders list. `OrderScreens.push` sets up a service for each message, and posted
 * notifications are read back by id from the shadow `NotificationManager`. `setUp` resets the seed
 * server, the event bus and the alert database, so statics left by one test do not reach the next.
 */
package com.norsaria.jo3aan_restaurants.main.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaPlayer
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.db.DatabaseHelper
import com.norsaria.jo3aan_restaurants.main.MainActivity
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.push
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.row
import com.norsaria.jo3aan_restaurants.main.orders.OrdersActivity
import com.orhanobut.hawk.Hawk
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    @Before
    fun setUp() = OrderScreens.signIn()

    /**
     * Read on each use, so it always reflects the notification manager as it stands.
     */
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))

    /**
     * The class name of the activity that the notification's content intent launches.
     */
    private fun opens(n: Notification): String = shadowOf(n.contentIntent).savedIntent.component!!.className

    /**
     * Sets the refresh flag before launching, then waits for the first page of ten orders.
     */
    private fun openOrders(): RecyclerView {
        Hawk.put("refreshOrders", "1")
        val list = Host.launch<OrdersActivity>(Intent(Host.app, OrdersActivity::class.java))
        val rows = list.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(Host.idleUntil { rows.adapter!!.itemCount == 10 })
        return rows
    }

    @Test
    fun newAndCancelledOrdersAlertWithSoundFlagAndListEvent() {
        val rows = openOrders()
        // Scrolling past the end loads the second page, giving twenty rows.
        rows.scrollBy(0, 100000)
        assertTrue(Host.idleUntil { rows.adapter!!.itemCount == 20 })
        // Reset to "0" so that the push must be the one that sets it back to "1".
        Hawk.put("refreshOrders", "0")
        push("sub_type" to "NEW_ORDER_CREATED", "entity_id" to "26", "status" to "PENDING", "title" to "New order", "body" to "LZ-10026")
        // New-order alerts are posted under their entity id, here 26.
        val alert = notifications.getNotification(26)
        assertEquals(listOf("New order", "LZ-10026"), listOf(alert.extras.getString(Notification.EXTRA_TITLE), alert.extras.getString(Notification.EXTRA_TEXT)))
        assertEquals("android.resource://com.norsaria.jo3aan_restaurants/raw/new_notify", alert.sound.toString())
        assertEquals(listOf(OrdersActivity::class.java.name, "Jo3aan_res_channel_1"), listOf(opens(alert), alert.channelId))
        assertEquals("1", Hawk.get<String>("refreshOrders"))
        assertNotNull(DatabaseHelper.getHelper(Host.app).getStatic())
        // The push also makes the open list reload back to its first page of ten.
        assertTrue(Host.idleUntil { rows.adapter!!.itemCount == 10 })

        push("sub_type" to "ORDER_CANCELED", "entity_id" to "3", "status" to "CANCELED", "title" to "Cancelled", "body" to "LZ-10003")
        assertEquals("android.resource://com.norsaria.jo3aan_restaurants/raw/cancel", notifications.getNotification(3).sound.toString())
        Host.idleFor(100)
        // The cancelled order's row shows the cancelled status without the list being reopened.
        assertEquals(Host.app.getString(R.string.canceled), row(rows, 2).findViewById<TextView>(R.id.status).text)
        // Opening the list clears the alert record and resets `alarmCount` to 0.
        openOrders()
        assertNull(DatabaseHelper.getHelper(Host.app).getStatic())
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(Host.app).getInt("alarmCount", -1))
    }

    @Test
    fun aSecondAlertAndEachReplayPlayTheSoundAgain() {
        // Gives every source a 5000 ms duration so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        val service = OrderScreens.service()
        // The player is a private field, reached by reflection to read its shadow state.
        val player = MyFirebaseMessagingService::class.java.getDeclaredField("mNewOrderMediaPlayer").apply { isAccessible = true }
        val playing = { shadowOf(player.get(service) as MediaPlayer).state == ShadowMediaPlayer.State.STARTED }
        val order = RemoteMessage.Builder("branch@fcm.example").setData(mapOf("sub_type" to "NEW_ORDER_CREATED", "entity_id" to "26", "status" to "PENDING")).build()
        service.onMessageReceived(order)
        assertTrue(playing())
        // A second identical message must start the sound again.
        service.onMessageReceived(order)
        assertTrue(playing())
        // A replay tick, as the timer runs it a minute later.
        MyFirebaseMessagingService::class.java.getDeclaredMethod("runNotification", Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }.invoke(service, false)
        assertTrue(playing())
        // Two messages plus one replay make three plays counted.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(Host.app).getInt("alarmCount", 0))
    }

    @Test
    fun otherMessagesOpenOrdersOrMainUnderWrappingIds() {
        push("sub_type" to "ORDER_DELIVERED", "entity_id" to "16", "status" to "DELIVERED", "by_user_name" to "Emre", "body" to "Delivered")
        // This delivered order is posted under id 2, not under its entity id 16.
        val delivered = notifications.getNotification(2)
        assertEquals(listOf("Emre", "Delivered"), listOf(delivered.extras.getString(Notification.EXTRA_TITLE), delivered.extras.getString(Notification.EXTRA_TEXT)))
        // Launching the saved intent opens the orders list with its first page.
        val list = Host.launch<OrdersActivity>(shadowOf(delivered.contentIntent).savedIntent)
        assertTrue(Host.idleUntil { list.findViewById<RecyclerView>(R.id.recycler).adapter?.itemCount == 10 })
        // With the counter at 1000, the next review posts under 1001 and the one after under 1.
        // The ids wrap, and three notifications remain in all.
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putInt("NotifyId", 1000).commit()
        push("sub_type" to "NEW_REVIEW", "entity_id" to "4", "by_user_name" to "Murat", "body" to "5 stars")
        assertEquals(MainActivity::class.java.name, opens(notifications.getNotification(1001)))
        push("sub_type" to "NEW_REVIEW", "entity_id" to "5", "by_user_name" to "Murat", "body" to "4 stars")
        assertEquals("4 stars", notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        assertEquals(3, notifications.size())
    }

    @Test
    fun messagesAreDroppedWhenMutedOrSignedOut() {
        // Muted, the message is dropped. With no stored user, the next one is dropped too, and
        // neither message sets the refresh flag.
        Hawk.put("IsNotification", false)
        push("sub_type" to "NEW_ORDER_CREATED", "entity_id" to "26", "status" to "PENDING")
        Hawk.put("IsNotification", true)
        Hawk.put("User", null)
        push("sub_type" to "ORDER_UPDATED", "entity_id" to "1", "status" to "PREPARING")
        assertEquals(0, notifications.size())
        assertEquals("0", Hawk.get("refreshOrders", "0"))
    }

    @Test
    fun newTokenIsStored() {
        // Cleared first, so the assertion can only pass if `onNewToken` stored the new token.
        Hawk.put("FCMTOKEN", "")
        OrderScreens.service().onNewToken("fcm-token-2")
        assertEquals("fcm-token-2", Hawk.get<String>("FCMTOKEN"))
    }
}
