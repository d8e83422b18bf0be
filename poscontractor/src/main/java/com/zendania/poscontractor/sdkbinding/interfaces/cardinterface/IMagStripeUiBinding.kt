/*
 * Callback for a swiped card: how the swipe went, with the PAN, expiry and service code read.
 */
package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

import com.zendania.poscontractor.sdkbinding.models.PresentedCardData

interface IMagStripeUiBinding : IBaseCardUiBinding {
    fun onCardSwipe(result: SwipeResult, cardDate: PresentedCardData)

    enum class SwipeResult {
        SUCCESS,
        SWIPE_FAILED,
        IC_CARD,
        INVALID_TRANS
    }
}
