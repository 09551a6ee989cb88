package com.heytap.common.iinterface

import com.heytap.nearx.taphttp.core.HeyCenter

/**
 * The app's callback for unexpected exceptions inside the library.
 */
interface UnexpectedCallback {
    fun onException(msg: String, throwable: Throwable)
}

object UnexpectedCallbacks {
    /**
     * Registers [callback] as the centre's UnexpectedCallback component.
     */
    fun setUnexpectedCallback(center: HeyCenter, callback: UnexpectedCallback) {
        center.regComponent(UnexpectedCallback::class.java, callback)
    }
}
