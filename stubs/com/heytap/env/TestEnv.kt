// Stand-in for com.heytap.env.TestEnv (the maker's test-environment settings), which can't be had:
// the public key that config files of the test environment are signed for (an EC P-256 key, hex of
// its X.509 encoding). Its private half lives only with the tests that sign configs
// (src/test/java/com/heytap/nearx/tangramconfig/SignedConfigs.kt).
package com.heytap.env

object TestEnv {
    fun cloudConfigSignatureKey(): String =
        "3059301306072a8648ce3d020106082a8648ce3d03010703420004d392ec426384f27c06e6e5f163852211" +
            "f78716d6098f39c732d936ed7066a781be66a6d7f45eac89fe730073eef3e3e98490b6c9511be102ec58f61fa20ae995"
}
