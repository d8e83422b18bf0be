package com.zendania.posfactory.topwise.sdkbindingimpl.card

import android.os.Bundle
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.widget.Button

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding.PinResult
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad
import com.topwise.cloudpos.aidl.pinpad.GetPinListener
import com.topwise.cloudpos.aidl.pinpad.PinParam
import com.topwise.manager.AppLog
import com.topwise.manager.TopUsdkManage
import com.topwise.manager.emv.entity.EmvPinEnter
import com.topwise.manager.emv.enums.ECVMStatus
import com.topwise.toptool.impl.TopTool
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class PinPadHandler {
    val TAG: String = javaClass.getSimpleName()
    var condition: ConditionVariable = ConditionVariable()
    private var layoutCondition = ConditionVariable()
    private val DEFAULT_RANDOM = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
    private var randNum: ByteArray? = null
    private var pinPadButtonList: ArrayList<Button>? = null

    /**
     *
     * @param pinTryCount Remaining PIN entry attempts, passed on to the UI.
     */
    fun requestPinBlock(
        pinTryCount: Int,
        transData: TransData,
        allowBypass: Boolean,
        pinPadBinding: IBaseCardUiBinding
    ): EmvPinEnter {
        AppLog.d(TAG, "requestPinBlock = ")
        val pinPadMode = 1
        val mPinpad: AidlPinpad? = TopUsdkManage.getInstance().getPinpad(0)
        val emvPinEnter = EmvPinEnter()

        // Wait for the pin pad layout to be provided, but with a timeout to
        // prevent an infinite hang if the layout never arrives.
        if (pinPadButtonList == null) {
            // A fresh ConditionVariable is needed so an earlier open() cannot release this wait at
            // once; setPinPadLayout opens it.
            layoutCondition = ConditionVariable()
            pinPadBinding.onRequestUserPin(false, pinTryCount, true)
            // Block until PIN pad layout is returned (but with a timeout)
            layoutCondition.block(60_000L)
            Log.d(TAG, "requestPinBlock: pin pad layout wait completed (timeout or signal)")
        } else {
            pinPadBinding.onRequestUserPin(false, pinTryCount, true)
        }

        // Replaced so an earlier PIN result does not release this wait; a layout never opens it.
        condition = ConditionVariable()
        /* Tracks whether a PIN result callback fired before the safety timeout. */
        var pinResultReceived = false
        try {
            mPinpad!!.setPinKeyboardMode(pinPadMode)
            val pinParam = PinParam(
                0,
                0,
                if (transData.pan == null) "" else transData.pan,
                4,
                "0,4,5,6"
            )
            val param: Bundle = pinParam.getParam()
            if (pinPadButtonList != null) {
                try {
                    mPinpad.setPinKeyboardMode(pinPadMode)
                    // Shuffles a copy so DEFAULT_RANDOM keeps the ordered digits 0..9 for the
                    // fallback below.
                    randNum = DEFAULT_RANDOM.copyOf().also { it.shuffle(SecureRandom().asKotlinRandom()) }
                    param.putByteArray("pin_button_num", randNum)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    // On failure the keys keep their plain order 0..9.
                    randNum = DEFAULT_RANDOM
                }
                // Labels are posted to the main thread and may be applied after the layout is
                // read; button i shows randNum[i], so at least ten buttons are required.
                updateKeyBoard()
                // Reads buttons 0..12, so the list must hold at least 13 buttons.
                param.putByteArray("pin_keyLayout", getKeyLayout())
            }
            mPinpad.getPin(param, object : GetPinListener.Stub() {
                override fun onInputKey(len: Int, key: String?) {
                    Log.i(TAG, "onInputKey")
                    /* Notify the UI of the entered length so it can update the PIN dot
                     * indicators. */
                    pinPadBinding.onPinInput(len)
                }

                override fun onError(errorCode: Int) {
                    Log.i(TAG, "onError $errorCode")
                    pinResultReceived = true
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
                    condition.open()
                    pinPadBinding.onPinResult(PinResult.FAIL, null)
                }

                override fun onConfirmInput(pinBlock: ByteArray?) {
                    val convert = TopTool.getInstance().convert
                    pinResultReceived = true
                    if (pinBlock != null) {
                        // An empty block means the PIN was bypassed; allowBypass decides between
                        // going online and cancelling.
                        if (pinBlock.isEmpty()) {
                            transData.setHasPin(false)
                            if (allowBypass) {
                                emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_BYPASS)
                                pinPadBinding.onPinResult(PinResult.BYPASS, null)
                                pinPadBinding.onRequestOnline()
                            } else {
                                emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
                                pinPadBinding.onPinResult(PinResult.CANCEL, null)
                            }
                        } else {
                            val block = convert.bcdToStr(pinBlock)
                            Log.i(TAG, "onConfirmInput")
                            emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_OK)
                            transData.setHasPin(true)
                            transData.pinblock = block
                            pinPadBinding.onPinResult(PinResult.SUCCESS, block)
                            pinPadBinding.onRequestOnline()
                        }
                    } else {
                        emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
                    }
                    // Opened even for a null block, so the wait below is released.
                    condition.open()
                }

                override fun onCancelKeyPress() {
                    Log.i(TAG, "onCancelKeyPress")
                    pinResultReceived = true
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
                    pinPadBinding.onPinResult(PinResult.CANCEL, null)
                    condition.open()
                }

                override fun onStopGetPin() {
                    Log.i(TAG, "onStopGetPin")
                    pinResultReceived = true
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
                    pinPadBinding.onPinResult(PinResult.TIME_OUT, null)
                    condition.open()
                }

                override fun onTimeout() {
                    Log.i(TAG, "onTimeout")
                    pinResultReceived = true
                    emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
                    pinPadBinding.onPinResult(PinResult.TIME_OUT, null)
                    condition.open()
                }
            })
        } catch (e: RemoteException) {
            e.printStackTrace()
            // Report the failure and release the wait below right away.
            pinResultReceived = true
            pinPadBinding.onPinResult(PinResult.FAIL, null)
            condition.open()
        }

        // Wait for PIN entry to complete (success, cancel, timeout, or error one of these onPinResult callbacks will fire)
        // Block with a 60-second timeout instead of indefinitely, in case the
        // hardware SDK never calls back; on timeout a TIME_OUT result is emitted.
        condition.block(60_000)
        Log.d(TAG, "requestPinBlock: PIN entry completed (timeout or signal), pinResultReceived=$pinResultReceived")
        /* Only emit TIME_OUT when no real callback fired. If the callback already set
         * pinResultReceived the real result was already sent. */
        if (!pinResultReceived) {
            Log.w(TAG, "PIN entry safety timeout fired — hardware SDK did not respond in 60000ms")
            emvPinEnter.setEcvmStatus(ECVMStatus.ENTER_CANCEL)
            pinPadBinding.onPinResult(PinResult.TIME_OUT, null)
        }
        // The status was set by whichever callback fired, or by the timeout branch above.
        return emvPinEnter
    }

    /**
     * Sets the PIN pad button layout
     * and releases a pending wait for it
     */
    fun setPinPadLayout(buttonList: ArrayList<Button>?) {
        pinPadButtonList = buttonList
        // This releases the layout wait in requestPinBlock, and never the wait for the PIN result.
        layoutCondition.open()
    }

    /**
     * Updates the PIN keyboard layout
     * Labels the digit buttons with the values in randNum
     */
    private fun updateKeyBoard() {
        Log.d("Halden", "updateKeyBoard")
        Handler(Looper.getMainLooper()).post {
            // Only the ten digit keys are relabelled; buttons 10..12 keep their labels but are
            // still mapped by getKeyLayout.
            for (i in 0..9) {
                pinPadButtonList?.get(i)?.setTag(i)
                pinPadButtonList?.get(i)?.text = String.format("%s", randNum!![i])
            }
        }
    }

    /**
     * Gets PIN pad key layout coordinates
     * Returns byte array with key positions for touch detection
     */
    private fun getKeyLayout(): ByteArray {
        // 13 keys at 8 bytes each; per key: left, top, right, bottom as big-endian 16-bit values.
        val keyLayout = ByteArray(104)
        if (pinPadButtonList != null) {
            for (i in 0..12) {
                val location = IntArray(2)
                pinPadButtonList!![i].getLocationOnScreen(location)
                Log.d("Halden", "location=" + location[0] + "," + location[1])
                Log.d(
                    "Halden",
                    "w,h=" + pinPadButtonList!![i].width + "," + pinPadButtonList!![i].height
                )
                // A key at x=300, y=1200, 200x150 gives 01 2C, 04 B0, 01 F4, 05 46.
                keyLayout[8 * i] = getHighByte(location[0])
                keyLayout[8 * i + 1] = getLowByte(location[0])
                keyLayout[8 * i + 2] = getHighByte(location[1])
                keyLayout[8 * i + 3] = getLowByte(location[1])
                keyLayout[8 * i + 4] = getHighByte(location[0] + pinPadButtonList!![i].width)
                keyLayout[8 * i + 5] = getLowByte(location[0] + pinPadButtonList!![i].width)
                keyLayout[8 * i + 6] = getHighByte(location[1] + pinPadButtonList!![i].height)
                keyLayout[8 * i + 7] = getLowByte(location[1] + pinPadButtonList!![i].height)
            }
        }
        return keyLayout
    }

    /**
     * Extracts high byte from integer coordinate
     * Used for key layout serialization
     */
    private fun getHighByte(value: Int): Byte {
        // Only 16 bits are kept, so coordinates above 65535 wrap; 0x12C gives 0x01.
        return (value shr 8 and 0xff).toByte()
    }

    /**
     * Extracts low byte from integer coordinate
     * Used for key layout serialization
     */
    private fun getLowByte(value: Int): Byte {
        return (value and 0xff).toByte()
    }
}
