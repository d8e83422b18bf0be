package com.zendania.posfactory

import android.app.Application
import android.widget.Button
import com.topwise.manager.TopUsdkManage
import com.topwise.manager.card.entity.CardData
import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.posfactory.IEmvUiBindingImpl.EmvUiEvent
import com.zendania.posfactory.IMagStripeUiBindingImpl.MagUiEvent
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Aid
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Capk
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.zendania.posfactory.posfactory.PosSdkFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Picks a terminal through the factory and binds it; true when the bind reached onSuccess. */
fun bind(sdkName: PosSdkFactory.SdkName): Pair<IPosSdkManager, Boolean> {
    val manager = PosSdkFactory.getPosSdk(sdkName)!!.sdkManager
    var bound: Boolean? = null
    manager.bindToSdk(RuntimeEnvironment.getApplication(), object : IPosSdkManager.SdkBindStatus {
        override fun onSuccess() { bound = true }
        override fun onFail() { bound = false }
    })
    return manager to bound!!
}

fun boundTopwise(): IPosSdkManager = bind(PosSdkFactory.SdkName.Topwise).also { assertTrue(it.second) }.first

/** Collects a binding's events from the moment it is made; the bindings emit each on its own coroutine. */
class Events<T>(flow: Flow<T>) {
    private val queue = LinkedBlockingQueue<T>()
    private val unmatched = mutableListOf<T>()
    val seen = mutableListOf<T>()

    init {
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { queue.put(it) } }
    }

    /** Waits for the first event that matches and no earlier await took: close events may come in either order. */
    fun await(match: (T) -> Boolean): T {
        unmatched.firstOrNull(match)?.let { unmatched.remove(it); return it }
        while (true) {
            val event = queue.poll(10, TimeUnit.SECONDS) ?: fail("no event matched; seen $seen") as Nothing
            seen += event
            if (match(event)) return event
            unmatched += event
        }
    }

    /** All seen so far, with what arrives within the time given. */
    fun drain(millis: Long = 300): List<T> {
        Thread.sleep(millis)
        val more = mutableListOf<T>()
        queue.drainTo(more)
        seen += more
        unmatched += more
        return seen
    }
}

/** A bound Topwise terminal with a card transaction begun and both bindings' events collected. */
class Terminal {
    val context: Application = RuntimeEnvironment.getApplication()
    val manager = boundTopwise()
    val usdk: TopUsdkManage = TopUsdkManage.getInstance()
    val pinpad = usdk.getPinpad(0)
    val cards = manager.getCardInterface()
    val transData = TransData()
    val emv = IEmvUiBindingImpl()
    val emvEvents = Events(emv.events)
    val mag = IMagStripeUiBindingImpl()
    val magEvents = Events(mag.events)

    init {
        cards.initTransaction(context, transData, KernelConfigs(), SCHEMES)
    }

    fun search(card: CardData?, allowFallback: Boolean = false) {
        cards.startSearchCard(true, true, true, allowFallback, 30, emv, mag)
        card?.let { usdk.cardReader.present(it) }
    }

    fun layout() = ArrayList(List(13) { Button(context) })

    /**
     * Answers the PIN request: the layout, then once more while the PIN is being entered, as a
     * screen laid out again does, and the pad's entry.
     */
    fun <T> answerPin(events: Events<T>, entry: String) {
        events.await { it is MagUiEvent.RequestUserPin || it is EmvUiEvent.RequestUserPin }
        cards.importPinPadLayout(layout())
        Thread.sleep(300)
        cards.importPinPadLayout(layout())
        pinpad.enter(entry)
    }

    companion object {
        val SCHEMES = arrayListOf(CardScheme(listOf(Aid("A000000003", "0096")), listOf(Capk("A000000003", "92", "C9D1", "03"))))
        const val PAN = "4761739001010010"

        /** The ISO format 0 block of PIN 1234 with [PAN], in the clear. */
        const val PIN_BLOCK_1234 = "041223C6FFEFEFFE"

        val CHIP_TAGS = mapOf(
            0x57 to "${PAN}D25122011143804400000F", 0x5F24 to "251231", 0x5F34 to "01",
            0x5F20 to "4A414E4520444F45", 0x50 to "5649534120435245444954", 0x8F to "92", 0x82 to "3800"
        )

        fun chipCard(contactless: Boolean = false, vararg aids: String = arrayOf("A0000000031010")) =
            CardData.chip(contactless, CHIP_TAGS, *aids)

        fun swipedCard(serviceCode: String) =
            CardData.swiped("B$PAN^DOE/JANE^2512${serviceCode}0000", "$PAN=2512${serviceCode}1143804400000", null)
    }
}
