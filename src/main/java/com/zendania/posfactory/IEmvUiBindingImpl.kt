package com.zendania.posfactory

import android.util.Log
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IEmvUiBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Forwards each EMV callback to collectors of events as an EmvUiEvent, so the callback never waits
 * on a collector.
 */
class IEmvUiBindingImpl : IEmvUiBinding {

    // 定义事件类型
    // Events that can be emitted by the EMV process
    sealed class EmvUiEvent {
        /**
         * Carries no data, so a single instance serves every emit: collectors match it as a
         * single shared instance.
         */
        object RequestOnline : EmvUiEvent()
        data class RequestAidSelect(val aids: List<String>) : EmvUiEvent()
        data class ShowFinalAidSelect(val applicationLabel: String) : EmvUiEvent()
        data class CardDetected(val isContactless: Boolean) : EmvUiEvent()
        data class RequestUserPin(
            val isPlain: Boolean,
            val leftTimes: Int,
            val isOnline: Boolean
        ) : EmvUiEvent()

        data class PinInput(val length: Int) : EmvUiEvent()
        data class PinResult(val result: IBaseCardUiBinding.PinResult, val pinBlock: String? = null) : EmvUiEvent()

        data class TransactionComplete(
            val result: IBaseCardUiBinding.TransactionResult,
            val reason: String? = null
        ) : EmvUiEvent()
    }

    // 协程作用域
    /**
     * Emitting on this IO scope lets each callback return at once instead of waiting for slow
     * collectors. The scope is never cancelled, so it lives as long as this object.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    // 事件流
    private val _events = MutableSharedFlow<EmvUiEvent>()
    /**
     * No replay and no buffer: an event emitted while nothing collects is lost, and a collector
     * that subscribes later never sees earlier events. While collectors are active, each emit
     * waits until every current collector has taken it.
     */
    val events: SharedFlow<EmvUiEvent> = _events

    /**
     * The onCardDetected method is called when a card is detected.
     */
    override fun onCardDetected(isContactless: Boolean) {
        Log.d(this.javaClass.simpleName, "onCardDetected isContactless=$isContactless")
        // Each callback emits from its own coroutine on Dispatchers.IO and returns at once, so two
        // callbacks close together may reach collectors in either order.
        coroutineScope.launch {
            _events.emit(EmvUiEvent.CardDetected(isContactless))
        }
    }

    /**
     * The onRequestUserPin method is called when the user needs to enter a PIN.
     */
    override fun onRequestUserPin(isPlain: Boolean, leftTimes: Int, isOnline: Boolean) {
        Log.d(this.javaClass.simpleName, "onRequestUserPin")
        coroutineScope.launch {
            _events.emit(EmvUiEvent.RequestUserPin(isPlain, leftTimes, isOnline))
        }
    }

    /**
     * The onPinInput method is called with the current length of the PIN input.
     */
    override fun onPinInput(length: Int) {
        Log.d(this.javaClass.simpleName, "onPinInput")
        coroutineScope.launch {
            _events.emit(EmvUiEvent.PinInput(length))
        }
    }

    /**
     * The onPinResult method is called with the result of the PIN entry.
     */
    override fun onPinResult(result: IBaseCardUiBinding.PinResult, pinBlock: String?) {
        Log.d(this.javaClass.simpleName, "onPinResult")
        coroutineScope.launch {
            _events.emit(EmvUiEvent.PinResult(result, pinBlock))
        }
    }

    /**
     * The onRequestOnline method is called when the transaction needs to go online.
     */
    override fun onRequestOnline() {
        Log.d(this.javaClass.simpleName, "onRequestOnline")
        coroutineScope.launch {
            _events.emit(EmvUiEvent.RequestOnline)
        }
    }

    /**
     * The onTransactionComplete method is called when the EMV transaction is completed.
     */
    override fun onTransactionComplete(result: IBaseCardUiBinding.TransactionResult, reason: String?) {
        Log.d(this.javaClass.simpleName, "onTransactionComplete reason=$reason")
        coroutineScope.launch {
            _events.emit(EmvUiEvent.TransactionComplete(result, reason))
        }
    }

    /**
     * The onRequestAidSelect method is called when EMV needs the user to select an application.
     */
    override fun onRequestAidSelect(aids: Array<String>) {
        Log.d(this.javaClass.simpleName, "onRequestAidSelect")
        coroutineScope.launch {
            // toList copies the array, so later writes to it by the caller do not change the
            // event.
            _events.emit(EmvUiEvent.RequestAidSelect(aids.toList()))
        }
    }

    /**
     * The onShowFinalAidSelect method is called with the label of the finally selected application.
     */
    override fun onShowFinalAidSelect(applicationLabel: String) {
        Log.d(this.javaClass.simpleName, "onShowFinalAidSelect")
        coroutineScope.launch {
            _events.emit(EmvUiEvent.ShowFinalAidSelect(applicationLabel))
        }
    }
}
