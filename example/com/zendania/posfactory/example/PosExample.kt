/*
 * Runs one sale end to end through the Topwise SDK manager, then starts a card search on the one
 * named MOCK. Keys go in first. The card flow is then driven by handing the reader a chip card and
 * answering the events IEmvUiBindingImpl emits, while a CountDownLatch holds the test thread until
 * TransactionComplete arrives. The filled TransData feeds the receipt, and the approved flag feeds
 * the customer display, whose last frame is saved as a PNG.
 */
package com.zendania.posfactory.example

import android.graphics.Bitmap
import android.widget.Button
import com.topwise.cloudpos.service.DeviceServiceManager
import com.topwise.manager.TopUsdkManage
import com.topwise.manager.card.entity.CardData
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.TransactionResult
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.PrinterConstant.PrinterTextAlign
import com.zendania.poscontractor.sdkbinding.models.PrinterEnhancedTextItem
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Aid
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Capk
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.zendania.posfactory.IEmvUiBindingImpl
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.posfactory.IMagStripeUiBindingImpl
import com.zendania.posfactory.posfactory.PosSdkFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * What a POS app does, on the Topwise terminal's stand-in (stubs/) and then the MOCK terminal:
 * bind, inject keys, take one chip payment, print the receipt, show the result to the customer.
 */
@RunWith(RobolectricTestRunner::class)
class PosExample {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val pos = bind(PosSdkFactory.SdkName.Topwise)

        // Keys: the master key in the clear, the PIN key under it, each with its check value.
        val tmk = ByteArray(16) { 0x11 }
        val tpk = ByteArray(16) { 0x22 }
        // The TMK goes in before the TPK, since the TPK arrives encrypted under this key.
        println("TMK injected: ${pos.getPinPadManager().injectTMK(tmk, checkValue(tmk))}")
        // The key bytes are encrypted under the TMK, but the check value is taken from the clear
        // TPK; DevicesTest shows that a check value taken from the encrypted bytes is refused.
        println("TPK injected: ${pos.getPinPadManager().injectTPK(des(tmk, tpk), checkValue(tpk))}")

        // One chip payment of EUR 25.65.
        val transData = TransData()
        val cards = pos.getCardInterface()
        // A000000003 begins the card's AID A0000000031010 and is the RID of the CAPK with index
        // 92, the same index the card carries in tag 8F.
        val schemes = arrayListOf(CardScheme(listOf(Aid("A000000003", "0096")), listOf(Capk("A000000003", "92", "C9D1", "03"))))
        cards.initTransaction(context, transData, KernelConfigs(), schemes)
        // Amount authorised as six BCD bytes: 00 00 00 00 25 65 reads as 000000002565, that is
        // 2565 minor units or EUR 25.65.
        cards.setTlv(0x9F02, byteArrayOf(0, 0, 0, 0, 0x25, 0x65))
        val emv = IEmvUiBindingImpl()
        var result: TransactionResult? = null
        // Because result is written before countDown, that write is visible to the test thread
        // once await returns.
        val done = CountDownLatch(1)
        // Started before the search so that the collector is already subscribed; the event flow
        // keeps no replay, so events emitted before this would be lost.
        collect(emv) { event ->
            when (event) {
                is EmvUiEvent.RequestUserPin -> {
                    cards.importPinPadLayout(ArrayList(List(13) { Button(context) }))
                    TopUsdkManage.getInstance().getPinpad(0).enter("1234") // the customer's key presses
                }
                // toEmvOnlineResp turns "00" into ONLINE_APPROVE, with the ASCII bytes 30 30 as
                // the response code.
                EmvUiEvent.RequestOnline -> cards.importOnlineResults(OnlineResultData("00"), true) // the host's answer
                is EmvUiEvent.TransactionComplete -> { result = event.result; done.countDown() }
                else -> {}
            }
        }
        cards.startSearchCard(true, true, true, false, 30, emv, IMagStripeUiBindingImpl())
        val card = CardData.chip(
            false,
            mapOf(0x57 to "4761739001010010D25122011143804400000F", 0x5F24 to "251231", 0x5F34 to "01",
                0x5F20 to "4A414E4520444F45", 0x50 to "5649534120435245444954", 0x8F to "92"),
            "A0000000031010"
        )
        // This reaches the callback that startSearchCard registered with the same reader, which
        // starts the EMV flow for the card.
        TopUsdkManage.getInstance().cardReader.present(card) // the customer inserts the card
        // On a 30 second timeout, await returns false and result stays null, so approved below is
        // false and the receipt reads DECLINED.
        done.await(30, TimeUnit.SECONDS)
        println("Result: $result, PAN ${transData.pan}, PIN block ${transData.pinblock}, field 55 ${transData.sendIccData}")

