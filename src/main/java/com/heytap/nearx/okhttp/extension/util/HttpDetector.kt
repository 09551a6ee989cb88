/*
 * Builds the network detector for a product.
 */
package com.heytap.nearx.okhttp.extension.util

import android.content.Context
import com.heytap.nearx.http.detector.NetworkDetectorManager
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

object HttpDetector {
    /**
     * Holds the application context, or the given one when that is null.
     */
    fun create(context: Context, productId: String, ctrl: CloudConfigCtrl): NetworkDetectorManager =
        NetworkDetectorManager(context.applicationContext ?: context)
}
