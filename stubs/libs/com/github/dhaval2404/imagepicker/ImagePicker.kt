// Stand-in for the ImagePicker library: builds a system picker Intent for images of the given MIME types.
// Crop and size limits are accepted but not applied: the image comes back as the system picker gives it.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker {
    class Builder {
        private var mimeTypes = arrayOf("image/*")

        fun crop(x: Float, y: Float): Builder = this

        fun maxResultSize(width: Int, height: Int): Builder = this

        fun galleryMimeTypes(mimeTypes: Array<String>): Builder {
            this.mimeTypes = mimeTypes
            return this
        }

        fun createIntent(onResult: (Intent) -> Unit) {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(if (mimeTypes.size == 1) mimeTypes[0] else "image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            onResult(intent)
        }
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder()
    }
}
