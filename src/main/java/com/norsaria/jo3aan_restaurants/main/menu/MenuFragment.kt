/*
 * Lists one tab's dishes in a RecyclerView and lets the user edit a dish in a custom dialog. A
 * row's callback opens the dialog, filled from dishes at that position. Tapping the dialog's image
 * opens an image picker, whose result is stored in the companion image and previewed in the
 * dialog. Confirm does one of three things: it closes without a request when nothing changed,
 * calls deleteDishImage when the delete box is ticked, or sends a multipart updateDish. On a
 * "success" reply the trimmed values are written back into the list and the row is refreshed,
 * while session error codes clear the stored Hawk session and open LoginActivity.
 */
package com.norsaria.jo3aan_restaurants.main.menu

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.dhaval2404.imagepicker.ImagePicker
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.main.menu.modal.DishesModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.TabFragment
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.loadImage
import com.norsaria.jo3aan_restaurants.utils.loadLocalImage
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.net.URLEncoder
import kotlinx.android.synthetic.main.dialog_edit_item_menu.view.*
import kotlinx.android.synthetic.main.fragment_menu.*
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The fragment keeps the list it is given and edits its items in place, so the adapter and
 * anything else holding the same list see the changes.
 */
class MenuFragment(val titleFragment: String, var dishes: List<DishesModal.Data.Dishe>?, val menuActivity: MenuActivity) :
    TabFragment() {
    override fun onAttach(context: Context) {
        // super.onAttach gets the context returned by LocaleManager.setLocale instead of the one
        // passed in, and is called only when that result is non-null.
        val localeContext = LocaleManager.setLocale(context)
        if (localeContext != null) {
            super.onAttach(localeContext)
        }
    }

    override fun newInstance(): TabFragment {
        // The new fragment gets the same title, the same list reference and the same activity, so
        // both fragments edit the same dish objects.
        return MenuFragment(titleFragment, dishes, menuActivity)
    }

    override fun getTitle(): String {
        return titleFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()

    }

    private fun initViews() {

        initRecycler()
    }

    private fun initRecycler() {

        // The adapter shares the dishes list; its callback passes the tapped view and the row
        // position, which showEditDialog uses as the revealShow anchor and as the list index.
        val adapter = MenuAdapter(dishes, menuActivity){ view, pos ->

            showEditDialog(view, pos)


        }
        val mLayoutManager = LinearLayoutManager(menuActivity.applicationContext)
        // Rows are laid out vertically by a LinearLayoutManager built on the application context.
        recycler.layoutManager = mLayoutManager
        recycler.itemAnimator = DefaultItemAnimator()
        recycler.adapter = adapter

    }

    var dialogBuilder: AlertDialog.Builder? = null

    /**
     * Each call inflates a new layout into the shared dialogView, replacing the previous one, so
     * picker results and the image preview always go to the dialog opened last.
     */
    private fun showEditDialog(edit: View, postion: Int) {
        val inflater = menuActivity.layoutInflater
        dialogView = inflater.inflate(R.layout.dialog_edit_item_menu, null)


        // The dialog is not cancelable, so a tap outside does nothing; back is handled by the key
        // listener further down.
        val dialog =
            object : AlertDialog(menuActivity) {}
        dialog.setView(dialogView)
        dialog.setCancelable(false)
        // requestWindowFeature has to run before show(); with no title and a transparent window
        // background, only the inflated layout is visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val title = dialogView?.title
        val price = dialogView?.price
        val description = dialogView?.description
        val chkDeleteImage = dialogView?.chkDeleteImage
        // The current dish image is loaded from dish_image into the preview before any new image
        // is picked.
        dialogView?.serviceImage?.let { it.loadImage(dishes?.get(postion)?.dish_image) }

        title?.setText(dishes?.get(postion)?.dish_title)
        price?.setText(dishes?.get(postion)?.price)
        description?.setText(dishes?.get(postion)?.dish_description)
        // The checkbox and the picked image are reset on every open, so an earlier choice never
        // carries into the next edit.
        chkDeleteImage?.isChecked = false
        image = null
        chkDeleteImage?.text = resources.getString(R.string.delete_image)

        dialogView?.findViewById<ImageView>(R.id.serviceImage)?.setOnClickListener {
            // The value 1 is passed as requestCode.
            replaceImage(1)
        }

        dialogView?.confirm?.setOnClickListener {

            // Trimmed text that matches the stored title, description and price, with no picked
            // image and the delete box unticked, means nothing changed. The dialog then closes
            // without a request.
            if (title?.text?.trim().toString() == dishes?.get(postion)?.dish_title && description?.text?.trim().toString() == dishes?.get(
                    postion
                )?.dish_description && price?.text?.trim().toString() == dishes?.get(postion)?.price && image == null && chkDeleteImage?.isChecked != true
            ) {
                // revealShow is called with false and the dialog on every close path; the show
                // listener calls it with true and no dialog.
                revealShow(menuActivity, edit, dialogView, false, dialog)
                dialog.dismiss()

            } else {
                // Success: the dish keeps what was saved, and its row shows it
                val keepSaved = {
                    dishes?.get(postion)?.dish_title = title?.text?.trim().toString()
                    dishes?.get(postion)?.dish_description = description?.text?.trim().toString()
                    dishes?.get(postion)?.price = price?.text?.trim().toString()
                    recycler?.adapter?.notifyItemChanged(postion)
                    title?.setText(dishes?.get(postion)?.dish_title)
                    description?.setText(dishes?.get(postion)?.dish_description)
                    price?.setText(dishes?.get(postion)?.price)
                }
                // A ticked delete box takes priority over a picked image, which is not sent.
                // Example: the box is ticked and a photo is picked, so deleteImage runs and the
                // photo is ignored. Otherwise changePrice runs and uploads the picked image if
                // there is one.
                if (chkDeleteImage?.isChecked == true)
                    deleteImage(
                        postion,
                        title?.text?.trim().toString(),
                        price?.text?.trim().toString(),
                        description?.text?.trim().toString()
                    ) {
                        // The image is cleared locally before keepSaved, so the refreshed row no
                        // longer shows the old image.
                        dishes?.get(postion)?.dish_image = null
                        keepSaved()
                    }
                else
                    changePrice(
                        postion,
                        title?.text?.trim().toString(),
                        price?.text?.trim().toString(),
                        description?.text?.trim().toString()
                    ) {
                        keepSaved()
                    }

                // The dialog closes as soon as the request starts; keepSaved runs later on the
                // main thread, after the reply arrives.
                revealShow(menuActivity, edit, dialogView, false, dialog)
                dialog.dismiss()

            }
        }

        // Cancel does not call dismiss itself; it only hands the dialog to revealShow, as the
        // other close paths do before they dismiss.
        dialogView?.findViewById<Button>(R.id.cancel)?.setOnClickListener {
            revealShow(menuActivity, edit, dialogView, false, dialog)

        }

        dialog.setOnShowListener {
            revealShow(menuActivity, edit, dialogView, true, null)
        }

        dialog.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Returning true consumes the back key, so the default handling does not run.
                revealShow(menuActivity, edit, dialogView, false, dialog)
                return@OnKeyListener true
            }
            false
        })


        dialog.show()
    }

    var imageId = 1


    /**
     * Sends the dish id as a string, along with the edited text and the flag "true". resFun runs
     * only when the reply's message is "success".
     */
    private fun deleteImage(
        position: Int,
        title: String,
        price: String,
        description: String,
        resFun: () -> Unit
    ) {
        var disposable: Disposable? = null

        val dishId = dishes?.get(position)?.dish_id.toString()
        menuActivity.showLoading()
        disposable = ApiService.Factory.create()
            .deleteDishImage(dishId, title, price, description, "true").subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().subscribe(
                {

                    // message is checked first, and errors.global is read only when the message is
                    // not "success". Five codes log the user out, two codes show their own toast,
                    // and every other reply shows a generic error toast.
                    if (it.message == "success") {
                        val msg = menuActivity.resources.getString(R.string.update_success)
                        menuActivity.showToast(msg,ToastableType.Success)
                        resFun.invoke()

                    } else if (it.errors.global == "this_account_does_not_exist") {
                        logout()

                    } else if (it.errors.global == "user_not_defined") {
                        logout()

                    } else if (it.errors.global == "token_invalid") {
                        logout()

                    } else if (it.errors.global == "token_expired") {
                        logout()

                    } else if (it.errors.global == "token_not_provided") {
                        logout()
                    } else if (it.errors.global == "you_do_not_have_permission_to_do_this") {
                        val msg =
                            menuActivity.resources.getString(R.string.you_do_not_have_permission_to_do_this)
                        menuActivity.showToast(msg)

                    } else if (it.errors.global == "validation_error") {

                        val msg = menuActivity.resources.getString(R.string.validation_error)
                        menuActivity.showToast(msg)
                    } else {
                        val msg = menuActivity.resources.getString(R.string.someError)
                        menuActivity.showToast(msg)
                    }

                    // The subscription is disposed and the loading indicator hidden after every
                    // reply, whichever branch ran.
                    disposable?.dispose()
                    dissmisLoading(menuActivity)


                },
                {
                    // Any error from the stream, not only a network failure, shows the noInternet
                    // toast.
                    disposable?.dispose()
                    dissmisLoading(menuActivity)
                    val msg = menuActivity.resources.getString(R.string.noInternet)
                    menuActivity.showToast(msg)

                })


    }

    /**
     * Sends id, title, price and description as text/plain parts through updateDish. The image
     * part is null when no image was picked, so the existing image is sent no replacement.
     */
    private fun changePrice(
        position: Int,
        title: String,
        price: String,
        description: String,
        resFun: () -> Unit
    ) {
        val dishId = dishes?.get(position)?.dish_id.toString()

        var dishIdBody: RequestBody? = dishId.toRequestBody("text/plain".toMediaTypeOrNull())
        var titleBody: RequestBody? = title.toRequestBody("text/plain".toMediaTypeOrNull())
        var priceBody: RequestBody? = price.toRequestBody("text/plain".toMediaTypeOrNull())
        var descriptionBody: RequestBody? = description.toRequestBody("text/plain".toMediaTypeOrNull())

        var imageMultiPart: MultipartBody.Part? = null


        if (image != null) {
            // The part is built only when the shared image is set, and it is sent under the field
            // name "image".
            imageMultiPart = getMultipart(image?.path!!, "image")

        }
        var disposable: Disposable? = null

        menuActivity.showLoading()
        disposable = ApiService.Factory.create()
            .updateDish(
                imageMultiPart,
                dishIdBody,
                titleBody,
                priceBody,
                descriptionBody
            ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().subscribe(
                {

                    // Replies are handled the same way as in deleteImage: resFun on "success",
                    // logout for the session codes, and toasts for the rest.
                    if (it.message == "success") {
                        val msg = menuActivity.resources.getString(R.string.update_success)
                        menuActivity.showToast(msg,ToastableType.Success)
                        resFun.invoke()


                    } else if (it.errors.global == "this_account_does_not_exist") {
                        logout()

                    } else if (it.errors.global == "user_not_defined") {
                        logout()

                    } else if (it.errors.global == "token_invalid") {
                        logout()

                    } else if (it.errors.global == "token_expired") {
                        logout()

                    } else if (it.errors.global == "token_not_provided") {
                        logout()
                    } else if (it.errors.global == "you_do_not_have_permission_to_do_this") {
                        val msg =
                            menuActivity.resources.getString(R.string.you_do_not_have_permission_to_do_this)
                        menuActivity.showToast(msg)

                    } else if (it.errors.global == "validation_error") {

                        val msg = menuActivity.resources.getString(R.string.validation_error)
                        menuActivity.showToast(msg)
                    } else {
                        val msg = menuActivity.resources.getString(R.string.someError)
                        menuActivity.showToast(msg)
                    }

                    disposable?.dispose()
                    dissmisLoading(menuActivity)


                },
                {
                    disposable?.dispose()
                    dissmisLoading(menuActivity)
                    val msg = menuActivity.resources.getString(R.string.noInternet)
                    menuActivity.showToast(msg)

                })


    }

    /**
     * The launcher is registered while the fragment is being constructed, because
     * registerForActivityResult must be called before the fragment is created.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            when (result.resultCode) {
                // Any result code other than RESULT_OK leaves image and the preview unchanged.
                Activity.RESULT_OK -> {

                    val resultUri: Uri? = result.data?.data
                    // The File is built from the returned Uri's path, and image becomes null when
                    // the Uri or its path is null.
                    image = resultUri?.path?.let { File(it) }


                    // The preview shows the local file and its padding is set to zero so the
                    // picture fills the view.
                    dialogView?.findViewById<ImageView>(R.id.serviceImage)?.loadLocalImage(image?.path)
                    dialogView?.findViewById<ImageView>(R.id.serviceImage)?.setPadding(0, 0, 0, 0)

                }
            }
        }

    private fun replaceImage(requestCode: Int) {

        // Crops with equal x and y values, limits the result to 600 by 600, and offers only PNG
        // and JPEG from the gallery. createIntent passes the intent to the launcher, so the result
        // arrives in its callback.
        ImagePicker.with(requireActivity())
            //Crop image(Optional)
            .crop(900f, 900f)
            .maxResultSize(
                600,
                600
            ).galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg"))
            .createIntent {
                launcher.launch(
                    it
                )
            }

    }

    private fun getMultipart(path: String, name: String): MultipartBody.Part {
        val requestFile = image!!.asRequestBody("image/*".toMediaTypeOrNull())
        return MultipartBody.Part.createFormData(
            name,
            URLEncoder.encode(image!!.name, "utf-8"),
            requestFile
        )

    }

    private fun logout() {
        // Token, User and Branch are each put as null in Hawk before the login screen opens.
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)

        // The menu activity is finished first, then LoginActivity is started from it.
        menuActivity.finish()
        val intent = Intent(menuActivity, LoginActivity::class.java)
        menuActivity.startActivity(intent)
    }

    companion object {
        /**
         * These live in the companion, so they are shared by every MenuFragment. image, set
         * by the picker, is read by changePrice and getMultipart and cleared when a dialog opens.
         */
        var dialogView: View? = null
        var image: File? = null

    }

}
