/*
 * Callbacks that only a chip or contactless card flow makes: card found, application choice and
 * the final outcome.
 */
package com.zendania.poscontractor.sdkbinding.interfaces.cardinterface

interface IEmvUiBinding : IBaseCardUiBinding {
    fun onCardDetected(isContactless: Boolean)
    fun onRequestAidSelect(aids: Array<String>)
    fun onShowFinalAidSelect(applicationLabel: String)
    fun onTransactionComplete(result: IBaseCardUiBinding.TransactionResult, reason: String? = null)
}
