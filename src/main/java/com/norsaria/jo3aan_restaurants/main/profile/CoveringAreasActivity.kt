/*
 * Lets a branch view and edit the areas it covers. onCreate reads the stored branch, then
 * loadCoveredAreas fetches its covered areas and the municipality options, and initView then wires
 * the back button, the municipality drop-down and the area list whatever the outcome. Ticking
 * municipalities in onSelectMun rebuilds the label and calls getNeighborhood, whose result is
 * handed to the area adapter so new rows can offer those neighborhoods. The list data is shared
 * with CoveringAreaAdapter, so rows are added or removed on data first and the adapter is then
 * told which position changed.
 */
package com.norsaria.jo3aan_restaurants.main.profile

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.main.profile.adapter.CoveringAreaAdapter
import com.norsaria.jo3aan_restaurants.main.profile.adapter.MunicipalitiesOptionsAdapter
import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult
import com.norsaria.jo3aan_restaurants.main.profile.modal.NeighborhoodModal
import com.norsaria.jo3aan_restaurants.utils.ToastableType
import com.norsaria.jo3aan_restaurants.utils.dissmisLoading
import com.norsaria.jo3aan_restaurants.utils.showLoading
import com.norsaria.jo3aan_restaurants.utils.showToast
import com.norsaria.jo3an.api.ApiService
import com.orhanobut.hawk.Hawk
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.cachapa.expandablelayout.ExpandableLayout

