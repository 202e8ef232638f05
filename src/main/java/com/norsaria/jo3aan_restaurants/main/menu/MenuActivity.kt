/*
 * Shows one branch's dishes as tabs, one per dish category, and lets the user narrow them with a
 * filter dialog. onCreate reads the stored branch, then initViews loads dishes and categories.
 * getMenu groups the dishes into dishesType, and setupTabs turns each group into a MenuFragment
 * inside the pager. The filter dialog writes query parameters into the shared searchPhrase and
 * then clears fragmentList and dishes before calling getMenu again, which resets searchPhrase
 * after a successful load. Positions stay aligned throughout: categoriesString follows categories,
 * and fragmentList follows the pager's pages and tabs.
 */
package com.norsaria.jo3aan_restaurants.main.menu

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.mcxiaoke.koi.ext.KoiTextWatcher
import com.norsaria.jo3an.api.ApiService
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.menu.modal.CategoryModel
import com.norsaria.jo3aan_restaurants.main.menu.modal.DishesModal
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.TabFragment
import com.norsaria.jo3aan_restaurants.utils.TabsPagerAdapter
import com.norsaria.jo3aan_restaurants.utils.animateStart
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.getDefaultSpinnerAdapter
import com.norsaria.jo3aan_restaurants.utils.hideKeyboard
import com.norsaria.jo3aan_restaurants.utils.revealShow
import com.norsaria.jo3aan_restaurants.utils.setStatusBarColor
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3aan_restaurants.utils.spinner.NorsariaSpinner
import com.norsaria.jo3aan_restaurants.utils.spinner.NorsariaSpinnerAdapter
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_menu.*

class MenuActivity : AppCompatActivity() {
    // Replaced wholesale by each successful getMenu response; the filter callback clears it before
    // a reload.
    var dishes: MutableList<DishesModal.Data.Dishe>? = ArrayList()
    lateinit var branch: LoginResult.Data.Branch
    // Filled in the same order as categoriesString, because the filter spinner's selected position
    // is used directly as an index into this list.
    private var categories: MutableList<CategoryModel.Data.Category?> = ArrayList()
    private var categoriesString: MutableList<String> = ArrayList()
    // Assigned only inside a successful getMenu, right before setupTabs reads it, so reading it
    // before the first successful load throws.
    lateinit var dishesType: Map<String?, List<DishesModal.Data.Dishe>>
    // Index i is the fragment shown at pager page i and tab i, which setupTabs and
    // onActivityResult both rely on.
    val fragmentList: MutableList<TabFragment> = ArrayList()
    // Raw "&key=value" segments appended to the dishes URL; empty means no filter.
    private var searchPhrase = ""

    // Wraps the base context with the app's locale so resources resolve in the chosen language
    // from the start.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the locale because a configuration change can reset it to the system one.
        LocaleManager.setLocale(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The tab fragments take their data in their constructors, so the system cannot rebuild
        // them: no fragment state is restored, and the tabs are built again below.
        super.onCreate(null)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN)
        setContentView(R.layout.activity_menu)
        setStatusBarColor(this, R.color.colorPrimary)

