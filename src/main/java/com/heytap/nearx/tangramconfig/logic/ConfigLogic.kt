package com.heytap.nearx.tangramconfig.logic

/**
 * A product's own update logic (the ConfigLogic service), handed to the update task.
 */
interface ConfigLogic
