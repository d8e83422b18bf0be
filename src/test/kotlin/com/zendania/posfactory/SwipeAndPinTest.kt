/*
 * Tests magstripe swipes, PIN entry, search cancelling, kernel TLV access and the UI bindings on a
 * Topwise `Terminal`. Each swiped card is built from a three-character service code. The code
 * fixes the swipe result and whether a PIN is asked for. `enterPin` answers that request and
 * collects events up to the online request. A few tests call `requestUserPin` directly and watch
 * the EMV binding instead of the magstripe one.
 */
package com.zendania.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.PinResult
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding.SwipeResult
import com.zendania.poscontractor.sdkbinding.models.EntryMode
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.posfactory.IMagStripeUiBindingImpl.MagUiEvent
import com.zendania.posfactory.Terminal.Companion.PAN
import com.zendania.posfactory.Terminal.Companion.PIN_BLOCK_1234
import com.zendania.posfactory.Terminal.Companion.chipCard
import com.zendania.posfactory.Terminal.Companion.swipedCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwipeAndPinTest {
    private val terminal = Terminal()
    /**
     * Most tests watch magstripe events; the EMV tests use `terminal.emvEvents`.
     */
    private val events = terminal.magEvents

    private fun swipe(serviceCode: String, allowFallback: Boolean = false): MagUiEvent.CardSwiped {
        // Each call starts a new search on the same terminal and presents a card whose tracks
        // carry `serviceCode` right after the expiry "2512".
        terminal.search(swipedCard(serviceCode), allowFallback)
        return events.await { it is MagUiEvent.CardSwiped } as MagUiEvent.CardSwiped
    }

    /** Answers the PIN request with a layout and the pad's entry; returns the events up to going online. */
    private fun <T> enterPin(events: Events<T>, entry: String): List<T> {
        terminal.answerPin(events, entry)
        events.await { it == MagUiEvent.RequestOnline || it == EmvUiEvent.RequestOnline }
        // Returns every event seen, not only those since the PIN request.
        return events.drain()
    }

    @Test
    fun serviceCodeRules() {
        // A leading 2 marks a chip card, so without fallback the swipe is refused as `IC_CARD`.
        assertEquals(SwipeResult.IC_CARD, swipe("201").result)
        assertEquals(SwipeResult.INVALID_TRANS, swipe("103").result)
        // A non-digit in the service code fails the swipe.
        assertEquals(SwipeResult.SWIPE_FAILED, swipe("1A1").result)
        assertEquals(SwipeResult.SUCCESS, swipe("101").result)
        // A "101" card goes online with no PIN request in between.
        events.await { it == MagUiEvent.RequestOnline }
        // With fallback allowed a chip card's swipe goes on.
        val fallback = swipe("201", allowFallback = true)
        assertEquals(SwipeResult.SUCCESS, fallback.result)
        // The card data records that the swipe was a fallback.
        assertTrue(fallback.cardDate.fallback)
    }

    @Test
    fun pinRequiredSwipeGoesOnlineWithPinBlock() {
        // Service code "120" asks for a PIN.
        assertEquals(SwipeResult.SUCCESS, swipe("120").result)
        val seen = enterPin(events, "1234")
        assertEquals(listOf(1, 2, 3, 4), seen.filterIsInstance<MagUiEvent.PinInput>().map { it.length }.sorted())
        assertTrue(seen.contains(MagUiEvent.PinResult(PinResult.SUCCESS, PIN_BLOCK_1234)))
        with(terminal.transData) {
            assertEquals(EntryMode.MAG, enterMode)
            assertEquals(PAN, pan)
            // The track is "B", then the PAN, then "^DOE/JANE^", then "2512", then "120", then
            // "0000". The tail therefore reads "25121200000".
            assertEquals("B$PAN^DOE/JANE^25121200000", track1)
            // "2512" is followed by "120" and then "1143804400000", giving "25121201143804400000"
            // after the "=".
            assertEquals("$PAN=25121201143804400000", track2)
            assertEquals("2512", expDate)
            assertEquals(PIN_BLOCK_1234, pinblock)
        }
    }

    @Test
    fun optionalPinBypassedGoesOnline() {
        // Service code "126" makes the PIN optional: an empty entry is a bypass with a null block,
        // and the flow still goes online.
        swipe("126")
        assertTrue(enterPin(events, "").contains(MagUiEvent.PinResult(PinResult.BYPASS, null)))
    }

    @Test
    fun requestUserPinTakesPinBlock() {
        // No card is read here, so the PAN is set by hand. An ISO format 0 PIN block combines the
        // PIN with the PAN.
        terminal.transData.pan = PAN
        terminal.cards.requestUserPin(3, terminal.transData, false, terminal.emv)
        val seen = enterPin(terminal.emvEvents, "1234")
        assertEquals(listOf(1, 2, 3, 4), seen.filterIsInstance<EmvUiEvent.PinInput>().map { it.length }.sorted())
        assertTrue(seen.contains(EmvUiEvent.PinResult(PinResult.SUCCESS, PIN_BLOCK_1234)))
        assertEquals(PIN_BLOCK_1234, terminal.transData.pinblock)
        assertTrue(terminal.transData.hasPin)
        // A full entry gives no timeout result.
        assertFalse(seen.contains(EmvUiEvent.PinResult(PinResult.TIME_OUT)))
    }

    @Test
    fun bypassWhereNotAllowedCancels() {
        // Where a PIN is required, an empty entry gives `CANCEL` rather than `BYPASS`, and the
        // flow does not go online.
        swipe("120")
        terminal.answerPin(events, "")
        events.await { it == MagUiEvent.PinResult(PinResult.CANCEL, null) }
        assertFalse(events.drain().any { it == MagUiEvent.PinResult(PinResult.BYPASS, null) || it == MagUiEvent.RequestOnline })

        // The same rule holds through `requestUserPin` with the EMV binding.
        terminal.cards.requestUserPin(3, terminal.transData, false, terminal.emv)
        terminal.answerPin(terminal.emvEvents, "")
        terminal.emvEvents.await { it == EmvUiEvent.PinResult(PinResult.CANCEL) }
        assertFalse(terminal.emvEvents.drain().any { it == EmvUiEvent.PinResult(PinResult.BYPASS) || it == EmvUiEvent.RequestOnline })
    }

    @Test
    fun cancelledSearchReportsNoCard() {
        // A null card starts a search without presenting anything.
        terminal.search(null)
        terminal.cards.cancelSearchCard()
        terminal.usdk.cardReader.present(chipCard())
        // A card presented after the cancel raises no event within 500 ms.
        assertEquals(emptyList<EmvUiEvent>(), terminal.emvEvents.drain(500))
        // The reader still reports the card as inserted.
        assertTrue(terminal.cards.isCardInserted())
    }

    @Test
    fun kernelTagsReadAndWritten() {
        val cards = terminal.cards
        // Tag 9F02 is set to 6 bytes and read back as 12 hex digits.
        assertTrue(cards.setTlv(0x9F02, byteArrayOf(0, 0, 0, 0, 0x25, 0x65)))
        assertEquals("000000002565", cards.getTlv(0x9F02))
        // The bytes are concatenated TLVs: tag 5F2A, length 2, value 0978, then tag 9C, length 1,
        // value 00.
        assertTrue(cards.setTlvList(byteArrayOf(0x5F, 0x2A, 2, 0x09, 0x78, 0x9C.toByte(), 1, 0)))
        // Each tag found is returned as tag, length and value, for example
        // "9F02"+"06"+"000000002565". Tag 9F03 was never set and is left out.
        assertEquals("9F0206000000002565" + "5F2A020978", cards.getTlvList(intArrayOf(0x9F02, 0x5F2A, 0x9F03)))
        // A tag never set reads as null.
        assertNull(cards.getTlv(0x9F03))
    }

    @Test
    fun bindingsDeliverEveryCallbackAsEvent() {
        val card = com.zendania.poscontractor.sdkbinding.models.PresentedCardData(PAN, "2512", "101")
        with(terminal.mag) {
            onCardSwipe(SwipeResult.SUCCESS, card)
            onRequestUserPin(false, 3, true)
            onPinInput(2)
            onPinResult(PinResult.FAIL, null)
            onRequestOnline()
        }
        // The events are compared as sets because each is emitted on its own coroutine and the
        // order may vary.
        assertEquals(
            setOf(MagUiEvent.CardSwiped(SwipeResult.SUCCESS, card), MagUiEvent.RequestUserPin(false, 3, true),
                MagUiEvent.PinInput(2), MagUiEvent.PinResult(PinResult.FAIL, null), MagUiEvent.RequestOnline),
            events.drain().toSet()
        )
        with(terminal.emv) {
            onCardDetected(true)
            onRequestAidSelect(arrayOf("A0"))
            onShowFinalAidSelect("VISA")
            onRequestUserPin(true, 2, false)
            onPinInput(1)
            onPinResult(PinResult.BYPASS, null)
            onRequestOnline()
            onTransactionComplete(com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult.ONLINE_DECLINE, "05")
        }
        // The eight EMV callbacks give eight distinct events.
        assertEquals(8, terminal.emvEvents.drain().toSet().size)
    }
}
