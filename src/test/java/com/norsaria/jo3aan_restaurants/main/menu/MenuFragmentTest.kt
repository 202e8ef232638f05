/*
 * Exercises the controls on each dish row of the menu list: the availability switch and the edit
 * dialog that changes the price and replaces or deletes the image. `setUp` signs in, opens the
 * menu screen and waits for its four tabs, so each test starts on the first tab. There, row
 * positions 0, 1 and 2 match server dish ids 1, 2 and 3. Results are checked on the server through
 * `serverDish` and on screen through the toast that `Host.toastAfter` returns.
 */
package com.norsaria.jo3aan_restaurants.main.menu

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.loaded
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.row
import com.norsaria.jo3aan_restaurants.main.menu.MenuScreens.serverDish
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
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MenuFragmentTest {

    private lateinit var a: MenuActivity

    @Before
    fun setUp() {
        MenuScreens.signIn()
        a = Host.launch(Intent(Host.app, MenuActivity::class.java))
        loaded(a, 4)
    }

    /**
     * Opens the edit dialog of the row at position and returns the dialog just shown.
     */
    private fun edit(position: Int): Dialog {
        row(a, position).findViewById<View>(R.id.edit).performClick()
        Host.idle()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The image view must start a GET_CONTENT request for a result. The test writes a few bytes to
     * a file in the cache directory and answers the request with that file's Uri, as a picker
     * would.
     */
    private fun pickImage(d: Dialog) {
        d.findViewById<View>(R.id.serviceImage).performClick()
        val request = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File(a.cacheDir, "picked.png").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)) }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Host.idle()
    }

    @Test
    fun togglesAvailabilityAndEditsADishWithANewImage() {
        val lamb = row(a, 2)
        assertEquals(a.getString(R.string.update_success), Host.toastAfter { lamb.findViewById<View>(R.id.available).performClick() })
        // The switch on dish 3 sets it available on the server and turns its card white.
        assertEquals("1", serverDish(3).available)
        assertEquals(ContextCompat.getColor(a, R.color.colorWhite), lamb.findViewById<CardView>(R.id.cv_im_container).cardBackgroundColor.defaultColor)
        // Offline, the same tap shows the no-internet toast and the switch stays checked, so the
        // failed change is not applied on screen.
        assertEquals(a.getString(R.string.noInternet), Host.offline { Host.toastAfter { lamb.findViewById<View>(R.id.available).performClick() } })
        assertTrue(lamb.findViewById<CompoundButton>(R.id.available).isChecked)

        val d = edit(1)
        assertEquals("Chicken Shish", d.findViewById<EditText>(R.id.title).text.toString())
        assertEquals("160", d.findViewById<EditText>(R.id.price).text.toString())
        d.findViewById<EditText>(R.id.price).setText("165")
        pickImage(d)
        assertEquals(a.getString(R.string.update_success), Host.toastAfter { d.findViewById<View>(R.id.confirm).performClick() })
        assertEquals("165", serverDish(2).price)
        // The picked image is uploaded and stored under the name upload_1.png.
        assertTrue(serverDish(2).dish_image!!.endsWith("/files/upload_1.png"))
    }

    @Test
    fun editDialogDeletesTheImageAndNeverSendsAnImagePickedInAnotherDialog() {
        val adana = edit(0)
        adana.findViewById<CheckBox>(R.id.chkDeleteImage).isChecked = true
        assertEquals(a.getString(R.string.update_success), Host.toastAfter { adana.findViewById<View>(R.id.confirm).performClick() })
        // Ticking delete image stores an empty image on the server.
        assertEquals("", serverDish(1).dish_image)
        Host.idleFor(800)

        // An image is picked in one dialog and then cancelled. The next dialog, for a different
        // dish, must keep that dish's own image, and dish 2 keeps its empty image.
        val shish = edit(1)
        pickImage(shish)
        shish.findViewById<View>(R.id.cancel).performClick()
        Host.idleFor(800)
        val lamb = edit(2)
        lamb.findViewById<EditText>(R.id.price).setText("330")
        assertEquals(a.getString(R.string.update_success), Host.toastAfter { lamb.findViewById<View>(R.id.confirm).performClick() })
        assertEquals("330", serverDish(3).price)
        assertTrue(serverDish(3).dish_image!!.endsWith("/files/dish_3.png"))
        assertEquals("", serverDish(2).dish_image)
    }

    @Test
    fun rejectedTokenOnToggleOrEditLogsOut() {
        // A rejected token on the availability switch must close the screen, open login and remove
        // the stored branch.
        Hawk.put("Token", "bearer expired-token")
        row(a, 0).findViewById<View>(R.id.available).performClick()
        Host.idleUntil { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
        assertNull(Hawk.get<String>("Branch"))

        // The token is stored again because the first logout cleared the stored values. The edit
        // path is then checked on its own.
        Hawk.put("Token", "bearer expired-token")
        val d = edit(1)
        d.findViewById<EditText>(R.id.price).setText("1")
        d.findViewById<View>(R.id.confirm).performClick()
        // Waits until an activity start is queued, not until the screen finishes.
        Host.idleUntil { shadowOf(Host.app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(Host.app).nextStartedActivity?.component?.className)
        assertNull(Hawk.get<String>("Token"))
    }
}