@Suppress("NAME_SHADOWING")
@SuppressLint("SetTextI18n")
class CoveringAreasActivity : AppCompatActivity() {
    /**
     * Rows shown in the area list; initView hands this list to the adapter through submitList, and
     * deleteItem and AddNeiborhood change it in place before notifying the adapter.
     */
    var data: MutableList<CoveringAreasResult.Data.CoverdArea> = mutableListOf()
    /**
     * Municipality options from the covered-areas reply; each entry's status flag records whether
     * the user has ticked it.
     */
    var munData: List<CoveringAreasResult.Data.Municipality> = listOf()
    /**
     * Ids of ticked municipalities, as strings, in tick order; getNeighborhood builds its query
     * from this list, and the add button refuses while it is empty.
     */
    var selectedMunicipality: MutableList<String> = mutableListOf()
    /**
     * Neighborhoods of the ticked municipalities from the last successful getNeighborhood reply;
     * empty until one arrives.
     */
    var neibData: List<NeighborhoodModal.Data.Neighborhood> = listOf()
    /**
     * Last successful covered-areas reply, kept whole; lateinit, so it stays unset if the first
     * load fails.
     */
    lateinit var genData: CoveringAreasResult
    /**
     * Branch restored in onCreate; its id is part of every request made here.
     */
    lateinit var branch: LoginResult.Data.Branch
    /**
     * Created in initView; deleteItem, AddNeiborhood and getNeighborhood all use it, so initView
     * must have run before any of them.
     */
    lateinit var myAdapte: CoveringAreaAdapter
    lateinit var munAdapter: MunicipalitiesOptionsAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_covering_areas)


        // The branch is kept in Hawk as a JSON string under "Branch" and must be parsed before
        // loadCoveredAreas, because the request URL uses branch.id.
        branch = Gson().fromJson(Hawk.get("Branch",""),LoginResult.Data.Branch::class.java)
        loadCoveredAreas()
    }

    private fun loadCoveredAreas() {
        // Declared before subscribe so the callbacks can dispose their own subscription; the
        // callbacks are posted to the main thread, so the assignment below has finished by the
        // time they run.
        var disposable: Disposable? = null
        this.showLoading()
        disposable = ApiService.create().getCoveredAreas("restaurants/get_covered_areas?branch_id=${branch.id}")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ r ->
                if (r.message.equals("success")) {
                    genData = r
                    // If the reply lacks either list, !! throws inside the success callback,
                    // RxJava routes that to the error callback, and the screen is still built with
                    // a generic toast.
                    data = r.data?.covered_areas!!
                    munData = r.data?.municipalities!!
                    // Rows loaded from the server are marked "1"; the add button and
                    // saveCoveredAreas only hold back when a row is "0" or "2".
                    for(i in data){
                        i.submitted = "1"
                    }
                } else if(r.errors?.global.equals("user_not_defined")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("token_invalid")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("token_expired")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("token_not_provided")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("this_account_does_not_exist")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("validation_error")) {
                    showToast(resources.getString(R.string.validation_error))
                }else{
                    showToast(resources.getString(R.string.someError))
                }
                // The screen is set up whatever the reply, so back works after a refusal too.
                initView()
                // One reply is all this call needs, so the subscription is dropped and the loading
                // shown at the start is dismissed.
                disposable?.dispose()
                this.dissmisLoading()
            }, { e ->
                showToast(resources.getString(R.string.someError))
                initView()
                disposable?.dispose()
                this.dissmisLoading()
            })
    }

    /**
     * Called by the adapter with a row position, which must be inside data or removeAt throws;
     * notifyItemRemoved lets only that row animate out.
     */
    private fun deleteItem(position:Int){
        data.removeAt(position)
        myAdapte.notifyItemRemoved(position)
    }

    /**
     * Refuses to upload while any row is still "0" or "2"; otherwise the whole list is serialized
     * by Gson and sent with the branch id.
     */
    private fun saveCoveredAreas() {
        for (i in data){
            if(i.submitted == "0" || i.submitted == "2"){
                showToast(resources.getString(R.string.submit_error))
                return
            }
        }
        var disposable: Disposable? = null
        this.showLoading()
        disposable = ApiService.create().updateCoveredAreas(branch.id,Gson().toJson(data))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .distinctUntilChanged()
            .subscribe({ r ->
                if (r.message.equals("success")) {
                    showToast(resources.getString(R.string.update_success),ToastableType.Success)
                    // The screen closes only on success; on any failure it stays open so the edits
                    // are kept.
                    this.finish()
                } else if(r.errors?.global.equals("user_not_defined")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("token_invalid")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("token_expired")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("token_not_provided")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("this_account_does_not_exist")) {
                    showToast(resources.getString(R.string.someError))
                }else if(r.errors?.global.equals("validation_error")) {
                    showToast(resources.getString(R.string.validation_error))
                }else{
                    showToast(resources.getString(R.string.someError))
                }
                disposable?.dispose()
                this.dissmisLoading()
            }, { e ->
                showToast(resources.getString(R.string.someError))
                disposable?.dispose()
                this.dissmisLoading()
            })
    }

    /**
     * Passed to the adapter as goToLast. The area list uses a reversed layout, so position
     * data.size - 1 is drawn at the top; with 4 rows it scrolls to position 3, then the outer
     * ScrollView is moved to its top.
     */
    private fun goLast() {
        findViewById<RecyclerView>(R.id.rv_aca_recycler).scrollToPosition(data.size - 1)
        findViewById<ScrollView>(R.id.sv_aca_scroll).fullScroll(View.FOCUS_UP)
    }

    /**
     * Runs once after each covered-areas request, on success or failure, and builds a new adapter
     * over whatever data holds at that moment.
     */
    private fun initView() {
        findViewById<ImageView>(R.id.iv_aca_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<CardView>(R.id.cv_aca_drop_down_municipalities).setOnClickListener {
            findViewById<ExpandableLayout>(R.id.el_aca_municipalities).toggle()
        }

        val onDelete: (Int) -> Unit = {
            deleteItem(it)
        }
        val goToLast: () -> Unit = {
            goLast()
        }
        // The adapter receives the add button view, this activity and the two callbacks above.
        myAdapte=
            CoveringAreaAdapter(
                findViewById<ImageView>(R.id.iv_aca_add),
                    this,onDelete,goToLast)
        myAdapte.submitList(data)
        val animator: RecyclerView.ItemAnimator = DefaultItemAnimator()
        // The true flag reverses the layout, so the last element of data appears first on screen.
        val manager: LinearLayoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, true)
        findViewById<RecyclerView>(R.id.rv_aca_recycler).adapter = myAdapte
        findViewById<RecyclerView>(R.id.rv_aca_recycler).layoutManager = manager
        findViewById<RecyclerView>(R.id.rv_aca_recycler).itemAnimator = animator

        findViewById<ImageView>(R.id.iv_aca_add).setOnClickListener {
            // New rows pick from neibData, which comes from the ticked municipalities, so at least
            // one must be ticked first.
            if (selectedMunicipality.isEmpty()) {
                showToast(resources.getString(R.string.select_municipalities))
                return@setOnClickListener
            }
            // Rows still "0" or "2" count as unsaved, so only one new row can be open at a time.
            val pendingAreas =  ArrayList<CoveringAreasResult.Data.CoverdArea>()
            for (i in data) {
                if (i.submitted == "0" || i.submitted == "2") pendingAreas.add(i)
            }
            if (pendingAreas.size > 0) {
                showToast(resources.getString(R.string.save_it_first))
            } else {
                val currentState =
                    findViewById<ExpandableLayout>(R.id.el_aca_municipalities).isExpanded
                if (currentState) {
                    // Let the collapse animation finish before adding the new area
                    findViewById<ExpandableLayout>(R.id.el_aca_municipalities).toggle()
                    // Handler() takes the looper of the current thread, which is the main thread
                    // inside a click listener.
                    Handler().postDelayed({
                        AddNeiborhood()
                    }, 500)
                } else {
                    AddNeiborhood()
                }

            }
        }
        // Built after myAdapte exists, because a municipality tap reaches getNeighborhood, which
        // writes to myAdapte.
        initMunicipalitiesRecycler()
    }

    /**
     * Gives the adapter the current neighborhoods, appends a blank row for this branch with empty
     * text fields and "0" flags, and announces it as inserted at the end.
     */
    private fun AddNeiborhood() {
        myAdapte.neighborhoodList = neibData
        data.add(
            CoveringAreasResult.Data.CoverdArea(
                "1",
                branch.id,
                "",
                "",
                "",
                "",
                "",
                "",
                "0",
                "0",
                "0",
                "0"
            ))
        myAdapte.notifyItemInserted(data.size - 1)
        if (data.size > 0) {
            // Steps through positions 0 to data.size / 3 before jumping to the last row; with 7
            // rows that is positions 0, 1 and 2, then 6.
            for (i in 0..data.size / 3) {
                findViewById<RecyclerView>(R.id.rv_aca_recycler).scrollToPosition(i)
            }
            findViewById<RecyclerView>(R.id.rv_aca_recycler).scrollToPosition(
                data.size - 1
            )
            findViewById<ScrollView>(R.id.sv_aca_scroll).fullScroll(View.FOCUS_UP)
        }
    }

    /**
     * Called by the municipality adapter with the tapped position; toggles its status, keeps
     * selectedMunicipality in step and then requests neighborhoods again, even when the last tick
     * was just removed and the query holds no ids.
     */
    fun onSelectMun(position: Int) {
        munData[position].status = !munData[position].status
        munAdapter.notifyDataSetChanged()
        // The label is cleared and rebuilt in munData order, not tick order, each name followed by
        // a space; ticking A then B gives " A  B ".
        findViewById<TextView>(R.id.tv_aca_choose).text = ""
        if (munData[position].status) {
            selectedMunicipality.add(munData[position].id.toString())
        } else {
            // remove takes out the first matching id string, which is the only one, since a
            // municipality is added once per tick.
            selectedMunicipality.remove(munData[position].id.toString())
        }

        for (i in munData) {
            if (i.status) {
                findViewById<TextView>(R.id.tv_aca_choose).text =
                    "${findViewById<TextView>(R.id.tv_aca_choose).text} ${i.name_ar} "
            }
        }
        getNeighborhood()
    }

    private fun getNeighborhood() {
        var disposable: Disposable? = null
        this.showLoading()
        var mun = ""
        // For ids 3 and 7 this builds "municipality_ids[]=3&municipality_ids[]=7&", trailing
        // ampersand included.
        for (i in selectedMunicipality) {
            mun += "municipality_ids[]=${i}&"
        }
        disposable =
            ApiService.create().getNeighborhoods("get_municipality_neighborhoods_multiple?${mun}")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .distinctUntilChanged()
                .subscribe({ r ->
                    if (r.message.equals("success")) {
                        // A failed request leaves neibData and the adapter's list as they were, so
                        // new rows keep offering the earlier neighborhoods.
                        neibData = r.data?.neighborhoods!!
                        myAdapte.neighborhoodList = neibData
                    } else if (r.errors?.global.equals("user_not_defined")) {
                        showToast(resources.getString(R.string.someError))
                    } else if (r.errors?.global.equals("token_invalid")) {
                        showToast(resources.getString(R.string.someError))
                    } else if (r.errors?.global.equals("token_expired")) {
                        showToast(resources.getString(R.string.someError))
                    } else if (r.errors?.global.equals("token_not_provided")) {
                        showToast(resources.getString(R.string.someError))
                    } else if (r.errors?.global.equals("this_account_does_not_exist")) {
                        showToast(resources.getString(R.string.someError))
                    } else if (r.errors?.global.equals("validation_error")) {
                        showToast(resources.getString(R.string.validation_error))
                    } else {
                        showToast(resources.getString(R.string.someError))
                    }
                    disposable?.dispose()
                    this.dissmisLoading()
                }, { e ->
                    showToast(resources.getString(R.string.someError))
                    disposable?.dispose()
                    this.dissmisLoading()
                })
    }



    /**
     * Shows munData with a plain vertical layout in reply order, and routes every tap to
     * onSelectMun by position.
     */
    private fun initMunicipalitiesRecycler() {
        val municipalityListener : (Int) -> Unit = {
            onSelectMun(it)
        }
        munAdapter=MunicipalitiesOptionsAdapter( data = munData, municipalityListener)
        findViewById<RecyclerView>(R.id.rv_aca_municipalities_recycler).adapter = munAdapter
        findViewById<RecyclerView>(R.id.rv_aca_municipalities_recycler).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rv_aca_municipalities_recycler).layoutManager = LinearLayoutManager(applicationContext)
    }

}
