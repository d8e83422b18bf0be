/*
 * Checks that the factory returns the manager type for each `SdkName`. It also checks that
 * `bindToSdk` reports success or failure as the stubbed Topwise service allows. The `bind` helper
 * runs the bind and returns the manager together with the callback's outcome.
 */
package com.zendania.posfactory

import com.topwise.manager.TopUsdkManage
import com.zendania.posfactory.mocksdk.MockSdkManagerImpl
import com.zendania.posfactory.posfactory.PosSdkFactory
import com.zendania.posfactory.topwise.sdkbindingimpl.IPosSdkMangerImpl
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PosSdkFactoryTest {
    @Test
    fun topwiseBindsThroughTheTerminalService() {
        val (manager, bound) = bind(PosSdkFactory.SdkName.Topwise)
        assertTrue(manager is IPosSdkMangerImpl)
        assertTrue(bound)
        // `isSdkBind()` must agree with the callback's result.
        assertTrue(manager.isSdkBind())
    }

    @Test
    fun topwiseRefusedConnectionFails() {
        // `refuseConnection` is a static flag on the stub. The `finally` block resets it so that
        // later tests in the same JVM bind normally.
        TopUsdkManage.refuseConnection = true
        try {
            val (manager, bound) = bind(PosSdkFactory.SdkName.Topwise)
            assertFalse(bound)
            assertFalse(manager.isSdkBind())
        } finally {
            TopUsdkManage.refuseConnection = false
        }
    }

    @Test
    fun mockBinds() {
        val (manager, bound) = bind(PosSdkFactory.SdkName.MOCK)
        assertTrue(manager is MockSdkManagerImpl)
        // The mock binds with no service behind it.
        assertTrue(bound && manager.isSdkBind())
    }
}
