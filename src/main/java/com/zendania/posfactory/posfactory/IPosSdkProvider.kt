/*
 * Contract for any type that supplies an IPosSdkManager through its sdkManager property.
 */
package com.zendania.posfactory.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager

interface IPosSdkProvider {
    val sdkManager: IPosSdkManager
}
