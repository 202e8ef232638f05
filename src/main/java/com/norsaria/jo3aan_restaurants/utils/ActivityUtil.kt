/*
 * Extension functions on Activity and AppCompatActivity cover several UI chores: the status bar
 * colour, the soft keyboard, a spinner adapter with a hint, fade-animated fragment transactions,
 * dp/px conversion, a loading dialog, map marker bitmaps and a full-screen image dialog. Several
 * extensions have a top-level twin, renamed with @JvmName, that takes the activity as its first
 * argument so Java callers can reach them. The loading and image dialogs are held in top-level
 * vars that every activity shares, and showLoading and showImage both dismiss the current loading
 * dialog before building a new one. showImage opens and closes its dialog through revealShow,
 * called from its show, click and back-key listeners.
 */
package com.norsaria.jo3aan_restaurants.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.spinner.NorsariaSpinnerAdapter

/**
 * The color argument is a color resource id that ContextCompat resolves to an ARGB value. Below
 * Lollipop the call does nothing.
 */
fun Activity.setStatusBarColor(color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.setStatusBarColor(ContextCompat.getColor(this, color))
    }
}

/**
 * The rename is needed because the extension and this wrapper would otherwise compile to the same
 * static JVM signature (Activity, int).
 */
@JvmName("setStatusBarColorOf")
fun setStatusBarColor(activity: Activity, color: Int) = activity.setStatusBarColor(color)

/**
 * Hides the keyboard using the window token of the content view. If the activity has no content
 * view yet, nothing happens.
 */
fun Activity.hideKeyboard() {

    val view = findViewById<View>(android.R.id.content)
    if (view != null) {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

@JvmName("hideKeyboardOf")
fun hideKeyboard(activity: Activity) = activity.hideKeyboard()


fun Activity.showKeyboard() {
    val imm: InputMethodManager =
        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

}

/**
 * This mutates the caller's list. The hint is inserted at index 0 unless it is already there: for
 * example, ["A","B"] with hint "Pick" becomes ["Pick","A","B"], and a second call leaves it
 * unchanged. An empty list gets no hint at all.
 */
fun Activity.getDefaultSpinnerAdapter(
    hint: String,
    data: MutableList<String>
): NorsariaSpinnerAdapter {
    if (data.isNotEmpty() && data[0] != hint)
        data.add(0, hint)
    return NorsariaSpinnerAdapter(
        this,
        R.layout.item_spinner_default, data, R.id.spinnerItemDefault
    )
}

@JvmName("getDefaultSpinnerAdapterOf")
fun getDefaultSpinnerAdapter(activity: Activity, hint: String, data: MutableList<String>) =
    activity.getDefaultSpinnerAdapter(hint, data)

/**
 * First removes every fragment the manager currently holds, one transaction each, and then
 * replaces the container's content. Commits run asynchronously in the order they are queued, so
 * the removals run before the replace.
 */
fun AppCompatActivity.replaceFragment(idContainer: Int, fragment: Fragment) {


    supportFragmentManager.fragments.forEach {
        supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out
        ).remove(it).commit()
    }

    supportFragmentManager
        .beginTransaction().setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out
        )
        .replace(idContainer, fragment)
        .commit()

}

fun AppCompatActivity.addFragment(idContainer: Int, fragment: Fragment) {


    // Adding stops early if the same fragment instance is already in the manager, so the fragment
    // is never added twice.
    supportFragmentManager.fragments.forEach {
        if (it == fragment) return
    }

    supportFragmentManager
        .beginTransaction().setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out
        )
        .add(idContainer, fragment)
        .commit()

}

fun AppCompatActivity.removeFragment(fragment: Fragment) {

    supportFragmentManager.beginTransaction().setCustomAnimations(
        R.anim.fade_in,
        R.anim.fade_out
    ).remove(fragment).commit()


}

/**
 * Queues one fade-animated remove transaction per fragment. With no fragments, nothing is
 * committed.
 */
