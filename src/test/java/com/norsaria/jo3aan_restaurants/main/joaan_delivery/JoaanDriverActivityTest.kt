/*
 * Drives the screen that asks the platform for a delivery driver and checks both its form
 * validation and the order the server stores afterwards. Each test fills the five required fields
 * through `fill` and submits through `send`, which also confirms the dialog and waits for the
 * reply toast. It then looks the new order up on the server with `restOrder` to check its type,
 * payment method, price and customer details. Every test starts from `Host.freshSignIn()`.
 */
package com.norsaria.jo3aan_restaurants.main.joaan_delivery

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal
import com.norsaria.jo3an.api.ApiService
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JoaanDriverActivityTest {

    /**
     * The order matters. `fill` zips this list with its values, so the first value goes to the
     * name field, the second to the mobile field, and so on. `errors` holds, at the same index,
     * the message expected on that field when it is left empty.
     */
    private val fields = listOf(R.id.et_ajd_customer_name, R.id.et_ajd_customer_mobile, R.id.et_ajd_amount,
        R.id.et_ajd_address, R.id.et_ajd_due_date)
    private val errors = listOf(R.string.name_is_required, R.string.phone_is_required, R.string.cost_is_req,
        R.string.address_is_req, R.string.estimated_time_to_prepare_is_req)

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    private fun field(a: Activity, id: Int) = a.findViewById<EditText>(id)

    /**
     * `zip` stops at the shorter list, so passing fewer than five values leaves the remaining
     * fields as they were.
     */
    private fun fill(a: Activity, vararg values: String) = fields.zip(values).forEach { (id, v) -> field(a, id).setText(v) }

    /**
     * Submits through the confirmation dialog and returns only after the reply has shown a toast.
     */
    private fun send(a: Activity) {
        a.findViewById<View>(R.id.btn_ajd_send).performClick()
        Host.idle()
        val confirm = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.do_you_want_to_send_request), confirm.findViewById<TextView>(R.id.body).text.toString())
        // The toast before confirming is compared by reference, not text, so that a second send
        // showing the same message still counts as a new reply.
        val before = ShadowToast.getLatestToast()
        confirm.findViewById<View>(R.id.confirm).performClick()
        Host.idleUntil { ShadowToast.getLatestToast() !== before }
    }

    /**
     * Reads only the first three pages of branch 1 orders and matches on the name the restaurant
     * entered. It returns null when no order on those pages has that name, and a page with no data
     * counts as empty.
     */
    private fun restOrder(name: String): OrderModal.Data.Order? = (1..3).flatMap { p ->
        ApiService.create().orders("orders?branch_id=1&page=$p").blockingFirst().data?.orders ?: emptyList()
    }.firstOrNull { it.customer_name_from_rest == name }

    @Test
    fun requestsAPlatformDriverAndCloses() {
        val a = Host.fromMain(R.id.Joaan_driver)
        assertTrue(a is JoaanDriverActivity)
        a.findViewById<View>(R.id.btn_ajd_send).performClick()
        // Sending with every field empty must mark all five fields, each with its own message.
        fields.zip(errors).forEach { (id, msg) -> assertEquals(a.getString(msg), field(a, id).error?.toString()) }

        fill(a, "Nur Aksu", "5305551122", "240.50", "Moda Cad. 12, Kadıköy", "25")
        field(a, R.id.et_ajd_restaurant_notes).setText("Fragile")
        // Ticking cash is what makes the stored payment method CASH.
        a.findViewById<View>(R.id.rb_ajd_cash).performClick()
        send(a)
        assertEquals(a.getString(R.string.request_has_been_sent_successfully), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        val order = restOrder("Nur Aksu")!!
        assertEquals("REST_DELIVERY", order.order_type)
        assertEquals("CASH", order.payment_method)
        // The amount typed as 240.50 comes back from the server as "240.5".
        assertEquals("240.5", order.price)
        assertEquals("5305551122", order.customer_mobile_from_rest)
        assertEquals("Moda Cad. 12, Kadıköy", order.customer_address_from_rest)
        assertEquals("Fragile", order.restaurant_notes)
    }

    @Test
    fun marksEachMissingFieldAndShowsTheServersRefusal() {
        val a = Host.launch<JoaanDriverActivity>(Intent(Host.app, JoaanDriverActivity::class.java))
        val send = a.findViewById<View>(R.id.btn_ajd_send)
        for (i in fields.indices) {
            // For i = 2 this builds ["7", "7", "", "7", "7"], so only the amount is blank. Every
            // other field must then show no error, which proves the errors from the earlier rounds
            // are cleared.
            fill(a, *Array(5) { if (it == i) "" else "7" })
            send.performClick()
            fields.forEachIndexed { j, id -> assertEquals(if (j == i) a.getString(errors[i]) else null, field(a, id).error?.toString()) }
        }
        // No invalid send got as far as the confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog())

        // An amount of 0 passes the form but the server refuses it. The toast shows the server's
        // message, the screen stays open and no order is stored.
        fill(a, "Nur Aksu", "5305551122", "0", "Moda", "25")
        send(a)
        assertEquals("The price must be a number above 0.", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertNull(restOrder("Nur Aksu"))

        fill(a, "Nur Aksu", "5305551122", "90", "Moda", "25")
        send(a)
        assertTrue(a.isFinishing)
        // With cash not ticked, this screen sends ONLINE.
        assertEquals("ONLINE", restOrder("Nur Aksu")!!.payment_method)
    }

    @Test
    fun deliveryRequestScreenSendsByCardUnlessCashIsTicked() {
        // This is the other request screen, which uses the same field and button ids and so the
        // same helpers. Unlike the screen above, it sends BANKCARD when cash is not ticked.
        val a = Host.launch<JoaanDeliveryActivity>(Intent(Host.app, JoaanDeliveryActivity::class.java))
        fill(a, "Ece Yildiz", "5305553344", "120", "Bahariye Cad. 3", "30")
        send(a)
        assertEquals(a.getString(R.string.request_has_been_sent_successfully), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertEquals("BANKCARD", restOrder("Ece Yildiz")!!.payment_method)
    }
}
