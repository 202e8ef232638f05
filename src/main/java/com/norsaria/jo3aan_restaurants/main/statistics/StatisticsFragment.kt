/*
 * Shows one tab of transaction statistics for the stored branch, filtered by payment method and by
 * the date range kept in Hawk. onViewCreated picks the method from the tab title, starts the
 * request, then attaches an adapter backed by dataRecycler. The response refills that list in
 * place, notifies the adapter and fills the summary fields. Session error codes clear the stored
 * login and reopen the login screen, and other errors show a toast.
 */
package com.norsaria.jo3aan_restaurants.main.statistics

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norsaria.jo3an.api.ApiService
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.LoginActivity
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.statistics.modal.StatisticsModal
import com.norsaria.jo3aan_restaurants.main.statistics.modal.StatisticsModal.Data.Transaction
import com.norsaria.jo3aan_restaurants.utils.LocaleManager
import com.norsaria.jo3aan_restaurants.utils.TabFragment
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class StatisticsFragment(val titleFragment: String, val activity: StatisticsActivity) : TabFragment() {
    /**
     * Builds a new tab carrying the same title and host activity, since both are passed in the
     * constructor.
     */
    override fun newInstance(): TabFragment {
        return StatisticsFragment(titleFragment, activity)
    }

    override fun getTitle(): String {
        return titleFragment
    }

    /**
     * Sent as payment_method in the query; a title matching none of the three tabs keeps CASH.
     */
    private var kind = "CASH"
    private var branch: LoginResult.Data.Branch? = null
    private var data: StatisticsModal.Data? = null
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private val dataRecycler = mutableListOf<Transaction>()
    // The subscription disposes itself once a result or an error arrives, or when the view goes.
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_statistics, container, false)
    }

    override fun onAttach(context: Context) {
        // super.onAttach is called only with the locale-adjusted context, so a null from setLocale
        // skips it.
        val newContext: Context? = LocaleManager.setLocale(context)
        if (newContext != null) {
            super.onAttach(newContext)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tab title decides which payment method is requested
        if (titleFragment == resources.getString(R.string.account)) {
            // The account tab sends an empty value, giving "payment_method=&" in the query.
            kind = ""
        }
        if (titleFragment == resources.getString(R.string.credit)) {
            kind = "BANKCARD"
        }
        if (titleFragment == resources.getString(R.string.cash)) {
            kind = "CASH"
        }

        // Results are observed on the main thread and so run after onViewCreated returns, by which
        // time initRecycler has attached the adapter.
        getData(this)
        initRecycler()
    }

    private fun initViews(fragment: StatisticsFragment) {

        // Acts only while the view exists; a null stats object makes each field read "null".
        if (fragment.view?.findViewById<View>(R.id.my_balance) != null) {
            if (titleFragment == resources.getString(R.string.account)) {
                requireView().findViewById<LinearLayout>(R.id.cashOrCredit).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.account).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.my_balance).text = data?.stats?.branch_share.toString()
                requireView().findViewById<TextView>(R.id.jo3aan_balance).text = data?.stats?.app_share.toString()

            } else {
                requireView().findViewById<LinearLayout>(R.id.cashOrCredit).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.account).visibility = View.GONE

                requireView().findViewById<TextView>(R.id.total).text = data?.stats?.total.toString()
            }
        }
    }


    fun getData(fragment: StatisticsFragment) {

        // The branch is parsed again on each call from the JSON string saved under "Branch".
        branch = Gson().fromJson(Hawk.get("Branch", ""), LoginResult.Data.Branch::class.java)
        Log.e("BRANCH_ID", branch?.id.toString())
        // With branch id 7 and kind BANKCARD the path reads
        // transactions?accountable_id=7&accountable_type=BRANCH&payment_method=BANKCARD&from_date=…&to_date=…
        // with both dates taken from Hawk. The call runs on the io scheduler.
        disposable = ApiService.Factory.create().getTransactions("transactions?accountable_id=${branch?.id}&accountable_type=BRANCH&payment_method=${kind}&from_date=${Hawk.get<String>("startTime")}&to_date=${Hawk.get<String>("endTime")}").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).distinctUntilChanged().subscribe({
            // The message is matched without regard to case.
            if (it.message.equals("success", true)) {
                data = it.data
                dataRecycler.clear()
                // A null transactions list leaves the rows empty.
                dataRecycler.addAll(data?.transactions ?: mutableListOf())
                view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.notifyDataSetChanged()

                // The summary fields are filled after the list, from the same data object.
                initViews(fragment)
            } else {
                // Five session-related codes log out and validation_error gets its own toast. Any
                // other code, including a null errors object, falls through to the generic toast.
                if (it.errors?.global.equals("user_not_defined")) {
                    logout()
                } else if (it.errors?.global.equals("token_invalid")) {
                    logout()
                } else if (it.errors?.global.equals("token_expired")) {
                    logout()
                } else if (it.errors?.global.equals("token_not_provided")) {
                    logout()
                } else if (it.errors?.global.equals("this_account_does_not_exist")) {
                    logout()
                } else if (it.errors?.global.equals("validation_error")) {
                    showToast(activity, activity.resources.getString(R.string.validation_error))
                } else {
                    showToast(activity, activity.resources.getString(R.string.someError))
                }
            }

            // The loading indicator is dismissed on both the success and failure paths.
            dissmisLoading(activity)
            disposable?.dispose()
        }, {
            dissmisLoading(activity)
            disposable?.dispose()
            // A failed request is only logged, so the user sees no message.
            Log.v("Error:", it.message.toString())
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    private fun logout() {
        // Clears the stored token, user and branch before the host activity is finished and the
        // login screen is started.
        Hawk.put("Token", null)
        Hawk.put("User", null)
        Hawk.put("Branch", null)
        activity.finish()
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }

    private fun initRecycler() {

        // The adapter shares dataRecycler, so later notifyDataSetChanged calls show whatever
        // getData put into it.
        val adapter = StatisticsAdapter(dataRecycler, activity)
        val mLayoutManager = LinearLayoutManager(activity.applicationContext)
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
    }
}
