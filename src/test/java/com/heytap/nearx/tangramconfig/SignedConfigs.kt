package com.heytap.nearx.tangramconfig

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import okio.Buffer
import okio.GzipSink
import okio.buffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Builds config files as ConfigStreamParser reads them, signed with the private half of the test
 * environment's key (com.heytap.env.TestEnv), for tests and examples.
 */
object SignedConfigs {

    private val privateKey = KeyFactory.getInstance("EC").generatePrivate(
        PKCS8EncodedKeySpec(
            ("308187020100301306072a8648ce3d020106082a8648ce3d030107046d306b02010104206021dacd80fa49ef" +
                "e723264b055aabe47fadba0438d7dd9da1d8bddefa1e6917a14403420004d392ec426384f27c06e6e5f16385" +
                "2211f78716d6098f39c732d936ed7066a781be66a6d7f45eac89fe730073eef3e3e98490b6c9511be102ec58" +
                "f61fa20ae995").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        )
    )

    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(privateKey)
        update(data)
        sign()
    }

    /**
     * Header (magic, format, header size, name length, name, version, type, signature), then the
     * payload. Type 1 takes [gzippedDatabase], 2 a gzipped file ([gzip]), 3 a [zip] archive.
     */
    fun file(name: String, version: Int, type: Int, payload: ByteArray, signature: ByteArray = sign(payload)): ByteArray {
        val nameBytes = name.toByteArray(Charsets.UTF_8)
        return Buffer()
            .writeShort(0x5443)
            .writeShort(1)
            .writeInt(2 + nameBytes.size + 4 + 1 + signature.size)
            .writeShort(nameBytes.size)
            .write(nameBytes)
            .writeInt(version)
            .writeByte(type)
            .write(signature)
            .write(payload)
            .readByteArray()
    }

    fun gzip(bytes: ByteArray): ByteArray {
        val out = Buffer()
        GzipSink(out).buffer().use { it.write(bytes) }
        return out.readByteArray()
    }

    fun zip(entries: Map<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** A gzipped SQLite database whose table "config" holds [rows] (column name to value). Needs Robolectric. */
    fun gzippedDatabase(rows: List<Map<String, String>>): ByteArray {
        val file = File.createTempFile("config", ".db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            val columns = rows.flatMap { it.keys }.distinct()
            db.execSQL("CREATE TABLE config (${columns.joinToString { "$it TEXT" }})")
            rows.forEach { row ->
                db.insert("config", null, ContentValues().apply { row.forEach { (k, v) -> put(k, v) } })
            }
        }
        return gzip(file.readBytes()).also { file.delete() }
    }
}
