package com.heytap.common.provider

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.iinterface.IdentityService

/**
 * The app's identity as the centre was built with it: the HeyTap id and whether every host uses the
 * GSLB key, with the centre's preferences.
 */
class IdentityProvider(
    val context: Context,
    val logger: Logger,
    val heyTapId: String,
    val allUseGlsbKey: Boolean,
    val sp: SharedPreferences
) : IdentityService
