/*
 * Tests OrdersActivity under Robolectric: page loading on scroll, pull-to-refresh, push updates,
 * the labels and buttons each row shows, the accept and reject dialogs, the takeaway and driver
 * flows, refused changes and a lost session. Each test starts signed in. open() then launches the
 * screen and waits for the first page of ten rows. Actions go through the real row views and
 * dialogs, and results are checked twice: on screen, and in the server's copy of the orders read
 * back through serverOrder and serverOrders. Some tests change orders directly through ApiService
 * first, so the rows on screen are out of date when they are tapped.
 */
package com.norsaria.jo3aan_restaurants.main.orders

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.dialogWith
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.push
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.row
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.serverOrder
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.serverOrders
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.shown
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.str
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.tap
import com.norsaria.jo3aan_restaurants.main.orders.OrderScreens.text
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
class OrdersActivityTest {

    /**
     * Runs before every test, so each test starts signed in through OrderScreens.
     */
    @Before
    fun setUp() = OrderScreens.signIn()

    /**
     * Set by open(), and again directly in sessionCodesLogOut. Reading it before either of those
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: OrdersActivity
    /**
     * The getter runs again on each access, so after screen is relaunched it finds the new
     * activity's list.
     */
    private val recycler get() = screen.findViewById<RecyclerView>(R.id.recycler)
    /**
     * Read fresh on each access, so idleUntil predicates see the adapter's current row count as
     * pages arrive or rows leave.
     */
    private val count get() = recycler.adapter!!.itemCount

    private fun open() {
        // Every launch of OrdersActivity in these tests stores the refreshOrders value in Hawk
        // first.
        Hawk.put("refreshOrders", "1")
        screen = Host.launch(Intent(Host.app, OrdersActivity::class.java))
        // Ten rows is the first page these tests expect. Later page loads take the count to 20 and
        // then to 25.
        assertTrue(Host.idleUntil { count == 10 })
    }

    /**
     * Scrolling far past the end asks for the next page. The test then waits for the exact total:
     * 10 to 20 for a full page, or 20 to 25 for a last page of five. The extra 100 ms lets layout
     * settle before rows are read.
     */
    private fun scrollToEnd(expected: Int) {
        recycler.scrollBy(0, 100000)
        assertTrue(Host.idleUntil { count == expected })
        Host.idleFor(100)
    }

    /**
     * Finds an order's row by its index in a server list. Passing a saved list keeps the index the
     * screen still shows after the server list has changed. If the id is absent, indexOfFirst
     * gives -1.
     */
    private fun rowOf(id: String, orders: List<JsonObject> = serverOrders()) = row(recycler, orders.indexOfFirst { it.str("id") == id })

    /**
     * Polls the server's copy of the order until its status matches. A timeout makes idleUntil
     * return false, which fails the test.
     */
    private fun idleUntilStatus(id: String, status: String) = assertTrue(Host.idleUntil { serverOrder(id).str("status") == status })

    /**
     * Taps Accept on the first row, types the minutes into the dialog's estimate field and
     * confirms. Used where a refusal or a logout is expected rather than a normal accept.
     */
    private fun acceptFirstRow(minutes: String) {
        tap(row(recycler, 0), R.id.accept)
        val accept = dialogWith(R.id.estimated_time_to_prepare)
        accept.findViewById<EditText>(R.id.estimated_time_to_prepare).setText(minutes)
        tap(accept, R.id.confirm)
    }

