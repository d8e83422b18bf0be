/*
 * Supplies a MockSdkManagerImpl, building a new one each time sdkManager is read.
 */
package com.zendania.posfactory.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.posfactory.mocksdk.MockSdkManagerImpl

class MockSdkImpl : IPosSdkProvider {
    override val sdkManager: IPosSdkManager
        get() = MockSdkManagerImpl()
}
