/*
 * Keeps the TransData and card schemes given to initTransaction and hands them to whichever flow
 * startSearchCard creates once the reader finds a card. initTransaction must therefore come first,
 * or a fresh empty TransData and no schemes are used. The current EMV, swipe and PIN handlers sit
 * in volatile fields, which are set on the reader's or the calling thread and read by the import,
 * abort and layout calls; those calls do nothing while the matching field is null. TLV reads and
 * writes bypass the handlers and go straight to the SDK's EMV helper.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl.card

import android.content.Context
import android.widget.Button
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IEmvUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.models.EntryMode
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import com.zendania.posfactory.topwise.emv.EmvTags
import com.zendania.posfactory.topwise.emv.EmvTransProcessImpl
import com.topwise.cloudpos.struct.BytesUtil
import com.topwise.manager.TopUsdkManage
import com.topwise.manager.card.entity.CardData
import kotlin.concurrent.thread

/**
 * Joins the card calls to the Topwise terminal's card reader, EMV kernel and PIN pad: a chip or
 * contactless card runs through EmvTransProcessImpl, a swiped one through MagCardHandler, a PIN
 * asked for through PinPadHandler. Each of these blocks its thread, so none runs on the caller's; the
 * app's answers are handed on to whichever is running.
 */
class CardInterfaceImpl : ICardInterface {
    private val TAG = "CardInterfaceImpl"
    /**
     * Fetched from TopUsdkManage on every access rather than held.
     */
    private val usdkManage: TopUsdkManage
        get() = TopUsdkManage.getInstance()
    /**
     * The caller's object itself is kept, so the card flow's writes show up in the app's
     * TransData.
     */
    private var transData = TransData()
    private var cardSchemes = ArrayList<CardScheme>()

    /**
     * Volatile because the reader's thread writes it and app threads read it.
     */
    @Volatile
    private var emvProcess: EmvTransProcessImpl? = null

    @Volatile
    private var magCardHandler: MagCardHandler? = null

    @Volatile
    private var pinPadHandler: PinPadHandler? = null

    override fun initTransaction(
        context: Context,
        transData: TransData,
        kernelConfig: KernelConfigs,
        cardSchemes: ArrayList<CardScheme>
    ): Boolean {
        this.transData = transData
        this.cardSchemes = cardSchemes
        return true
    }

    override fun startSearchCard(
        isMag: Boolean,
        isIcc: Boolean,
        isRf: Boolean,
        allowFallback: Boolean,
        timeOut: Int,
        onFindEmvCardListener: IEmvUiBinding,
        onFindMagCardListener: IMagStripeUiBinding
    ) {
        transData.isFallback = allowFallback
        // Cleared before the new search, so answers meant for an earlier card are dropped until
        // the next card is found.
        emvProcess = null
        magCardHandler = null
        // The reader reports a card on its own thread, where the card's flow then runs.
        usdkManage.cardReader.searchCard(isMag, isIcc, isRf, timeOut) { card ->
            if (card.cardType == CardData.ECardType.MAG) {
                transData.enterMode = EntryMode.MAG
                MagCardHandler(transData, onFindMagCardListener)
                    .also { magCardHandler = it }
                    .handleMagCard(card)
            } else {
                // Only RF counts as contactless; any other card that is not magnetic is treated as
                // a contact chip.
                val isContactless = card.cardType == CardData.ECardType.RF
                transData.enterMode = if (isContactless) EntryMode.CTL else EntryMode.ICC
                // The app hears of the card before the kernel starts on it.
                onFindEmvCardListener.onCardDetected(isContactless)
                val emv = usdkManage.emvHelper
                emv.emvProcess(
                    EmvTransProcessImpl(onFindEmvCardListener, transData, emv, cardSchemes)
                        .also { emvProcess = it }
                )
            }
        }
    }

    override fun importAidSelectResult(aid: Int, isSuccess: Boolean) {
        emvProcess?.onAidSelected(aid, isSuccess)
    }

    override fun importOnlineResults(response: OnlineResultData?, isSuccess: Boolean) {
        emvProcess?.onOnlineResults(response, isSuccess)
    }

    override fun cancelSearchCard() {
        usdkManage.cardReader.stopSearch()
        emvProcess?.onUserCancel()
    }

    override fun requestUserPin(
        pinTryCount: Int,
        transData: TransData,
        allowBypass: Boolean,
        pinPadBinding: IBaseCardUiBinding
    ) {
        // Stored before its thread starts, so a layout imported right after this call reaches it;
        // it replaces any earlier handler.
        val handler = PinPadHandler().also { pinPadHandler = it }
        // Returns at once; the PIN outcome comes back through pinPadBinding.
        thread(name = TAG) { handler.requestPinBlock(pinTryCount, transData, allowBypass, pinPadBinding) }
    }

    override fun abortPinEntry() {
        emvProcess?.abortPinEntry()
    }

    override fun isCardInserted(): Boolean = usdkManage.cardReader.isCardIn

    override fun getTlv(tag: Int): String? =
        usdkManage.emvHelper.getTlv(tag)?.let { BytesUtil.bytes2HexString(it) }

    /**
     * Absent tags are left out. For example, tag 9F02 holding 00 00 00 00 25 65 comes back as 9F
     * 02 06 followed by those six bytes, in hex, and a null list gives null.
     */
    override fun getTlvList(tagList: IntArray?): String? =
        tagList?.let { BytesUtil.bytes2HexString(EmvTags.getTlvList(usdkManage.emvHelper, it)) }

    override fun setTlv(tag: Int, valueData: ByteArray): Boolean = usdkManage.emvHelper.setTlv(tag, valueData)

    override fun setTlvList(tlvData: ByteArray): Boolean = usdkManage.emvHelper.setTlvList(tlvData)

    override fun importPinPadLayout(buttonList: ArrayList<Button>?) {
        emvProcess?.setPinPadLayout(buttonList)
        // The swipe handler only gets a non-null list, while the EMV and PIN handlers also receive
        // null.
        buttonList?.let { magCardHandler?.setPinPadLayout(it) }
        pinPadHandler?.setPinPadLayout(buttonList)
    }
}
