package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

/**
 * What a card flow asks of, and tells, the app's UI, whatever the card's interface.
 */
interface IBaseCardUiBinding {
    fun onRequestUserPin(isHardwarePinPad: Boolean, tryCount: Int, isOnlinePin: Boolean)
    fun onPinInput(length: Int)
    fun onPinResult(result: PinResult, pinBlock: String?)
    fun onRequestOnline()

    enum class PinResult {
        SUCCESS,
        FAIL,
        BYPASS,
        CANCEL,
        TIME_OUT
    }

    /**
     * The ordinal is the EMV kernel's result code.
     */
    enum class TransactionResult {
        ONLINE_APPROVE,
        ONLINE_DECLINE,
        ONLINE_FAILED,
        TERMINATED
    }
}
