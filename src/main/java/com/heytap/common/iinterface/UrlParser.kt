package com.heytap.common.iinterface

/**
 * Service key of the URL parser (HttpUrlParse).
 */
interface UrlParser
