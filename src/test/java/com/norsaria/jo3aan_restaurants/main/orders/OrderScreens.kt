// Shared by the order-screen tests: a signed-in branch (with a fresh alert database and event bus,
// statics that outlive a test), the rows of a list, pushes, and the orders as the server holds them.
package com.norsaria.jo3aan_restaurants.main.orders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.firebase.messaging.RemoteMessage
import com.norsaria.jo3aan_restaurants.db.DatabaseHelper
import com.norsaria.jo3aan_restaurants.main.notifications.MyFirebaseMessagingService
import com.orhanobut.hawk.Hawk
import host.Host
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

object OrderScreens {

    /** Boots the host, reloads the seed and signs the seed branch in. */
    fun signIn() {
        Host.boot()
        Host.server.reset()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        DatabaseHelper.db_writableDatabase = null
        DatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Host.signIn()
    }

    /** The laid-out row at position, scrolled into view. */
    fun row(recycler: RecyclerView, position: Int): View {
        recycler.scrollToPosition(position)
        Host.idleFor(100)
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the view with id inside v and lets the screen draw what follows. */
    fun tap(v: View, id: Int) {
        v.findViewById<View>(id).performClick()
        Host.idleFor(100)
    }

    /** The last dialog shown that holds a view with id. */
    fun dialogWith(id: Int): View = ShadowDialog.getShownDialogs().last { it.findViewById<View>(id) != null }.window!!.decorView

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun shown(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    /** Every order of the branch, read page by page from the server. */
    fun serverOrders(): List<JsonObject> {
        val all = mutableListOf<JsonObject>()
        var page = 1
        do {
            val c = URL(Host.server.baseUrl() + "orders?branch_id=1&page=" + page++).openConnection() as HttpURLConnection
            c.setRequestProperty("Authorization", Hawk.get<String>("Token"))
            val data = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject.getAsJsonObject("data")
            data.getAsJsonArray("orders").forEach { all.add(it.asJsonObject) }
        } while (data.get("more_available").asString == "1")
        return all
    }

    fun serverOrder(id: String) = serverOrders().first { it.get("id").asString == id }

    /** A message as Firebase hands it to the app's messaging service. */
    fun push(vararg data: Pair<String, String>) =
        service().onMessageReceived(RemoteMessage.Builder("branch@fcm.example").setData(mapOf(*data)).build())

    fun service(): MyFirebaseMessagingService = Robolectric.setupService(MyFirebaseMessagingService::class.java)

    fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
}
