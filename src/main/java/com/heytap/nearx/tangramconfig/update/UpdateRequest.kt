/*
 * Sends the download request for one config and returns the response body as an in-memory stream.
 * create only forwards its arguments to the private constructor. execute merges the conditions
 * with the fixed identifiers, logs, sends through the given HttpClient to the controller's
 * "/v1/config" URL, and then either wraps the body or reports and throws.
 */
package com.heytap.nearx.tangramconfig.update

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.g.ConfigReporter
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.network.CloudRequest
import com.heytap.nearx.tangramconfig.task.ConfigRequest
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * The download of one signed config file: GET <area host>/v1/config with the app and product ids,
 * the config's code, type and version, and the match conditions. A failed download is reported to
 * the reporter with the server's status code.
 */
class UpdateRequest private constructor(
    private val appId: Int,
    private val productId: String,
    private val configCode: String,
    private val type: Int,
    private val version: Int,
    private val primaryConditions: Map<String, String>,
    private val customConditions: Map<String, String>,
    private val controller: CloudConfigCtrl,
    private val reporter: ConfigReporter,
    private val log: (Any) -> Unit
) {

    @Throws(IOException::class)
    fun execute(httpClient: HttpClient): InputStream {
        // Later maps win on a key clash: a primary condition replaces a custom one with the same
        // key, and the five fixed keys replace both. For example, a custom "version" to "9" gives
        // way to the config's own version.
        val params = customConditions + primaryConditions + mapOf(
            "appId" to appId.toString(),
            "productId" to productId,
            "configCode" to configCode,
            "type" to type.toString(),
            "version" to version.toString()
        )
        log("download config $configCode@$version (type $type)")
        val response = httpClient.sendRequest(CloudRequest(ConfigRequest.url(controller, "/v1/config"), params))
        val body = response.body()
        // A success status that comes with no body is also a failure, reported with that status
        // code.
        if (!response.isSuccessful || body == null) {
            val error = IOException("download of $configCode@$version answered ${response.code} ${response.message}")
            // State 0 is reported here, before the throw, with the code and message the server
            // returned.
            reporter.reportState(0, configCode, response.code, error)
            throw error
        }
        // The body is already a byte array, so the returned stream reads from memory.
        return ByteArrayInputStream(body)
    }

    companion object {
        fun create(
            appId: Int,
            productId: String,
            configCode: String,
            type: Int,
            version: Int,
            primaryConditions: Map<String, String>,
            customConditions: Map<String, String>,
            controller: CloudConfigCtrl,
            reporter: ConfigReporter,
            log: (Any) -> Unit
        ): UpdateRequest = UpdateRequest(appId, productId, configCode, type, version, primaryConditions,
            customConditions, controller, reporter, log)
    }
}
