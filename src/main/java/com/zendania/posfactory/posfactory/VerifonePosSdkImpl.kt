/*
 * Declares VerifonePosSdkImpl as an IPosSdkProvider that exposes sdkManager through a getter.
 */
package com.zendania.posfactory.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager

class VerifonePosSdkImpl : IPosSdkProvider {
    override val sdkManager: IPosSdkManager
        get() = TODO("Not yet implemented")
}
