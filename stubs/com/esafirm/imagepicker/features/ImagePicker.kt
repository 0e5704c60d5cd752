// Stand-in for ImagePicker (com.esafirm.imagepicker), which no registry here serves: asks the
// system for one image for a result of the fragment, with only the members this project calls.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

class Image(val path: String)

class ImagePicker private constructor(private val fragment: Fragment) {

    fun single() = this

    fun start() {
        fragment.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_CODE)
    }

    companion object {
        const val REQUEST_CODE = 553

        fun create(fragment: Fragment) = ImagePicker(fragment)

        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null

        /** The picked image; its path is the file's own for a file:// link. */
        fun getFirstImageOrNull(data: Intent?): Image? = data?.data?.path?.let { Image(it) }
    }
}
