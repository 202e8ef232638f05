/*
 * Fills small image cells from a review's image list, loading each one from the item's image value
 * and opening it with showImage when tapped. A null list gives zero items, and any Throwable
 * thrown while binding is caught and dropped, so that cell keeps what it showed before.
 */
package com.norsaria.jo3aan_restaurants.main.reviews.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.norsaria.jo3aan_restaurants.R
import com.norsaria.jo3aan_restaurants.utils.loadImage
import com.norsaria.jo3aan_restaurants.utils.showImage
import com.norsaria.jo3an.main.restaurants.restaurant.about.reviews.model.Reviews

class ImageReviewsAdapter(private val data: List<Reviews.Data.Review.Image>?, val activity: Activity) : RecyclerView.Adapter<ImageReviewsAdapter.ImageReviewsViewHolder>() {
    override fun onBindViewHolder(holder: ImageReviewsViewHolder, position: Int) {
        try {

            val item = data?.get(position)
            loadImage(holder.image, item?.image)
            // The listener captures this position's item, so a reused cell opens the image it was
            // last bound to.
            holder.image.setOnClickListener {
                showImage(activity, it, item?.image)
            }
        } catch (e: Throwable) {
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageReviewsViewHolder {
        return ImageReviewsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_reviews, parent, false))
    }

    override fun getItemCount(): Int {
        return data?.size ?: 0
    }


    class ImageReviewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.iv_iir_image)

    }
}
