/*
 * Shows a paged list of reviews for the branch saved under the "Branch" key in Hawk, with a
 * warning mark when that branch's rating is under 7 and two dial buttons. onCreate reads the
 * branch, builds the list over the shared data list, then asks for page 1. Each later page is
 * requested from the scroll callback, but only when the last reply said more are available.
 * Replies are appended to data, which ReviewsAdapter reads directly, so the list only grows and is
 * redrawn in place.
 */
package com.norsaria.jo3aan_restaurants.main.reviews

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.reviews.adapter.ReviewsAdapter
import com.norsaria.jo3aan_restaurants.utils.RecyclerScroller
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.norsaria.jo3an.main.restaurants.restaurant.about.reviews.model.Reviews
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_reviews.*

class ReviewsActivity : AppCompatActivity() {
    private var mAdapter: ReviewsAdapter? = null
    // Set from each successful reply and false until the first one arrives, so scrolling before
    // then loads nothing.
    private var canLoadMore: Boolean = false
    private var disposable: Disposable? = null
    private var branchId = ""
    // This is the same list instance handed to ReviewsAdapter, so it must be changed in place and
    // not replaced, or the adapter stops seeing new reviews.
    private var data: MutableList<Reviews.Data.Review> = mutableListOf()
    private var currentPage = 1
    private var branch: LoginResult.Data.Branch? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews)
        branch = Gson().fromJson(Hawk.get<String>("Branch", ""), LoginResult.Data.Branch::class.java)
        // If no branch was read, this becomes the text "null", which is then sent as branch_id.
        branchId = branch?.id.toString()

        initRecycler()
        getData()
        initView()

    }

    private fun initView() {
        // Elvis binds tighter than <, so a missing rating counts as 0.0 and shows the mark; for
        // example, 6.9 shows it and 7.0 hides it.
        if (branch?.rating?.toDouble() ?: 0.0 < 7.0) {
            exclamation.visibility = View.VISIBLE
        } else {
            exclamation.visibility = View.GONE
        }
        call_us2.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:+900000000001")
            startActivity(intent)
        }
        call_us1.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:+900000000002")
            startActivity(intent)
        }
    }

    private fun getData() {
        showLoading(this)
        disposable = ApiService.Factory.create()
            .getBranchReviews("restaurants/get_branch_reviews?branch_id=$branchId&page=$currentPage")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ reviews ->
                disposable?.dispose()
                if (reviews.message == "success") {
                    // Any value other than "1", or a missing data block, stops further paging.
                    canLoadMore = reviews.data?.more_available == "1"
                    data.addAll(reviews.data?.reviews ?: arrayListOf())
                    mAdapter?.notifyDataSetChanged()
                    // This is checked after the append, so the empty message shows only while no
                    // page has brought any review.
                    if (data.size == 0) {
                        tv_ar_no_data.visibility = View.VISIBLE
                    } else {
                        tv_ar_no_data.visibility = View.GONE

                    }

                }
                dissmisLoading(this)
            }, {
                // A page that failed to arrive is asked for again on the next scroll to the end.
                if (currentPage > 1) currentPage--
                disposable?.dispose()
                dissmisLoading(this)
                showToast(this, resources.getString(R.string.noInternet))

            })
    }

    private fun initRecycler() {
        mAdapter = ReviewsAdapter(data, this)
        val manager = LinearLayoutManager(this)
        rv_ar_comments.layoutManager = manager
        rv_ar_comments.itemAnimator = null
        rv_ar_comments.adapter = mAdapter
        // currentPage is raised before the request so that getData builds the next page's URL, and
        // the error path lowers it again.
        rv_ar_comments.setOnScrollListener(RecyclerScroller(load = {
            if (canLoadMore) {
                currentPage++
                getData()
            }
        }))
    }

    // A request still running when the screen closes is dropped with it.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }
}
