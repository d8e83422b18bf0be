/*
 * Checks the MOCK SDK and the hex string helpers. The mock card interface plays a fixed EMV script
 * of PIN request, PIN digits, PIN result, online request and approval once a search starts, with
 * no card presented. Cancelling the search stops the script. The mock printer accepts every call
 * and reports state 0.
 */
package com.zendania.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.PinResult
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.PrinterPrintItemObjItem
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.posfactory.posfactory.PosSdkFactory
import com.zendania.posfactory.utils.isValidHexString
import com.zendania.posfactory.utils.toAsciiHex
import com.zendania.posfactory.utils.toHexStringWithZeroPadding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MockTerminalTest {
    /**
     * `.first` keeps the manager and drops the bind flag.
     */
    private val mock = bind(PosSdkFactory.SdkName.MOCK).first
    private val emv = IEmvUiBindingImpl()
    private val events = Events(emv.events)

    private fun startScript() = mock.getCardInterface().also {
        // No card is presented; the script runs from the search call alone.
        it.startSearchCard(false, true, true, false, 30, emv, IMagStripeUiBindingImpl())
    }

    @Test
    fun cardScriptPlaysApprovedPayment() {
        startScript()
        assertEquals(EmvUiEvent.TransactionComplete(TransactionResult.ONLINE_APPROVE), events.await { it is EmvUiEvent.TransactionComplete })
        val seen = events.drain()
        // The mock reports PIN success with an empty PIN block.
        assertTrue(seen.containsAll(listOf(EmvUiEvent.RequestUserPin(false, 3, true), EmvUiEvent.PinResult(PinResult.SUCCESS, ""), EmvUiEvent.RequestOnline)))
        // Unlike the Topwise tests, this list is not sorted, because the script's `PinInput`
        // events are expected in order.
        assertEquals(listOf(1, 2, 3, 4), seen.filterIsInstance<EmvUiEvent.PinInput>().map { it.length })
    }

    @Test
    fun cancelStopsCardScript() {
        val cards = startScript()
        events.await { it is EmvUiEvent.RequestUserPin }
        cards.cancelSearchCard()
        // After waiting 2.5 seconds, only the PIN request awaited before the cancel has been seen,
        // so the script emitted nothing after `cancelSearchCard`.
        assertEquals(listOf(EmvUiEvent.RequestUserPin(false, 3, true)), events.drain(2500))
    }

    @Test
    fun mockPrinterTakesEverything() {
        val printer = mock.getPrinterManager()
        printer.addText(0, 1, 1, "TOTAL")
        printer.addRuiText(listOf(PrinterPrintItemObjItem("THANK YOU")))
        printer.setGrayLevel(3)
        printer.printEnhancedText(emptyList())
        // State 0 is expected even after an empty `printEnhancedText`.
        assertEquals(0, printer.getState())
    }

    @Test
    fun hexHelperRules() {
        // A blank string gives null.
        assertNull("  ".toHexStringWithZeroPadding())
        // A single hex digit is left-padded to "05".
        assertEquals("05", "5".toHexStringWithZeroPadding())
        // Input is trimmed and upper-cased, so " a0 " becomes "A0".
        assertEquals("A0", " a0 ".toHexStringWithZeroPadding())
        // "123" is made of hex digits yet is ASCII-encoded, unlike the single digit "5" above.
        assertEquals("313233", "123".toHexStringWithZeroPadding())
        assertEquals("504F53", "POS".toHexStringWithZeroPadding())
        // The result is false even though each character of "ABC" is a hex digit.
        assertFalse("ABC".isValidHexString())
        assertEquals("504F53", "POS".toAsciiHex())
    }
}