        // The branch must already be stored under "Branch" as JSON; its id goes into every request
        // URL below.
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)
        initViews()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // On a touch-down outside the focused text field, focus is dropped and the keyboard
        // hidden, while the event is still passed on so the tap reaches its target.
        if (event.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus
            if (v is EditText) {
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    v.clearFocus()
                    hideKeyboard(this)
                }
            }
        }
        return super.dispatchTouchEvent(event)
    }

    private fun initViews() {
        back.setOnClickListener {
            finish()
            animateStart(this)
        }
        // The callback empties fragmentList and dishes and refreshes the adapter first, so
        // setupTabs appends new fragments to an empty list instead of after the old ones.
        iv_am_filter.setOnClickListener {
            showFilterDialog(iv_am_filter) {
                fragmentList.clear()
                dishes?.clear()
                searchPager.adapter?.notifyDataSetChanged()
                getMenu()
            }
        }
        // Both loads start together and each shows and dismisses the loading indicator on its own.
        getMenu()
        getCategories()
    }

    fun getMenu() {
        showLoading(this)
        var response: Disposable? = null
        // Example: branch id 7 with searchPhrase "&status=ACTIVE" requests
        // "dishes?branch_id=7&status=ACTIVE".
        response = ApiService.Factory.create()
                .getMenu("dishes?branch_id=${branch.id}${searchPhrase}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({ model ->
                    if (model.message.equals("success", false)) {
                        // Cleared only on success, so the next plain reload fetches the unfiltered
                        // menu.
                        searchPhrase = ""
                        dishes = model.data?.dishes
                        // groupBy keeps keys in first-appearance order, so the tabs follow the
                        // order in which categories first occur among the returned dishes.
                        dishesType = dishes?.groupBy { it?.dish_category }!!
                        setupTabs()
                        if (dishes?.isEmpty() == true)
                            tv_am_no_data.visibility = View.VISIBLE
                        else
                            tv_am_no_data.visibility = View.GONE
                    } else
                        showToast(this, this.resources.getString(R.string.someError))

                    // The subscription is disposed after its one result; observeOn posts the
                    // callback to the main thread later, so response has been assigned by then.
                    response?.dispose()
                    dissmisLoading(this)
                }, { error ->
                    Log.e("Error", error.message.toString())
                    response?.dispose()
                    dissmisLoading(this)
                    showToast(this, this.resources.getString(R.string.noInternet))
                })

    }

    // Called once from initViews; it only appends, so the category lists are never reset.
    private fun getCategories() {
        showLoading(this)
        var response: Disposable? = null
        response = ApiService.Factory.create()
                .getCategories("dishes/categories?branch_id=${branch.id}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({ model ->
                    if (model.message.equals("success", false)) {
                        categories.addAll(model.data?.categories ?: arrayListOf())
                        for (c in categories)
                            // A null title becomes the text "null" through toString.
                            categoriesString.add(c?.title.toString())
                    } else
                        showToast(this, this.resources.getString(R.string.someError))

                    response?.dispose()
                    dissmisLoading(this)
                }, { error ->
                    Log.e("Error", error.message.toString())
                    response?.dispose()
                    dissmisLoading(this)
                    showToast(this, this.resources.getString(R.string.noInternet))
                })

    }

    @SuppressLint("SetTextI18n")
    private fun setupTabs() {
        try {
            // Map.forEach needs API 24; older devices get a single tab with all dishes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dishesType.forEach { (category, categoryDishes) ->
                    fragmentList.add(MenuFragment(category.toString(), categoryDishes, this))
                }
            else
                fragmentList.add(MenuFragment(this.resources.getString(R.string.foods), dishes, this))
            // A new adapter is built from fragmentList every time, so the pages match the list
            // just filled.
            searchPager.adapter = TabsPagerAdapter(supportFragmentManager, fragmentList)
            searchPager.currentItem = 0
            searchLayout.setupWithViewPager(searchPager)
            // Replaces each tab with a custom TextView titled by the fragment at the same index.
            val tabChildCount: Int = searchLayout.tabCount
            for (i in 0 until tabChildCount) {
                val tab = LayoutInflater.from(this).inflate(R.layout.item_tab_details, null) as TextView
                tab.text = fragmentList[i].getTitle()
                searchLayout.getTabAt(i)?.customView = tab
            }
        } catch (e: Throwable) {
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs the app's transition animation after the default back handling finishes the
        // activity.
        animateStart(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful results reach the fragment on the current page; every result still goes
        // to super.
        if (resultCode == RESULT_OK)
            fragmentList[searchPager.currentItem].onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun showFilterDialog(view: View, result: () -> Unit) {
        val builder = AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
        val dialogView = layoutInflater.inflate(R.layout.dialog_filter_menu, null)
        // The filter values are locals captured by the listeners below, so each dialog opening
        // starts with no filters set.
        var selectedCategory = ""
        var selectedImageStatus = ""
        var selectedStatus = ""
        var lowPrice = ""
        var highPrice = ""
        var lowStock = ""
        var highStock = ""
        // Cleared up front so a new filter never stacks on one left over from a failed load.
        searchPhrase = ""
        builder.setView(dialogView)
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val spCategory = dialogView.findViewById<Spinner>(R.id.sp_dfm_category)
        val rbHasImages = dialogView.findViewById<RadioButton>(R.id.rb_dfm_has_image)
        val rbNoImages = dialogView.findViewById<RadioButton>(R.id.rb_dfm_no_image)
        val rbAllImages = dialogView.findViewById<RadioButton>(R.id.rb_dfm_images_all)
        val rbActive = dialogView.findViewById<RadioButton>(R.id.rb_dfm_active)
        val rbSuspended = dialogView.findViewById<RadioButton>(R.id.rb_dfm_suspended)
        val rbAllStatus = dialogView.findViewById<RadioButton>(R.id.rb_dfm_status_all)
        val etLowPrice = dialogView.findViewById<EditText>(R.id.et_dfm_min_price)
        val etHighPrice = dialogView.findViewById<EditText>(R.id.et_dfm_max_price)
        val etLowStock = dialogView.findViewById<EditText>(R.id.et_dfm_min_stock)
        val etHighStock = dialogView.findViewById<EditText>(R.id.et_dfm_max_stock)
        val categoryDivider = dialogView.findViewById<View>(R.id.view3)
        // When is_grocery is "0" the category picker is hidden, so selectedCategory stays empty
        // and parent_category_id is never sent.
        if (branch.is_grocery == "0") {
            categoryDivider.visibility = View.GONE
            spCategory.visibility = View.GONE
        }

        // The text watchers keep the raw field text, which is appended to the URL without
        // encoding.
        etLowPrice.addTextChangedListener(object : KoiTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                lowPrice = s.toString()
            }
        })

        etHighPrice.addTextChangedListener(object : KoiTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                highPrice = s.toString()
            }
        })

        etLowStock.addTextChangedListener(object : KoiTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                lowStock = s.toString()
            }
        })

        etHighStock.addTextChangedListener(object : KoiTextWatcher() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                highStock = s.toString()
            }
        })

        // Choosing "all" stores an empty string, which leaves that parameter out of the query.
        rbHasImages.setOnClickListener { selectedImageStatus = "1" }
        rbNoImages.setOnClickListener { selectedImageStatus = "0" }
        rbAllImages.setOnClickListener { selectedImageStatus = "" }

        rbActive.setOnClickListener { selectedStatus = "ACTIVE" }
        rbSuspended.setOnClickListener { selectedStatus = "SUSPENDED" }
        rbAllStatus.setOnClickListener { selectedStatus = "" }

        val categoryAdapter: NorsariaSpinnerAdapter =
                getDefaultSpinnerAdapter(this, resources.getString(R.string.select_category), categoriesString)
        NorsariaSpinner(spCategory, categoryAdapter, object : NorsariaSpinner.Callback {
            override fun onItemSelected(position: Int) {
                // The position indexes categories directly, so it must line up with
                // categoriesString.
                selectedCategory = categories[position]?.id.toString()
            }
        })

        val confirm = dialogView.findViewById<Button>(R.id.confirm)
        confirm.setOnClickListener {
            // Confirm, cancel and the back key all call revealShow with false and the dialog; only
            // confirm builds the query and calls result.
            revealShow(this, view, dialogView, false, dialog)

            // Example: category 5, status ACTIVE and min price 10 give
            // "&parent_category_id=5&status=ACTIVE&from_price=10".
            if (selectedCategory.isNotEmpty()) searchPhrase += "&parent_category_id=${selectedCategory}"
            if (selectedImageStatus.isNotEmpty()) searchPhrase += "&has_image=${selectedImageStatus}"
            if (selectedStatus.isNotEmpty()) searchPhrase += "&status=${selectedStatus}"
            if (lowPrice.isNotEmpty()) searchPhrase += "&from_price=${lowPrice}"
            if (highPrice.isNotEmpty()) searchPhrase += "&to_price=${highPrice}"
            if (lowStock.isNotEmpty()) searchPhrase += "&from_stock=${lowStock}"
            if (highStock.isNotEmpty()) searchPhrase += "&to_stock=${highStock}"
            result()
        }

        val cancel = dialogView.findViewById<Button>(R.id.cancel)
        cancel.setOnClickListener {
            revealShow(this, view, dialogView, false, dialog)
        }

        dialog.setOnShowListener {
            // When the dialog appears, revealShow is called with true and no dialog.
            revealShow(this, view, dialogView, true, null)
        }

        // Since the dialog is not cancelable, back does nothing by default; this listener handles
        // back itself and returns true to consume it.
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                return if (keyCode == KeyEvent.KEYCODE_BACK) {
                    revealShow(this@MenuActivity, view, dialogView, false, dialog)
                    true
                } else false
            }
        })

        dialog.show()
    }

}
