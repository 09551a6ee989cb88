package com.heytap.nearx.tangramconfig.task

import com.heytap.nearx.tangramconfig.CloudConfigCtrl
import com.heytap.nearx.tangramconfig.api.AreaHost
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.model.MatchConditions
import com.heytap.nearx.tangramconfig.net.HttpClient
import com.heytap.nearx.tangramconfig.network.CloudRequest
import okio.ByteString.Companion.decodeBase64
import org.json.JSONObject
import java.io.IOException

/**
 * The update check of a product: GET <area host>/v1/checkUpdate with the product id, its stored
 * product version, the configs asked for as "id:version,..." and the match conditions. The config
 * server answers JSON {"productVersion": n, "items": [{"config_code", "type", "version",
 * "config_version", "content" (base64, only when the config comes inline)}]} with the configs newer
 * than the versions asked.
 */
class ConfigRequest(
    private val httpClient: HttpClient,
    private val controller: CloudConfigCtrl,
    private val productId: String,
    private val conditions: MatchConditions
) {

    /** The server's product version and the configs it answered with. */
    @Throws(IOException::class)
    fun checkUpdate(productVersion: Int, versions: Map<String, Int>): Pair<Int, List<UpdateConfigItem>> {
        val params = conditions.primaryConditions() + mapOf(
            "productId" to productId,
            "productVersion" to productVersion.toString(),
            "configs" to versions.entries.joinToString(",") { "${it.key}:${it.value}" }
        )
        val response = httpClient.sendRequest(CloudRequest(url(controller, "/v1/checkUpdate"), params))
        if (!response.isSuccessful) {
            throw IOException("update check answered ${response.code} ${response.message}")
        }
        val json = try {
            JSONObject(String(response.body() ?: ByteArray(0), Charsets.UTF_8))
        } catch (e: Exception) {
            throw IOException("update check answered no JSON", e)
        }
        val items = json.optJSONArray("items")
        return json.optInt("productVersion") to List(items?.length() ?: 0) { i ->
            items!!.getJSONObject(i).run {
                UpdateConfigItem(
                    getString("config_code"), getInt("type"), getInt("version"), optInt("config_version"),
                    optString("content").decodeBase64() ?: throw IOException("bad content of ${getString("config_code")}")
                )
            }
        }
    }

    companion object {
        /** The config server's URL for path, from the AreaHost service. */
        @Throws(IOException::class)
        internal fun url(controller: CloudConfigCtrl, path: String): String {
            val host = controller.getService(AreaHost::class.java)?.host().orEmpty()
            if (host.isEmpty()) throw IOException("no config server host set")
            return host.trimEnd('/') + path
        }
    }
}
