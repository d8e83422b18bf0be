package com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme

/**
 * A card scheme from the TMS: the AIDs the terminal accepts and the issuers' public keys.
 */
data class CardScheme(val aids: List<Aid>, val capks: List<Capk>)