    @Test
    fun pagesOnScrollEndRefreshesOnPullAndFollowsPushes() {
        open()
        // Row 0 shows the customer of the server's first order, so the list keeps the server's
        // order.
        assertEquals(serverOrders()[0].getAsJsonObject("customer").str("name"), text(row(recycler, 0), R.id.name))
        // Two page loads in a row: 10 to 20 rows, then 20 to 25.
        scrollToEnd(20)
        scrollToEnd(25)
        // Accepts order 1 on the server without going through the screen, so the next refresh sees
        // changed data.
        ApiService.create().accept_order(AcceptRejectModel("1", "PREPARING", "", "", "10")).blockingFirst()
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection and onRefresh is called as a pull gesture would.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(screen.findViewById(R.id.swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Refreshing drops the 25 loaded rows and starts again from one page of 10.
        assertTrue(Host.idleUntil { count == 10 })
        val first = row(recycler, 0)
        // Compared with the server's first order as it is now, after order 1 was accepted.
        assertEquals(serverOrders()[0].getAsJsonObject("customer").str("name"), text(first, R.id.name))
        // Simulates an ORDER_UPDATED push for entity 2 carrying status READY.
        push("sub_type" to "ORDER_UPDATED", "entity_id" to "2", "status" to "READY", "title" to "Order 2", "body" to "ready")
        Host.idleFor(100)
        // Only 100 ms of idling follow the push and there is no refresh, yet row 0 already shows
        // READY and its delivery button.
        assertEquals(screen.getString(R.string.READY), text(row(recycler, 0), R.id.status))
        assertTrue(shown(row(recycler, 0), R.id.delivery_section))
    }

    @Test
    fun rowsShowLabelColourKindAndTheActionsTheStatusAllows() {
        open()
        // Loading all 25 rows gives every server order a row to check.
        scrollToEnd(20)
        scrollToEnd(25)
        // DELIVERED shows the received label, and DECLINED and CANCELED show declined and
        // canceled. The other statuses show a label of their own name.
        val labels = mapOf("PENDING" to R.string.PENDING, "PREPARING" to R.string.PREPARING, "READY" to R.string.READY,
            "ON_THE_WAY" to R.string.ON_THE_WAY, "DELIVERED" to R.string.received, "NOT_DELIVERED" to R.string.NOT_DELIVERED,
            "DECLINED" to R.string.declined, "CANCELED" to R.string.canceled)
        // Only these four statuses have their own colour. The elvis default expects black text for
        // every other status.
        val colours = mapOf("PREPARING" to R.color.yellow, "READY" to R.color.green, "DECLINED" to R.color.red, "CANCELED" to R.color.red)
        // getValue throws for an order_type outside these three, which fails the test.
        val kinds = mapOf("DELIVERY" to R.string.delivery_kind, "TAKEAWAY" to R.string.takeaway_kind, "REST_DELIVERY" to R.string.rest_delivery)
        // filter keeps this order, so each expected list below must list its ids in the same
        // order.
        val actions = listOf(R.id.accept, R.id.reject, R.id.changeState, R.id.select_driver, R.id.delivery_section, R.id.not_delivery_section)
        serverOrders().forEachIndexed { i, o ->
            val v = row(recycler, i)
            val status = o.str("status")
            val type = o.str("order_type")
            // Which buttons a row offers. PENDING gives accept and reject. PREPARING takeaway
            // gives changeState. PREPARING delivery without a driver gives select_driver. READY
            // takeaway gives the delivered and not-delivered sections. Everything else, such as
            // REST_DELIVERY or a delivery that already has a driver, gives none.
            val expected = when {
                status == "PENDING" -> listOf(R.id.accept, R.id.reject)
                status == "PREPARING" && type == "TAKEAWAY" -> listOf(R.id.changeState)
                status == "PREPARING" && type == "DELIVERY" && !o.has("driver") -> listOf(R.id.select_driver)
                status == "READY" && type == "TAKEAWAY" -> listOf(R.id.delivery_section, R.id.not_delivery_section)
                else -> listOf()
            }
            // Used as the assertion message, so a failure names the order.
            val order = "order " + o.str("id")
            assertEquals(order, expected, actions.filter { shown(v, it) })
            assertEquals(order, screen.getString(labels.getValue(status)), text(v, R.id.status))
            // Compares resolved colour ints, not resource ids.
            assertEquals(order, screen.getColor(colours[status] ?: android.R.color.black), v.findViewById<TextView>(R.id.status).currentTextColor)
            assertEquals(order, screen.getString(kinds.getValue(type)), text(v, R.id.kind))
            // The special flag text is shown only when special_flag is exactly the string "1".
            assertEquals(order, o.str("special_flag") == "1", shown(v, R.id.tv_io_special_flag_text))
        }
    }

    @Test
    fun scrollingOnAtTheEndLoadsOnePageUntilItArrives() {
        open()
        // Scrolls to the end, back up 30 px, then down twice. Each downward move at the end could
        // ask for a page, but the count stops at 20. Only one request is made while a page is
        // still loading.
        recycler.scrollBy(0, 100000)
        recycler.scrollBy(0, -30)
        recycler.scrollBy(0, 10)
        recycler.scrollBy(0, 10)
        assertTrue(Host.idleUntil { count == 20 })
        // Idles a further 500 ms so that a second, late page would show up in the count.
        Host.idleFor(500)
        assertEquals(20, count)
        scrollToEnd(25)
        // After the short last page, scrolling again at the end loads nothing, so 25 is treated as
        // the end of the list.
        recycler.scrollBy(0, -30)
        recycler.scrollBy(0, 30)
        Host.idleFor(500)
        assertEquals(25, count)
    }

    @Test
    fun acceptsWithMinutesAndNotesAndRejectsWithAReason() {
        open()
        tap(row(recycler, 0), R.id.accept)
        val accept = dialogWith(R.id.estimated_time_to_prepare)
        // With the minutes left empty, the confirm is refused with the required-field toast.
        tap(accept, R.id.confirm)
        assertEquals(screen.getString(R.string.estimated_time_to_prepare_is_req), ShadowToast.getTextOfLatestToast())
        // "0" is refused with the must-be-greater toast.
        accept.findViewById<EditText>(R.id.estimated_time_to_prepare).setText("0")
        tap(accept, R.id.confirm)
        assertEquals(screen.getString(R.string.estimated_time_to_prepare_must_grater_than), ShadowToast.getTextOfLatestToast())
        // 99999999999 is larger than Int.MAX_VALUE (2147483647). It gets the same must-be-greater
        // toast as zero.
        accept.findViewById<EditText>(R.id.estimated_time_to_prepare).setText("99999999999")
        tap(accept, R.id.confirm)
        assertEquals(screen.getString(R.string.estimated_time_to_prepare_must_grater_than), ShadowToast.getTextOfLatestToast())
        accept.findViewById<EditText>(R.id.estimated_time_to_prepare).setText("15")
        accept.findViewById<EditText>(R.id.notes).setText("Extra napkins")
        tap(accept, R.id.confirm)
        // The accepted order leaves the list: 10 rows become 9.
        assertTrue(Host.idleUntil { count == 9 })
        val accepted = serverOrder("1")
        assertEquals(listOf("PREPARING", "15", "Extra napkins"),
            listOf(accepted.str("status"), accepted.str("estimated_time_to_prepare"), accepted.str("restaurant_notes")))

        // With order 1 gone, row 0 now holds order 2.
        tap(row(recycler, 0), R.id.reject)
        val reject = dialogWith(R.id.rv_dr_cancellation_reason)
        val reasons = reject.findViewById<RecyclerView>(R.id.rv_dr_cancellation_reason)
        // The dialog loads its four reasons before one can be picked.
        assertTrue(Host.idleUntil { reasons.adapter!!.itemCount == 4 })
        // Picking list index 1 stores cancellation_reason_id 22, so the server keys reasons by id,
        // not by position.
        row(reasons, 1).performClick()
        reject.findViewById<EditText>(R.id.notes).setText("Closing early")
        tap(reject, R.id.confirm)
        // The declined order leaves too: 9 rows become 8.
        assertTrue(Host.idleUntil { count == 8 })
        val declined = serverOrder("2")
        assertEquals(listOf("DECLINED", "22", "Closing early"),
            listOf(declined.str("status"), declined.str("cancellation_reason_id"), declined.str("restaurant_notes")))

        // The next reject dialog starts with no reason picked: the server refuses it without one.
        tap(row(recycler, 0), R.id.reject)
        tap(dialogWith(R.id.rv_dr_cancellation_reason), R.id.confirm)
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.validation_error) })
        // The refused reject leaves order 3 PENDING on the server.
        assertEquals("PENDING", serverOrder("3").str("status"))
    }

    @Test
    fun takeawayBecomesReadyThenDelivered() {
        open()
        // Order 13 is on the second page, so one page is loaded first.
        scrollToEnd(20)
        // On a PREPARING takeaway, changeState asks the server to mark the dishes ready.
        tap(rowOf("13"), R.id.changeState)
        idleUntilStatus("13", "READY")
        Host.idleFor(100)
        // The row is looked up again because the view tapped before may have been rebound.
        val ready = rowOf("13")
        assertEquals(screen.getString(R.string.READY), text(ready, R.id.status))
        // Tapping the delivery section marks the order DELIVERED, which the row shows with the
        // received label.
        tap(ready, R.id.delivery_section)
        idleUntilStatus("13", "DELIVERED")
        Host.idleFor(100)
        assertEquals(screen.getString(R.string.received), text(rowOf("13"), R.id.status))
    }

    @Test
    fun assignsADriverFromThePagedPicker() {
        open()
        scrollToEnd(20)
        tap(rowOf("12"), R.id.select_driver)
        val picker = dialogWith(R.id.rv_driver)
        val drivers = picker.findViewById<RecyclerView>(R.id.rv_driver)
        // The driver picker pages like the order list: 10 drivers at first, 13 after scrolling to
        // its end.
        assertTrue(Host.idleUntil { drivers.adapter!!.itemCount == 10 })
        drivers.scrollBy(0, 100000)
        assertTrue(Host.idleUntil { drivers.adapter!!.itemCount == 13 })
        tap(picker, R.id.cancel)
        Host.idleFor(1000)
        // Reopening after Cancel starts again from the first 10 drivers, so the picker keeps no
        // earlier pages.
        tap(rowOf("12"), R.id.select_driver)
        val again = dialogWith(R.id.rv_driver)
        val reloaded = again.findViewById<RecyclerView>(R.id.rv_driver)
        assertTrue(Host.idleUntil { reloaded.adapter!!.itemCount == 10 })
        // Confirming with no driver chosen is refused with the selectDriver toast.
        tap(again, R.id.confirm)
        assertEquals(screen.getString(R.string.selectDriver), ShadowToast.getTextOfLatestToast())
        // Index 9 is the tenth driver, whose server id is "10".
        tap(row(reloaded, 9), R.id.radioButton)
        tap(again, R.id.confirm)
        idleUntilStatus("12", "ON_THE_WAY")
        assertEquals("10", serverOrder("12").getAsJsonObject("driver").str("id"))
        // The assigned order leaves the list of 20 loaded rows, which leaves 19.
        assertTrue(Host.idleUntil { count == 19 })
    }

    @Test
    fun refusedStatusChangesOnStaleRows() {
        open()
        scrollToEnd(20)
        // Saves the order list as the screen shows it, before the server is changed behind it.
        val shown = serverOrders()
        // Declines order 1 on the server with reason 21, so the screen's first row is out of date.
        ApiService.create().accept_order(AcceptRejectModel("1", "DECLINED", "", "21")).blockingFirst()
        // Marks order 13 ready on the server, so tapping its changeState asks for a status it
        // already has.
        ApiService.create().mark_order_dishes_ready("orders/mark_order_dishes_ready?order_id=13").blockingFirst()
        tap(rowOf("13", shown), R.id.changeState)
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(screen.getString(R.string.the_desired_status_is_either_already_selected_or_not_currently_valid),
            ShadowToast.getTextOfLatestToast())
        // The refused change leaves the row showing PREPARING.
        assertEquals(screen.getString(R.string.PREPARING), text(rowOf("13", shown), R.id.status))
        // Accepting the out-of-date order 1 removes its row (20 to 19), yet the server keeps it
        // DECLINED.
        acceptFirstRow("15")
        assertTrue(Host.idleUntil { count == 19 })
        assertEquals("DECLINED", serverOrder("1").str("status"))
    }

    @Test
    fun sessionCodesLogOut() {
        open()
        // Logs out on the server, so every later request made with the stored session fails.
        ApiService.create().logout().blockingFirst()
        acceptFirstRow("15")
        // Waits until the screen has asked for another activity to start.
        assertTrue(Host.idleUntil { Host.peekNext() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        // The stored Token is removed from Hawk.
        assertNull(Hawk.get("Token"))
        assertTrue(screen.isFinishing)
        // A fresh launch also meets the dead session on its first load, sends the user to login
        // and finishes.
        Hawk.put("refreshOrders", "1")
        screen = Host.launch(Intent(Host.app, OrdersActivity::class.java))
        assertTrue(Host.idleUntil { Host.peekNext() != null })
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
