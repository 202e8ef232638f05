/*
 * Tests OrderDetailsActivity, which receives one order as JSON in the "Order" extra. open()
 * fetches the order through serverOrder, lets the test edit it, and launches the screen with it.
 * buttonsShown() reports which of seven action buttons are visible, always in the same order, so
 * each assertion compares two lists. Status changes go through the same dialogs as on the list
 * screen and are checked both on screen and on the server. One test instead reaches the details
 * through the list's showDetails button and checks the totals, dishes, address, and the call,
 * WhatsApp, share and map actions.
 */
package com.norsaria.jo3aan_restaurants.main.orders.details

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.norsaria.jo3aan_restaurants.MapsActivity
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.dialogWith
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.row
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.serverOrder
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.serverOrders
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.shown
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.str
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.tap
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.text
import com.norsaria.jo3aan_restaurants.main.orders.OrdersActivity
import com.norsaria.jo3aan_restaurants.main.orders.model.AcceptRejectModel
import com.norsaria.jo3an.api.ApiService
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderDetailsActivityTest {

    /**
     * Runs before every test, so each test starts signed in through OrderScreens.
     */
    @Before
    fun setUp() = OrderScreens.signIn()

    /**
     * Replaced by each open() call, so tests that open several orders always check the latest
     * screen.
     */
    private lateinit var screen: OrderDetailsActivity

    /**
     * edit changes the order JSON before it is serialised into the extra, for example to add a
     * driver. It defaults to no change.
     */
    private fun open(id: String, edit: (JsonObject) -> Unit = {}) {
        val order = serverOrder(id).also(edit)
        screen = Host.launch(Intent(Host.app, OrderDetailsActivity::class.java).putExtra("Order", order.toString()))
    }

    /**
     * This list's order is the order of buttonsShown's result, so expected lists must follow it.
     */
    private val buttons = listOf(R.id.accept, R.id.reject, R.id.changeState, R.id.select_driver, R.id.delivery, R.id.not_delivery, R.id.btn_aod_delivered)

    /**
     * Searches the whole window, so a visible button anywhere on screen counts.
     */
    private fun buttonsShown() = buttons.filter { shown(screen.window.decorView, it) }

    /**
     * Takes the next activity start that Robolectric recorded for the app. Each call removes one
     * from its queue, so the checks read the intents in the order they were started.
     */
    private fun started(): Intent = shadowOf(Host.app).nextStartedActivity

    /**
     * Positions 10 and above are on the picker's second page, so the list is scrolled to load it
     * first (10 to 13 drivers). Then the driver's radio button is tapped and the choice confirmed.
     */
    private fun pickDriver(position: Int) {
        val picker = dialogWith(R.id.rv_driver)
        val drivers = picker.findViewById<RecyclerView>(R.id.rv_driver)
        assertTrue(Host.idleUntil { drivers.adapter!!.itemCount == 10 })
        if (position >= 10) {
            drivers.scrollBy(0, 100000)
            assertTrue(Host.idleUntil { drivers.adapter!!.itemCount == 13 })
        }
        tap(row(drivers, position), R.id.radioButton)
        tap(picker, R.id.confirm)
    }

    @Test
    fun showsTotalsDishesAddressAndOpensCallWhatsAppShareAndMap() {
        Hawk.put("refreshOrders", "1")
        val list = Host.launch<OrdersActivity>(Intent(Host.app, OrdersActivity::class.java))
        val rows = list.findViewById<RecyclerView>(R.id.recycler)
        assertTrue(Host.idleUntil { rows.adapter!!.itemCount == 10 })
        // Row 2 of the first page holds order 3, whose share_text is compared later.
        row(rows, 2).findViewById<View>(R.id.showDetails).performClick()
        // The details screen is the activity started from the list.
        screen = Host.next(list) as OrderDetailsActivity
        val v = screen.window.decorView
        // 325 cost plus 20 delivery gives a total of 345.0. Taking away the 25 discount and the 25
        // restaurant discount gives a net of 295. Only the total is formatted with a decimal.
        assertEquals(listOf("LZ-10003", "325 TL", "20 TL", "345.0 TL", "25 TL", "25 TL", "295 TL", "First order", "Mehmet Kaya"),
            listOf(R.id.tv_aod_order_number, R.id.cost, R.id.tv_aod_delivery, R.id.tv_aod_total, R.id.discount, R.id.rest_discount,
                R.id.tv_aod_net_total, R.id.tv_aod_special_flag, R.id.name).map { text(v, it) })
        assertTrue(listOf(R.id.discount_section, R.id.rest_discount_section, R.id.net_total_section).all { shown(v, it) })
        // The address is the street line, a newline, then building, floor and apartment, each with
        // its label from resources, followed by the note.
        assertEquals("Osmanağa Mah., Söğütlüçeşme Cad. No:48, Kadıköy \n " + screen.getString(R.string.building) + ":48," +
                screen.getString(R.string.floor) + ":1," + screen.getString(R.string.apartment) + ":2 Blue door, ring twice", text(v, R.id.address_text))
        val dish = row(screen.findViewById(R.id.recycler), 0)
        // The dish costs 150 against an original 160. The next line checks that the original price
        // is drawn struck through.
        assertEquals(listOf("Chicken Shish", "1", "150 TL", "160 TL"), listOf(R.id.name, R.id.quantity, R.id.price, R.id.OriginalPrice).map { text(dish, it) })
        assertTrue(dish.findViewById<TextView>(R.id.OriginalPrice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        val side = row(dish.findViewById(R.id.extraItem), 0)
        assertEquals(listOf("Side", "Fries", "25 TL X1"), listOf(R.id.name, R.id.content, R.id.price).map { text(side, it) })
        assertEquals(1, dish.findViewById<RecyclerView>(R.id.extraItem).adapter!!.itemCount)
        assertEquals("Extra spicy", text(row(dish.findViewById(R.id.meals_options), 0), R.id.text_option))

        tap(v, R.id.iv_aod_call)
        // Call opens the dialler with ACTION_DIAL and a tel: URI built from the customer's phone.
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:(90) 5301000003"), started().let { listOf(it.action, it.data.toString()) })
        tap(v, R.id.iv_aod_whatsapp)
        // Without WhatsApp installed, the tap only shows a toast.
        assertEquals(screen.getString(R.string.whatsapp_not_installed), ShadowToast.getTextOfLatestToast())
        // Registers a package named com.whatsapp with the shadow package manager, so the next tap
        // opens the send link.
        shadowOf(screen.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        tap(v, R.id.iv_aod_whatsapp)
        assertEquals("https://api.whatsapp.com/send?phone=(90) 5301000003", started().data.toString())
        tap(v, R.id.iv_aod_share)
        // Share puts the order's share_text into EXTRA_TEXT.
        assertEquals(serverOrder("3").str("share_text"), started().getStringExtra(Intent.EXTRA_TEXT))
        tap(v, R.id.imgLocation)
        // The location icon opens MapsActivity with the customer's coordinates and name.
        val map = Host.next(screen) as MapsActivity
        assertEquals(listOf(40.9915, 29.0301, "Mehmet Kaya"), listOf(map.latt, map.longt, map.customerName))
    }

    @Test
    fun acceptsOrRejectsAndShowsTheNewState() {
        open("2")
        // Order 2 is PENDING, so only accept and reject are offered.
        assertEquals(listOf(R.id.accept, R.id.reject), buttonsShown())
        tap(screen.window.decorView, R.id.accept)
        val inputs = dialogWith(R.id.estimated_time_to_prepare)
        inputs.findViewById<EditText>(R.id.estimated_time_to_prepare).setText("20")
        inputs.findViewById<EditText>(R.id.notes).setText("No cutlery")
        tap(inputs, R.id.confirm)
        // Waits until the buttons switch to changeState alone, which shows the screen updated from
        // the reply.
        assertTrue(Host.idleUntil { buttonsShown() == listOf(R.id.changeState) })
        assertEquals(screen.getString(R.string.PREPARING), text(screen.window.decorView, R.id.status))
        assertEquals(listOf("PREPARING", "20", "No cutlery"), serverOrder("2").let { o ->
            listOf(o.str("status"), o.str("estimated_time_to_prepare"), o.str("restaurant_notes")) })

        open("5")
        tap(screen.window.decorView, R.id.reject)
        val reject = dialogWith(R.id.rv_dr_cancellation_reason)
        val reasons = reject.findViewById<RecyclerView>(R.id.rv_dr_cancellation_reason)
        assertTrue(Host.idleUntil { reasons.adapter!!.itemCount == 4 })
        // Picking list index 2 stores reason id 23.
        row(reasons, 2).performClick()
        reject.findViewById<EditText>(R.id.notes).setText("Out of area")
        tap(reject, R.id.confirm)
        // A declined order offers no buttons.
        assertTrue(Host.idleUntil { buttonsShown().isEmpty() })
        assertEquals(screen.getString(R.string.declined), text(screen.window.decorView, R.id.status))
        assertEquals(listOf("DECLINED", "23"), serverOrder("5").let { listOf(it.str("status"), it.str("cancellation_reason_id")) })
    }

    @Test
    fun acceptingADeliveryPicksItsDriver() {
        // After the estimate for order 1 is confirmed, the driver picker opens in turn.
        open("1")
        tap(screen.window.decorView, R.id.accept)
        val inputs = dialogWith(R.id.estimated_time_to_prepare)
        inputs.findViewById<EditText>(R.id.estimated_time_to_prepare).setText("25")
        tap(inputs, R.id.confirm)
        // Index 1 is the driver with server id "2".
        pickDriver(1)
        assertTrue(Host.idleUntil { serverOrder("1").str("status") == "ON_THE_WAY" })
        assertEquals("2", serverOrder("1").getAsJsonObject("driver").str("id"))
        Host.idleFor(100)
        assertEquals(screen.getString(R.string.ON_THE_WAY), text(screen.window.decorView, R.id.status))
        // On the way, only the delivered button remains.
        assertEquals(listOf(R.id.btn_aod_delivered), buttonsShown())
    }

    @Test
    fun takeawayReadyThenNotDelivered() {
        open("13")
        // On a PREPARING takeaway, changeState leads to READY, which offers delivered and not
        // delivered.
        tap(screen.window.decorView, R.id.changeState)
        assertTrue(Host.idleUntil { buttonsShown() == listOf(R.id.delivery, R.id.not_delivery) })
        assertEquals(screen.getString(R.string.READY), text(screen.window.decorView, R.id.status))
        tap(screen.window.decorView, R.id.not_delivery)
        assertTrue(Host.idleUntil { buttonsShown().isEmpty() })
        assertEquals(screen.getString(R.string.NOT_DELIVERED), text(screen.window.decorView, R.id.status))
        assertEquals("NOT_DELIVERED", serverOrder("13").str("status"))
    }

    @Test
    fun assignsADriverThenDelivers() {
        open("22")
        tap(screen.window.decorView, R.id.select_driver)
        // Position 11 is on the picker's second page and is the driver with id "12".
        pickDriver(11)
        assertTrue(Host.idleUntil { buttonsShown() == listOf(R.id.btn_aod_delivered) })
        assertEquals(screen.getString(R.string.ON_THE_WAY), text(screen.window.decorView, R.id.status))
        assertEquals(listOf("ON_THE_WAY", "12"), serverOrder("22").let { listOf(it.str("status"), it.getAsJsonObject("driver").str("id")) })
        tap(screen.window.decorView, R.id.btn_aod_delivered)
        assertTrue(Host.idleUntil { buttonsShown().isEmpty() })
        assertEquals(screen.getString(R.string.received), text(screen.window.decorView, R.id.status))
        assertEquals("DELIVERED", serverOrder("22").str("status"))
    }

    @Test
    fun buttonsFollowStatusTypeAndDriver() {
        // mapOf keeps insertion order, so orders are opened in this order and order 14 is the last
        // one on screen.
        val expected = mapOf(
            "2" to listOf(R.id.accept, R.id.reject), "13" to listOf(R.id.changeState), "12" to listOf(R.id.select_driver),
            "15" to listOf(R.id.delivery, R.id.not_delivery), "16" to listOf(R.id.btn_aod_delivered), "17" to listOf(), "14" to listOf())
        expected.forEach { (id, shownButtons) ->
            open(id)
            assertEquals("order $id", shownButtons, buttonsShown())
        }
        // Checked on order 14's screen: the address section is hidden and the restaurant-delivery
        // section is shown.
        assertEquals(listOf(false, true), listOf(R.id.address_section, R.id.cv_aod_rest_delivery_section).map { shown(screen.window.decorView, it) })
        // Order 12 normally offers select_driver. Given order 16's driver, the same status offers
        // only delivered.
        open("12") { it.add("driver", serverOrder("16").get("driver")) }
        assertEquals(listOf(R.id.btn_aod_delivered), buttonsShown())
    }

    @Test
    fun refusalsOfAStaleOrderKeepItsState() {
        open("4")
        // Declines order 4 on the server, so the PENDING screen is out of date when reject is
        // tapped.
        ApiService.create().accept_order(AcceptRejectModel("4", "DECLINED", "", "21")).blockingFirst()
        tap(screen.window.decorView, R.id.reject)
        val reject = dialogWith(R.id.rv_dr_cancellation_reason)
        val reasons = reject.findViewById<RecyclerView>(R.id.rv_dr_cancellation_reason)
        assertTrue(Host.idleUntil { reasons.adapter!!.itemCount == 4 })
        row(reasons, 0).performClick()
        tap(reject, R.id.confirm)
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() != null })
        // The refusal keeps the PENDING label and both buttons.
        assertEquals(screen.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid), ShadowToast.getTextOfLatestToast())
        assertEquals(screen.getString(R.string.PENDING), text(screen.window.decorView, R.id.status))
        assertEquals(listOf(R.id.accept, R.id.reject), buttonsShown())

        open("15")
        // Marks order 15 DELIVERED on the server before not delivered is tapped.
        ApiService.create().changeStatus("15", "DELIVERED", "CASH", "").blockingFirst()
        tap(screen.window.decorView, R.id.not_delivery)
        // The first half of the test already showed a toast, so this waits for the second one
        // rather than for any toast.
        assertTrue(Host.idleUntil { ShadowToast.shownToastCount() == 2 })
        assertEquals(screen.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(R.id.delivery, R.id.not_delivery), buttonsShown())
        // The refused tap leaves the server's DELIVERED status in place.
        assertEquals("DELIVERED", serverOrder("15").str("status"))
    }

    @Test
    fun sessionCodesLogOut() {
        open("13")
        // Logs out on the server, so the next status change fails for lack of a session.
        ApiService.create().logout().blockingFirst()
        tap(screen.window.decorView, R.id.changeState)
        assertTrue(Host.idleUntil { Host.peekNext() != null })
        // The next started activity is LoginActivity, the stored Token is cleared, and the details
        // screen finishes.
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertNull(Hawk.get("Token"))
        assertTrue(screen.isFinishing)
    }
}
