// Stand-in for the cloud config server of the maker, which can't be had: a small HTTP server on
// 127.0.0.1 (any free port) over the JDK's com.sun.net.httpserver that serves the config files of a
// folder. Its protocol is this project's own, plain JSON over HTTP:
//  - GET /v1/checkUpdate?productId=..&productVersion=..&configs=id:version,... answers
//    {"productVersion": n, "items": [{"config_code", "type", "version", "config_version", "content"}]}
//    with each config asked for whose newest file here is newer than the version asked. "content"
//    (base64) is set for inline files only.
//  - GET /v1/config?configCode=..&version=.. answers the signed config file of that version (404 if none).
// The folder holds signed config files "<any name>.cfg" (id, version and type read from their header)
// and inline files "<id>@<version>.<type>" whose bytes are sent as the item's content.
package com.heytap.configserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

class ConfigServer(private val root: File) : Closeable {

    /** The product version the server answers checks with. */
    @Volatile
    var productVersion: Int = 0

    /** Every request received, as "path?query", oldest first. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private class Config(val id: String, val version: Int, val type: Int, val file: File, val inline: Boolean)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1/checkUpdate") { answer(it) { query -> checkUpdate(query) } }
        createContext("/v1/config") { answer(it) { query -> configFile(query) } }
    }

    /** The base URL to give the client as its area host. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ConfigServer = apply { server.start() }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange, handler: (Map<String, String>) -> Pair<Int, ByteArray>) {
        exchange.use {
            requests.add(it.requestURI.path + "?" + (it.requestURI.rawQuery ?: ""))
            val query = (it.requestURI.rawQuery ?: "").split("&").filter { p -> p.contains("=") }.associate { p ->
                URLDecoder.decode(p.substringBefore("="), "UTF-8") to URLDecoder.decode(p.substringAfter("="), "UTF-8")
            }
            val (code, body) = try {
                handler(query)
            } catch (e: Exception) {
                400 to (e.message ?: e.toString()).toByteArray()
            }
            it.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            it.responseBody.write(body)
        }
    }

    private fun checkUpdate(query: Map<String, String>): Pair<Int, ByteArray> {
        val asked = query["configs"].orEmpty().split(",").filter { it.contains(":") }
            .associate { it.substringBeforeLast(":") to it.substringAfterLast(":").toInt() }
        val items = JSONArray()
        newest().filter { it.id in asked && it.version > asked.getValue(it.id) }.forEach {
            items.put(JSONObject().apply {
                put("config_code", it.id)
                put("type", it.type)
                put("version", it.version)
                put("config_version", it.version)
                if (it.inline) put("content", Base64.getEncoder().encodeToString(it.file.readBytes()))
            })
        }
        val json = JSONObject().put("productVersion", productVersion).put("items", items)
        return 200 to json.toString().toByteArray()
    }

    private fun configFile(query: Map<String, String>): Pair<Int, ByteArray> {
        val config = configs().firstOrNull {
            !it.inline && it.id == query["configCode"] && it.version.toString() == query["version"]
        } ?: return 404 to ByteArray(0)
        return 200 to config.file.readBytes()
    }

    /** The newest version of each config in the folder. */
    private fun newest(): List<Config> =
        configs().groupBy { it.id }.values.map { versions -> versions.maxBy { it.version } }

    private fun configs(): List<Config> = root.listFiles().orEmpty().filter { it.isFile }.mapNotNull { file ->
        val inline = Regex("^(.+)@(\\d+)\\.([123])$").matchEntire(file.name)
        when {
            inline != null -> Config(inline.groupValues[1], inline.groupValues[2].toInt(),
                inline.groupValues[3].toInt(), file, true)
            file.name.endsWith(".cfg") -> readHeader(file)
            else -> null
        }
    }

    /** Header of a signed config file: magic, format, header size, name length, name, version, type. */
    private fun readHeader(file: File): Config = DataInputStream(file.inputStream()).use {
        it.readShort()
        it.readShort()
        it.readInt()
        val name = ByteArray(it.readShort().toInt()).also { bytes -> it.readFully(bytes) }
        val version = it.readInt()
        Config(String(name, Charsets.UTF_8), version, it.readByte().toInt(), file, false)
    }
}