        // The receipt.
        val approved = result == TransactionResult.ONLINE_APPROVE
        // Any result other than ONLINE_APPROVE, or no result at all, prints DECLINED; a null PAN
        // makes the card line end in null.
        pos.getPrinterManager().printEnhancedText(listOf(
            PrinterEnhancedTextItem("ZENDANIA STORE", align = PrinterTextAlign.CENTER, isBold = true),
            PrinterEnhancedTextItem("PURCHASE  EUR 25.65"),
            PrinterEnhancedTextItem("CARD **** ${transData.pan?.takeLast(4)}"),
            PrinterEnhancedTextItem(if (approved) "APPROVED" else "DECLINED", align = PrinterTextAlign.RIGHT)
        ))
        println("Printed: ${TopUsdkManage.getInstance().printer.printed.joinToString { (it as? com.topwise.cloudpos.aidl.printer.PrintItemObj)?.text ?: "$it" }}")

        // The customer display, written to a PNG.
        val display = pos.getCustomerDisplayManager()
        display.init(context)
        println("Customer display shows the result: ${display.showResult(approved)}")
        val png = File("target/customer-display.png")
        // shownBitmap is the frame the small screen last drew; the target directory must already
        // exist or the stream cannot be opened.
        png.outputStream().use { DeviceServiceManager.getInstance().smallScreenManager.shownBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Customer display written to ${png.absolutePath}")
        display.release(context)

        // The MOCK terminal plays its fixed card flow.
        val mock = bind(PosSdkFactory.SdkName.MOCK)
        val mockEmv = IEmvUiBindingImpl()
        val mockDone = CountDownLatch(1)
        collect(mockEmv) { if (it is EmvUiEvent.TransactionComplete) mockDone.countDown() }
        mock.getCardInterface().startSearchCard(false, true, true, false, 30, mockEmv, IMagStripeUiBindingImpl())
        mockDone.await(30, TimeUnit.SECONDS)
    }

    /**
     * Returns as soon as bindToSdk returns, because the callbacks only print the outcome; a null
     * from getPosSdk ends the test with a NullPointerException.
     */
    private fun bind(name: PosSdkFactory.SdkName): IPosSdkManager {
        val pos = PosSdkFactory.getPosSdk(name)!!.sdkManager
        pos.bindToSdk(context, object : IPosSdkManager.SdkBindStatus {
            override fun onSuccess() = println("$name bound: ${pos.isSdkBind()}")
            override fun onFail() = println("$name bind failed")
        })
        return pos
    }

    /** Prints each event of the binding, then hands it to [handle]. */
    private fun collect(binding: IEmvUiBindingImpl, handle: (EmvUiEvent) -> Unit) {
        // UNDISPATCHED runs the coroutine on this thread until collect first suspends, so the
        // subscription exists before collect() returns; the scope is never cancelled.
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) {
            binding.events.collect { println("Event: $it"); handle(it) }
        }
    }

    /**
     * A 16-byte key K1K2 becomes K1K2K1, the 24 bytes DESede takes; with ECB and no padding the
     * data must be whole 8-byte blocks, as the 16-byte TPK is.
     */
    private fun des(key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/ECB/NoPadding")
            .apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key + key.copyOf(8), "DESede")) }
            .doFinal(data)

    /**
     * The first four bytes of one 8-byte block of zeros encrypted under the key.
     */
    private fun checkValue(key: ByteArray) = des(key, ByteArray(8)).copyOf(4)
}
