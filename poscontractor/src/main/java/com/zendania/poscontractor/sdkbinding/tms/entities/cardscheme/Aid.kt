package com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme

/**
 * An accepted application, as hex; it also matches the card AIDs it begins.
 */
data class Aid(val aid: String, val appVersion: String)
