package com.heytap.nearx.okhttp.extension.quicconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.okhttp.extension.ProductCache
import com.heytap.nearx.okhttp.extension.RuleLogic
import com.heytap.nearx.tangramconfig.CloudConfigCtrl

/**
 * The hosts QUIC is switched on or off for, from the "QuicConfig" cloud config.
 */
class QuicConfigLogic : RuleLogic<QuicConfigEntity>({ it.getServiceById(IQuicConfigUpdate::class.java).quicOb }) {
    fun setCloudConfigCtrl(ctrl: CloudConfigCtrl, context: Context?, logger: Logger) = subscribe(ctrl, logger)
}

object QuicConfigLogicCache : ProductCache<QuicConfigLogic>(::QuicConfigLogic)
