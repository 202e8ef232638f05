/*
 * Glide helpers that load an image into an ImageView, each building its own RequestOptions with
 * high priority; a placeholderAndError of -1 means no placeholder or error drawable. The
 * placeholder and error calls do not reassign their result, because Glide's RequestOptions setters
 * change the object in place.
 */
package com.norsaria.jo3aan_restaurants.utils

import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.ViewTarget

fun ImageView.loadImage(url: String?, placeholderAndError: Int = -1) {
    // A null or empty url returns at once, so the view keeps whatever it already shows.
    if (url?.isNotEmpty() == true) {
        var options = RequestOptions().centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }
        // This diskCacheStrategy call comes after apply(options), so RESOURCE replaces the
        // AUTOMATIC set above, and only the transformed image is cached on disk.
        Glide.with(context).load(url).apply(options).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .into(this)
    }
}

/**
 * Without this JVM name, the function would compile to the same JVM signature as the extension
 * above, loadImage(ImageView, String, int), and the two would clash.
 */
@JvmName("loadImageOf")
fun loadImage(imageView: ImageView, url: String?, placeholderAndError: Int = -1) =
    imageView.loadImage(url, placeholderAndError)

/**
 * Like loadImage, but it keeps the AUTOMATIC disk cache from the options.
 */
fun ImageView.loadLocalImage(url: String?, placeholderAndError: Int = -1) {
    if (url?.isNotEmpty() == true) {
        var options = RequestOptions().centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }
        Glide.with(context).load(url).apply(options).into(this)
    }
}

fun ImageView.loadImageDialog(url: String?, placeholderAndError: Int = -1) {
    if (url?.isNotEmpty() == true) {
        // centerInside scales the whole image to fit inside the view, with no cropping, and ALL
        // caches both the source and the transformed image.
        var options = RequestOptions().centerInside()
                .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH)
        if (placeholderAndError != -1) {
            options.placeholder(placeholderAndError)
            options.error(placeholderAndError)
        }
        Glide.with(context).load(url).apply(options).into(this)
    }
}

/**
 * There is no null or empty check here, and the returned target lets the caller clear or reuse the
 * request.
 */
fun ImageView.loadResourceImage(resId: Int, placeholderAndError: Int = -1): ViewTarget<ImageView, Drawable> {
    var options = RequestOptions().centerCrop()
            .diskCacheStrategy(DiskCacheStrategy.DATA).priority(Priority.HIGH)
    if (placeholderAndError != -1) {
        options.placeholder(placeholderAndError)
        options.error(placeholderAndError)
    }
    return Glide.with(context).load(resId).apply(options).into(this)
}