fun AppCompatActivity.removeAllFragment() {

    supportFragmentManager.fragments.forEach {
        supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.fade_in,
            R.anim.fade_out
        ).remove(it).commit()
    }


}

/**
 * Scales by the physical horizontal density (xdpi) over 160 rather than by displayMetrics.density.
 * For example, with xdpi 320 the factor is 2, so 10 dp gives 20 px.
 */
fun Activity.convertDpToPx(dp: Int): Int {
    return Math.round(dp * (resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}

fun Activity.convertPxToDp(px: Int): Int {
    // Uses the system Resources instead of the activity's, with the same xdpi/160 factor. For
    // example, with xdpi 320, 20 px gives 10 dp.
    return Math.round(px / (Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
}

/**
 * This reference is shared across all activities and points at the most recent loading dialog.
 */
var alertDialog: AlertDialog? = null

fun Activity.showLoading(cancellable: Boolean = false) {

    try {
        // Closes any earlier loading dialog first, so only one is tracked at a time.
        dissmisLoading()
        val builder = AlertDialog.Builder(this)
        val inflater: LayoutInflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_loading, null)
        builder.setView(dialogView)
        alertDialog = builder.create()
        alertDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog?.getWindow()
            ?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        // With the default false, the back key and outside taps cannot close the dialog; only
        // dissmisLoading can.
        alertDialog?.setCancelable(cancellable)
        val imageLoading: ImageView = dialogView.findViewById(R.id.logo)
        imageLoading.loadResourceImage(R.drawable.loading)
        alertDialog?.show()
    } catch (e: Throwable) {
        Log.e("Ma3aak : ", Gson().toJson(e))
    }
}

@JvmName("showLoadingOf")
fun showLoading(activity: Activity, cancellable: Boolean = false) = activity.showLoading(cancellable)


fun Activity.dissmisLoading(): Unit? {

    // Returns null when no dialog has ever been created. The reference is kept after dismissal.
    return alertDialog?.let { it.dismiss() }

}

@JvmName("dissmisLoadingOf")
fun dissmisLoading(activity: Activity) = activity.dissmisLoading()

/////////////
//Custom Marker
/////////////
fun Activity.createCustomMarker(
    isPrimary: Boolean = true,
    url: String,
    funResult: (returnedBitmap: Bitmap) -> Unit
) {


    // The isPrimary flag chooses between the two marker layouts.
    val marker: View = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        .inflate(
            if (isPrimary)
                R.layout.custom_primary_marker
            else
                R.layout.custom_accent_marker, null
        )

    // Passing 0 for both specs means UNSPECIFIED, so the view takes its preferred size. The layout
    // call then gives it bounds so that it can be drawn off-screen.
    marker.measure(0, 0);
    marker.layout(0, 0, marker.measuredWidth, marker.measuredHeight);
    // An empty url falls back to the avatar drawable. The callback runs later, when Glide delivers
    // the bitmap, and only onResourceReady is handled.
    Glide.with(this).asBitmap().load(
        if (url.isEmpty())
            R.drawable.avatar
        else url
    ).into(object : SimpleTarget<Bitmap>() {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
            val rivPhoto: RoundedImageView =
                marker.findViewById<RoundedImageView>(R.id.image)
            rivPhoto.setImageBitmap(resource)
            marker.buildDrawingCache();
            // The output bitmap matches the measured size of the marker view. The background is
            // drawn first, then the view, and the result is passed to funResult.
            val returnedBitmap: Bitmap =
                Bitmap.createBitmap(
                    marker.measuredWidth, marker.measuredHeight,
                    Bitmap.Config.ARGB_8888
                );
            val canvas = Canvas(returnedBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            marker.background?.draw(canvas);
            marker.draw(canvas);
            funResult(returnedBitmap)
        }
    })

}

fun Activity.animateStart() {
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
}

@JvmName("animateStartOf")
fun animateStart(activity: Activity) = activity.animateStart()

fun Activity.revealShow(viewStartAnim: View, dialogView: View?, show: Boolean, dialog: Dialog?) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


        // The animated target is the child with id dialog. If dialogView is null, both width and
        // height fall back to 0.
        val viewTobeShown: View? = dialogView?.findViewById(R.id.dialog)

        val width = (viewTobeShown?.width ?: 0)
        val height = (viewTobeShown?.height ?: 0)
        // The final radius is the target's diagonal, which covers the whole view: a 300×400 target
        // gives 500.
        val finalRadius = Math.hypot(width.toDouble(), height.toDouble()).toInt()
        val startValue = intArrayOf(0, 0)
        viewStartAnim.getLocationInWindow(startValue)
        // The reveal centre is at the start view's horizontal middle, in window coordinates.
        val startViewStartMiddleX = (startValue[0] + (viewStartAnim.width / 2));
        // The reveal centre sits 56px below the bottom edge of the start view
        val startViewStartMiddleY = (startValue[1] + viewStartAnim.height + 56);
        var startRadius = 0f;


        // Showing grows the circle from 0 to the diagonal over 700 ms, making the view visible as
        // it starts.
        if (show) {
            val animator = ViewAnimationUtils.createCircularReveal(
                viewTobeShown,
                startViewStartMiddleX, startViewStartMiddleY, startRadius, finalRadius.toFloat()
            )
            viewTobeShown?.visibility = View.VISIBLE

            animator.duration = 700
            animator.start()
        } else {
            val anim =
                ViewAnimationUtils.createCircularReveal(
                    viewTobeShown,
                    startViewStartMiddleX,
                    startViewStartMiddleY,
                    finalRadius.toFloat(),
                    startRadius
                )

            // Hiding shrinks the circle to 0, and the dialog is dismissed only when the animation
            // ends.
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    dialog?.dismiss()
                    viewTobeShown?.visibility = View.INVISIBLE
                }
            })
            anim.duration = 700
            anim.start()
        }
    } else {
        // Without the reveal API there is no animation: hiding just dismisses, and showing does
        // nothing extra.
        if (!show)
            dialog?.dismiss()
    }
}

