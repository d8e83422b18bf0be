/*
 * Extension functions that build the Topwise SDK's EMV parameter, key and online-response objects
 * from the contract's models, turning hex text into bytes with BytesUtil. They also turn a Topwise
 * card read into PresentedCardData.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl.data

import com.zendania.poscontractor.sdkbinding.models.OnlineResultData
import com.zendania.poscontractor.sdkbinding.models.PresentedCardData
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Aid
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Capk
import com.topwise.cloudpos.aidl.emv.level2.Combination
import com.topwise.cloudpos.aidl.emv.level2.EmvCapk
import com.topwise.cloudpos.struct.BytesUtil
import com.topwise.manager.card.entity.CardData
import com.topwise.manager.emv.entity.EmvAidParam
import com.topwise.manager.emv.entity.EmvOnlineResp
import com.topwise.manager.emv.enums.EOnlineResult

/**
 * Maps the contract's models to the Topwise SDK's, and back.
 */
fun Aid.toCombination(): Combination = Combination(BytesUtil.hexString2Bytes(aid))

fun Aid.toEmvAidParam(): EmvAidParam =
    EmvAidParam(BytesUtil.hexString2Bytes(aid), BytesUtil.hexString2Bytes(appVersion))

/**
 * The index is read as base-16 text into one byte: "92" gives 146, stored as the byte 0x92.
 */
fun Capk.toEmvCapk(): EmvCapk = EmvCapk(
    BytesUtil.hexString2Bytes(rid),
    index.toInt(16).toByte(),
    BytesUtil.hexString2Bytes(modulus),
    BytesUtil.hexString2Bytes(exponent)
)

/**
 * The response code goes to the kernel as tag 8A holds it, as text; "00" approves.
 */
fun OnlineResultData.toEmvOnlineResp(): EmvOnlineResp = EmvOnlineResp().apply {
    // For "00" this is the two bytes 0x30 0x30.
    authRespCode = respCode.toByteArray(Charsets.US_ASCII)
    // Only the exact text "00" approves; "05", "0" and "000" all deny.
    seteOnlineResult(if (respCode == "00") EOnlineResult.ONLINE_APPROVE else EOnlineResult.ONLINE_DENIAL)
}

/**
 * fallback keeps its default of false.
 */
fun CardData.toPresentedCardData(): PresentedCardData = PresentedCardData(pan, expiryDate, serviceCode)
