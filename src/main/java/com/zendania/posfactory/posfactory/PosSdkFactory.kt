/*
 * Maps an SdkName to a newly created IPosSdkProvider on each getPosSdk call. getSupportedSdkList
 * returns Topwise and Verifone only, so MOCK is reachable only by naming it directly.
 */
package com.zendania.posfactory.posfactory

object PosSdkFactory {

    enum class SdkName {
        Topwise,
        Verifone,
        MOCK
    }

    fun getPosSdk(sdkName: SdkName) : IPosSdkProvider? = when(sdkName) {
        SdkName.Topwise -> TopWisePosSdkImpl()
        SdkName.Verifone -> TODO()
        SdkName.MOCK -> MockSdkImpl()
    }

    fun getSupportedSdkList() : List<SdkName> = listOf(SdkName.Topwise, SdkName.Verifone)

}
