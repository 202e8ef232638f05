/*
 * One Robolectric test walks through the reviews screen opened from the main screen. It checks the
 * first ten reviews with masked names, dates and the three ratings, and an image that opens a
 * viewer dialog which closes on tap. It also checks the call button's dial intent and paging to
 * the thirteenth and last review. The count of shown dialogs before and after a second scroll to
 * the end shows that no further page is loaded.
 */
package com.norsaria.jo3aan_restaurants.main.reviews

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ReviewsActivityTest {

    @Before
    fun setUp() {
        Host.freshSignIn()
    }

    @Test
    fun commentsShowsPagedReviewsWithRatingsImagesAndCallNumbers() {
        val screen = Host.fromMain(R.id.Comments) as ReviewsActivity
        val list = screen.findViewById<RecyclerView>(R.id.rv_ar_comments)
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 10 })

        val first = Host.row(list, 0)
        fun text(id: Int) = first.findViewById<TextView>(id).text.toString()
        // Names are shown masked: each word keeps its first letter followed by three stars.
        assertEquals("Z*** Ç***", text(R.id.tv_ir_title))
        assertEquals("The Adana was perfect, arrived hot.", text(R.id.tv_ir_comment))
        // The expected date is computed from today, so the review's date moves with the day the
        // test runs.
        assertEquals("${LocalDate.now().minusDays(1)} 13:07", text(R.id.tv_ir_time))
        assertEquals(listOf("6.5", "8.5", "7.0"), listOf(text(R.id.tv_ir_speed), text(R.id.tv_ir_taste), text(R.id.tv_ir_service)))
        // The third review has no comment, and its comment view is expected to be GONE rather than
        // empty.
        assertEquals(View.GONE, Host.row(list, 2).findViewById<View>(R.id.tv_ir_comment).visibility)
        val images = Host.row(list, 0).findViewById<RecyclerView>(R.id.rv_ir_image)
        assertEquals(1, images.adapter!!.itemCount)
        Host.row(images, 0).performClick()
        Host.idle()
        val viewer = ShadowDialog.getLatestDialog()
        viewer.findViewById<View>(R.id.image_viewer).performClick()
        // 700 ms of idle time lets the viewer close before isShowing is checked.
        Host.idleFor(700)
        assertFalse(viewer.isShowing)

        screen.findViewById<View>(R.id.call_us1).performClick()
        val dial = shadowOf(Host.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent carries the number as a tel: URI, with a plus sign and no spaces.
        assertEquals("tel:+900000000002", dial.data.toString())

        list.scrollBy(0, 100000)
        assertTrue(Host.idleUntil { list.adapter!!.itemCount == 13 })
        val loads = ShadowDialog.getShownDialogs().size
        list.scrollBy(0, -300)
        list.scrollBy(0, 100000)
        Host.idle()
        assertEquals(loads, ShadowDialog.getShownDialogs().size)
    }
}
