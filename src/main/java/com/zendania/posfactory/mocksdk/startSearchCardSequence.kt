/*
 * Plays a fixed, timed card-payment script on the given EMV listener: a PIN request, four PIN
 * inputs, a successful PIN result, an online request, then an approved transaction.
 */
package com.zendania.posfactory.mocksdk

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IEmvUiBinding

import kotlinx.coroutines.delay

suspend fun startSearchCardSequence(onFindEmvCardListener: IEmvUiBinding) {
    // delay suspends rather than blocks, so cancelling the calling coroutine stops the script
    // before the next callback.
    delay(2000)
    onFindEmvCardListener.onRequestUserPin(false, 3, true)
    delay(2000)
    onFindEmvCardListener.onPinInput(1)
    delay(1000)
    onFindEmvCardListener.onPinInput(2)
    delay(500)
    onFindEmvCardListener.onPinInput(3)
    delay(500)
    onFindEmvCardListener.onPinInput(4)
    delay(500)
    onFindEmvCardListener.onPinResult(IBaseCardUiBinding.PinResult.SUCCESS, "")
    delay(500)
    onFindEmvCardListener.onRequestOnline()
    delay(500)
    onFindEmvCardListener.onTransactionComplete(IBaseCardUiBinding.TransactionResult.ONLINE_APPROVE)
}
