/*
 * Stands in for a card reader: setup, card presence and TLV writes always succeed, and getTlv
 * returns the same fixed card data on every call. startSearchCard passes the EMV listener to
 * startSearchCardSequence inside a background coroutine. That coroutine's job is kept in mockJob
 * so that cancelSearchCard can stop it. The manager builds a new instance on every
 * getCardInterface call, so a search can only be cancelled through the instance that started it.
 */
package com.zendania.posfactory.mocksdk

import android.content.Context
import android.widget.Button
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.ICardInterface
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IEmvUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.TlvTags
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.poscontractor.sdkbinding.tms.entities.KernelConfigs
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MockCardInterface: ICardInterface {

    /**
     * Holds the latest search job and is null until the first search. Each startSearchCard
     * replaces it, so cancelSearchCard can no longer reach an earlier job.
     */
    var mockJob: Job? = null

    /**
     * Returns true without reading any argument, so callers always proceed as if setup worked.
     */
    override fun initTransaction(
        context: Context,
        transData: TransData,
        kernelConfig: KernelConfigs,
        cardSchemes: java.util.ArrayList<CardScheme>
    ): Boolean = true

    override fun startSearchCard(
        isMag: Boolean,
        isIcc: Boolean,
        isRf: Boolean,
        allowFallback: Boolean,
        timeOut: Int,
        onFindEmvCardListener: IEmvUiBinding,
        onFindMagCardListener: IMagStripeUiBinding
    ) {
        // Runs in a new scope on the IO dispatcher that is tied to no lifecycle, so it lasts until
        // it finishes or cancelSearchCard cancels it. The search flags, the timeout and the
        // mag-stripe listener are not used.
        mockJob = CoroutineScope(Dispatchers.IO).launch {
            startSearchCardSequence(onFindEmvCardListener)
        }

    }

    override fun importAidSelectResult(aid: Int, isSuccess: Boolean) {

    }

    override fun importOnlineResults(response: OnlineResultData?, isSuccess: Boolean) {

    }

    override fun cancelSearchCard() {
        // The ?. makes this do nothing when no search has started on this instance.
        mockJob?.cancel()
    }

    override fun requestUserPin(
        pinTryCount: Int,
        transData: TransData,
        allowBypass: Boolean,
        pinPadBinding: IBaseCardUiBinding
    ) {
        TODO("Not yet implemented")
    }

    override fun abortPinEntry() {

    }

    /**
     * Reports a card as present whether or not a search has run.
     */
    override fun isCardInserted(): Boolean = true

    /**
     * Compares the tag with each listed TlvTags entry's tag in order and returns that entry's
     * fixed string, so the first equal branch wins. Any tag not listed yields null.
     */
    override fun getTlv(tag: Int): String? = when (tag) {
        TlvTags.PAN.tag -> "4581390053370544"
        TlvTags.AID.tag -> "A0000000031010"
        TlvTags.TRACK1_DISCRETIONARY_DATA.tag -> ""
        TlvTags.TRACK2_EQUIVALENT_DATA.tag -> "4581390053370544D26052211806400550000F"
        TlvTags.CARDHOLDER_NAME.tag -> "JANE DOE"
        TlvTags.EXPIRATION_DATE.tag -> "260531"
        TlvTags.TERMINAL_VERIFICATION_RESULTS.tag -> "0080048000"
        TlvTags.TRANSACTION_STATUS_INFORMATION.tag -> "E800"
        TlvTags.CVM_RESULTS.tag -> "420300"
        TlvTags.APPLICATION_CRYPTOGRAM.tag -> "F115A56500510657"
        TlvTags.APPLICATION_LABEL.tag -> "VISA DEBIT"
        TlvTags.CARD_ENTRY_MODE.tag -> "05"
        TlvTags.APPLICATION_INTERCHANGE_PROFILE.tag -> "3800"
        TlvTags.DEDICATED_FILE_NAME.tag -> "A0000000031010"
        TlvTags.TRANSACTION_DATE.tag -> "250610"
        TlvTags.TRANSACTION_TYPE.tag -> "00"
        TlvTags.AMOUNT_AUTHORISED.tag -> "000000002565"
        TlvTags.AMOUNT_OTHER.tag -> "000000000000"
        TlvTags.APPLICATION_VERSION_NUMBER.tag -> "0096"
        TlvTags.ISSUER_APPLICATION_DATA.tag -> "06011203A0E807"
        TlvTags.TERMINAL_COUNTRY_CODE.tag -> "0840"
        TlvTags.INTERFACE_DEVICE_SERIAL_NUMBER.tag -> "12345678"
        TlvTags.CRYPTOGRAM_INFORMATION_DATA.tag -> "80"
        TlvTags.TERMINAL_CAPABILITIES.tag -> "E0F8C8"
        TlvTags.TERMINAL_TYPE.tag -> "22"
        TlvTags.APPLICATION_TRANSACTION_COUNTER.tag -> "045D"
        TlvTags.UNPREDICTABLE_NUMBER.tag -> "D8A3DB4D"
        TlvTags.CARD_SEQUENCE_NUMBER.tag -> "00000001"

        else -> {
            null
        }
    }

    override fun getTlvList(tagList: IntArray?): String? {
        TODO("Not yet implemented")
    }

    /**
     * Accepts and discards the value, so a later getTlv for the same tag still returns the fixed
     * string.
     */
    override fun setTlv(tag: Int, valueData: ByteArray): Boolean = true

    /**
     * Discards the data in the same way and reports success.
     */
    override fun setTlvList(tlvData: ByteArray): Boolean = true

    override fun importPinPadLayout(buttonList: ArrayList<Button>?) {
    }

}
