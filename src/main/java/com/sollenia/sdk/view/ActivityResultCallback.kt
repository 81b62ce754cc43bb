/*
 * A callback with the same signature as Activity.onActivityResult. data may be null when the
 * result carries no intent.
 */
package com.sollenia.sdk.view

import android.content.Intent

interface ActivityResultCallback {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