@JvmName("revealShowOf")
fun revealShow(activity: Activity, viewStartAnim: View, dialogView: View?, show: Boolean, dialog: Dialog?) =
    activity.revealShow(viewStartAnim, dialogView, show, dialog)

/**
 * Like alertDialog, this is shared across all activities and refers to the latest image dialog.
 */
var imageDialog: AlertDialog? = null

fun Activity.showImage(view: View, url: String?) {

    try {
        dissmisLoading()
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val inflater: LayoutInflater = this.layoutInflater
        val dialogView: View = inflater.inflate(R.layout.dialog_image_view, null)


        builder.setView(dialogView)
        imageDialog = builder.create()
        imageDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageDialog?.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        // Because the dialog is not cancellable, it can only close through the listeners below,
        // which each run the shrinking reveal before dismissing.
        imageDialog?.setCancelable(false)


        val imageViewer: ImageView = dialogView.findViewById(R.id.image_viewer)
        imageViewer.loadImageDialog(url)

        imageViewer.setOnClickListener {
            revealShow(view, dialogView, false, imageDialog)

        }


        dialogView.findViewById<RelativeLayout>(R.id.dialog).setOnClickListener {
            revealShow(view, dialogView, false, imageDialog)
        }

        // The reveal starts only once the dialog is showing, after its views are attached.
        imageDialog?.setOnShowListener {
            revealShow(view, dialogView, true, null)
        }

        // The back key is consumed so the animated close replaces the default dismissal. Other
        // keys pass through.
        imageDialog?.setOnKeyListener { _, keyCode, _ ->

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                revealShow(view, dialogView, false, imageDialog)
                return@setOnKeyListener true
            } else
                return@setOnKeyListener false
        }

        imageDialog?.show()
    } catch (e: Throwable) {
        Log.e("Jo3aan : ", Gson().toJson(e))
    }
}

@JvmName("showImageOf")
fun showImage(activity: Activity, view: View, url: String?) = activity.showImage(view, url)
