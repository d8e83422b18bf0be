package com.zendania.poscontractor.sdkbinding.tms.utils

import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Aid
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.Capk
import com.zendania.poscontractor.sdkbinding.tms.entities.cardscheme.CardScheme

/**
 * The scheme AID that the card's AID begins with, the longest when several do; null when none does.
 */
fun getAidParamsByAid(schemes: List<CardScheme>, aid: String): Aid? =
    schemes.flatMap { it.aids }
        .filter { aid.startsWith(it.aid, ignoreCase = true) }
        .maxByOrNull { it.aid.length }

/**
 * The CAPK with this RID and index (hex text, case ignored); null when no scheme has it.
 */
fun getCapkByRid(schemes: List<CardScheme>, rid: String, index: String): Capk? =
    schemes.flatMap { it.capks }
        .firstOrNull { it.rid.equals(rid, ignoreCase = true) && it.index.equals(index, ignoreCase = true) }
