/*
 * Declares the app's HTTP endpoints for Retrofit and builds the client that serves them. Every
 * method returns an RxJava Observable whose request runs when it is subscribed to. The body, form
 * fields or URL come from the caller. Most methods also carry "Authorization" and "locale"
 * headers, whose default values are read from Hawk storage at each call. The companion's create()
 * pairs the interface with Retrofit, Gson and an OkHttp client taken from BaseApi, and callers use
 * the service it returns.
 */
package com.norsaria.jo3an.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.norsaria.jo3aan_restaurants.accounts.model.LoginModel
import com.norsaria.jo3aan_restaurants.accounts.model.LoginResult
import com.norsaria.jo3aan_restaurants.api.base.BaseApi
import com.norsaria.jo3aan_restaurants.api.base.MainReplay
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.AddDriverResult
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DeliveryManResult
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.DriverModel
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.UnlikeDriverResult
import com.norsaria.jo3aan_restaurants.main.delivery_man.model.UnlinkDriverModel
import com.norsaria.jo3aan_restaurants.main.joaan_delivery.model.RequestJoaanDriver
import com.norsaria.jo3aan_restaurants.main.menu.modal.CategoryModel
import com.norsaria.jo3aan_restaurants.main.menu.modal.DishesModal
import com.norsaria.jo3aan_restaurants.main.notifications.modal.NotificationsModal
import com.norsaria.jo3aan_restaurants.main.notifications.modal.SendNotificationModel
import com.norsaria.jo3aan_restaurants.main.orders.model.AcceptRejectModel
import com.norsaria.jo3aan_restaurants.main.orders.model.AssignDriverModel
import com.norsaria.jo3aan_restaurants.main.orders.model.CancellationReason
import com.norsaria.jo3aan_restaurants.main.orders.model.ChangeOrderStatusResult
import com.norsaria.jo3aan_restaurants.main.orders.model.OrderModal
import com.norsaria.jo3aan_restaurants.main.pager.modal.PageReply
import com.norsaria.jo3aan_restaurants.main.profile.modal.CoveringAreasResult
import com.norsaria.jo3aan_restaurants.main.profile.modal.CreateSingleAreaResult
import com.norsaria.jo3aan_restaurants.main.profile.modal.NeighborhoodModal
import com.norsaria.jo3aan_restaurants.main.profile.modal.ProfileModal
import com.norsaria.jo3aan_restaurants.main.reservation.modal.AcceptReversationModal
import com.norsaria.jo3aan_restaurants.main.reservation.modal.ReservationModal
import com.norsaria.jo3aan_restaurants.main.statistics.modal.StatisticsModal
import com.norsaria.jo3an.main.restaurants.restaurant.about.reviews.model.Reviews
import com.orhanobut.hawk.Hawk
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

/**
 * Kotlin default arguments are evaluated at the call site on every call. A token or language saved
 * in Hawk after the service is built is therefore sent on the next request, so the service does
 * not need to be rebuilt.
 */
interface ApiService {

