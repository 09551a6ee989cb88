// Stand-in for com.heytap.baselib.utils.SecurityUtils (the maker's security utilities library), which
// can't be had: ECDSA verification over java.security, the public key given as hex of its X.509 encoding.
package com.heytap.baselib.utils

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object SecurityUtils {

    object ECDSA {
        /** True when [sign] is a SHA256withECDSA signature of [data] under [publicKey]; false on any error. */
        fun verify(data: ByteArray, sign: ByteArray, publicKey: String): Boolean = try {
            val der = publicKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(sign)
            }
        } catch (e: Exception) {
            false
        }
    }
}
