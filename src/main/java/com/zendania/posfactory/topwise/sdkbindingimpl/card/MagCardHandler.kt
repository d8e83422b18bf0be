/*
 * Handles a magnetic-stripe swipe. It checks the reader result and the three-digit service code,
 * copies the card's PAN, tracks and expiry into the shared TransData, and reports the outcome to
 * the UI binding. Depending on the third service-code digit, it rejects the swipe, requests online
 * processing, or runs an online PIN entry on the pinpad. PIN entry is synchronous: requestPinBlock
 * blocks its caller on a ConditionVariable that setPinPadLayout or the pinpad listener callbacks
 * open. When on-screen buttons are supplied, their digits are read from the pinpad and their
 * screen rectangles are sent back to it as a byte layout.
 */
package com.zendania.posfactory.topwise.sdkbindingimpl.card

import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.util.Log
import android.widget.Button

import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IBaseCardUiBinding
import com.zendania.poscontractor.sdkbinding.interfaces.cardinterface.IMagStripeUiBinding
import com.zendania.poscontractor.sdkbinding.models.TransData
import com.zendania.posfactory.topwise.sdkbindingimpl.data.toPresentedCardData
import com.topwise.cloudpos.aidl.pinpad.GetPinListener
import com.topwise.cloudpos.aidl.pinpad.PinParam
import com.topwise.manager.AppLog
import com.topwise.manager.TopUsdkManage
import com.topwise.manager.card.entity.CardData
import com.topwise.manager.emv.entity.EmvPinEnter
import com.topwise.manager.emv.enums.ECVMStatus
import com.topwise.toptool.api.convert.IConvert
import com.topwise.toptool.impl.TopTool

/**
 * Holds one transaction's TransData, which handleMagCard and the PIN listener write into, and the
 * binding that receives every swipe and PIN result.
 */
class MagCardHandler(private val transData: TransData, private val magStripeBinding: IMagStripeUiBinding) {


    val TAG = "MagCardHandler"

