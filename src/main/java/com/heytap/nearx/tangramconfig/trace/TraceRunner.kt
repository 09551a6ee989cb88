package com.heytap.nearx.tangramconfig.trace

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.task.ConfigFileManager

/**
 * Held by the controller for its configs' traces; the traces themselves live in ConfigReporter.
 */
class TraceRunner(ctrl: CloudConfigCtrl, dirConfig: ConfigFileManager)
