package com.zendania.poscontractor.sdkbinding.models

/**
 * The host's answer to an online request; respCode "00" approves.
 */
data class OnlineResultData(val respCode: String)
