/*
 * Supplies IPosSdkMangerImpl; each read of sdkManager creates a new, unbound manager instance.
 */
package com.zendania.posfactory.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.posfactory.topwise.sdkbindingimpl.IPosSdkMangerImpl

class TopWisePosSdkImpl : IPosSdkProvider {
    override val sdkManager: IPosSdkManager
        get() = IPosSdkMangerImpl()
}
