/*
 * Relays each magnetic stripe callback to UI code by wrapping it in a MagUiEvent and emitting it
 * on a shared flow that UI code collects. Each callback starts its own coroutine on the IO
 * dispatcher and returns at once. Those coroutines can run on different threads, so collectors may
 * receive events in a different order from the calls.
 */
package com.zendania.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.models.PresentedCardData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class IMagStripeUiBindingImpl: IMagStripeUiBinding {
    /**
     * Launched coroutines run on IO pool threads, so the callbacks never wait for collectors.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)
    /**
     * With default settings there is no replay or buffer. An event emitted while nothing collects
     * is dropped, and emit suspends until every current collector takes it.
     */
    private val _events = MutableSharedFlow<MagUiEvent>()
    /**
     * A read-only view, so only this class can emit.
     */
    val events: SharedFlow<MagUiEvent> = _events

    sealed class MagUiEvent {
        data class CardSwiped(val result: IMagStripeUiBinding.SwipeResult, val cardDate: PresentedCardData): MagUiEvent()
        data class RequestUserPin(val isPlain: Boolean, val leftTimes: Int, val isOnline: Boolean): MagUiEvent()
        data class PinInput(val length: Int): MagUiEvent()
        data class PinResult(val result: IBaseCardUiBinding.PinResult, val pinBlock: String?): MagUiEvent()
        /**
         * A singleton, since this event carries no data.
         */
        object RequestOnline : MagUiEvent()
    }

    override fun onCardSwipe(
        result: IMagStripeUiBinding.SwipeResult,
        cardDate: PresentedCardData
    ) {
        coroutineScope.launch { _events.emit(MagUiEvent.CardSwiped(result, cardDate)) }
    }

    override fun onRequestUserPin(isPlain: Boolean, leftTimes: Int, isOnline: Boolean) {
        coroutineScope.launch { _events.emit(
            MagUiEvent.RequestUserPin(isPlain, leftTimes, isOnline)
        )
        }
    }


    // Reports how many pin digits have been entered so far
    override fun onPinInput(length: Int) {
        coroutineScope.launch { _events.emit(
            MagUiEvent.PinInput(length)
        ) }
    }

    override fun onPinResult(
        result: IBaseCardUiBinding.PinResult,
        pinBlock: String?
    ) {
        coroutineScope.launch { _events.emit(
            MagUiEvent.PinResult(result, pinBlock)
        ) }
    }

    override fun onRequestOnline() {
        coroutineScope.launch { _events.emit(
            MagUiEvent.RequestOnline
        ) }
    }

    fun onTransactionComplete(result: IBaseCardUiBinding.TransactionResult){
        // No event is emitted on completion
    }

}
