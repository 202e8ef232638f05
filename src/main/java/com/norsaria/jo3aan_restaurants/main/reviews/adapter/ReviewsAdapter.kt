/*
 * Draws each review row from a list it only reads, which ReviewsActivity keeps appending to, so
 * getItemCount follows that list's current size. Each bind fills the reviewer, comment, time and
 * the three rating texts. It then gives the row's inner RecyclerView a fresh horizontal layout and
 * an ImageReviewsAdapter over that review's images. Any Throwable during binding is caught and
 * dropped.
 */
package com.norsaria.jo3aan_restaurants.main.reviews.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3an.main.restaurants.restaurant.about.reviews.model.Reviews

class ReviewsAdapter(private val data: List<Reviews.Data.Review>, val activity: Activity) : RecyclerView.Adapter<ReviewsAdapter.ReviewsViewHolder>() {
    override fun onBindViewHolder(holder: ReviewsViewHolder, position: Int) {
        try {

            val item = data.get(position)

            holder.name.text = item?.review_by_hidden
            holder.comment.text = item?.comment

            // Visibility is set in both branches because rows are reused, and a null or empty
            // comment hides the text view.
            if (null == item?.comment || (item?.comment ?: "").isEmpty()) {
                holder.comment.visibility = View.GONE
            } else {
                holder.comment.visibility = View.VISIBLE
            }
            holder.time.text = item?.created_at
            // A null rating prints as the text "null", since toString works on a null receiver.
            holder.speed.text = item?.speed_rating.toString()
            holder.taste.text = item?.food_rating.toString()
            holder.service.text = item?.service_rating.toString()
            // A new layout manager and adapter are made on every bind, so the inner list always
            // matches the review shown now and not the one the row held before.
            holder.image.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            holder.image.itemAnimator = DefaultItemAnimator()
            holder.image.adapter = ImageReviewsAdapter(item?.images, activity)
        } catch (e: Throwable) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewsViewHolder {
        return ReviewsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reviews, parent, false))
    }

    override fun getItemCount(): Int {
        return data.size
    }


    class ReviewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_ir_title)
        val time: TextView = view.findViewById(R.id.tv_ir_time)
        val speed: TextView = view.findViewById(R.id.tv_ir_speed)
        val taste: TextView = view.findViewById(R.id.tv_ir_taste)
        val comment: TextView = view.findViewById(R.id.tv_ir_comment)
        val service: TextView = view.findViewById(R.id.tv_ir_service)
        val image: RecyclerView = view.findViewById(R.id.rv_ir_image)

    }
}
