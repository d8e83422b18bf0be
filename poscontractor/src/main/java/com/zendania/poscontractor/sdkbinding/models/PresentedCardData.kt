/*
 * Card details from a swipe; fallback starts out false.
 */
package com.zendania.poscontractor.sdkbinding.models

data class PresentedCardData(
    val pan: String?,
    val expiryDate: String?,
    val serviceCode: String?,
    var fallback: Boolean = false
)