    /**
     * Replaced before each wait because a ConditionVariable stays open once opened.
     * setPinPadLayout and the listener callbacks open whichever instance is current.
     */
    private var condition = ConditionVariable()
    /**
     * Stays null until setPinPadLayout runs. While it is null, requestPinBlock first waits for it,
     * and no button numbers or key layout are sent to the pinpad.
     */
    private var pinPadButtonList: ArrayList<Button>? = null
    private val DEFAULT_RANDOM = byteArrayOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9)
    /**
     * Digits shown on the first ten buttons, read from the pinpad, or DEFAULT_RANDOM when that
     * read throws.
     */
    private var randNum: ByteArray? = null

    /**
     * Reports one swipe result per call. In the PIN branches it then blocks in requestPinBlock, so
     * setPinPadLayout has to come from another thread to end the layout wait early.
     */
    fun handleMagCard(cardData: CardData) {
        AppLog.d("sam", "=========== find MAG card =============")
        val serviceCode = cardData.serviceCode

        // Failed reads and malformed service codes return before TransData is touched.
        if (cardData.geteReturnType() != CardData.EReturnType.OK) {
            magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.SWIPE_FAILED, cardData.toPresentedCardData())
            return
        }

        // Exactly three digits are required because the first and third are indexed below; "12" or
        // "2A1" fails here.
        if (serviceCode.length != 3 || !serviceCode.all { it.isDigit() }) {
            magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.SWIPE_FAILED, cardData.toPresentedCardData())
            return
        }

        //PAN, track1, track2 track3, expiryDate are stored in TransData for later use
        cardData.apply{
            transData.pan = pan
            transData.track1 = track1
            transData.track2 = track2
            transData.track3 = track3
            transData.expDate = expiryDate
        }


        val firstDigit = serviceCode[0]
        val thirdDigit = serviceCode[2]

        // Service code: first digit '2' marks a chip card, third digit selects PIN and online handling
        val hasICChip = firstDigit == '2'
        val cashOrATM = thirdDigit == '3' || thirdDigit == '4'
        val requiresOnlinePinMandatory = thirdDigit == '0' || thirdDigit == '5'
        val requiresOnlinePinOptional = thirdDigit == '6' || thirdDigit == '7'
        // Digits 3 and 4 are already taken by the cash branch, so this branch is reached for every
        // remaining third digit, such as 1, 2, 8 or 9.
        val mustGoOnline = thirdDigit != '3' && thirdDigit != '4'

        val allowFallback = transData.isFallback

        // Checked in order, so the first match wins. Service code 201 with isFallback false gives
        // IC_CARD. With isFallback true, digit 1 matches none of 3, 4, 0, 5, 6 or 7, so SUCCESS
        // and onRequestOnline follow. Code 206 under fallback asks for an optional PIN. Code 203
        // gives INVALID_TRANS unless the chip branch matched first.
        cardData.toPresentedCardData().run {
            fallback = allowFallback
            if(hasICChip && !allowFallback){
                magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.IC_CARD, this)
            }else if(cashOrATM){
                magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.INVALID_TRANS, this)
            }else if(requiresOnlinePinMandatory){
                magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.SUCCESS, this)
                // The returned EmvPinEnter is not kept here; the outcome reaches the binding
                // through onPinResult and TransData.
                requestPinBlock(3, transData, false)
            }else if(requiresOnlinePinOptional){
                magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.SUCCESS, this)
                requestPinBlock(3, transData, true)
            }else if (mustGoOnline){
                magStripeBinding.onCardSwipe(IMagStripeUiBinding.SwipeResult.SUCCESS, this)
                magStripeBinding.onRequestOnline()
            }
        }

    }

    fun setPinPadLayout(buttonList: ArrayList<Button>) {
        pinPadButtonList = buttonList
        condition.open()
    }

    // Blocks until the PIN entry ends and returns the resulting CVM status
    fun requestPinBlock(pinTryCount: Int, transData: TransData, allowBypass: Boolean): EmvPinEnter {
        AppLog.d(TAG, "requestPinBlock = ")
        val pinPadMode = 1
        val mPinpad = TopUsdkManage.getInstance().getPinpad(0)
        val emvPinEnter = EmvPinEnter()

        // Without a layout, the binding is asked to show the PIN UI and the thread waits up to 10
        // seconds for setPinPadLayout. On timeout the entry continues without button data.
        if(pinPadButtonList == null){
            condition = ConditionVariable()
            magStripeBinding.onRequestUserPin(isHardwarePinPad = false, tryCount = pinTryCount, isOnlinePin = true)
            condition.block(10000L)
            Log.d(TAG, "requestPinBlock: pin pad layout wait completed (timeout or signal)")
        }else {
            magStripeBinding.onRequestUserPin(isHardwarePinPad = false, tryCount = pinTryCount, isOnlinePin = true)
        }

        // A fresh instance, so the open from setPinPadLayout cannot release the 30-second PIN wait
        // below.
        condition = ConditionVariable()

        mPinpad.let {
            try {
                //Setup soft keyboard
                it.setPinKeyboardMode(pinPadMode)
                val supportedPinLength = "0,4,5,6"
                val pinParam = PinParam(0, 0, transData.pan ?: "", 4, supportedPinLength)

                //Button numbers and key layout are only sent when on-screen buttons are set
                val bundle = pinParam.param
                // Inside this run, it still refers to the pinpad from let, while the receiver is
                // the button list.
                pinPadButtonList?.run{
                    try {
                        it.setPinKeyboardMode(pinPadMode)
                        randNum = it.buttonNum
                        bundle.putByteArray("pin_button_num", randNum)
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                        // Falls back to the digits 0 to 9 in order, so the buttons can still be
                        // labelled.
                        randNum = DEFAULT_RANDOM
                    }
                    updateKeyBoard()
                    bundle.putByteArray("pin_key_layout", getKeyLayout())
                }
                it.getPin(bundle, object : GetPinListener.Stub() {
                    // Only forwards the entered length and does not open the condition, so the
                    // wait continues.
                    override fun onInputKey(len: Int, msg: String?) {
                        Log.i(TAG, "onInputKey")
                        magStripeBinding.onPinInput(len)
                    }

                    // Each ending callback sets the status, reports to the binding and opens the
                    // condition, which releases the wait in requestPinBlock.
                    override fun onError(errorCode: Int) {
                        Log.i(TAG, "onError $errorCode")
                        emvPinEnter.ecvmStatus = ECVMStatus.ENTER_CANCEL
                        condition.open()

                        magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.FAIL, null)
                    }

                    override fun onConfirmInput(pin: ByteArray?) {
                        val convert: IConvert = TopTool.getInstance().getConvert()

                        // A null PIN only sets ENTER_CANCEL and sends no onPinResult.
                        pin?.run {
                            // An empty confirmation is treated as bypass. With allowBypass BYPASS is
                            // reported and the card goes online; without it the entry is cancelled.
                            if (pin.isEmpty()) { //By Pass, onlinePIN: In case PIN is optional
                                transData.hasPin = false

                                if(allowBypass){
                                    emvPinEnter.ecvmStatus = ECVMStatus.ENTER_BYPASS
                                    magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.BYPASS, null)
                                    magStripeBinding.onRequestOnline()
                                }else{
                                    emvPinEnter.ecvmStatus = ECVMStatus.ENTER_CANCEL
                                    magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.CANCEL, null)
                                }
                            } else {
                                // The confirmed bytes are converted from BCD to a string, and that
                                // string is what TransData and the SUCCESS result carry.
                                val pinblock = convert.bcdToStr(pin)
                                Log.i(TAG, "onConfirmInput")
                                emvPinEnter.ecvmStatus = ECVMStatus.ENTER_OK
                                transData.hasPin = true
                                transData.pinblock = pinblock

                                magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.SUCCESS, pinblock)
                                magStripeBinding.onRequestOnline()
                            }

                        } ?: run { emvPinEnter.ecvmStatus = ECVMStatus.ENTER_CANCEL }

                        condition.open()
                    }

                    override fun onCancelKeyPress() {
                        Log.i(TAG, "onCancelKeyPress")
                        emvPinEnter.ecvmStatus = ECVMStatus.ENTER_CANCEL
                        magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.CANCEL, null)
                        condition.open()
                    }

                    // A stopped entry is reported to the UI as TIME_OUT, the same as onTimeout.
                    override fun onStopGetPin() {
                        Log.i(TAG, "onStopGetPin")
                        emvPinEnter.ecvmStatus = ECVMStatus.ENTER_CANCEL
                        magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.TIME_OUT, null)
                        condition.open()
                    }

                    override fun onTimeout() {
                        Log.i(TAG, "onTimeout")
                        emvPinEnter.ecvmStatus = ECVMStatus.ENTER_CANCEL
                        magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.TIME_OUT, null)
                        condition.open()
                    }
                })

            } catch (e: RemoteException) {
                // A remote failure opens the condition at once, so the caller returns without
                // waiting, and emvPinEnter keeps the status it was created with.
                e.printStackTrace()
                magStripeBinding.onPinResult(IBaseCardUiBinding.PinResult.FAIL, null)
                condition.open()
            }
        }

        //Wait for the PIN entry to finish
        condition.block(30000L)
        // Reached when a callback opens the condition or after 30 seconds. On timeout, emvPinEnter
        // is returned with whatever status was last set.
        Log.d(TAG, "requestPinBlock: PIN entry completed (timeout or signal)")

        return emvPinEnter
    }

    private fun updateKeyBoard() {
        Log.d("Robin", "updateKeyBoard")
        // Button views are changed on the main looper, so this update may run after getKeyLayout
        // has been built. It needs at least ten buttons and ten digits in randNum, or indexing
        // throws.
        Handler(Looper.getMainLooper()).post {
            for (i in 0..9) {
                // The tag holds the button index, and the text holds the digit the pinpad assigned
                // to that position.
                pinPadButtonList?.get(i)?.tag = i
                pinPadButtonList?.get(i)?.text = String.format("%s", randNum!![i])
            }
        }
    }


    private fun getKeyLayout(): ByteArray {
        // Eight bytes per button for 13 buttons: start x, start y, end x and end y, each as two
        // bytes with the high byte first. The list must hold at least 13 buttons.
        val keyLayout = ByteArray(13 * 8)
        pinPadButtonList?.run{
            for (i in 0..12) {
                val local = IntArray(2)
                get(i).getLocationOnScreen(local)
                Log.d("Robin", "location=" + local[0] + "," + local[1])
                Log.d("Robin", "w,h=" + get(i).getWidth() + "," + get(i).getHeight())
                //start x coordinates
                keyLayout[8 * i] = getHighByte(local[0])
                keyLayout[8 * i + 1] = getLowByte(local[0])
                //start y coordinates
                keyLayout[8 * i + 2] = getHighByte(local[1])
                keyLayout[8 * i + 3] = getLowByte(local[1])
                //end x coordinates
                keyLayout[8 * i + 4] = getHighByte(local[0] + get(i).getWidth())
                keyLayout[8 * i + 5] = getLowByte(local[0] + get(i).getWidth())
                //end y coordinates
                keyLayout[8 * i + 6] = getHighByte(local[1] + get(i).getHeight())
                keyLayout[8 * i + 7] = getLowByte(local[1] + get(i).getHeight())
            }
        }


        return keyLayout
    }

    private fun getHighByte(value: Int): Byte {
        // Takes bits 8 to 15. Values above 65535 lose their upper bits, so only 16-bit coordinates
        // are carried intact.
        return (value shr 8 and 0xff).toByte()
    }

    private fun getLowByte(value: Int): Byte {
        return (value and 0xff).toByte()
    }

}
