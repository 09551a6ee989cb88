package com.heytap.nearx.okhttp.extension.hubble

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter
import com.heytap.nearx.taphttp.statitics.HttpStatConfig

/** Decides, after each write, whether the stored figures go out to statistics now. */
interface IDaoCheckStrategy {
    fun checkIfNeedPushData(context: Context?, heyCenter: HeyCenter?, statConfig: HttpStatConfig?, logger: Logger)
}
