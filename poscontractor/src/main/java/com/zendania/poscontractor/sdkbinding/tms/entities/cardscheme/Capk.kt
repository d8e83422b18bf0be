package com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme

/**
 * A certification authority public key: RID, index, modulus and exponent, as hex.
 */
data class Capk(val rid: String, val index: String, val modulus: String, val exponent: String)
