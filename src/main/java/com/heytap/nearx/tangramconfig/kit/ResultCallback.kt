/*
 * A one-method callback that receives a result, possibly null.
 */
package com.heytap.nearx.tangramconfig.kit

interface ResultCallback<T> {
    fun onResult(result: T?)
}
