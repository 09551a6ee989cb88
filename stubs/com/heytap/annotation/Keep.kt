// Stand-in for com.heytap.annotation.Keep, the maker's annotation library's marker that keeps a
// class and its members from being shrunk or renamed.
package com.heytap.annotation

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class Keep
