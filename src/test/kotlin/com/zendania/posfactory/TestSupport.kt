package com.zendania.posfactory

import com.zendania.poscontractor.sdkbinding.interfaces.IPosSdkManager
import com.zendania.posfactory.posfactory.PosSdkFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Picks a terminal through the factory and binds it; true when the bind reached onSuccess. */
fun bind(sdkName: PosSdkFactory.SdkName): Pair<IPosSdkManager, Boolean> {
    val manager = PosSdkFactory.getPosSdk(sdkName)!!.sdkManager
    var bound: Boolean? = null
    manager.bindToSdk(RuntimeEnvironment.getApplication(), object : IPosSdkManager.SdkBindStatus {
        override fun onSuccess() { bound = true }
        override fun onFail() { bound = false }
    })
    return manager to bound!!
}

fun boundTopwise(): IPosSdkManager = bind(PosSdkFactory.SdkName.Topwise).also { assertTrue(it.second) }.first

/** Collects a binding's events from the moment it is made; the bindings emit each on its own coroutine. */
class Events<T>(flow: Flow<T>) {
    private val queue = LinkedBlockingQueue<T>()
    val seen = mutableListOf<T>()

    init {
        CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.UNDISPATCHED) { flow.collect { queue.put(it) } }
    }

    /** Waits for the first event that matches, keeping those before it in [seen]. */
    fun await(match: (T) -> Boolean): T {
        while (true) {
            val event = queue.poll(10, TimeUnit.SECONDS) ?: fail("no event matched; seen $seen") as Nothing
            seen += event
            if (match(event)) return event
        }
    }

    /** Everything that arrives within the time given. */
    fun drain(millis: Long = 300): List<T> {
        Thread.sleep(millis)
        queue.drainTo(seen)
        return seen
    }
}
