package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

import android.content.Context
import android.widget.Button
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme

/**
 * A card transaction: initTransaction, then startSearchCard; the bindings report the card and ask
 * for the app's answers, which come back through the import calls.
 */
interface ICardInterface {
    fun initTransaction(
        context: Context,
        transData: TransData,
        kernelConfig: KernelConfigs,
        cardSchemes: ArrayList<CardScheme>
    ): Boolean

    /**
     * @param timeOut seconds to wait for a card
     */
    fun startSearchCard(
        isMag: Boolean,
        isIcc: Boolean,
        isRf: Boolean,
        allowFallback: Boolean,
        timeOut: Int,
        onFindEmvCardListener: IEmvUiBinding,
        onFindMagCardListener: IMagStripeUiBinding
    )

    fun importAidSelectResult(aid: Int, isSuccess: Boolean)
    fun importOnlineResults(response: OnlineResultData?, isSuccess: Boolean)
    fun cancelSearchCard()
    fun requestUserPin(pinTryCount: Int, transData: TransData, allowBypass: Boolean, pinPadBinding: IBaseCardUiBinding)
    fun abortPinEntry()
    fun isCardInserted(): Boolean

    /**
     * The kernel's value of the tag as upper-case hex, or null when it holds none.
     */
    fun getTlv(tag: Int): String?
    fun getTlvList(tagList: IntArray?): String?
    fun setTlv(tag: Int, valueData: ByteArray): Boolean
    fun setTlvList(tlvData: ByteArray): Boolean
    fun importPinPadLayout(buttonList: ArrayList<Button>?)
}
