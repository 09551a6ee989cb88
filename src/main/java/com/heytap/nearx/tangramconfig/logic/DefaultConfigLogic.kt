package com.heytap.nearx.tangramconfig.logic

/**
 * The update logic used when no ConfigLogic service is registered: none of its own.
 */
class DefaultConfigLogic : ConfigLogic
