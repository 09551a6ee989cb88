package com.heytap.nearx.okhttp.extension.util

import com.heytap.common.iinterface.UrlParser

/**
 * The centre's URL parser service, over the client's HttpUrl.
 */
class HttpUrlParse : UrlParser
