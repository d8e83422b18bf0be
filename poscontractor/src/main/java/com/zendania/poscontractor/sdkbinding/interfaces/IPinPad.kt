package com.zendania.poscontractor.sdkbinding.interfaces

/**
 * Key injection: the terminal master key, then the PIN key under it. A null check value skips the
 * check.
 */
interface IPinPad {
    fun injectTMK(tmk: ByteArray, chkval: ByteArray?): Boolean
    fun injectTPK(tpk: ByteArray, chkval: ByteArray?): Boolean
}
