/*
 * Runs chip-card EMV payments on a bound Topwise `Terminal` and checks both the `EmvUiEvent`
 * stream and the `TransData` the kernel fills in. Each test first presents a card through
 * `search`. It then answers the kernel's requests in the order they come: application choice, PIN
 * through `answerPin`, and the online result through `importOnlineResults`. `await` blocks until a
 * matching event arrives. `drain` returns every event seen so far, so later checks use `contains`
 * or sorted lists rather than positions.
 */
package com.zendania.posfactory

import com.topwise.cloudpos.aidl.pinpad.AidlPinpad
import com.topwise.manager.card.entity.CardData
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.PinResult
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.EntryMode
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.posfactory.Terminal.Companion.CHIP_TAGS
import com.zendania.posfactory.Terminal.Companion.PAN
import com.zendania.posfactory.Terminal.Companion.PIN_BLOCK_1234
import com.zendania.posfactory.Terminal.Companion.chipCard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmvPaymentTest {
    /**
     * JUnit 4 makes a new instance for each test method, so every test gets a fresh bound terminal
     * whose `init` has already begun a transaction.
     */
    private val terminal = Terminal()
    /**
     * Only the EMV binding's events are watched here; the magstripe binding's events go
     * uncollected by these tests.
     */
    private val events = terminal.emvEvents

    /** Answers the PIN request with a layout and the pad's entry, then the online request with [respCode]. */
    private fun pay(respCode: String?, pinEntry: String = "1234"): EmvUiEvent.TransactionComplete {
        // `answerPin` first awaits `RequestUserPin`, so `pay` must come after `search` has
        // presented a card.
        terminal.answerPin(events, pinEntry)
        // A null code skips the online step, for flows that end before the kernel asks to go
        // online, such as a PIN cancelled on the pad.
        if (respCode != null) {
            // The host result is imported only after the kernel has asked for it with
            // `RequestOnline`.
            events.await { it == EmvUiEvent.RequestOnline }
            terminal.cards.importOnlineResults(OnlineResultData(respCode), true)
        }
        // The predicate admits only `TransactionComplete`, so the cast matches what `await`
        // returned.
        return events.await { it is EmvUiEvent.TransactionComplete } as EmvUiEvent.TransactionComplete
    }

    @Test
    fun chipCardApprovedOnline() {
        terminal.search(chipCard())
        // Response code "00" is expected to end as `ONLINE_APPROVE`, while "05" in the next test
        // ends as `ONLINE_DECLINE`.
        assertEquals(EmvUiEvent.TransactionComplete(TransactionResult.ONLINE_APPROVE), pay("00"))

        // Each event is emitted from its own coroutine, so close ones may arrive in either order.
        val seen = events.drain()
        // The false flag matches the contact card that `chipCard()` builds by default.
        assertTrue(seen.contains(EmvUiEvent.CardDetected(false)))
        // One `PinInput` comes per digit, carrying the running length. For "1234" that gives 1, 2,
        // 3 and 4, sorted because the events may arrive out of order.
        assertEquals(listOf(1, 2, 3, 4), seen.filterIsInstance<EmvUiEvent.PinInput>().map { it.length }.sorted())
        assertTrue(seen.contains(EmvUiEvent.PinResult(PinResult.SUCCESS, PIN_BLOCK_1234)))
        with(terminal.transData) {
            assertEquals(EntryMode.ICC, enterMode)
            assertEquals(PAN, pan)
            // Tag 5F24 holds "251231"; the expiry keeps its first four digits, "2512".
            assertEquals("2512", expDate)
            // The serial number is tag 5F34's value, "01".
            assertEquals("01", cardSerialNo)
            // The card's AID begins with the scheme RID "A000000003" from `SCHEMES`, which is why
            // it is chosen.
            assertEquals("A0000000031010", aid)
            assertEquals("JANE DOE", cardHolderName)
            assertEquals(PIN_BLOCK_1234, pinblock)
            assertTrue(hasPin)
            assertEquals("0000000000", tvr)
            assertEquals("E800", tsi)
            assertEquals("0001", atc)
            // A TC of 8 bytes is 16 hex characters.
            assertEquals(16, tc.length)
            // The ICC data is TLV-encoded. It starts with tag 9F26 of length 08 holding the TC,
            // then tag 9F27 of length 01 holding 80.
            assertTrue(sendIccData, sendIccData.startsWith("9F2608$tc" + "9F270180"))
        }
    }

    @Test
    fun chipCardDeclinedOnline() {
        terminal.search(chipCard())
        assertEquals(EmvUiEvent.TransactionComplete(TransactionResult.ONLINE_DECLINE), pay("05"))
    }

    @Test
    fun twoApplicationsAskWhichOne() {
        // Both AIDs begin with the configured RID, so both match and the kernel must ask which one
        // to use.
        terminal.search(chipCard(false, "A0000000031010", "A0000000032010"))
        val ask = events.await { it is EmvUiEvent.RequestAidSelect }
        assertEquals(EmvUiEvent.RequestAidSelect(listOf("A0000000031010", "A0000000032010")), ask)
        terminal.cards.importAidSelectResult(1, true)

        events.await { it is EmvUiEvent.RequestUserPin }
        assertEquals("A0000000032010", terminal.transData.aid)
        // The label shown comes from tag 50 in `CHIP_TAGS`.
        assertTrue(events.drain().contains(EmvUiEvent.ShowFinalAidSelect("VISA CREDIT")))
        // Aborting at the PIN request ends the transaction as `TERMINATED` without going online.
        terminal.cards.abortPinEntry()
        events.await { it == EmvUiEvent.TransactionComplete(TransactionResult.TERMINATED) }
    }

    @Test
    fun tappedCardIsContactless() {
        // A card may have no application label.
        terminal.search(CardData.chip(true, CHIP_TAGS - 0x50, "A0000000031010"))
        // The true flag passed to `CardData.chip` marks a tapped card, which is reported as
        // contactless.
        assertEquals(EmvUiEvent.CardDetected(true), events.await { it is EmvUiEvent.CardDetected })
        events.await { it is EmvUiEvent.RequestUserPin }
        // With tag 50 removed, the final selection shows an empty label.
        assertTrue(events.drain().contains(EmvUiEvent.ShowFinalAidSelect("")))
        assertEquals(EntryMode.CTL, terminal.transData.enterMode)
        terminal.cards.abortPinEntry()
        events.await { it is EmvUiEvent.TransactionComplete }
    }

    @Test
    fun cardApplicationInNoSchemeEndsOffline() {
        // "A0000000041010" does not begin with "A000000003", the only configured RID, so no scheme
        // matches.
        terminal.search(chipCard(false, "A0000000041010"))
        events.await { it == EmvUiEvent.TransactionComplete(TransactionResult.TERMINATED) }
        // The transaction ends before any PIN request or online request.
        assertFalse(events.drain().any { it is EmvUiEvent.RequestUserPin || it == EmvUiEvent.RequestOnline })
    }

    @Test
    fun pinCancelledOnThePadEndsOffline() {
        terminal.search(chipCard())
        // Passing `AidlPinpad.CANCEL` as the pad entry cancels the PIN, and no online result is
        // imported.
        assertEquals(EmvUiEvent.TransactionComplete(TransactionResult.TERMINATED), pay(null, AidlPinpad.CANCEL))
        assertTrue(events.drain().contains(EmvUiEvent.PinResult(PinResult.CANCEL)))
        // `drain` returns everything seen since the start, so this check covers the whole
        // transaction.
        assertFalse(events.drain().contains(EmvUiEvent.RequestOnline))
        // The application was chosen before the PIN request, so the AID stays set even though the
        // PIN was cancelled.
        assertNotNull(terminal.transData.aid)
    }
}