    /**
     * Sends only the locale header and no Authorization header. The LoginResult is presumably
     * where the token later read under "Token" comes from, but this interface does not store it.
     */
    @POST("auth/login_via_branch_app")
    fun login(
        @Body body: LoginModel, @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<LoginResult>

    @GET
    fun getCategories(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CategoryModel>

    /**
     * The token parameter here is a non-null String, unlike getCategories where it is String?.
     * Both read the same Hawk key.
     */
    @GET
    fun getRestaurantDetails(
        @Url url: String,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<ProfileModal>

    /**
     * Hawk.get("Token", "") falls back to an empty string rather than null. The Authorization
     * header is therefore still sent, with an empty value, when no token is saved.
     */
    @GET
    fun getBranchReviews(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token",""),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<Reviews>

    @GET
    fun getTransactions(
        @Url url: String,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<StatisticsModal>

    @GET
    fun getMenu(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<DishesModal>

    @GET
    fun getNotifications(
        @Url url: String,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<NotificationsModal>

    @GET
    fun getReservations(
        @Url url: String,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<ReservationModal>

    @GET
    fun getPage(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<PageReply>

    @GET
    fun getCoveredAreas(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CoveringAreasResult>

    /**
     * The locale is fixed to "en" rather than read from "Lang", so neighborhood names come back in
     * the same language whatever language the user has chosen.
     */
    @GET
    fun getNeighborhoods(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token", ""),
        @Header("locale") locale: String? = "en"
    ): Observable<NeighborhoodModal>

    /**
     * The order listing's filter or page is chosen by the caller through the URL, for example a
     * query string appended to the path.
     */
    @GET
    fun orders(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<OrderModal>

    @GET
    fun cancellationReason(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CancellationReason>

    @FormUrlEncoded
    @POST("restaurants/update_status")
    fun updateStatus(
        @Field("online") online: Int?,
        @Field("branch_id") branch_id: String?,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    /**
     * All settings go out in one form, and every field except branch_id and online is non-null.
     * The caller must supply the current value of each setting, not only the one being changed.
     */
    @FormUrlEncoded
    @POST("restaurants/update_settings")
    fun updateSetting(
        @Field("branch_id") branchId: String?,
        @Field("maximum_order_capacity") maxOrder: String,
        @Field("online") available: String?,
        @Field("delivery_time") deliverTime: String,
        @Field("phone_number") phone: String,
        @Field("minimun_order") minmumOrder: String,
        @Field("delivery_fee") deliveryFee: String,
        @Field("covered_area_diameter") area: String,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    /**
     * Reads the token from Hawk like the other calls. Removing the stored token after logout is
     * left to the caller.
     */
    @POST("auth/logout")
    fun logout(
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    /**
     * Only the branch and dish ids are sent. The server flips the dish's availability, so the
     * client does not say which state the dish should end in.
     */
    @FormUrlEncoded
    @POST("restaurants/toggle_availability")
    fun toggalAvailable(
        @Field("branch_id") branch_id: String?,
        @Field("dish_id") dish_id: String?,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    @POST("restaurants/link_driver")
    fun link_driver(
        @Body body: DriverModel,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<AddDriverResult>

    @POST("restaurants/update_driver")
    fun update_driver(
        @Body body: DriverModel,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>

    @POST("restaurants/unlink_driver")
    fun unlink_driver(
        @Body body: UnlinkDriverModel,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>

    /**
     * covered_areas is a single string field. Any list of areas must be encoded into that string
     * by the caller before this call.
     */
    @FormUrlEncoded
    @POST("restaurants/update_covered_areas")
    fun updateCoveredAreas(
        @Field("branch_id") branch_id: String?,
        @Field("covered_areas") covered_areas: String,
        @Header("Authorization") token: String? = Hawk.get("Token",""),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CoveringAreasResult>

    /**
     * Both ids are nullable, and a null one is left out of the form body rather than sent empty.
     */
    @FormUrlEncoded
    @POST("restaurants/update_status_covered_area")
    fun update_cover_area_status(@Field("area_id") areaId: String?, @Field("status") status: String?,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>

    /**
     * The create, delete and update calls for a single area post to separate endpoints. The area's
     * content travels as one "data" string field.
     */
    @FormUrlEncoded
    @POST("restaurants/create_covered_area")
    fun createSingleCoveredAreas(
        @Field("branch_id") branch_id: String,
        @Field("data") covered_area: String,
        @Header("Authorization") token: String? = Hawk.get("Token",""),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CreateSingleAreaResult>

    @FormUrlEncoded
    @POST("restaurants/delete_covered_area")
    fun deleteSingleCoveredAreas(
        @Field("area_id") area_id: String?,
        @Header("Authorization") token: String? = Hawk.get("Token",""),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CoveringAreasResult>

    @FormUrlEncoded
    @POST("restaurants/update_covered_area")
    fun updateSingleCoveredAreas(
        @Field("area_id") area_id: String?,
        @Field("data") covered_area: String,
        @Header("Authorization") token: String? = Hawk.get("Token",""),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<CoveringAreasResult>

    @Multipart
    @POST("dishes/update_details")
    fun updateDish(
        @Part image: MultipartBody.Part?,
        @Part("dish_id") dish_id: RequestBody?,
        @Part("title") title: RequestBody?,
        @Part("price") price: RequestBody?,
        @Part("description") description: RequestBody?,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    /**
     * Posts to the same endpoint as updateDish but as a URL-encoded form with a delete_image flag.
     * Title, price and description are required so they are sent along with the removal.
     */
    @FormUrlEncoded
    @POST("dishes/update_details")
    fun deleteDishImage(
        @Field("dish_id") dish_id: String,
        @Field("title") title: String,
        @Field("price") price: String,
        @Field("description") description: String,
        @Field("delete_image") delete_image:String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    @POST("reservations/approve")
    fun accept_reservation(
        @Body body: AcceptReversationModal,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>


    @POST("orders/accept_order")
    fun accept_order(
        @Body body: AcceptRejectModel,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>

    @GET
    fun drivers(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<DeliveryManResult>

    @POST("orders/assign_driver")
    fun assign_driver(
        @Body body: AssignDriverModel,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>

    /**
     * payment_method is the only nullable field, so it can be left out while notes must always be
     * sent, even as an empty string.
     */
    @FormUrlEncoded
    @POST("orders/mark_order_delivered")
    fun changeStatus(
        @Field("order_id") order_id: String,
        @Field("status") status: String,
        @Field("payment_method") payment_method: String?,
        @Field("notes") notes: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    @POST("tokens/set_token")
    fun setToken(
        @Body model: SendNotificationModel,
        @Header("Authorization") token: String = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<MainReplay>

    /**
     * The order and its new state go in the caller's URL. The request adds no fields of its own.
     */
    @POST
    fun mark_order_dishes_ready(
        @Url url: String,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<ChangeOrderStatusResult>

    /**
     * The path has a "v2/" prefix, so the request goes to a different API version under the same
     * base URL as the other calls.
     */
    @POST("v2/orders/CreateRest")
    fun request_joaan_driver(
        @Body body: RequestJoaanDriver,
        @Header("Authorization") token: String? = Hawk.get("Token"),
        @Header("locale") locale: String? = Hawk.get("Lang", "ar")
    ): Observable<UnlikeDriverResult>

    /**
     * Used without signing in, so no Authorization header is sent. When "Lang" is unset the locale
     * falls back to "en", not the "ar" used by every other method.
     */
    @FormUrlEncoded
    @POST("contact/guest")
    fun connectUs(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("phone_number") phone_number: String,
        @Field("subject") subject: String,
        @Field("message") message: String,
        @Header("locale") locale: String? = Hawk.get("Lang", "en")
    ): Observable<MainReplay>

    /**
     * The companion is named Factory, so callers can write either ApiService.create() or
     * ApiService.Factory.create().
     */
    companion object Factory {

        // Every call builds a new Retrofit instance and proxy. Callers that hold onto one service
        // reuse the same client setup.
        fun create(): ApiService {
            // httpClient, logger and url are resolved against BaseApi inside this apply block.
            BaseApi.apply {
                // Lenient parsing lets Gson accept some malformed JSON, such as unquoted names,
                // instead of failing the Observable.
                val gson: Gson = GsonBuilder().setLenient().create()

                // Interceptors added to the builder apply to every client built from it
                // afterwards, including the one built just below.
                httpClient.addInterceptor(logger)
                // Reads and connection attempts each time out after 10 seconds, and redirects are
                // followed. RxJava2CallAdapterFactory.create() makes synchronous Observables, so a
                // request runs on whatever thread subscribes unless the caller sets a scheduler.
                val retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(
                        httpClient.followRedirects(true)
                            .readTimeout(10L, TimeUnit.SECONDS)
                            .connectTimeout(10L, TimeUnit.SECONDS).build()
                    )
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()

                // Looks up the converter for error bodies once up front
                retrofit.responseBodyConverter<Error>(
                    Error::class.java, arrayOf<Annotation>(object : Annotation {})
                )

                // apply is inline, so this return exits create() itself with the generated proxy
                // rather than returning from the lambda.
                return retrofit.create(ApiService::class.java)
            }
        }
    }
}
